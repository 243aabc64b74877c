/*
 * Periodic task that checks whether this instance still appears in the Consul catalog under its
 * service name and, if not, registers it again through Spring Cloud's service registry. The
 * constructor builds its own Consul client from the global naming options and looks up the
 * registry and registration beans. It must therefore be created once the application context is
 * available. Each run reschedules itself on the shared Timer by setting its due time and adding
 * itself back, whether the check succeeded or threw.
 */
package com.quanorio.jmsf.consul.registry.task;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.catalog.CatalogServiceRequest;
import com.ecwid.consul.v1.catalog.model.CatalogService;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.util.TimeUtil;
import com.quanorio.jmsf.meshware.common.timer.TimeTask;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.NamingOptions;
import com.quanorio.jmsf.meshware.spring.context.ApplicationContextUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.serviceregistry.ConsulRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;
import org.springframework.util.StringUtils;

public class ServiceHealthCheckTimeTask implements TimeTask {

    private static final Logger log = LoggerFactory.getLogger(ServiceHealthCheckTimeTask.class);

    private final String name;
    /**
     * Delay between runs; added to TimeUtil.now() to give the next due time.
     */
    protected final int interval;
    /**
     * Due time the Timer reads through getTime; it stays 0 until the first run finishes.
     */
    protected long time;

    private Metadata metadata;
    private NamingOptions namingOptions;
    private ConsulClient consulClient;
    private CatalogServiceRequest catalogServiceRequest;
    private ConsulServiceRegistry consulServiceRegistry;
    private ConsulRegistration consulRegistration;

    public ServiceHealthCheckTimeTask(String name, int interval, Metadata metadata) {
        this.name = name;
        this.interval = interval;
        this.metadata = metadata;
        namingOptions =  GlobalContext.getNamingOptions();
        consulClient = new ConsulClient(namingOptions.getHost(), namingOptions.getPort());
        // The token goes onto the catalog request only when it has non-blank text; otherwise the
        // request is built without one.
        if(StringUtils.hasText(namingOptions.getToken())){
            catalogServiceRequest = CatalogServiceRequest.newBuilder().setToken(namingOptions.getToken()).build();
        } else {
            catalogServiceRequest = CatalogServiceRequest.newBuilder().build();
        }
        // Both beans are fetched once here, so the same registration object is re-registered on
        // every run that finds the instance missing.
        consulServiceRegistry = ApplicationContextUtil.getBean(ConsulServiceRegistry.class);
        consulRegistration = ApplicationContextUtil.getBean(ConsulRegistration.class);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public long getTime() {
        return this.time;
    }

    @Override
    public void run() {
        try {
            Response<List<CatalogService>> valueResponse = consulClient.getCatalogService(metadata.getServiceName(),catalogServiceRequest);
            // A null response or null value skips the check, so nothing is re-registered then; an
            // empty list, by contrast, counts as lost.
            if (valueResponse!=null&&valueResponse.getValue()!=null) {
                boolean health = false;
                for (CatalogService catalogService : valueResponse.getValue()) {
                    if (catalogService.getServiceName().equals(metadata.getServiceName())
                            && catalogService.getServiceAddress().equals(metadata.getLocalIp())
                            && catalogService.getServicePort().intValue() == metadata.getPort()) {
                        health = true;
                        break;
                    }
                }
                if (!health) {
                    if (log.isInfoEnabled()) {
                        log.info("[ServiceHealthCheck]Service={} Service is lost, try register!", metadata.getServiceName());
                    }
                    consulServiceRegistry.register(consulRegistration);
                }
            }
        } catch (Exception e){
            // Failures from the lookup or from the registration are only logged, and the
            // reschedule below still happens.
            log.error("[ServiceHealthCheck]Check or registry service error!", e);
        }
        // Rescheduling sits outside the try, so a failing run does not end the cycle; the next due
        // time is now plus interval.
        this.time = TimeUtil.now()+interval;
        Timer.timer().add(this);
    }
}
