/*
 * Decides, per service, which instances are ejected by a circuit breaker, and caps how many may be
 * ejected at once. A SentinelCircuitBreaker built from the rule makes the per-request decisions.
 * tryPass, handleFailedRequest and handleSuccessRequest forward to it, and the two handlers also
 * record each instance they see in serviceInstanceMap. A state listener created in the constructor
 * receives this service, while moveToOpen and removeOpenInstance keep openInstanceMap within the
 * maxEjectionPercent cap. About every ten minutes, with a per-object jitter, getOpenInstanceMap
 * prunes instances missing from the supplied server list. Both maps and currentEjectionPercent are
 * shared, and pruning, ejection and removal all change them under the same lock.
 */
package com.quanorio.jmsf.circuitbreaker.service;

import com.quanorio.jmsf.circuitbreaker.CircuitBreaker;
import com.quanorio.jmsf.circuitbreaker.CircuitBreakerStateListener;
import com.quanorio.jmsf.circuitbreaker.InstanceCircuitBreakerStateListener;
import com.quanorio.jmsf.circuitbreaker.SentinelCircuitBreaker;
import com.quanorio.jmsf.circuitbreaker.entity.CircuitBreakerRule;
import com.quanorio.jmsf.circuitbreaker.entity.ServiceInstanceWrapper;
import com.quanorio.jmsf.core.util.TimeUtil;
import com.quanorio.jmsf.meshware.context.JmsfContext;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 实例级断路器
 * 1、根据失败率和请求次数统计判断实例是否异常。
 * 2、异常实例保存到ConcurrentHashMap结构中，键值为实例id。
 * 3、每隔10分钟清理异常实例集合，删除断路器运行过程中接口实例变化导致的脏数据。
 *
 */
public class InstanceCircuitBreakerService implements CircuitBreakerService {

    private static final Logger log = LoggerFactory.getLogger(InstanceCircuitBreakerService.class);
    /**
     * 操作集合锁
     */
    private Lock lock = new ReentrantLock();
    /**
     * 服务名称
     */
    private String serviceName;
    /**
     * 熔断资源规则
     */
    private CircuitBreakerRule circuitBreakerRule;
    /**
     * 断路器异常实例集合
     * 限制此集合大小，最多为服务实例的最大断路实例占比
     */
    private Map<String, ServiceInstanceWrapper> openInstanceMap = new ConcurrentHashMap<>();
    /**
     * 该服务下所有实例
     */
    private Map<String, ServiceInstance> serviceInstanceMap = new ConcurrentHashMap<>();
    /**
     * 下次检查点时间
     */
    private AtomicLong nextCheckTimestamp = new AtomicLong(System.currentTimeMillis() + 10 * 60 * 1000
            + new Random(this.hashCode()).nextInt(60 * 1000));
    /**
     * 断路器核心实现类
     */
    private CircuitBreaker circuitBreaker;
    /**
     * 最大断路实例占比
     */
    private float maxEjectionPercent;
    /**
     * 当前断路实例占比
     */
    private float currentEjectionPercent;

    public InstanceCircuitBreakerService(String serviceName, CircuitBreakerRule circuitBreakerRule,
                                         List<CircuitBreakerStateListener> listeners,
                                         List<ServiceInstance> serviceInstances) {
        this.serviceName = serviceName;
        this.circuitBreakerRule = circuitBreakerRule;
        // This adds to the caller's list, so that list must be modifiable, and the new listener is
        // already in it when SentinelCircuitBreaker receives the list.
        listeners.add(new InstanceCircuitBreakerStateListener(serviceName, this));
        circuitBreaker = new SentinelCircuitBreaker(circuitBreakerRule, listeners);
        // Nothing starts ejected. The cap set next is a fraction, so a maxBreakThreshold of 50
        // becomes 0.5.
        currentEjectionPercent = 0;
        // 后台的最大断路实例/100
        maxEjectionPercent = this.circuitBreakerRule.getMaxBreakThreshold() / 100f;
        // 需要加载serviceInstanceMap
        if (!CollectionUtils.isEmpty(serviceInstances)) {
            for (ServiceInstance serviceInstance : serviceInstances) {
                if (null == serviceInstance) {
                    continue;
                }
                // When an instance id repeats, the first instance seen is kept.
                serviceInstanceMap.putIfAbsent(serviceInstance.getInstanceId(), serviceInstance);
            }
        }
    }

