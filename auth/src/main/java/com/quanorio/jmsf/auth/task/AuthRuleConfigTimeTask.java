/*
 * Polls Consul's KV store for the service's auth rules using blocking queries and republishes them
 * whenever they change. Each run sends the last seen consul index and wait time. The response is
 * applied only if the index moved or the value's null state differs from emptySwitch. Each entry
 * is parsed as a JSON BlackWhiteRule, and only enabled rules are kept. The resulting list replaces
 * GlobalContext's "blackWhiteRuleConfig". Every run ends by setting the next time and re-adding
 * the task to the shared Timer.
 */
package com.quanorio.jmsf.auth.task;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quanorio.jmsf.auth.entity.BlackWhiteRule;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.util.TimeUtil;
import com.quanorio.jmsf.meshware.common.timer.TimeTask;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.ConfigOptions;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * watch black white rule config
 *
 */
public class AuthRuleConfigTimeTask implements TimeTask {

	private static final Logger log = LoggerFactory.getLogger(AuthRuleConfigTimeTask.class);

	/**
	 * Wait time for the blocking query, sent unchanged with every request.
	 */
	private Long waitTime = 50L;

	/**
	 * Starts at -1 so the first response's index always differs and gets applied; volatile because
	 * it changes between runs.
	 */
	private volatile Long queryIndex = -1L;
	/**
	 * The name of the task
	 */
	private final String name;
	/**
	 * The interval between 2 execution
	 */
	protected final int interval;

	/**
	 * The timestamp when this task should run next
	 */
	protected long time;

	private Metadata metadata;

	private ConfigOptions configOptions;
	private ConsulClient consulClient;

	private final String blackWhiteRuleKey;

	private final Set<String> watchKeys;

	/**
	 * True means no rule data is currently known; it starts true to match the empty default the
	 * filter sees.
	 */
	private final AtomicBoolean emptySwitch = new AtomicBoolean(true);


	/**
	 * constructor
	 *
	 * @param name          name
	 * @param interval      interval
	 * @param metadata      metadata
	 * @param configOptions configOptions
	 */
	public AuthRuleConfigTimeTask(String name, int interval,
								  Metadata metadata, ConfigOptions configOptions) {
		this.name = name;
		this.interval = interval;
		this.metadata = metadata;
		this.configOptions = configOptions;
		consulClient = new ConsulClient(configOptions.getHost(), configOptions.getPort());
		blackWhiteRuleKey = getBlackWhiteRuleKey(metadata);
		watchKeys = new HashSet<String>() {{
			add(blackWhiteRuleKey);
		}};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public void run() {
		try {
			// 本次查询条件
			Response<List<GetValue>> valueResponses = consulClient.getKVValues(
					blackWhiteRuleKey,
					StringUtils.hasText(configOptions.getToken()) ? configOptions.getToken() : null,
					new QueryParams(waitTime, queryIndex));

			if (valueResponses != null) {
				/*
				 * queryIndex等于上次返回值, 说明数据没有变更
				 * emptySwitch为false表示曾经有数据(true表示无数据), 即不是空值不等于空值
				 */
				if (!queryIndex.equals(valueResponses.getConsulIndex())
						|| emptySwitch.get() != Objects.isNull(valueResponses.getValue())) {
					// 更新consulIndex
					queryIndex = valueResponses.getConsulIndex();
					if (!CollectionUtils.isEmpty(valueResponses.getValue())) {
						emptySwitch.set(false);

						Gson gson = new Gson();
						List<BlackWhiteRule> result = new ArrayList<>(valueResponses.getValue().size());
						for (GetValue getValue : valueResponses.getValue()) {
							// Values are decoded with the platform default charset before JSON
							// parsing.
							String value = getValue.getDecodedValue(Charset.defaultCharset());
							BlackWhiteRule rule;
							try {
								rule = gson.fromJson(value,
										new TypeToken<BlackWhiteRule>() {
										}.getType());
							} catch (JsonParseException e) {
								log.error("Parse auth rule error! key={}", getValue.getKey(), e);
								continue;
							}
							// Entries that fail to parse, parse to null or are disabled are dropped,
							// so the published list can be empty while emptySwitch is false.
							if (rule != null && rule.isEnabled()) {
								result.add(rule);
							}
						}
						if (log.isInfoEnabled() && !CollectionUtils.isEmpty(result)) {
							log.info("Load auth rule success! rules={}", result);
						}
						// The whole list is replaced at once, so requests see the old list or the
						// new list, never a mix.
						GlobalContext.put("blackWhiteRuleConfig", result);
					} else {
						if (log.isInfoEnabled()) {
							log.info("No data or all of the auth rules will be cleared!");
						}
						emptySwitch.set(true);
						// Publishing an empty list makes the filter pass every request until rules
						// reappear.
						GlobalContext.put("blackWhiteRuleConfig", new ArrayList<>());
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("Load auth rule time task running...watchKey={}", this.blackWhiteRuleKey);
				}
			}
		} catch (Exception e) {
			log.error("Load auth config data error!", e);
		}

		// Rescheduling sits outside the try so polling continues even after a failed query; time
		// is set before add so the Timer sees the next due time.
		time = TimeUtil.now() + interval;
		Timer.timer().add(this);
	}


	/**
	 * get BlackWhiteRuleKey.
	 *
	 * @param metadata metadata
	 * @return key
	 */
	public static String getBlackWhiteRuleKey(Metadata metadata) {
		// Example: mesh group g, namespace ns and service svc give
		// "jmesh/meshgroup/g/namespace/ns/service/svc/auth".
		return "jmesh/meshgroup/" + metadata.getMeshGroup() + "/namespace/" +
				metadata.getNamespace() + "/service/" + metadata.getServiceName() + "/auth";
	}
}
