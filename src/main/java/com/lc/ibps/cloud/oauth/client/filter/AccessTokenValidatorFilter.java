/*
 * Checks that a non-ignored request carries a valid access token and records whose token it is. A
 * request marked anonymous by AccessTokenGeneratorFilter passes once the grant service confirms
 * that its URI is anonymous. Otherwise the token is taken from the Authorization header or the
 * access_token parameter, stripped of its scheme word, and passed to TokenVerify.verify. The
 * verified grant type decides whether user or client details go into the logging MDC and
 * TokenVerify's context before the chain continues. A missing token, or a failure before chaining,
 * ends the request with a 401 body.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.client.service.TokenVerify;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.platform.api.IAuthApiGrantService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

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
 * 描述： 登录验证过滤器。
 * </pre>
 */
public class AccessTokenValidatorFilter extends AbstractFilter implements Ordered {

	@Autowired
    protected AuthorizationConfig authorizationConfig;
	@Autowired
	protected TokenVerify tokenVerify;
	@Autowired
	protected IAuthApiGrantService platformAuthApiGrantService;

	public AccessTokenValidatorFilter(){
    }

    /**
     * 注意先于{@link PermissionValidatorFilter}顺序执行。
     */
    @Override
    public int getOrder() {
    	// Order 20 places this filter between the generator (10) and PermissionValidatorFilter
    	// (30).
    	return 20;   
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.debug("accessTokenValidatorFilter initial.");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        httpRequest.setCharacterEncoding("UTF-8");
        httpResponse.setCharacterEncoding("UTF-8");


        String uri = httpRequest.getRequestURI();

        // This is the same gate as in the generator but uses the validator flag; disabled or
        // ignored URIs pass with no token check.
        if(authorizationConfig.isValidatorFilterEnable() && !authorizationConfig.isIgnoreUrl(uri)){
        	logger.debug("oauth client validate accessToken filter, request id: {}.", ContextUtil.getId());
			logger.debug("oauth client validate accessToken filter, thread id: {}.", Thread.currentThread().getId());
			logger.debug("oauth client validate accessToken filter, request path: {}.", uri);
            logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
            logger.debug("ignoreUrls has {}.", JacksonUtil.toJsonString(authorizationConfig.getIgnoreUrls()));
            
			// Dumps every request header at trace level, including the Authorization value.
			Enumeration<String> headers = httpRequest.getHeaderNames();
			while (headers.hasMoreElements()) {
				String headerName = headers.nextElement();
				logger.trace("All header include {} = {}.", headerName, httpRequest.getHeader(headerName));
			}
			String anonymousHeader = httpRequest.getHeader("X-Authorization-anonymous");
			// The header alone does not let a request through; isAnonymousApi asks the grant
			// service again for this URI.
			if (StringUtil.isNotBlank(anonymousHeader) && isAnonymousApi(uri)) {
				logger.trace("requestURI {} is anonymous.", uri);
				chain.doFilter(request, response);
				return;
			}

            String accessTokenHeader = httpRequest.getHeader("Authorization");
            String accessTokenParameter = httpRequest.getParameter("access_token");
            logger.debug("authorization header {} is blank: {}.", "Authorization", StringUtil.isBlank(accessTokenHeader));
            logger.debug("authorization parameter {} is blank: {}.", "access_token", StringUtil.isBlank(accessTokenParameter));

            // 优先获取header中的token
            String accessToken = StringUtil.isBlank(accessTokenHeader) ? (StringUtil.isBlank(accessTokenParameter) ? null : accessTokenParameter) : accessTokenHeader;
            logger.debug("authorization accessToken is blank: {}.", StringUtil.isBlank(accessToken));
            // A request with no token at all is logged with illegal as both client id and account
            // and is answered with 401 ILLEGAL_TOKEN.
            if(StringUtil.isBlank(accessToken)){
            	APIResult<Void> result = new APIResult<Void>();
    			result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
    			result.setCause(StateEnum.ILLEGAL_TOKEN.getText());
    			String clientIp = RequestUtil.getIpAddr(httpRequest);
    			logApiInvoke(uri, "illegal", "illegal", clientIp, "N", StateEnum.ILLEGAL_TOKEN.getText());
    			logger.error(StateEnum.ILLEGAL_TOKEN.getText());
    			httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    			httpResponse.getWriter().print(result.toString());
				return;
            } else { // 判断有效性
            	APIResult<String> tokenResult;
            	// Only exceptions raised before chain.doFilter turn into a 401 ILLEGAL_REQUEST;
            	// exceptions after it propagate unchanged.
            	boolean chained = false;
            	try {
                    String[] accessTokenArr = accessToken.split(" ");
					// Keeps the second piece after splitting on spaces. "Bearer abc" gives abc, a
					// bare "abc" stays abc, and "a b c" gives b.
					accessToken = accessTokenArr.length > 1 ? accessTokenArr[1] : accessTokenArr[0];
					tokenResult = tokenVerify.verify(accessToken);
					if (StateEnum.SUCCESS.getCode() == tokenResult.getState()) {
    					// grant.type is read as a required variable. clientId is optional and
    					// defaults to an empty string when it is empty.
    					String grantType = tokenResult.getVariable("grant.type").toString();
                    	String value = tokenResult.getData();
                    	String clientId = BeanUtils.isEmpty(tokenResult.getVariable("clientId")) ? "" : tokenResult.getVariable("clientId").toString();
                    	logger.debug("authorization grant type is {}.", grantType);
                    	logger.debug("authorization value is {}.", value);
                    	// user
                    	if (!"authorization_code".equalsIgnoreCase(grantType) && 
                    			!"password".equalsIgnoreCase(grantType) && 
                    			!"password_credentials".equalsIgnoreCase(grantType)) {
		                	// Reached for grant types other than authorization_code, password and
		                	// password_credentials, compared ignoring case. Only
		                	// client_credentials stores client context; any other type passes on
		                	// with a warning and stores no context.
		                	if ("client_credentials".equalsIgnoreCase(grantType)) {
								// 保管client客户端信息到context上下文。
								Map<String, String> outContextMap = new HashMap<String, String>();
								// The MDC uid becomes "client." followed by the client id after
								// desensitizMobile.
								outContextMap.put("uid", "client." + StringFormater.desensitizMobile(clientId));
								LogUtil.setMDC(outContextMap);
			                	tokenVerify.setContextClientId(clientId);
			                	tokenVerify.setContextAccessToken(accessToken);
							} else {
								logger.warn("This grant type {} has not user info.", grantType);
							}
						} else {
							// 保管user用户信息到context上下文，方便获取。
							Map<String, String> outContextMap = new HashMap<String, String>();
							// For the three user grant types, the verified data is treated as the
							// user identity. It goes into the MDC uid as "user." plus its
							// desensitized form, and into setContextOne together with the request,
							// token and client id.
							outContextMap.put("uid", "user." + StringFormater.desensitizMobile(value));
							LogUtil.setMDC(outContextMap);
		                	tokenVerify.setContextOne(httpRequest, accessToken, clientId, value);
		                }
						// Set before chaining, so a downstream exception is rethrown rather than
						// reported as an illegal request.
						chained = true;
						chain.doFilter(request, response);
                    } else {
                        logger.error(tokenResult.toJsonString());
                        // A verification failure writes the TokenVerify result body and leaves the
                        // status unchanged.
                        response.getWriter().print(tokenResult.toString());
					}
				} catch (Exception e) {
					// 后续过滤器、接口的异常照常抛出，不是非法请求。
					if (chained) {
						throw e;
					}
					APIResult<Void> result = new APIResult<Void>();
					result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
					result.setCause(e.getMessage());
					logger.error(e.getMessage(), e);
					httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					httpResponse.getWriter().print(result.toString());
				}
            }
		}else{
			logger.trace("requestURI {} is ignore.", uri);
			chain.doFilter(request, response);
		}
    }

    /**
     * Returns true only when the lookup is non-null and successful and its data is Boolean TRUE;
     * null data counts as false.
     */
    private boolean isAnonymousApi(String uri) {
    	APIResult<Boolean> anonResult = platformAuthApiGrantService.hasAnonymousApiGrant(uri);
    	return anonResult != null && anonResult.isSuccess() && Boolean.TRUE.equals(anonResult.getData());
    }
}
