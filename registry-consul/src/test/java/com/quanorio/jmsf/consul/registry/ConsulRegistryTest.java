package com.quanorio.jmsf.consul.registry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.OperationException;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.catalog.CatalogServiceRequest;
import com.ecwid.consul.v1.catalog.model.CatalogService;
import com.ecwid.consul.v1.health.HealthServicesRequest;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.util.HttpUtil;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.NamingOptions;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import stubs.consul.ConsulStandIn;

class ConsulRegistryTest {

    static ConsulStandIn consul;
    static ConsulClient client;

    @BeforeAll
    static void startConsul() {
        consul = ConsulStandIn.start(0);
        client = new ConsulClient("127.0.0.1", consul.getPort());
    }

    @AfterAll
    static void stopConsul() {
        consul.stop();
    }

    @AfterEach
    void clearSystemProperties() {
        // The post-processor writes spring.cloud.consul.host and port into System properties,
        // which outlive a Spring context. Without this cleanup the next run would see a host
        // already set and ignore its JMESH_REGISTRY_* values.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("spring.cloud.consul."));
    }

    @Test
    void registersWithJmsfTagsAndMetadataAndHeartbeatKeepsItPassing() throws Exception {
        try (ConfigurableApplicationContext ctx = start("reg-a", "jmsf.tags=t1,t2", "jmsf.metadata.k1=v1",
                "spring.cloud.consul.discovery.health-check-path=/hc")) {
            // Active detection is on by default, so the TTL scheduler bean is the JMSF one.
            assertThat(ctx.getBean(TtlScheduler.class)).isInstanceOf(JmsfTtlScheduler.class);
            CatalogService s = catalog("reg-a").get(0);
            assertThat(s.getServicePort()).isEqualTo(ctx.getBean(Metadata.class).getPort());
            // Besides the jmsf.tags, registration adds tags derived from the JMESH_* values; the
            // app-group tag joins the Base64 of the app and the Base64 of the group with a dash.
            assertThat(s.getServiceTags()).contains("t1", "t2", "jmsfnamespace=ns1", "jmsfapp=app1", "jmsfmesh=mg1",
                    "jmsfAppGroup=" + b64("app1") + "-" + b64("g1"));
            assertThat(s.getServiceMeta()).containsEntry("k1", "v1").containsEntry("jmsfnamespace", "ns1")
                    .containsEntry("jmsfgroup", "g1");
            // The configured health-check path is reported by skipCheck, and an ordinary path is
            // not.
            assertThat(HttpUtil.skipCheck("/hc")).isTrue();
            assertThat(HttpUtil.skipCheck("/hello")).isFalse();
            Thread.sleep(3000); // past the 2 s TTL: only heartbeats keep it passing
            assertThat(passing("reg-a")).isEqualTo(1);
        }
    }

    @Test
    void timeTaskRegistersLostInstanceAgainWithoutHeartbeat() throws Exception {
        // With active detection off there is no JMSF TTL scheduler, so only the timed task can
        // bring the instance back after it is deregistered directly at the agent.
        try (ConfigurableApplicationContext ctx = start("reg-b", "jmsf.health-check.active-detection=false")) {
            assertThat(ctx.getBeansOfType(JmsfTtlScheduler.class)).isEmpty();
            String id = catalog("reg-b").get(0).getServiceId();
            client.agentServiceDeregister(id);
            assertThat(catalog("reg-b")).isEmpty();
            // Waits for both the catalog entry and a passing check, since re-registration may take
            // several polling rounds.
            await(() -> catalog("reg-b").size() == 1 && passing("reg-b") == 1);
        }
    }

    @Test
    void heartbeatReRegistersStoredServiceOnlyWhenEnabledAndEligible() throws Exception {
        ConsulDiscoveryProperties dp = new ConsulDiscoveryProperties(new InetUtils(new InetUtilsProperties()));
        HeartbeatProperties on = new HeartbeatProperties();
        on.setReregisterServiceOnFailure(true);
        HeartbeatProperties off = new HeartbeatProperties();
        // Two schedulers that must not re-register: one with re-registration off, one whose
        // predicate rejects the service.
        for (JmsfTtlScheduler s : List.of(new JmsfTtlScheduler(off, dp, client, e -> true),
                new JmsfTtlScheduler(on, dp, client, e -> false))) {
            // The heartbeat for an id that was never registered fails, and without re-registration
            // the exception propagates out of run.
            assertThatThrownBy(new JmsfTtlScheduler.ConsulHeartbeatTask("hb-1", s, dp)::run)
                    .isInstanceOf(OperationException.class); // unknown check: HTTP 500
        }
        NewService service = new NewService();
        service.setId("hb-1");
        service.setName("hb");
        NewService.Check check = new NewService.Check();
        check.setTtl("30s");
        service.setCheck(check);
        // Re-registration is on and the predicate accepts, so the failed heartbeat registers the
        // stored service instead of throwing.
        JmsfTtlScheduler scheduler = new JmsfTtlScheduler(on, dp, client, e -> true);
        scheduler.add(service); // the first heartbeat runs at once and fails: the service is registered
        await(() -> catalog("hb").size() == 1);
        scheduler.remove("hb-1");
    }

