/*
 * Watches one config key derived from service metadata. When that key changes, it pushes the new
 * load-balance, retry and timeout values into live Spring beans. onChange first destroys every
 * NamedContextFactory, so per-client contexts, and with them the chosen balancers, are built again
 * on next use. It then copies the values into every RouteConfigProperties bean, the
 * LoadBalancerProperties retry settings, Feign client configs, HTTP request factories and
 * WebClient builders. The event source must be the RouteConfigProperties that carries the new
 * values.
 */
package com.quanorio.jmsf.route.listener;

import com.quanorio.jmsf.consul.config.watch.AbstractConfigWatcher;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.route.RouteConfigProperties;
import com.quanorio.jmsf.meshware.spring.context.ApplicationContextUtil;
import com.quanorio.jmsf.route.task.LoadBalanceConfigTimeTask;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.loadbalancer.LoadBalancerProperties;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.named.NamedContextFactory;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.cloud.openfeign.FeignClientProperties;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.util.CollectionUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

public class ResetLoadBalancerListener extends AbstractConfigWatcher {

    private final static Logger log = LoggerFactory.getLogger(ResetLoadBalancerListener.class);

    /**
     * Computed once from the metadata at construction, so later metadata changes do not move the
     * watched key.
     */
    private final String loadBalanceKey;

    private final Set<String> watchKeys;

    public ResetLoadBalancerListener(RefreshScope refreshScope, Metadata metadata) {
        super(refreshScope);
        this.loadBalanceKey = LoadBalanceConfigTimeTask.getLoadBalanceKey(metadata);
        // The double-brace initializer creates an anonymous HashSet subclass holding only
        // loadBalanceKey. supportsKey hands back this same set object.
        watchKeys = new HashSet<String>(){{
            this.add(loadBalanceKey);
        }};
    }

