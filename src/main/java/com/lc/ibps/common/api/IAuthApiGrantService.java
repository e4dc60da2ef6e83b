/*
 * A narrow view for writing call-log rows, implemented by AuthApiGrantService.
 */
package com.lc.ibps.common.api;

import com.lc.ibps.auth.persistence.entity.AuthApiInvokePo;

/**
 * <pre>
 * 描述：API调用日志服务。
 * </pre>
 */
public interface IAuthApiGrantService {

	void logApiInvoke(AuthApiInvokePo po);
}
