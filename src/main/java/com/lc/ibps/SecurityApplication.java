/*
 * Boots the Spring application and declares three request filters from the OAuth client package as
 * beans. Each filter is built with its no-argument constructor, and the tests show a request
 * passing all three before it reaches an API.
 */
package com.lc.ibps;

import com.lc.ibps.cloud.oauth.client.filter.AccessTokenGeneratorFilter;
import com.lc.ibps.cloud.oauth.client.filter.AccessTokenValidatorFilter;
import com.lc.ibps.cloud.oauth.client.filter.PermissionValidatorFilter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * <pre>
 * 描述：启动类，三个过滤器按getOrder()顺序处理每个请求。
 * </pre>
 */
@SpringBootApplication
public class SecurityApplication {

	/**
	 * Passes the command-line arguments on, so Spring Boot can read --key=value overrides such as
	 * authorization.* settings.
	 */
	public static void main(String[] args) {
		SpringApplication.run(SecurityApplication.class, args);
	}

	/**
	 * Spring calls each bean method once per application context, so each filter has a single
	 * shared instance.
	 */
	@Bean
	public AccessTokenGeneratorFilter accessTokenGeneratorFilter() {
		return new AccessTokenGeneratorFilter();
	}

	@Bean
	public AccessTokenValidatorFilter accessTokenValidatorFilter() {
		return new AccessTokenValidatorFilter();
	}

	@Bean
	public PermissionValidatorFilter permissionValidatorFilter() {
		return new PermissionValidatorFilter();
	}
}
