/*
 * Only strings of exactly 11 digits are masked; values such as +8613812345678 or guest pass
 * through unchanged.
 */
package com.lc.ibps.base.core.util.string;

public class StringFormater {

	/**
	 * 手机号脱敏：13812345678 为 138****5678，其他原样返回。
	 */
	public static String desensitizMobile(String mobile) {
		if (mobile == null || !mobile.matches("\\d{11}")) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}
}
