/*
 * Rejects requests with 403 according to the rules published in GlobalContext under
 * "blackWhiteRuleConfig". Each rule that has conditions is checked by TagEngine against the
 * upstream tags in JmsfContextHolder. Once one rule denies the request, the remaining rules are
 * skipped. Paths that HttpUtil says to skip, and requests arriving while no rules are published,
 * go straight down the chain.
 */
package com.quanorio.jmsf.auth.filter;

import com.quanorio.jmsf.auth.entity.BlackWhiteRule;
import com.quanorio.jmsf.core.util.HttpUtil;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;
import com.quanorio.jmsf.meshware.tag.TagEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * jmsf authorization filter
 *
 */
public class JmsfAuthorizationFilter extends OncePerRequestFilter {

	private static final Logger log = LoggerFactory.getLogger(JmsfAuthorizationFilter.class);

	/**
	 * Shared default returned when the key is absent; this class only reads it.
	 */
	private static final List<BlackWhiteRule> EMPTY = new ArrayList<>();

	@Override
	protected void doFilterInternal(HttpServletRequest request,
									HttpServletResponse response,
									FilterChain filterChain) throws ServletException, IOException {
		// Unchecked cast: whatever is stored under this key must be a list of BlackWhiteRule, or
		// iteration fails with ClassCastException.
		List<BlackWhiteRule> blackWhiteRules = (List<BlackWhiteRule>) GlobalContext.getOrDefault(
				"blackWhiteRuleConfig",
				EMPTY);
		AtomicBoolean authenticationFailed = new AtomicBoolean(false);
		// 跳过不需要校验的请求
		String servletPath = request.getServletPath();
		if (!HttpUtil.skipCheck(servletPath) && !CollectionUtils.isEmpty(blackWhiteRules)) {
			blackWhiteRules.forEach(blackWhiteRule -> {
				if (CollectionUtils.isEmpty(blackWhiteRule.getConditions())) {
					return;
				}
				if (!authenticationFailed.get()) {
					AtomicBoolean allMatch = new AtomicBoolean(true);
					// 校验规则是否命中
					if (!TagEngine.checkRuleHit(
							blackWhiteRule,
							JmsfContextHolder.get().getUpstreamSystemTagMap(),
							JmsfContextHolder.get().getUpstreamTagMap())) {
						allMatch.set(false);
					}
					// Type 0 acts as a blacklist and denies on a hit; type 1 acts as a whitelist
					// and denies on a miss; any other ruleType never denies. Example: a type-1
					// rule whose tags don't match the caller gives allMatch false, so the request
					// is refused.
					if (allMatch.get() && blackWhiteRule.getRuleType() == 0) {
						authenticationFailed.set(true);
					}
					if (!allMatch.get() && blackWhiteRule.getRuleType() == 1) {
						authenticationFailed.set(true);
					}
				}

			});

			if (authenticationFailed.get()) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				// The body bytes use the platform default charset, and returning without calling
				// the chain stops the request here.
				response.getOutputStream().write("Access is denied!".getBytes());
				response.getOutputStream().flush();
				if (log.isInfoEnabled()) {
					log.info("JMeshAuthorizationFilter access is denied! url={}", request.getRequestURI());
				}
				return;
			}
		}

		filterChain.doFilter(request, response);
	}
}
