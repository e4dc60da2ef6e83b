/*
 * Decides whether the caller may invoke the URI and logs every decision through logApiInvoke.
 * Confirmed anonymous requests and ignored URIs pass, as do requests when authorization is
 * disabled, inner calls from an inner IP, and super users. For everyone else, the account and
 * client id read from ContextUtil go to the grant service through hasGrant. A refusal ends the
 * request with a 401 body built by the response helpers.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.platform.api.IAuthApiGrantService;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * <pre>
 * 描述： 鉴权过滤器。
 * </pre>
 */
public class PermissionValidatorFilter extends AbstractFilter implements Ordered {

	@Autowired
    protected AuthorizationConfig authorizationConfig;
	@Autowired
	protected IAuthApiGrantService platformAuthApiGrantService;

	public PermissionValidatorFilter(){
    }

    /**
     * 注意后于{@link AccessTokenValidatorFilter}顺序执行。
     */
    @Override
    public int getOrder() {
    	// 大于{@link AccessTokenValidatorFilter}，即后面执行。
    	return 30;   
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.debug("permissionValidatorFilter initial.");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        httpRequest.setCharacterEncoding("UTF-8");
        httpResponse.setCharacterEncoding("UTF-8");


        String uri = httpRequest.getRequestURI();
        String clientIp = RequestUtil.getIpAddr(httpRequest);

        // Uses its own permission flag and its own ignore list (isIgnorePermissionUrl), separate
        // from the ignore check used by the token filters.
        if(authorizationConfig.isPermissionFilterEnable() && !authorizationConfig.isIgnorePermissionUrl(uri) ){
        	logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
            logger.debug("oauth client validate permission filter, request id: {}.", ContextUtil.getId());
            logger.debug("oauth client validate permission filter, thread id: {}.", Thread.currentThread().getId());
			logger.debug("oauth client validate permission filter, request path: {}.", uri);

			Enumeration<String> headers = httpRequest.getHeaderNames();
			while (headers.hasMoreElements()) {
				String headerName = headers.nextElement();
				logger.trace("All header include {} = {}.", headerName, httpRequest.getHeader(headerName));
			}
			String anonymousHeader = httpRequest.getHeader("X-Authorization-anonymous");
			// This is the same confirmed-anonymous test as in the token validator, but here the
			// pass is logged with status Y.
			if (StringUtil.isNotBlank(anonymousHeader) && isAnonymousApi(uri)) {
				logger.trace("requestURI {} is anonymous.", uri);
				logApiInvoke(uri, "anonymous", "anonymous", clientIp, "Y", "Anonymous request");
				chain.doFilter(request, response);
				return;
			}

			// The client id and account come from ContextUtil rather than the request, so this
			// filter reads no token itself.
			String clientId = ContextUtil.getCurrentClientId();
            logger.debug("authorization clientId is {}.", clientId);
            
            String account = ContextUtil.getCurrentUserAccount();
            logger.debug("authorization account is {}.", account);
            // 内部调用不用鉴权。
            String fromInner = httpRequest.getHeader("X-Authorization-inner");
            logger.debug("oauth client validate permission filter, from inner is {}.", fromInner);
			
			// Grant checks run only when authorization is enabled and the call is not inner. A
			// call counts as inner when X-Authorization-inner is non-blank and getRemoteAddr
			// passes isInnerIp; getRemoteAddr is the direct peer, not the clientIp used for
			// logging. A request with the header but no inner address is still checked.
			if (authorizationConfig.isEnable() && (StringUtil.isBlank(fromInner) || !authorizationConfig.isInnerIp(httpRequest.getRemoteAddr()))) {
				// 超级用户直接忽略，从context上下文中获取。
				if (ContextUtil.isSuper()) {
					logger.debug("Super user ignore authorization.");
					// Super users skip hasGrant but are still logged with status Y.
					logApiInvoke(uri, clientId, account, clientIp, "Y", "Super request");
					chain.doFilter(request, response);
				} else {
					// 优先用户鉴权，没有账号时再做终端鉴权。
					if (StringUtil.isNotBlank(account)) {
						// Both branches make the same hasGrant call with both values, so at least
						// one must be present. Account a with no client id, or client id c with no
						// account, is checked; if both are blank the request is refused.
						hasGrant(request, response, chain, httpResponse, uri, clientId, account, clientIp);
					} else if (StringUtil.isNotBlank(clientId)) {
						hasGrant(request, response, chain, httpResponse, uri, clientId, account, clientIp);
					} else {
						logApiInvoke(uri, clientId, account, clientIp, "N", "No permission");
						response(httpResponse);
					}
				}
			}else{
				logger.debug("execute next filter.");
				// Also reached when authorization is disabled, and that case is logged as Inner
				// request too.
				logApiInvoke(uri, clientId, account, clientIp, "Y", "Inner request");
                chain.doFilter(request, response);
			}

        }else{
			logger.trace("requestURI {} is ignore.", uri);
			// Ignored URIs are still logged, with ignore as both client id and account.
			logApiInvoke(uri, "ignore", "ignore", clientIp, "Y", "Ignore request");
			chain.doFilter(request, response);
		}
    }
    
    /**
     * 鉴权。
     */
    private void hasGrant(ServletRequest request, ServletResponse response, FilterChain chain, HttpServletResponse httpResponse, String uri, String clientId, String account, String clientIp) throws IOException, ServletException {
		// Passes only when the lookup succeeds and its data is true. Every refusal is logged with
		// the service's cause, and a limit variable switches the answer from ILLEGAL_PERMISSION to
		// ILLEGAL_PERMISSION_LIMIT; both are sent as 401.
		APIResult<Boolean> apiResult = platformAuthApiGrantService.hasApiGrant(uri, clientId, account);
		if (apiResult.isSuccess() && apiResult.getData()) {
			logApiInvoke(uri, clientId, account, clientIp, "Y", "Success");
			chain.doFilter(request, response);
		} else {
			logApiInvoke(uri, clientId, account, clientIp, "N", apiResult.getCause());
			if (BeanUtils.isEmpty(apiResult.getVariable("limit"))) {
				response(httpResponse);
			} else {
				response(httpResponse, StateEnum.ILLEGAL_PERMISSION_LIMIT.getCode(), StateEnum.ILLEGAL_PERMISSION_LIMIT.getText());
			}
		}
	}
	
    private boolean isAnonymousApi(String uri) {
    	APIResult<Boolean> anonResult = platformAuthApiGrantService.hasAnonymousApiGrant(uri);
    	return anonResult != null && anonResult.isSuccess() && Boolean.TRUE.equals(anonResult.getData());
    }

    /**
     * The default refusal uses the ILLEGAL_PERMISSION code and text.
     */
    private void response(HttpServletResponse httpResponse) throws IOException {
    	response(httpResponse, StateEnum.ILLEGAL_PERMISSION.getCode(), StateEnum.ILLEGAL_PERMISSION.getText());
	}
    
    /**
     * Builds an APIResult with the given state and cause, logs it at warn level, and writes its
     * toString body with status 401.
     */
    private void response(HttpServletResponse httpResponse, int state, String cause) throws IOException {
    	APIResult<Void> result = new APIResult<Void>();
		result.setState(state);
		result.setCause(cause);
		logger.warn("response {}, state {}, cause {}.", HttpServletResponse.SC_UNAUTHORIZED, state, cause);
		httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		httpResponse.getWriter().print(result.toString());
	}

}
