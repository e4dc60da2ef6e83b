/*
 * Checks how requests are authenticated. With authorization off, a default user's token is used; a
 * user token is accepted from the Authorization header or the access_token parameter; a missing or
 * unknown token is refused. A 404 means the request passed every filter and reached no handler,
 * and each case reads the invoke log to see what was recorded.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.FilterTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

class AccessTokenFilterTest extends FilterTestSupport {

	@Test
	void defaultTokenWhenAuthorizationIsOff() {
		// Changes the shared config bean; the finally block restores it so other tests see
		// authorization on.
		authorizationConfig.setEnable(false);
		try {
			assertThat(get("/token/default").getStatusCodeValue()).isEqualTo(404);
			// No api_grant row exists for this path, yet it passes and is logged with status Y.
			assertThat(logs("/token/default")).containsExactly("web guest 127.0.0.1 Y Inner request");
			assertThat(get("/failure/default").getStatusCodeValue()).isEqualTo(500);

			// A wrong default password makes the token request fail. The refusal body carries the
			// OAuth server's cause, and nothing is logged.
			authorizationConfig.setDefaultPassword("wrong");
			ResponseEntity<String> refused = get("/token/refused");
			assertThat(refused.getBody()).isEqualTo("{\"state\":401,\"cause\":\"Illegal user guest\"}");
			assertThat(logs("/token/refused")).isEmpty();
		} finally {
			authorizationConfig.setEnable(true);
			authorizationConfig.setDefaultPassword("guest-password");
		}
	}

	@Test
	void userTokenInHeaderOrParameter() {
		// The grant is by account only, with a null client key, so the token's client web plays no
		// part.
		grant("/token/user", null, "guest", null);
		String token = token("password", "web", "web-secret", "guest", "guest-password");
		assertThat(get("/token/user", "Authorization", "Bearer " + token).getStatusCodeValue()).isEqualTo(404);
		assertThat(get("/token/user?access_token=" + token).getStatusCodeValue()).isEqualTo(404);
		// The token is accepted either way, and each call adds its own Y row.
		assertThat(logs("/token/user")).containsExactly("web guest 127.0.0.1 Y Success", "web guest 127.0.0.1 Y Success");

		grant("/failure/user", null, "guest", null);
		assertThat(get("/failure/user", "Authorization", "Bearer " + token).getStatusCodeValue()).isEqualTo(500);
	}

	@Test
	void clientTokenAfterUserTokenOnTheSameThreadHasNoAccount() {
		// The first request uses a user token, and guest has no grant on this path.
		grant("/token/client", "batch", null, null);
		get("/token/client", "Authorization", "Bearer " + token("password", "web", "web-secret", "guest", "guest-password"));
		// With one server thread, this request runs on the same thread as the previous one. It
		// must not inherit guest's account: its log row has no account, and it passes through the
		// batch client grant.
		ResponseEntity<String> response = get("/token/client", "Authorization", "Bearer " + token("client_credentials", "batch", "batch-secret", null, null));
		assertThat(response.getStatusCodeValue()).isEqualTo(404);
		assertThat(logs("/token/client")).containsExactly("web guest 127.0.0.1 N No permission", "batch 127.0.0.1 Y Success");
	}

	@Test
	void missingOrUnknownTokenIsRefused() {
		ResponseEntity<String> missing = get("/token/missing");
		assertThat(missing.getStatusCodeValue()).isEqualTo(401);
		assertThat(missing.getBody()).isEqualTo("{\"state\":401,\"cause\":\"Illegal token\"}");
		// A missing token is logged with client and account both set to illegal; an unknown token
		// is refused without a log row.
		assertThat(logs("/token/missing")).containsExactly("illegal illegal 127.0.0.1 N Illegal token");

		ResponseEntity<String> unknown = get("/token/unknown", "Authorization", "Bearer unknown");
		assertThat(unknown.getBody()).isEqualTo("{\"state\":401,\"cause\":\"Illegal token\"}");
		assertThat(logs("/token/unknown")).isEmpty();
	}
}
