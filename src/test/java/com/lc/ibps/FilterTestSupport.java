/*
 * Base of the filter tests. It starts the whole application on a random port against an in-memory
 * H2 database, with one Tomcat thread so consecutive requests share a thread. It also starts the
 * OAuth server from stubs in-process on a free port. Subclasses fetch tokens through the real
 * TokenVerify, insert grant rows, send GET requests with headers, and read the invoke log back as
 * text rows. The database and config bean are shared by every test in the context, so the tests
 * use distinct URIs and restore any setting they change.
 */
package com.lc.ibps;

import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.oauth.client.service.TokenVerify;

import java.net.ServerSocket;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The started application, on one server thread, with an in-memory database and the OAuth server stand-in (stubs/);
 * an API under /failure/ throws.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.url=jdbc:h2:mem:security", "authorization.super-accounts=admin", "authorization.ignore-urls=/public/**",
		"server.tomcat.threads.max=1", "server.tomcat.threads.min-spare=1" })
@Import(FilterTestSupport.FailingApi.class)
public abstract class FilterTestSupport {

	// Any path under /failure/ throws, so the tests can see an API failure as 500. Other paths
	// have no handler and answer 404, which the tests treat as having passed the filters.
	@RestController
	static class FailingApi {
		@GetMapping("/failure/**")
		void fail() {
			throw new IllegalStateException("API failure");
		}
	}

	@Autowired
	protected TestRestTemplate rest;
	@Autowired
	protected JdbcTemplate jdbcTemplate;
	@Autowired
	protected TokenVerify tokenVerify;
	@Autowired
	protected AuthorizationConfig authorizationConfig;

	@DynamicPropertySource
	static void startOAuthServer(DynamicPropertyRegistry registry) throws Exception {
		// Binding port 0 makes the OS pick a free port, which is released at once so the OAuth
		// server can bind it.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Loaded by name from the default package, so OAuthServer must be compiled onto the test
		// classpath. Its main reads stubs/oauth-accounts.properties relative to the working
		// directory, so the tests run from the project root.
		Class.forName("OAuthServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {String.valueOf(port)});
		// Registered before the context starts, so AuthorizationConfig binds serverUrl to this
		// server.
		registry.add("authorization.server-url", () -> "http://localhost:" + port);
	}

	protected String token(String grantType, String clientId, String clientSecret, String username, String password) {
		// getData() is null when the server refuses the credentials, so a bad secret or password
		// makes this throw NullPointerException.
		return tokenVerify.accessToken(grantType, clientId, clientSecret, username, password, null, null, null).getData().getAccess_token();
	}

	protected void grant(String uri, String clientKey, String account, Integer dailyLimit) {
		// A null client key gives an account grant and a null account gives a client grant; a null
		// dailyLimit means no daily limit.
		jdbcTemplate.update("INSERT INTO api_grant (uri, client_key, account, daily_limit) VALUES (?, ?, ?, ?)", uri, clientKey, account, dailyLimit);
	}

	/** header names and values in pairs */
	protected ResponseEntity<String> get(String uri, String... headers) {
		HttpHeaders httpHeaders = new HttpHeaders();
		// Headers come as name, value pairs; an odd-length array throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			httpHeaders.add(headers[i], headers[i + 1]);
		}
		return rest.exchange(uri, HttpMethod.GET, new HttpEntity<Void>(httpHeaders), String.class);
	}

	/** the invoke log rows of a uri: client, account, ip, status, cause */
	protected List<String> logs(String uri) {
		return jdbcTemplate.queryForList("SELECT CONCAT_WS(' ', client_key, account, ip, status, cause) FROM api_invoke_log WHERE uri = ? ORDER BY create_time",
				String.class, uri);
	}
}