    /**
     * Once the ejected share reaches the cap, requests pass without asking the breaker. For
     * example, with 2 of 4 instances open and a cap of 0.5, 0.5 < 0.5 is false, so true is
     * returned.
     */
    @Override
    public boolean tryPass(JmsfContext context) {
        // 状态判断
        if (currentEjectionPercent < maxEjectionPercent) {
            // 断路实例占比未达上限，交由断路器判断
            return circuitBreaker.tryPass(context);
        }
        // 其他状态通过
        return true;
    }

    @Override
    public void handleFailedRequest(JmsfContext context) {
        // The breaker records the failure first. Then the instance chosen for this request, if the
        // context carries one under currentServerInstance, is remembered as a known instance.
        circuitBreaker.onFail(context);
        if (null != context.getObject("currentServerInstance")) {
            // 获取当前失败请求选中的实例
            ServiceInstance serviceInstance = (ServiceInstance) context.getObject("currentServerInstance");
            // 发现新实例，放入服务检查集合
            checkAvailableInstance(serviceInstance);
        }
    }

    @Override
    public void handleSuccessRequest(JmsfContext context) {
        // This mirrors the failure path, except that a context without a chosen instance is logged
        // as an error.
        circuitBreaker.onSuccess(context);
        if (null != context.getObject("currentServerInstance")) {
            // 获取当前成功请求选中的实例
            ServiceInstance serviceInstance = (ServiceInstance) context.getObject("currentServerInstance");
            // 发现新实例，放入服务检查集合
            checkAvailableInstance(serviceInstance);
        } else {
            log.error("[InstanceCircuitBreaker]Invalid success access. context={}", context);
        }
    }

    @Override
    public void cleanRules() {
        // Only the breaker's rules are cleared; the instance and open maps keep their entries.
        circuitBreaker.cleanRules();
    }

    /**
     * 将未记录的实例放入服务实例集合
     *
     * @param serviceInstance 服务实例
     */
    private void checkAvailableInstance(ServiceInstance serviceInstance) {
        // 若已包含服务实例，不作处理
        if (serviceInstanceMap.containsKey(serviceInstance.getInstanceId())) {
            // Known ids return here, so the map is not written again on every request.
            return;
        }
        // 未包含新实例，则放入所有服务实例集合
        serviceInstanceMap.putIfAbsent(serviceInstance.getInstanceId(), serviceInstance);
    }

    /**
     * 返回获取openInstanceMap
     * 如果满足检查条件，则先将不可用的实例删除，每10分钟检查一次，将不可用的实例即时信息清除。避免服务下线时 线程中的信息无法消亡
     *
     * @param serviceName 服务名称
     * @param serverList  实现检查时，获取最新服务列表
     * @return 断路器异常实例集合
     */
    public Map<String, ServiceInstanceWrapper> getOpenInstanceMap(String serviceName, List<ServiceInstance> serverList) {
        // Pruning runs first, so when a check is due the returned map has already dropped
        // instances no longer in serverList. The map is the live field, so callers see later
        // changes to it.
        checkUnavailableInstance(serviceName, serverList);
        return openInstanceMap;
    }

