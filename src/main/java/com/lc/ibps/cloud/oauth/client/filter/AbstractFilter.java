/*
 * Base class for the OAuth client servlet filters. It gives them empty init and destroy methods
 * and a logger named after the concrete subclass. It also has two helpers that build the same pair
 * of token headers, and logApiInvoke, which records each filter decision through the injected
 * grant service.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.auth.persistence.entity.AuthApiInvokePo;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.common.api.IAuthApiGrantService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractFilter implements Filter {

	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	protected IAuthApiGrantService authApiGrantService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    /**
     * Marks a call as inner with X-Authorization-inner = Y. PermissionValidatorFilter skips its
     * grant check when that header is non-blank and the remote address passes isInnerIp.
     */
    protected Map<String, Object> getTokenHeaderMap(String accessToken) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Authorization", accessToken);
        map.put("X-Authorization-inner", "Y");
        return map;
    }

    protected Header[] getTokenHeader(String accessToken) {
        return new Header[] {
            new BasicHeader("Authorization", accessToken),
            new BasicHeader("X-Authorization-inner", "Y")};
    }

	protected void logApiInvoke(String uri, String clientId, String account, String clientIp, String status, String cause) {
		// The account goes through desensitizMobile before it is stored, and cause is set only
		// when it is non-blank.
		account = StringFormater.desensitizMobile(account);
		AuthApiInvokePo po = new AuthApiInvokePo();
		po.setUri(uri);
		po.setClientKey(clientId);
		po.setAccount(account);
		po.setCreateTime(new Date());
		po.setIp(clientIp);
		po.setStatus(status);
		if (StringUtil.isNotBlank(cause)) {
			po.setCause(cause);
		}
		authApiGrantService.logApiInvoke(po);
	}
}
