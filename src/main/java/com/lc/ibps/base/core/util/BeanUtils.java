/*
 * Tells whether a value is empty: null, a blank character sequence, or an empty collection, map or
 * array.
 */
package com.lc.ibps.base.core.util;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class BeanUtils {

	/**
	 * null、空白字符串、空集合、空Map或空数组。
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return StringUtil.isBlank(o.toString());
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other object, including 0 or Boolean.FALSE, ends here as non-empty.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}
}
