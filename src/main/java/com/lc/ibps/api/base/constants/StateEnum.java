/*
 * Pairs the numeric state put into APIResult with the text used as its cause. The tests show this
 * state can differ from the HTTP status actually sent.
 */
package com.lc.ibps.api.base.constants;

/**
 * <pre>
 * 描述：接口返回状态。
 * </pre>
 */
public enum StateEnum {

	SUCCESS(200, "Success"),
	ILLEGAL_REQUEST(400, "Illegal request"),
	ILLEGAL_TOKEN(401, "Illegal token"),
	ILLEGAL_PERMISSION(403, "No permission"),
	ILLEGAL_PERMISSION_LIMIT(429, "Permission limited");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
