/*
 * Grant lookups by URI, implemented by AuthApiGrantService.
 */
package com.lc.ibps.platform.api;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * <pre>
 * 描述：API授权服务，超过每日次数时设置变量limit。
 * </pre>
 */
public interface IAuthApiGrantService {

	/**
	 * In AuthApiGrantService, data stays true even when the anonymous limit is reached.
	 */
	APIResult<Boolean> hasAnonymousApiGrant(String uri);

	/**
	 * 有账号时按账号鉴权，否则按终端鉴权。
	 */
	APIResult<Boolean> hasApiGrant(String uri, String clientId, String account);
}
