/*
 * A plain stand-in of the OAuth server (a sign-in service, not rebuilt here), JDK only.
 * Start it from the project's root: java stubs/OAuthServer.java [port]   (port 8090 by default, on 127.0.0.1)
 * Clients (client.<id>=<secret>) and users (user.<account>=<password>) come from stubs/oauth-accounts.properties.
 * POST /oauth/token (form: grant_type, client_id, client_secret, username, password) issues a random token:
 * password and password_credentials check the client and the user, client_credentials the client.
 * POST /oauth/verify (form: access_token) tells what a token was issued for: data is the account (the client id
 * for client_credentials), variables grant.type and clientId.
 * Every answer is HTTP 200 with a JSON body {state, cause, data, variables}; state 200 is success.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthServer {

	private static final Properties accounts = new Properties();
	/** token: grant type, client id, account */
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		try (Reader reader = Files.newBufferedReader(Path.of("stubs", "oauth-accounts.properties"))) {
			accounts.load(reader);
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/token", exchange -> answer(exchange, token(form(exchange))));
		server.createContext("/oauth/verify", exchange -> answer(exchange, verify(form(exchange))));
		server.start();
		System.out.println("OAuth server stand-in on 127.0.0.1:" + port);
	}

	private static String token(Map<String, String> form) {
		String grantType = form.get("grant_type");
		String clientId = form.get("client_id");
		String account = form.get("username");
		if (!form.getOrDefault("client_secret", "").equals(accounts.getProperty("client." + clientId))) {
			return failure(401, "Illegal client " + clientId);
		}
		if ("client_credentials".equals(grantType)) {
			account = clientId;
		} else if (!"password".equals(grantType) && !"password_credentials".equals(grantType)) {
			return failure(400, "Unsupported grant type " + grantType);
		} else if (!form.getOrDefault("password", "").equals(accounts.getProperty("user." + account))) {
			return failure(401, "Illegal user " + account);
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, new String[] {grantType, clientId, account});
		return "{\"state\":200,\"data\":{\"access_token\":" + quote(token) + ",\"token_type\":\"bearer\"}}";
	}

	private static String verify(Map<String, String> form) {
		String[] issued = tokens.get(form.getOrDefault("access_token", ""));
		if (issued == null) {
			return failure(401, "Illegal token");
		}
		return "{\"state\":200,\"data\":" + quote(issued[2]) + ",\"variables\":{\"grant.type\":" + quote(issued[0])
				+ ",\"clientId\":" + quote(issued[1]) + "}}";
	}

	private static String failure(int state, String cause) {
		return "{\"state\":" + state + ",\"cause\":" + quote(cause) + "}";
	}

	private static String quote(String s) {
		return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
