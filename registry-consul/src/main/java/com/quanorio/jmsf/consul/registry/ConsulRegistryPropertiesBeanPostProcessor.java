/*
 * Adjusts Spring Cloud Consul property beans right after each is initialized, but only when
 * JmsfProperties is present and enabled. The Consul connection gets host and port from the naming
 * options when they are unset. The discovery properties get health checks, port, names, tags and
 * metadata. The heartbeat properties get the JMSF health-check values, and auto registration is
 * forced on. Discovery properties and the shared Metadata are synced both ways: a Metadata field
 * with text overrides the discovery value, otherwise the discovery value is copied into Metadata,
 * so other users of Metadata see the final identity.
 */
package com.quanorio.jmsf.consul.registry;

import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.enums.ServiceType;
import com.quanorio.jmsf.core.util.Bytes;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.NamingOptions;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

/**
 * consul 注册中心配置BeanPostProcessor扩展
 */
public class ConsulRegistryPropertiesBeanPostProcessor implements BeanPostProcessor, Ordered {


    private JmsfProperties jmsfProperties;
    private Metadata metadata;
    private ServerProperties serverProperties;
    private NamingOptions namingOptions;

    public ConsulRegistryPropertiesBeanPostProcessor(JmsfProperties jmsfProperties, Metadata metadata, ServerProperties serverProperties) {
        this.jmsfProperties = jmsfProperties;
        this.metadata = metadata;
        this.serverProperties = serverProperties;
        // Naming options are read once, at construction; they must already be in GlobalContext,
        // since the host and port code below dereferences them without a null check.
        this.namingOptions = GlobalContext.getNamingOptions();
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof ConsulProperties && Objects.nonNull(jmsfProperties) && jmsfProperties.isEnabled()) {
            ConsulProperties properties = (ConsulProperties) bean;
            // "localhost" counts as unset, so even an explicitly configured localhost is replaced
            // by the naming-options host.
            if (!StringUtils.hasText(properties.getHost()) || "localhost".equalsIgnoreCase(properties.getHost())) {
                properties.setHost(namingOptions.getHost());
            }
            // A port of 0 or below means unset; for example 0 becomes the naming-options port.
            if (properties.getPort() <= 0) {
                properties.setPort(namingOptions.getPort());
            }
        }
        if (bean instanceof ConsulDiscoveryProperties && Objects.nonNull(jmsfProperties) && jmsfProperties.isEnabled()) {
            ConsulDiscoveryProperties discoveryProperties = (ConsulDiscoveryProperties) bean;
            //自动注入健康检测服务
            discoveryProperties.setRegisterHealthCheck(true);
            discoveryProperties.setPreferIpAddress(true);
            //健康检测的时间间隔
            discoveryProperties.setHealthCheckInterval(jmsfProperties.getHealthCheck().getHealthCheckIntervalInSecond() + "s");
            discoveryProperties.setHealthCheckCriticalTimeout(jmsfProperties.getHealthCheck().getHealthCheckCriticalTimeoutInSecond() + "s");
            // 配置文件中提供了端口, 覆盖默认配置
            if (serverProperties.getPort() != null && serverProperties.getPort() != metadata.getPort()) {
                discoveryProperties.setPort(serverProperties.getPort());
                metadata.setPort(serverProperties.getPort());
            } else {
                discoveryProperties.setPort(metadata.getPort());
            }
            // Same precedence for name, instance id, group and zone: Metadata text wins, else
            // Metadata takes the discovery value, so both hold the same identity afterwards.
            if (StringUtils.hasText(metadata.getServiceName())) {
                discoveryProperties.setServiceName(metadata.getServiceName());
            } else {
                metadata.setServiceName(discoveryProperties.getServiceName());
            }
            if (StringUtils.hasText(namingOptions.getToken())) {
                discoveryProperties.setAclToken(namingOptions.getToken());
            }
            if (StringUtils.hasText(metadata.getInstanceId())) {
                discoveryProperties.setInstanceId(metadata.getInstanceId());
            } else {
                metadata.setInstanceId(discoveryProperties.getInstanceId());
            }
            if (StringUtils.hasText(metadata.getGroup())) {
                discoveryProperties.setInstanceGroup(metadata.getGroup());
            } else {
                metadata.setGroup(discoveryProperties.getInstanceGroup());
            }
            if (StringUtils.hasText(metadata.getZone())) {
                discoveryProperties.setInstanceZone(metadata.getZone());
            } else {
                metadata.setZone(discoveryProperties.getInstanceZone());
            }
            //设置标签
            discoveryProperties.getTags().addAll(jmsfProperties.getTags());
            //添加jmsf自定义的标签
            discoveryProperties.getTags().addAll(convertMetadataToTags(metadata));
            //设置jmsf内置参数
            discoveryProperties.getMetadata().putAll(fillMetadata(jmsfProperties.getMetadata(), metadata));
            // 健康检测url保存
            GlobalContext.put("healthCheckPath", discoveryProperties.getHealthCheckPath());
        }
        if (bean instanceof HeartbeatProperties && Objects.nonNull(jmsfProperties) && jmsfProperties.isEnabled()) {
            //心跳配置
            HeartbeatProperties heartbeatProperties = (HeartbeatProperties) bean;
            // This overrides the heartbeat switch set in system properties by the context
            // initializer; the TTL is given in whole seconds.
            heartbeatProperties.setEnabled(jmsfProperties.getHealthCheck().isActiveDetection());
            heartbeatProperties.setTtl(Duration.ofSeconds(jmsfProperties.getHealthCheck().getTtlInSecond()));
            heartbeatProperties.setReregisterServiceOnFailure(jmsfProperties.getHealthCheck().isReRegisterServiceOnFailure());
        }
        if (bean instanceof AutoServiceRegistrationProperties && Objects.nonNull(jmsfProperties) && jmsfProperties.isEnabled()) {
            AutoServiceRegistrationProperties properties = (AutoServiceRegistrationProperties) bean;
            // Auto registration is always turned on while JMSF is enabled, whatever the
            // configuration says.
            properties.setEnabled(true);
        }
        // The same instance is always returned; beans are adjusted in place, never wrapped.
        return bean;
    }

    /**
     * 把metadata数据转换成tag
     */
    private List<String> convertMetadataToTags(Metadata metadata) {

        // Null fields render as text, e.g. "jmsfgroup=null". A null app or group is encoded as
        // empty in the jmsfAppGroup tag below.
        List<String> metadataTags = new ArrayList<>();

        //基本信息
        metadataTags.add("jmsfnamespace=" + metadata.getNamespace());
        metadataTags.add("jmsfapp=" + metadata.getApp());
        metadataTags.add("name=" + metadata.getServiceName());
        metadataTags.add("jmsfgroup=" + metadata.getGroup());
        metadataTags.add("jmsfmesh=" + metadata.getMeshGroup());
        metadataTags.add("jmsfprotocol=http");
        metadataTags.add("port=" + metadata.getPort());
        metadataTags.add("jmsfdeployment=" + metadata.getDeployment());
        metadataTags.add("jmsfcluster=" + metadata.getCluster());

        //sdk信息
        metadataTags.add("sdkVersion=" + metadata.getSdkVersion());
        //微服务类型
        metadataTags.add("jmsfsource=" + ServiceType.SPRING.getTypeValue());

        //创建时间 更新时间
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // createtime and lasttime share one timestamp taken at this call, formatted in the JVM's
        // default time zone.
        String date = sdFormat.format(new Date());
        metadataTags.add("createtime=" + date);
        metadataTags.add("lasttime=" + date);

        //联合主键 app-group
        metadataTags.add("jmsfAppGroup=" + Bytes.bytes2base64(Optional.ofNullable(metadata.getApp()).orElse("").getBytes(StandardCharsets.UTF_8)) + '-' + Bytes.bytes2base64(Optional.ofNullable(metadata.getGroup()).orElse("").getBytes(StandardCharsets.UTF_8)));

        return metadataTags;
    }


    /**
     * Unlike the tags, null fields become empty strings here rather than the text "null".
     */
    private Map<String, String> fillMetadata(Map<String, String> registryMetadata, Metadata metadata) {
        registryMetadata.put("jmsfnamespace", Optional.ofNullable(metadata.getNamespace()).orElse(""));
        registryMetadata.put("jmsfapp", Optional.ofNullable(metadata.getApp()).orElse(""));
        registryMetadata.put("jmsfgroup", Optional.ofNullable(metadata.getGroup()).orElse(""));
        registryMetadata.put("jmsfmesh", Optional.ofNullable(metadata.getMeshGroup()).orElse(""));
        registryMetadata.put("jmsfdeployment", Optional.ofNullable(metadata.getDeployment()).orElse(""));
        registryMetadata.put("jmsfcluster", Optional.ofNullable(metadata.getCluster()).orElse(""));
        return registryMetadata;
    }


    @Override
    public int getOrder() {
        // Highest precedence puts this before other ordered bean post-processors, so they already
        // see the adjusted properties.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
