/*
 * Decides from the api_grant table whether a URI may be called anonymously, by a user account, or
 * by a client, and records calls in api_invoke_log. A grant's daily_limit is compared with today's
 * count of log rows that have status Y and the same uri and grantee. The limit therefore counts
 * only calls that were logged through logApiInvoke with status Y and matching grantee values.
 */
package com.lc.ibps.auth.service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.auth.persistence.entity.AuthApiInvokePo;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.platform.api.IAuthApiGrantService;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * <pre>
 * 描述：API授权（表api_grant）和调用日志（表api_invoke_log）。
 * 每日次数按当天状态为Y的调用日志计算。
 * </pre>
 */
@Service
public class AuthApiGrantService implements IAuthApiGrantService, com.lc.ibps.common.api.IAuthApiGrantService {

	/**
	 * This client_key value marks a grant as open to anonymous callers, and it is also the value
	 * counted for them in the log.
	 */
	private static final String ANONYMOUS = "anonymous";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Override
	public APIResult<Boolean> hasAnonymousApiGrant(String uri) {
		// When several rows match, the first one returned decides the limit; a null daily_limit
		// means unlimited.
		List<Integer> grants = jdbcTemplate.queryForList("SELECT daily_limit FROM api_grant WHERE uri = ? AND client_key = ?", Integer.class, uri, ANONYMOUS);
		APIResult<Boolean> result = new APIResult<Boolean>();
		// data stays true even when the limit is reached, so callers see the limit only through
		// the limit variable, as the test body {data:true, variables:{limit:1}} shows.
		result.setData(!grants.isEmpty());
		if (!grants.isEmpty() && isLimited(grants.get(0), "client_key = ?", uri, ANONYMOUS)) {
			result.addVariable("limit", grants.get(0));
		}
		return result;
	}

	@Override
	public APIResult<Boolean> hasApiGrant(String uri, String clientId, String account) {
		// A non-blank account switches the lookup to account grants; client grants match only rows
		// whose account is null.
		boolean byAccount = StringUtil.isNotBlank(account);
		String grantee = byAccount ? "account = ?" : "client_key = ? AND account IS NULL";
		List<Integer> grants = jdbcTemplate.queryForList("SELECT daily_limit FROM api_grant WHERE uri = ? AND " + grantee, Integer.class, uri, byAccount ? account : clientId);
		APIResult<Boolean> result = new APIResult<Boolean>();
		result.setData(false);
		// With no grant the cause is No permission. With today's count at the limit the cause is
		// Permission limited and the limit variable is set. data stays false in both cases, and
		// state stays 200. The count is made with the masked account, e.g. 13812345678 becomes
		// 138****5678.
		if (grants.isEmpty()) {
			result.setCause(StateEnum.ILLEGAL_PERMISSION.getText());
		} else if (isLimited(grants.get(0), grantee, uri, byAccount ? StringFormater.desensitizMobile(account) : clientId)) {
			result.setCause(StateEnum.ILLEGAL_PERMISSION_LIMIT.getText());
			result.addVariable("limit", grants.get(0));
		} else {
			result.setData(true);
		}
		return result;
	}

	@Override
	public void logApiInvoke(AuthApiInvokePo po) {
		// create_time is whatever the caller set; a row with a null time never satisfies
		// create_time >= ?, so it never counts toward today.
		jdbcTemplate.update("INSERT INTO api_invoke_log (uri, client_key, account, ip, status, cause, create_time) VALUES (?, ?, ?, ?, ?, ?, ?)",
				po.getUri(), po.getClientKey(), po.getAccount(), po.getIp(), po.getStatus(), po.getCause(), po.getCreateTime());
	}

	/**
	 * 当天已成功调用的次数是否达到每日次数，没有每日次数时不限。
	 */
	private boolean isLimited(Integer dailyLimit, String grantee, String uri, String granteeValue) {
		// With no daily limit, no count query is run.
		if (dailyLimit == null) {
			return false;
		}
		// The count runs from local midnight in the server's default time zone. For example, with
		// limit 1 and one Y row today, 1 >= 1 gives limited, so the second call of the day is
		// refused.
		Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM api_invoke_log WHERE uri = ? AND status = ? AND create_time >= ? AND " + grantee,
				Integer.class, uri, "Y", Timestamp.valueOf(LocalDate.now().atStartOfDay()), granteeValue);
		return count >= dailyLimit;
	}
}
