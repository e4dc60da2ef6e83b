/*
 * Keeps per-request values as request-scoped attributes under fixed names: an id, the caller's
 * client id, account, token and super flag. Every call needs a request bound to the current
 * thread; otherwise RequestContextHolder.currentRequestAttributes throws IllegalStateException.
 */
package com.lc.ibps.base.web.context;

import java.util.UUID;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * <pre>
 * 描述：当前请求的上下文，保存在请求属性中，请求结束即失效。
 * </pre>
 */
public class ContextUtil {

	public static final String ID = "context.id";
	public static final String CLIENT_ID = "context.clientId";
	public static final String ACCOUNT = "context.account";
	public static final String ACCESS_TOKEN = "context.accessToken";
	public static final String SUPER = "context.super";

	/**
	 * Creates a random id on first use and stores it, so later calls within the same request
	 * return the same id.
	 */
	public static String getId() {
		String id = (String) get(ID);
		if (id == null) {
			id = UUID.randomUUID().toString();
			set(ID, id);
		}
		return id;
	}

	public static String getCurrentClientId() {
		return (String) get(CLIENT_ID);
	}

	/**
	 * Returns null when nothing has been set for this request, as happens for a client token
	 * without an account.
	 */
	public static String getCurrentUserAccount() {
		return (String) get(ACCOUNT);
	}

	/**
	 * Only a stored Boolean.TRUE counts; a missing attribute gives false.
	 */
	public static boolean isSuper() {
		return Boolean.TRUE.equals(get(SUPER));
	}

	public static void set(String name, Object value) {
		RequestContextHolder.currentRequestAttributes().setAttribute(name, value, RequestAttributes.SCOPE_REQUEST);
	}

	private static Object get(String name) {
		return RequestContextHolder.currentRequestAttributes().getAttribute(name, RequestAttributes.SCOPE_REQUEST);
	}
}