    @Test
    void heartbeatIntervalAndHostFallbackRules() {
        HeartbeatProperties hb = new HeartbeatProperties();
        JmsfTtlScheduler scheduler = new JmsfTtlScheduler(hb, null, null, null);
        hb.setTtl(Duration.ofSeconds(30));
        // A 30 s TTL with the default ratio of two thirds gives 20 s.
        assertThat(scheduler.computeHeartbeatInterval()).isEqualTo(Duration.ofSeconds(20));
        hb.setIntervalRatio(0.01);
        // A ratio of 0.01 would give 0.3 s; the result is raised to a floor of 1 s.
        assertThat(scheduler.computeHeartbeatInterval()).isEqualTo(Duration.ofSeconds(1));
        hb.setIntervalRatio(1);
        // A ratio of 1 would equal the TTL; the result is capped at the TTL minus 1 s, which is 29
        // s.
        assertThat(scheduler.computeHeartbeatInterval()).isEqualTo(Duration.ofSeconds(29));

        NamingOptions naming = new NamingOptions();
        naming.setHost("registry-host");
        // Stores the registry options in the static GlobalContext, which supplies the replacement
        // host in the checks below.
        GlobalContext.put(GlobalContext.NAMING_OPTIONS, naming);
        ConsulRegistryPropertiesBeanPostProcessor bpp = new ConsulRegistryPropertiesBeanPostProcessor(
                new JmsfProperties(), new Metadata(), new ServerProperties());
        // An empty host and "localhost" in any case are replaced by the registry host; a real host
        // such as c1 is kept.
        for (String host : new String[] {"", "LocalHost", "c1"}) {
            ConsulProperties p = new ConsulProperties();
            p.setHost(host);
            bpp.postProcessAfterInitialization(p, "consulProperties");
            assertThat(p.getHost()).isEqualTo(host.equals("c1") ? "c1" : "registry-host");
        }

        // a blank group takes the discovery default, null: the tag encodes it as empty
        Metadata metadata = new Metadata();
        metadata.setApp("a1");
        metadata.setGroup("");
        ConsulDiscoveryProperties dp = new ConsulDiscoveryProperties(new InetUtils(new InetUtilsProperties()));
        new ConsulRegistryPropertiesBeanPostProcessor(new JmsfProperties(), metadata, new ServerProperties())
                .postProcessAfterInitialization(dp, "consulDiscoveryProperties");
        assertThat(dp.getTags()).contains("jmsfAppGroup=" + b64("a1") + "-");
    }

    @Test
    void registryHostFromTheVariablesYieldsToTheConfigFile() {
        // registry.properties sets spring.cloud.consul.host
        assertThat(plainRun("spring.config.name=registry", "JMESH_REGISTRY_HOST=env-host", "JMESH_REGISTRY_PORT=8501")
                .getProperty("spring.cloud.consul.host")).isEqualTo("cfg-host");
        // without a port variable Spring Cloud Consul's default port stays
        Environment env = plainRun("JMESH_REGISTRY_HOST=env-host");
        assertThat(env.getProperty("spring.cloud.consul.host")).isEqualTo("env-host");
        assertThat(env.getProperty("spring.cloud.consul.port")).isNull();
    }

    /**
     * Plain has no auto-configuration, so only environment processing runs and no Consul beans
     * start; the environment stays readable after the context is closed.
     */
    private static Environment plainRun(String... properties) {
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(Plain.class)
                .web(WebApplicationType.NONE).properties(properties).run()) {
            return ctx.getEnvironment();
        }
    }

    private static ConfigurableApplicationContext start(String name, String... extra) throws Exception {
        int port;
        // Binding port 0 yields a free port, and the socket is closed so the application can take
        // that port as server.port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // SpringApplicationBuilder.properties adds these as default properties, the
        // lowest-precedence source, which the post-processor reads like environment variables. The
        // 2 s TTL keeps the heartbeat test short.
        List<String> props = new ArrayList<>(List.of("spring.application.name=" + name, "server.port=" + port,
                "JMESH_REGISTRY_HOST=127.0.0.1", "JMESH_REGISTRY_PORT=" + consul.getPort(), "JMESH_NAMESPACE=ns1",
                "JMESH_APP=app1", "JMESH_SERVICE_GROUP=g1", "JMESH_MESH_GROUP=mg1", "jmsf.health-check.ttl-in-second=2"));
        props.addAll(List.of(extra));
        return new SpringApplicationBuilder(App.class).properties(props.toArray(new String[0])).run();
    }

    private static List<CatalogService> catalog(String name) {
        // Lists every catalog instance of the service, whatever its health.
        return client.getCatalogService(name, CatalogServiceRequest.newBuilder().build()).getValue();
    }

    private static int passing(String name) {
        // Counts only the instances whose health checks all pass.
        return client.getHealthServices(name, HealthServicesRequest.newBuilder().setPassing(true).build())
                .getValue().size();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 60 times, 250 ms apart (about 15 s), then asserts once more so that a
        // timeout fails with the final state.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(250);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    /**
     * Full auto-configuration, so Consul registration and the JMSF beans are created as in a real
     * application.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Configuration
    static class Plain {
    }
}
