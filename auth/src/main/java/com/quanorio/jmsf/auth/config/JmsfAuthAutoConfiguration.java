/*
 * Registers the authorization filter for every URL and, after startup, schedules the rule-polling
 * task on the shared Timer. The filter bean is injected into its registration bean. The task
 * publishes rules into GlobalContext, and the filter reads them there on each request, so the two
 * never call each other directly. Both behaviours apply only when the JMSF-enabled condition
 * holds.
 */
package com.quanorio.jmsf.auth.config;

import com.quanorio.jmsf.auth.filter.JmsfAuthorizationFilter;
import com.quanorio.jmsf.auth.task.AuthRuleConfigTimeTask;
import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.ConfigOptions;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;

import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;

/**
 * jmesh auth autoconfigure
 */
@Configuration
@ConditionalOnJmsfEnabled
public class JmsfAuthAutoConfiguration {

	private static final Logger log = LoggerFactory.getLogger(JmsfAuthAutoConfiguration.class);

	@Autowired
	Metadata metadata;
	@Autowired
	JmsfProperties jmsfProperties;

	/**
	 * jmesh authenticate filter
	 *
	 * @return filter
	 */
	@Bean
	public JmsfAuthorizationFilter jMeshAuthenticateFilter() {
		return new JmsfAuthorizationFilter();
	}

	@Bean
	FilterRegistrationBean<JmsfAuthorizationFilter> authorizationFilterRegistrationBean(JmsfAuthorizationFilter filter) {
		FilterRegistrationBean<JmsfAuthorizationFilter> registration = new FilterRegistrationBean<>();
		registration.setFilter(filter);
		registration.addUrlPatterns("/*");
		// The container invokes the filter for all five dispatcher types, while
		// OncePerRequestFilter still limits its check to once per request.
		registration.setDispatcherTypes(DispatcherType.ASYNC,
				DispatcherType.ERROR,
				DispatcherType.FORWARD,
				DispatcherType.INCLUDE,
				DispatcherType.REQUEST);
		registration.setName("authorizationFilter");
		// A low order, so the filter runs near the front of the chain.
		registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 100);
		return registration;
	}

	/**
	 * 应用启动后启动鉴权规则定时任务
	 */
	@ConditionalOnJmsfEnabled
	@EventListener(ApplicationStartedEvent.class)
	public void onStarted() {
		try {
			// The flag is checked again at runtime because the event can still fire when the
			// condition annotation passed but the property is false.
			if (jmsfProperties.isEnabled()) {
				ConfigOptions configOptions = GlobalContext.getSGConfigOptions();
				// 5000 is the interval the task adds to TimeUtil.now() each time it reschedules
				// itself; the first run happens whenever the Timer picks up this newly added task.
				Timer.timer().add(new AuthRuleConfigTimeTask("authRuleConfigLoaderTask", 5000, metadata, configOptions));
				if (log.isInfoEnabled()) {
					log.info("Auth rule time task started.");
				}
			}
		} catch (Exception e) {
			// A failure here is only logged and startup continues without the task, so no rules
			// are ever published and the filter lets every request through.
			log.error("Error! message={}", e.getMessage(), e);
		}
	}
}
