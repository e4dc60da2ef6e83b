/*
 * Lets code add or override request headers for everything that later reads the request. An added
 * name shadows any header the wrapped request has under that name, regardless of letter case.
 */
package com.lc.ibps.base.web.request.wrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * <pre>
 * 描述：可添加请求头的请求。
 * </pre>
 */
public class HeaderRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Because the keys are case-insensitive, adding Authorization also overrides authorization.
	 */
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public HeaderRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public String getHeader(String name) {
		return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		// An added header yields its single value and hides all values the wrapped request had
		// under that name.
		return headers.containsKey(name) ? Collections.enumeration(Collections.singletonList(headers.get(name))) : super.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		// Merges both name sets case-insensitively, so an overridden name appears only once.
		Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(Collections.list(super.getHeaderNames()));
		names.addAll(headers.keySet());
		return Collections.enumeration(names);
	}
}
