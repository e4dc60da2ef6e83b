/*
 * Checks the grant stage: anonymous grants with a daily number, grants by user account with a
 * masked log, refusal without a grant, and the exemptions for super accounts, inner calls and
 * ignored URLs. Each test inserts its own grant rows and reads the invoke log for the status and
 * cause written per call.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.FilterTestSupport;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class ApiGrantFilterTest extends FilterTestSupport {

	@Test
	void anonymousApiPassesTheThreeFiltersWithinItsDailyNumber() {
		// With a daily number of 1, the first call passes; the second finds one Y row today and is
		// refused.
		grant("/anonymous/open", "anonymous", null, 1);
		assertThat(get("/anonymous/open").getStatusCodeValue()).isEqualTo(404);
		ResponseEntity<String> limited = get("/anonymous/open");
		// The body matches the hasAnonymousApiGrant result, with data still true and the limit
		// variable set.
		assertThat(limited.getBody()).isEqualTo("{\"state\":200,\"data\":true,\"variables\":{\"limit\":1}}");
		assertThat(logs("/anonymous/open")).containsExactly("anonymous anonymous 127.0.0.1 Y Anonymous request",
				"anonymous anonymous 127.0.0.1 N Anonymous request limited");

		// With no anonymous grant and no token, the request is refused with 401.
		assertThat(get("/anonymous/closed").getStatusCodeValue()).isEqualTo(401);
	}

	@Test
	void grantedUserPassesWithinItsDailyNumber() {
		// Granted by mobile account. The log stores the account masked and the daily count queries
		// the masked form, so the limit still applies.
		grant("/permission/user", null, "13812345678", 1);
		String authorization = "Bearer " + token("password", "web", "web-secret", "13812345678", "mobile-password");
		assertThat(get("/permission/user", "Authorization", authorization, "X-Forwarded-For", "10.1.2.3, 10.0.0.1").getStatusCodeValue()).isEqualTo(404);
		ResponseEntity<String> limited = get("/permission/user", "Authorization", authorization);
		// The HTTP status is 401 even though the body state is 429.
		assertThat(limited.getStatusCodeValue()).isEqualTo(401);
		assertThat(limited.getBody()).isEqualTo("{\"state\":429,\"cause\":\"Permission limited\"}");
		assertThat(logs("/permission/user")).containsExactly("web 138****5678 10.1.2.3 Y Success", "web 138****5678 127.0.0.1 N Permission limited");

		// With no grant row for this path, the body state is 403 while the HTTP status is still
		// 401.
		ResponseEntity<String> other = get("/permission/other", "Authorization", authorization);
		assertThat(other.getStatusCodeValue()).isEqualTo(401);
		assertThat(other.getBody()).isEqualTo("{\"state\":403,\"cause\":\"No permission\"}");
	}

	@Test
	void superInnerAndIgnoredPassWithoutGrant() {
		// admin is listed in authorization.super-accounts, so no grant is needed.
		String admin = "Bearer " + token("password", "web", "web-secret", "admin", "admin-password");
		assertThat(get("/permission/super", "Authorization", admin).getStatusCodeValue()).isEqualTo(404);
		String guest = "Bearer " + token("password", "web", "web-secret", "guest", "guest-password");
		assertThat(get("/permission/inner", "Authorization", guest, "X-Authorization-inner", "Y").getStatusCodeValue()).isEqualTo(404);
		assertThat(get("/public/page").getStatusCodeValue()).isEqualTo(404);
		assertThat(logs("/permission/super")).containsExactly("web admin 127.0.0.1 Y Super request");
		assertThat(logs("/permission/inner")).containsExactly("web guest 127.0.0.1 Y Inner request");
		assertThat(logs("/public/page")).containsExactly("ignore ignore 127.0.0.1 Y Ignore request");

		authorizationConfig.setInnerIps(Collections.singletonList("10.0.0.1"));
		try {
			assertThat(get("/permission/outer", "Authorization", guest, "X-Authorization-inner", "Y").getStatusCodeValue()).isEqualTo(401);
		} finally {
			authorizationConfig.setInnerIps(Collections.singletonList("127.0.0.1"));
		}
	}
}
