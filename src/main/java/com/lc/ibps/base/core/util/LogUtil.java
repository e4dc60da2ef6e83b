/*
 * Copies every entry of a map into the SLF4J diagnostic context of the current thread.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

public class LogUtil {

	public static void setMDC(Map<String, String> contextMap) {
		contextMap.forEach(MDC::put);
	}
}