    @Override
    public void onChange(EnvironmentChangeEvent environmentChangeEvent) {
        log.info("[RouteRuleReset]Load-balancing algorithm will be reset! key={}, source={}", environmentChangeEvent.getKeys(), environmentChangeEvent.getSource());

        // 重新加载RouteConfigProperties属性.
        Map<String, NamedContextFactory> beans = ApplicationContextUtil.getComponentsOfType(NamedContextFactory.class);
        // Destroying every NamedContextFactory, not only the load-balancer one, closes all child
        // contexts. A later call for a client creates a fresh context, which runs
        // randomLoadBalancer again and picks the strategy anew.
        beans.forEach((s, namedContextFactory)-> namedContextFactory.destroy());
        // The cast runs after the contexts are already destroyed. An event whose source is not a
        // RouteConfigProperties throws here, after that teardown.
        RouteConfigProperties configProperties = (RouteConfigProperties)environmentChangeEvent.getSource();
        Map<String, RouteConfigProperties> propertiesMap = ApplicationContextUtil.getComponentsOfType(RouteConfigProperties.class);
        // Only loadBalance, retry and timeoutInMilliseconds are copied. Other fields of each bean
        // keep their values.
        propertiesMap.forEach((s, properties)-> {
            properties.setLoadBalance(configProperties.getLoadBalance());
            properties.setRetry(configProperties.getRetry());
            properties.setTimeoutInMilliseconds(configProperties.getTimeoutInMilliseconds());
        });


        // 重新加载LoadBalancerProperties属性.
        LoadBalancerProperties loadBalancerProperties = ApplicationContextUtil.getComponent(LoadBalancerProperties.class);
        // Retries never repeat on the same instance. With retry=2, a failed call may be retried on
        // up to two other instances.
        loadBalancerProperties.getRetry().setMaxRetriesOnSameServiceInstance(0);
        loadBalancerProperties.getRetry().setMaxRetriesOnNextServiceInstance(configProperties.getRetry());

        // 重新加载FeignClientProperties属性.
        FeignClientProperties feignClientProperties = ApplicationContextUtil.getComponent(FeignClientProperties.class);
        // With no Feign config entries, one entry is added under the default config name, with
        // FULL logging and the new read timeout. With existing entries, only their read timeout
        // changes and their logger levels stay as they are.
        if(CollectionUtils.isEmpty(feignClientProperties.getConfig())) {
            FeignClientProperties.FeignClientConfiguration config = new FeignClientProperties.FeignClientConfiguration();
            config.setLoggerLevel(feign.Logger.Level.FULL);
            config.setReadTimeout(configProperties.getTimeoutInMilliseconds());
            feignClientProperties.getConfig().put(feignClientProperties.getDefaultConfig(),config);
            if(log.isInfoEnabled()) {
                log.info("[RouteRuleReset]Feign client add a new FeignClientConfiguration as default, set readTimeout={}", configProperties.getTimeoutInMilliseconds());
            }
        } else {
            //修改现有的属性
            feignClientProperties.getConfig().forEach((s, feignClientConfiguration) -> feignClientConfiguration.setReadTimeout(configProperties.getTimeoutInMilliseconds()));
            if(log.isInfoEnabled()) {
                log.info("[RouteRuleReset]Feign client feignClientConfiguration set readTimeout={}", configProperties.getTimeoutInMilliseconds());
            }
        }
        //重新加载HttpClient的超时属性.
        Map<String, ClientHttpRequestFactory> clientHttpRequestFactoryMap = ApplicationContextUtil.getComponentsOfType(ClientHttpRequestFactory.class);
        // A timeout of zero or less leaves every request factory untouched. Only HttpComponents
        // and OkHttp3 factories are updated, and any other factory type is skipped.
        if(!CollectionUtils.isEmpty(clientHttpRequestFactoryMap) && configProperties.getTimeoutInMilliseconds() > 0){
            clientHttpRequestFactoryMap.forEach((s,clientHttpRequestFactory) ->{
                if(clientHttpRequestFactory instanceof HttpComponentsClientHttpRequestFactory){
                    HttpComponentsClientHttpRequestFactory factory = (HttpComponentsClientHttpRequestFactory)clientHttpRequestFactory;
                    factory.setReadTimeout(configProperties.getTimeoutInMilliseconds());
                    if(log.isInfoEnabled()){
                        log.info("[RouteRuleReset]HttpComponentsClientHttpRequestFactory set readTimeout={}", configProperties.getTimeoutInMilliseconds());
                    }
                }
                if(clientHttpRequestFactory instanceof OkHttp3ClientHttpRequestFactory){
                    OkHttp3ClientHttpRequestFactory factory = (OkHttp3ClientHttpRequestFactory)clientHttpRequestFactory;
                    factory.setReadTimeout(configProperties.getTimeoutInMilliseconds());
                    if(log.isInfoEnabled()){
                        log.info("[RouteRuleReset]OkHttp3ClientHttpRequestFactory set readTimeout={}", configProperties.getTimeoutInMilliseconds());
                    }
                }
            });
        }
        Map<String,WebClient.Builder> webClientBuilderMap = ApplicationContextUtil.getComponentsOfType(WebClient.Builder.class);
        if(!CollectionUtils.isEmpty(webClientBuilderMap) && configProperties.getTimeoutInMilliseconds() > 0){
           // One HttpClient is shared by all builders. For example, 3000 ms becomes a 3-second
           // response timeout. Only WebClients built from these builders afterwards get the new
           // connector.
           HttpClient httpClient = HttpClient.create()
                   .responseTimeout(Duration.ofMillis(configProperties.getTimeoutInMilliseconds()));
           webClientBuilderMap.forEach((s,builder)->{
               builder.clientConnector(new ReactorClientHttpConnector(httpClient));
           });
            if(log.isInfoEnabled()){
                log.info("[RouteRuleReset]WebClient.Builder set readTimeout={}", configProperties.getTimeoutInMilliseconds());
            }
        }


    }

    /**
     * Returns the same single key that supportsKey holds, so the base watcher sees one consistent
     * key.
     */
    @Override
    public String getWatchKey() {
        return loadBalanceKey;
    }

    @Override
    public Set<String> supportsKey() {
        return watchKeys;
    }
}
