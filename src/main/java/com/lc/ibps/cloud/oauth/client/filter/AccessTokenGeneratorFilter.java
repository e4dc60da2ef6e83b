/*
 * Makes sure a request reaching the later filters carries either an anonymous marker or a token.
 * For an enabled, non-ignored URI it first asks the platform grant service whether the URI is
 * anonymous. Anonymous URIs get an X-Authorization-anonymous header and go on, unless the grant
 * result reports a limit. A non-anonymous URI passes unchanged when authorization is enabled,
 * leaving AccessTokenValidatorFilter to judge it. Otherwise, a request with no token gets one
 * issued for the configured default client and user, and it is added as the Authorization header
 * before chaining.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.request.wrapper.HeaderRequestWrapper;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.client.service.TokenVerify;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.platform.api.IAuthApiGrantService;

import java.io.IOException;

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
 * 描述：匿名验证过滤器。
 * </pre>
 */
public class AccessTokenGeneratorFilter extends AbstractFilter implements Ordered {

    @Autowired
    protected AuthorizationConfig authorizationConfig;

    @Autowired
    private TokenVerify tokenVerify;
    
    @Autowired
	protected IAuthApiGrantService platformAuthApiGrantService;

    public AccessTokenGeneratorFilter(){
    }

    @Override
    public int getOrder() {
        // This is the lowest of the three filter orders (10, 20, 30), so under Spring ordering
        // this filter runs before the token and permission validators.
        return 10;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.debug("accessTokenGeneratorFilter initial.");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Set before any parameter is read, because getParameter below would otherwise decode the
        // body with the container default.
        httpRequest.setCharacterEncoding("UTF-8");
        httpResponse.setCharacterEncoding("UTF-8");

        String uri = httpRequest.getRequestURI();
        String clientIp = RequestUtil.getIpAddr(httpRequest);

        // If the generator is disabled or the URI is ignored, every check is skipped and the
        // request goes straight down the chain in the final else branch.
        if(authorizationConfig.isGeneratorFilterEnable() && !authorizationConfig.isIgnoreUrl(uri)){
        	// 是否匿名API。
        	APIResult<Boolean> anonResult = platformAuthApiGrantService.hasAnonymousApiGrant(uri);
        	if (anonResult.isSuccess()) {
        		if (anonResult.getData()) {
        			// A limit variable in the grant result refuses the anonymous call: it is
        			// logged with status N, and the result body is written instead of chaining.
        			if (BeanUtils.isEmpty(anonResult.getVariable("limit"))) {
        				HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
        				// The header value is the URI itself. The later filters only test that it
        				// is non-blank and then ask the grant service again.
        				mutableRequest.addHeader("X-Authorization-anonymous", uri);
        				chain.doFilter(mutableRequest, response);
        			} else {
        				logApiInvoke(uri, "anonymous", "anonymous", clientIp, "N", "Anonymous request limited");
						httpResponse.getWriter().print(anonResult.toString());
        			}
        			// Anonymous URIs never fall through to token generation, whether they were
        			// passed on or refused.
        			return;
				} else {
					// When authorization is disabled, control leaves this if-chain and enters the
					// token generation block below.
					if (authorizationConfig.isEnable()) {
						chain.doFilter(request, response);
						return;
					}
				}
			} else {
				// A failed grant lookup ends the request with the service's result body and is
				// logged with exception as both client id and account.
				logApiInvoke(uri, "exception", "exception", clientIp, "N", anonResult.getCause());
				httpResponse.getWriter().print(anonResult.toString());
				return;
			}

            // Becomes true just before each chain.doFilter call, which is how the catch block
            // tells a downstream exception from a failure inside this filter.
            boolean chained = false;
            try {
                String accessTokenHeader = httpRequest.getHeader("Authorization");
                String accessTokenParameter = httpRequest.getParameter("access_token");
                logger.debug("authorization header {} is blank: {}.", "Authorization", StringUtil.isBlank(accessTokenHeader));
                logger.debug("authorization parameter {} is blank: {}.", "access_token", StringUtil.isBlank(accessTokenParameter));

                // 优先获取header中的token
                String requestAccessToken = StringUtil.isBlank(accessTokenHeader) ? (StringUtil.isBlank(accessTokenParameter) ? null : accessTokenParameter) : accessTokenHeader;
                // The header wins over the access_token parameter. With a blank header and
                // parameter abc the token is abc; with both blank it is null, and a token is
                // generated.
                logger.debug("authorization request accessToken is blank: {}.", StringUtil.isBlank(requestAccessToken));
                if(StringUtil.isBlank(requestAccessToken)){
                    logger.debug("oauth client auto generate accessToken filter, request id: {}.", ContextUtil.getId());
                    logger.debug("oauth client auto generate accessToken filter, thread id: {}.", Thread.currentThread().getId());
                    logger.debug("oauth client auto generate accessToken filter, request path: {}.", uri);
                    logger.debug("authorization enable is {}.", authorizationConfig.isEnable());

                    // Issues a token with the password_credentials grant for the configured
                    // default client, secret, username and password; the three trailing arguments
                    // are passed as null.
                    APIResult<TokenEntity> tokenResult = tokenVerify.accessToken("password_credentials",
                            authorizationConfig.getDefaultClient(),
                            authorizationConfig.getDefaultSecret(),
                            authorizationConfig.getDefaultUsername(),
                            authorizationConfig.getDefaultPassword(),
                            null,
                            null,
                            null);
                    if (StateEnum.SUCCESS.getCode() == tokenResult.getState()) {
                        // The result data is round-tripped through JSON so it can be read as a
                        // TokenEntity whatever type the service returned.
                        TokenEntity token = JacksonUtil.getDTO(JacksonUtil.toJsonString(tokenResult.getData()), TokenEntity.class);
                        logger.debug("Generated accessToken.");
                        
                        HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
                        // For token_type bearer and access_token xyz the added header is "bearer
                        // xyz", the form that AccessTokenValidatorFilter splits on the space.
                        mutableRequest.addHeader("Authorization", token.getToken_type() + " " + token.getAccess_token());
                        chained = true;
                        chain.doFilter(mutableRequest, response);
                    } else {
                        logger.error(tokenResult.toJsonString());
                        // Only the exception path below sets the 401 status; here only the result
                        // body is written.
                        response.getWriter().print(tokenResult.toString());
                    }
                } else {
                    chained = true;
                    chain.doFilter(request, response);
                }
            } catch (Exception e) {
                // 后续过滤器、接口的异常照常抛出，不是非法请求。
                if (chained) {
                    throw e;
                }
                // A failure before chaining is answered as ILLEGAL_REQUEST, carrying the exception
                // message, with status 401.
                APIResult<Void> result = new APIResult<Void>();
    			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
    			result.setCause(e.getMessage());
    			logger.error(e.getMessage(), e);
    			httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    			httpResponse.getWriter().print(result.toString());
            }
		}else{
			logger.trace("requestURI {} is ignore.", uri);
			chain.doFilter(request, response);
		}
    }
}
