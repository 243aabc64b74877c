/*
 * Sends Consul TTL heartbeats for registered instances on its own single-thread scheduler and
 * re-registers an instance when a heartbeat fails. add schedules one repeating ConsulHeartbeatTask
 * per instance id and, for a NewService, keeps the service for later re-registration. remove
 * cancels the task and drops both entries. Both concurrent maps are keyed by instance id, and the
 * nested task reads them, the Consul client and the heartbeat settings straight from this
 * scheduler's fields.
 */
package com.quanorio.jmsf.consul.registry;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.OperationException;
import com.ecwid.consul.v1.agent.model.NewService;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryClient;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.ReregistrationPredicate;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.util.StringUtils;

/**
 * 改写 动态注册的处理
 */
public class JmsfTtlScheduler extends TtlScheduler {

    /**
     * Messages are logged under the ConsulDiscoveryClient category, not this class's name.
     */
    private static final Log log = LogFactory.getLog(ConsulDiscoveryClient.class);

    /**
     * At most one heartbeat task per instance id; add replaces and remove cancels the entry here.
     */
    private final Map<String, ScheduledFuture> serviceHeartbeats = new ConcurrentHashMap<>();
    private final TaskScheduler scheduler = new ConcurrentTaskScheduler(Executors.newSingleThreadScheduledExecutor());

    private final HeartbeatProperties heartbeatProperties;
    private final ConsulDiscoveryProperties discoveryProperties;
    private final ConsulClient consulClient;
    private final ReregistrationPredicate reregistrationPredicate;
    private final Map<String, NewService> registeredServices = new ConcurrentHashMap<>();

    public JmsfTtlScheduler(HeartbeatProperties heartbeatProperties, ConsulDiscoveryProperties discoveryProperties, ConsulClient consulClient, ReregistrationPredicate reregistrationPredicate) {
        super(heartbeatProperties,discoveryProperties,consulClient,reregistrationPredicate);
        this.heartbeatProperties = heartbeatProperties;
        this.discoveryProperties = discoveryProperties;
        this.consulClient = consulClient;
        this.reregistrationPredicate = reregistrationPredicate;
    }

    public void add(final NewService service) {
        //保存注册的服务, 用于失败时重新注册
        add(service.getId());
        registeredServices.put(service.getId(), service);
    }

    public void add(String instanceId) {
        // The new task is scheduled before the old one is cancelled, so re-adding an id switches
        // tasks without a gap; cancel(true) may interrupt a heartbeat that is in flight.
        ScheduledFuture task = scheduler.scheduleAtFixedRate(new ConsulHeartbeatTask(instanceId, this, discoveryProperties), computeHeartbeatInterval().toMillis());
        ScheduledFuture previousTask = serviceHeartbeats.put(instanceId, task);
        if (previousTask != null) {
            previousTask.cancel(true);
        }
    }

    /**
     * An id that was never added is a no-op; the service is forgotten too, so it can no longer be
     * re-registered.
     */
    public void remove(String instanceId) {
        ScheduledFuture task = serviceHeartbeats.get(instanceId);
        if (task != null) {
            task.cancel(true);
        }
        serviceHeartbeats.remove(instanceId);
        registeredServices.remove(instanceId);
    }

    protected Duration computeHeartbeatInterval() {
        // Example with a TTL of 30 s and ratio 2/3: 20.0, raised to at least 1 gives 20, capped at
        // TTL−1 (29) gives 20, so 20000 ms. A TTL of 1 s caps at 0, giving a 0 ms period that the
        // executor does not accept as a repeat rate.
        double interval = heartbeatProperties.getTtl().getSeconds() * heartbeatProperties.getIntervalRatio();
        double max = Math.max(interval, 1);
        long ttlMinus1 = heartbeatProperties.getTtl().getSeconds() - 1;
        double min = Math.min(ttlMinus1, max);
        Duration heartbeatInterval = Duration.ofMillis(Math.round(min * 1000));
        log.debug("Computed heartbeatInterval: " + heartbeatInterval);
        return heartbeatInterval;
    }

    static class ConsulHeartbeatTask implements Runnable {

        private final String serviceId;
        private final String checkId;
        private final JmsfTtlScheduler ttlScheduler;
        private final ConsulDiscoveryProperties discoveryProperties;

        ConsulHeartbeatTask(String serviceId, JmsfTtlScheduler ttlScheduler, ConsulDiscoveryProperties discoveryProperties) {
            this.serviceId = serviceId;
            // Consul's TTL check for a service is addressed as "service:" plus its id, e.g.
            // "app-1" becomes "service:app-1"; an id already prefixed is kept.
            if (!this.serviceId.startsWith("service:")) {
                this.checkId = "service:" + this.serviceId;
            } else {
                this.checkId = this.serviceId;
            }
            this.ttlScheduler = ttlScheduler;
            this.discoveryProperties = discoveryProperties;
        }

        @Override
        public void run() {
            try {
                // The ACL token is sent only when one is configured.
                if (StringUtils.hasText(discoveryProperties.getAclToken())) {
                    ttlScheduler.consulClient.agentCheckPass(this.checkId, null, discoveryProperties.getAclToken());
                } else {
                    ttlScheduler.consulClient.agentCheckPass(this.checkId);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Sending consul heartbeat for: " + this.checkId);
                }
            } catch (OperationException op) {
                // Re-registration happens only when it is enabled and the predicate accepts the
                // error; otherwise the exception goes back to the scheduler. A successful
                // re-registration does not pass the check in this run; the next scheduled run does
                // that. Only services added through add(NewService) can be found here.
                if (ttlScheduler.heartbeatProperties.isReregisterServiceOnFailure()) {
                    if (ttlScheduler.reregistrationPredicate.isEligible(op)) {
                        log.warn(op.getMessage());
                        //查找服务并重新注册
                        NewService registeredService = ttlScheduler.registeredServices.get(serviceId);
                        if (registeredService != null) {
                            if (log.isInfoEnabled()) {
                                log.info("Re-register " + registeredService);
                            }
                            ttlScheduler.consulClient.agentServiceRegister(registeredService, ttlScheduler.discoveryProperties.getAclToken());
                        } else {
                            log.warn("The service to re-register is not found.");
                        }
                    } else {
                        throw op;
                    }
                } else {
                    throw op;
                }
            }
        }

    }
}
