/*
 * Talks to the OAuth server through form POSTs, and records the verified caller in ContextUtil for
 * the current request. accessToken and verify post to serverUrl plus a fixed path and read the
 * JSON answer into an APIResult. Refused credentials or tokens come back as a non-200 state in the
 * body, while an HTTP 4xx or 5xx status makes RestTemplate throw instead. The setContext methods
 * then store the token, client, account and super flag, and like every ContextUtil call they need
 * a bound request.
 */
package com.lc.ibps.cloud.oauth.client.service;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * <pre>
 * 描述：向OAuth服务获取、校验token，并保管调用者到context上下文。
 * </pre>
 */
@Service
public class TokenVerify {

	@Autowired
	private AuthorizationConfig authorizationConfig;

	/**
	 * A private RestTemplate with default settings rather than a container bean; once built, it is
	 * thread-safe.
	 */
	private final RestTemplate restTemplate = new RestTemplate();

	public APIResult<TokenEntity> accessToken(String grantType, String clientId, String clientSecret, String username, String password,
			String code, String redirectUri, String scope) {
		// Every field is added even when null; the tests pass null for code, redirect_uri and
		// scope.
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		form.add("grant_type", grantType);
		form.add("client_id", clientId);
		form.add("client_secret", clientSecret);
		form.add("username", username);
		form.add("password", password);
		form.add("code", code);
		form.add("redirect_uri", redirectUri);
		form.add("scope", scope);
		return post("/oauth/token", form, new ParameterizedTypeReference<APIResult<TokenEntity>>() {});
	}

	/**
	 * 成功时data为用户账号（client_credentials为终端ID），变量grant.type和clientId。
	 */
	public APIResult<String> verify(String accessToken) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		form.add("access_token", accessToken);
		// No check is made here; an empty or unknown token is judged only by the server's answer.
		return post("/oauth/verify", form, new ParameterizedTypeReference<APIResult<String>>() {});
	}

	/**
	 * All four values are written on each call. The super flag is computed from the account, so a
	 * client token with a null account gives false.
	 */
	public void setContextOne(HttpServletRequest request, String accessToken, String clientId, String account) {
		setContextAccessToken(accessToken);
		setContextClientId(clientId);
		ContextUtil.set(ContextUtil.ACCOUNT, account);
		ContextUtil.set(ContextUtil.SUPER, authorizationConfig.isSuperAccount(account));
	}

	public void setContextClientId(String clientId) {
		ContextUtil.set(ContextUtil.CLIENT_ID, clientId);
	}

	public void setContextAccessToken(String accessToken) {
		ContextUtil.set(ContextUtil.ACCESS_TOKEN, accessToken);
	}

	private <T> APIResult<T> post(String path, MultiValueMap<String, String> form, ParameterizedTypeReference<APIResult<T>> type) {
		// With null headers, the content type is chosen by the form converter, which sends a
		// String MultiValueMap as application/x-www-form-urlencoded.
		return restTemplate.exchange(authorizationConfig.getServerUrl() + path, HttpMethod.POST, new HttpEntity<MultiValueMap<String, String>>(form, null), type).getBody();
	}
}
