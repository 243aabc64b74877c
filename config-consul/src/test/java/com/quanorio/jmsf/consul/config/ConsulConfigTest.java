/*
 * Checks ConsulConfigEnvironmentPostProcessor two ways: a full app that imports a key from a
 * ConsulStandIn and sees a changed value at runtime, and direct calls on a bare
 * StandardEnvironment covering the host, port and token fallbacks and the config-type skip. The
 * post-processor writes into the systemProperties source, which in a StandardEnvironment is backed
 * by the JVM's live system properties, so its output outlives each environment; the spring.c* keys
 * and consul.token are therefore removed after each test and before each direct call.
 */
package com.quanorio.jmsf.consul.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import stubs.consul.ConsulStandIn;

@ExtendWith(OutputCaptureExtension.class)
class ConsulConfigTest {

    private static final String IMPORT = "spring.config.import";

    @AfterEach
    void clearSystemProperties() {
        // "spring.c" covers both spring.config.import and the spring.cloud.consul.config.* keys
        // the post-processor writes.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("spring.c") || k.equals("consul.token"));
    }

    @Test
    void importsConfigAndAppliesChangesAtRuntime(CapturedOutput output) throws Exception {
        ConsulStandIn consul = ConsulStandIn.start(0);
        ConsulClient client = new ConsulClient("127.0.0.1", consul.getPort());
        // Prefix jmesh/config/namespace/ns1 plus config name app1-g1, which is JMESH_APP and
        // JMESH_SERVICE_GROUP joined by "-".
        String key = "jmesh/config/namespace/ns1/app1-g1/demo.message";
        client.setKVValue(key, "hello");
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE).properties("spring.application.name=svc",
                        "JMESH_REGISTRY_HOST=127.0.0.1", "JMESH_REGISTRY_PORT=" + consul.getPort(),
                        "JMESH_NAMESPACE=ns1", "JMESH_APP=app1", "JMESH_SERVICE_GROUP=g1",
                        "spring.cloud.consul.config.watch.delay=100", "spring.cloud.consul.config.watch.wait-time=1")
                .run()) {
            Environment env = ctx.getEnvironment();
            assertThat(env.getProperty("demo.message")).isEqualTo("hello");
            client.setKVValue(key, "changed");
            // Polls up to 60 times at 250 ms, about 15 s.
            for (int i = 0; i < 60 && !"changed".equals(env.getProperty("demo.message")); i++) {
                Thread.sleep(250);
            }
            assertThat(env.getProperty("demo.message")).isEqualTo("changed");
            assertThat(output).contains("Config data updated! keys=[demo.message]");
        } finally {
            consul.stop();
        }
    }

    @Test
    void hostPortAndTokenFallbackRules(CapturedOutput output) {
        // With a config host set, its port and token win over the registry's.
        Environment env = postProcess("JMESH_CONFIG_HOST=cfg", "JMESH_CONFIG_PORT=1", "JMESH_CONFIG_TOKEN=ct",
                "JMESH_REGISTRY_HOST=reg", "JMESH_REGISTRY_PORT=2", "JMESH_REGISTRY_TOKEN=rt");
        assertThat(env.getProperty(IMPORT)).isEqualTo("optional:consul:cfg:1/");
        assertThat(env.getProperty("spring.cloud.consul.config.aclToken")).isEqualTo("ct");
        // Only registry settings: host, port and token all come from them.
        env = postProcess("JMESH_REGISTRY_HOST=reg", "JMESH_REGISTRY_PORT=2", "JMESH_REGISTRY_TOKEN=rt");
        assertThat(env.getProperty(IMPORT)).isEqualTo("optional:consul:reg:2/");
        assertThat(env.getProperty("consul.token")).isEqualTo("rt");
        // The config host has no port of its own, and the registry port is unset, so 8500 is used;
        // the registry token is not used because the token follows the host that was chosen.
        env = postProcess("JMESH_CONFIG_HOST=cfg", "JMESH_REGISTRY_TOKEN=rt");
        assertThat(env.getProperty(IMPORT)).isEqualTo("optional:consul:cfg:8500/");
        assertThat(env.getProperty("consul.token")).isNull();
        // A non-Consul config type returns before any setup, so no warning is logged.
        assertThat(postProcess("JMESH_CONFIG_TYPE=nacos", "JMESH_CONFIG_HOST=cfg").getProperty(IMPORT)).isNull();
        assertThat(output).doesNotContain("configuration center is not enabled");
        // Consul type but neither host set: no import is written and the warning is logged.
        assertThat(postProcess("JMESH_CONFIG_TYPE=consul").getProperty(IMPORT)).isNull();
        assertThat(output).contains("configuration center is not enabled");
    }

    private static Environment postProcess(String... properties) {
        // Earlier calls wrote into JVM system properties, which a new StandardEnvironment would
        // read again.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("spring.c") || k.equals("consul.token"));
        Map<String, Object> map = new HashMap<>();
        for (String property : properties) {
            // Only the text before the first "=" and up to the second is kept, so values must not
            // contain "=".
            map.put(property.split("=")[0], property.split("=")[1]);
        }
        StandardEnvironment env = new StandardEnvironment();
        env.getPropertySources().addLast(new MapPropertySource("test", map));
        // Supplier::get serves as the DeferredLogFactory, returning each log at once, so warnings
        // reach the captured output without deferral.
        new ConsulConfigEnvironmentPostProcessor(Supplier::get).postProcessEnvironment(env, new SpringApplication());
        return env;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }
}
