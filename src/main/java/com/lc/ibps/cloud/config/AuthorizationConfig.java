package com.lc.ibps.cloud.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

/**
 * <pre>
 * 描述：认证鉴权配置，authorization.*。
 * </pre>
 */
@Component
@ConfigurationProperties(prefix = "authorization")
public class AuthorizationConfig {

	/**
	 * AntPathMatcher is thread-safe, so one instance serves every request.
	 */
	private final AntPathMatcher matcher = new AntPathMatcher();

	/**
	 * The tests show that with this set to false a request needs no grant, and it is logged with
	 * the default user and cause Inner request.
	 */
	private boolean enable;
	private boolean generatorFilterEnable;
	private boolean validatorFilterEnable;
	private boolean permissionFilterEnable;
	/**
	 * The lists start empty, so with no property set nothing is ignored, no account is super and
	 * no address is inner.
	 */
	private List<String> ignoreUrls = new ArrayList<String>();
	private List<String> ignorePermissionUrls = new ArrayList<String>();
	private List<String> superAccounts = new ArrayList<String>();
	private List<String> innerIps = new ArrayList<String>();
	/**
	 * TokenVerify appends /oauth/token and /oauth/verify directly, so a trailing slash here would
	 * give a double slash.
	 */
	private String serverUrl;
	/**
	 * The tests show these credentials fetching a token when enable is false; a wrong default
	 * password gives the cause Illegal user guest.
	 */
	private String defaultClient;
	private String defaultSecret;
	private String defaultUsername;
	private String defaultPassword;

	public boolean isIgnoreUrl(String uri) {
		return ignoreUrls.stream().anyMatch(pattern -> matcher.match(pattern, uri));
	}

	/**
	 * 忽略的URL没有token，同样不用鉴权。
	 */
	public boolean isIgnorePermissionUrl(String uri) {
		return isIgnoreUrl(uri) || ignorePermissionUrls.stream().anyMatch(pattern -> matcher.match(pattern, uri));
	}

	/**
	 * Exact match: admin is super, while Admin and a null account are not.
	 */
	public boolean isSuperAccount(String account) {
		return superAccounts.contains(account);
	}

	/**
	 * 内部调用只来自这些地址的服务。
	 */
	public boolean isInnerIp(String ip) {
		return innerIps.contains(ip);
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isGeneratorFilterEnable() {
		return generatorFilterEnable;
	}

	public void setGeneratorFilterEnable(boolean generatorFilterEnable) {
		this.generatorFilterEnable = generatorFilterEnable;
	}

	public boolean isValidatorFilterEnable() {
		return validatorFilterEnable;
	}

	public void setValidatorFilterEnable(boolean validatorFilterEnable) {
		this.validatorFilterEnable = validatorFilterEnable;
	}

	public boolean isPermissionFilterEnable() {
		return permissionFilterEnable;
	}

	public void setPermissionFilterEnable(boolean permissionFilterEnable) {
		this.permissionFilterEnable = permissionFilterEnable;
	}

	public List<String> getIgnoreUrls() {
		return ignoreUrls;
	}

	public void setIgnoreUrls(List<String> ignoreUrls) {
		this.ignoreUrls = ignoreUrls;
	}

	public void setIgnorePermissionUrls(List<String> ignorePermissionUrls) {
		this.ignorePermissionUrls = ignorePermissionUrls;
	}

	public void setSuperAccounts(List<String> superAccounts) {
		this.superAccounts = superAccounts;
	}

	public void setInnerIps(List<String> innerIps) {
		this.innerIps = innerIps;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getDefaultClient() {
		return defaultClient;
	}

	public void setDefaultClient(String defaultClient) {
		this.defaultClient = defaultClient;
	}

	public String getDefaultSecret() {
		return defaultSecret;
	}

	public void setDefaultSecret(String defaultSecret) {
		this.defaultSecret = defaultSecret;
	}

	public String getDefaultUsername() {
		return defaultUsername;
	}

	public void setDefaultUsername(String defaultUsername) {
		this.defaultUsername = defaultUsername;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}
}
