/*
 * Holds one row of api_invoke_log, as written by AuthApiGrantService.logApiInvoke, with one field
 * per column. The tests show status holding Y or N, and cause holding a state text or a reason
 * such as Anonymous request.
 */
package com.lc.ibps.auth.persistence.entity;

import java.util.Date;

/**
 * <pre>
 * 描述：API调用日志。
 * </pre>
 */
public class AuthApiInvokePo {

	private String uri;
	private String clientKey;
	/**
	 * A mobile account is stored masked, e.g. 138****5678; isLimited compares against this masked
	 * form when it counts a day's rows.
	 */
	private String account;
	private String ip;
	private String status;
	private String cause;
	private Date createTime;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