    /**
     * 遍历检查断路资源与遍历实例，删除不可用的断路资源实例
     * 避免服务下线场景
     * 每十分钟检查一次
     *
     * @param serviceName 服务名称
     * @param serverList  服务实例列表
     */
    private void checkUnavailableInstance(String serviceName, List<ServiceInstance> serverList) {
        // A null list skips the check without using up the scheduled time, so the next call that
        // does pass a list can still run it.
        if (serverList != null) {
            long next = nextCheckTimestamp.get();
            // compareAndSet lets only one thread win a due check. The next time is advanced from
            // the scheduled value rather than from now, which keeps the jittered ten-minute
            // spacing.
            if (System.currentTimeMillis() > next && nextCheckTimestamp.compareAndSet(next, next + 10 * 60 * 1000)) {
                // 每10分钟，获取精确的服务实例进行实现清理，这个时间间隔保证服务缓存中信息同步，保证服务实例最新，不会造成严重内存泄露
                Set<ServiceInstance> currentInstances = new HashSet<>(serverList);
                lock.lock();
                try {
                    // 删除服务实例中的不可用实例
                    for (ServiceInstance serviceInstance : serviceInstanceMap.values()) {
                        // Membership is decided by ServiceInstance equals and hashCode, not by
                        // instance id.
                        if (!currentInstances.contains(serviceInstance)) {
                            // Removing entries while iterating the values is allowed, because
                            // ConcurrentHashMap iterators are weakly consistent.
                            serviceInstanceMap.remove(serviceInstance.getInstanceId());
                            // 删除openInstanceMap中的实例，方便实现故障及时性
                            openInstanceMap.remove(serviceInstance.getInstanceId());
                            log.info("[InstanceCircuitBreaker]Remove unavailable instance={}'s circuit breaker.", serviceInstance.getInstanceId());
                        }
                    }
                    // The ratio is recomputed after pruning, without the +1 that moveToOpen uses.
                    // An empty server list removes every instance and gives 0.
                    currentEjectionPercent = serviceInstanceMap.isEmpty() ? 0f : (0f + openInstanceMap.size()) / serviceInstanceMap.size();
                } catch (Exception e) {
                    log.error("[InstanceCircuitBreaker]Remove unavailable instance=" + serviceName + "'s circuit breaker failed.", e);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 将失败实例放入异常资源集合
     * 断路实例占比超过最大断路实例占比时不放入
     *
     * @param instanceId 实例名称
     */
    public void moveToOpen(String instanceId) {
        // Requiring a non-empty serviceInstanceMap also keeps the division below from dividing by
        // zero.
        if (StringUtils.hasText(instanceId) && serviceInstanceMap.size() > 0) {
            lock.lock();
            try {
                // 控制断路实例占比在最大阈值之内
                float ejectionPercent = (1f + openInstanceMap.size()) / serviceInstanceMap.size();
                // The ratio counts this instance as already open. With 1 open of 4 and a cap of
                // 0.5, (1+1)/4 = 0.5 is not above the cap, so the move goes ahead; a third
                // instance would give 0.75 and be refused. An id that is already open is counted
                // again and its entry replaced.
                if (ejectionPercent > maxEjectionPercent) {
                    if (log.isWarnEnabled()) {
                        log.warn("[InstanceCircuitBreaker] {} over maxEjectionPercent={}, instance={}, current openInstance size={}, current instance size={}, serviceName={}",
                                ejectionPercent, maxEjectionPercent, instanceId,
                                openInstanceMap.size(), serviceInstanceMap.size(), serviceName);
                    }
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("[InstanceCircuitBreaker]This instance[{}] was unavailable, move to circuit breaker open list, current ejectionPercent={}, serviceName={}",
                                instanceId, ejectionPercent, serviceName);
                    }
                    // The wrapper holds the known instance and the time it may go half-open:
                    // TimeUtil.now() plus halfOpen multiplied by 1000 in long arithmetic.
                    openInstanceMap.put(instanceId, new ServiceInstanceWrapper(
                            serviceInstanceMap.get(instanceId),
                            TimeUtil.now() + circuitBreakerRule.getHalfOpen() * 1000L));
                    // Only an instance really moved counts; a refused one leaves the ratio as it is.
                    currentEjectionPercent = ejectionPercent;
                }
            } catch (Exception e) {
                log.error("[InstanceCircuitBreaker]Open circuit breaker error for instance={}", instanceId);
            } finally {
                lock.unlock();
            }
        } else {
            log.error("No instanceId or serviceInstanceMap is empty! instanceId={}, instance count={}", instanceId,
                    serviceInstanceMap.size());
        }
    }

    /**
     * 移除异常实例
     *
     * @param instanceId 实例名称
     */
    public void removeOpenInstance(String instanceId) {
        // The lock is taken before the id check, so a blank id still holds it briefly but changes
        // nothing.
        lock.lock();
        try {
            if (StringUtils.hasText(instanceId)) {
                log.info("[InstanceCircuitBreaker]This instance[{}] move to half-open instance list.", instanceId);
                openInstanceMap.remove(instanceId);
                // This is the real open ratio, without the +1. For example, 1 open of 4 instances
                // gives 0.25, and none at all gives 0.
                currentEjectionPercent = serviceInstanceMap.isEmpty() ? 0f : (0f + openInstanceMap.size()) / serviceInstanceMap.size();
            }
        } catch (Exception e) {
            log.error("[InstanceCircuitBreaker]Remove circuit breaker error for instance={}", instanceId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 切换实例断路器到半开
     *
     * @return 返回成功切换
     */
    public boolean switchState() {
        // 状态判断
        float ejectionPercent = (1f + openInstanceMap.size()) / serviceInstanceMap.size();
        // 可用实例多，直接切换到半开
        return ejectionPercent < maxEjectionPercent;
    }
}
