/*
 * Carries a call's outcome as JSON: a numeric state (200 unless set), an optional cause, data, and
 * named variables. NON_EMPTY drops a null cause, null data and an empty variables map, so a
 * refusal serializes as {"state":401,"cause":"Illegal token"} in the tests.
 */
package com.lc.ibps.cloud.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <pre>
 * 描述：接口返回结果，状态、原因、数据和变量。
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class APIResult<T> {

	private int state = StateEnum.SUCCESS.getCode();
	private String cause;
	private T data;
	/**
	 * LinkedHashMap keeps the variables in insertion order in the JSON output.
	 */
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	/**
	 * Returns null both for a missing name and when the map itself was set to null.
	 */
	public Object getVariable(String name) {
		return variables == null ? null : variables.get(name);
	}

	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	/**
	 * Excluded from JSON so no success field appears. Success means state equals 200, whatever the
	 * cause or data.
	 */
	@JsonIgnore
	public boolean isSuccess() {
		return StateEnum.SUCCESS.getCode() == state;
	}

	/**
	 * A serialization error surfaces as IllegalArgumentException from JacksonUtil.
	 */
	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}

	@Override
	public String toString() {
		return toJsonString();
	}
}
