/*
 * Runs minimal Spring applications with JMESH_REGISTRY_* default properties and checks the Nacos
 * discovery settings that environment post-processing derives. The address becomes host:port, and
 * port 8848 and nacos credentials apply when those values are absent. Nothing changes when an
 * address is already given or set by a config file, or when the type is not nacos. The not-enabled
 * error is logged only when no host is known, and output capture makes that log checkable.
 */
package com.quanorio.jmsf.registry.nacos;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@ExtendWith(OutputCaptureExtension.class)
class NacosRegistryEnvironmentPostProcessorTest {

    private static final String ADDR = "spring.cloud.nacos.discovery.server-addr";

    @AfterEach
    void clearSystemProperties() {
        // The post-processing writes spring.cloud.nacos.* into System properties, which would
        // otherwise leak into later tests.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("spring.cloud.nacos."));
    }

    @Test
    void setsNacosDiscoveryFromJmeshVariables() {
        Environment env = run("JMESH_REGISTRY_TYPE=nacos", "JMESH_REGISTRY_HOST=reg", "JMESH_REGISTRY_PORT=9000",
                "JMESH_REGISTRY_USERNAME=u", "JMESH_REGISTRY_PASSWORD=p");
        assertThat(env.getProperty(ADDR)).isEqualTo("reg:9000");
        assertThat(env.getProperty("spring.cloud.nacos.username")).isEqualTo("u");
        assertThat(env.getProperty("spring.cloud.nacos.password")).isEqualTo("p");
    }

    @Test
    void defaultsExplicitAddressAndSkips(CapturedOutput output) {
        // The type matches in any case, NACOS here; with no port and no credentials, the defaults
        // fill in.
        Environment env = run("JMESH_REGISTRY_TYPE=NACOS", "JMESH_REGISTRY_HOST=reg");
        assertThat(env.getProperty(ADDR)).isEqualTo("reg:8848");
        assertThat(env.getProperty("spring.cloud.nacos.username")).isEqualTo("nacos");
        assertThat(env.getProperty("spring.cloud.nacos.password")).isEqualTo("nacos");
        // An explicit server-addr wins, and the credentials are then left unset as well.
        env = run("JMESH_REGISTRY_TYPE=nacos", "JMESH_REGISTRY_HOST=reg", ADDR + "=given:1");
        assertThat(env.getProperty(ADDR)).isEqualTo("given:1");
        assertThat(env.getProperty("spring.cloud.nacos.username")).isNull();
        // registry.properties sets the server-addr
        env = run("JMESH_REGISTRY_TYPE=nacos", "JMESH_REGISTRY_HOST=reg", "spring.config.name=registry");
        assertThat(env.getProperty(ADDR)).isEqualTo("cfg-host:8848");
        // A consul type sets nothing for Nacos and logs no error, as the following output check
        // confirms.
        assertThat(run("JMESH_REGISTRY_TYPE=jmsfconsul", "JMESH_REGISTRY_HOST=reg").getProperty(ADDR)).isNull();
        assertThat(output).doesNotContain("registry center is not enabled");
        // With no host at all nothing is set, and the not-enabled error is logged.
        assertThat(run("JMESH_REGISTRY_TYPE=nacos").getProperty(ADDR)).isNull();
        assertThat(output).contains("registry center is not enabled");
    }

    private static Environment run(String... properties) {
        // Also cleared before each run, because one test makes several runs and a value written by
        // an earlier run would count as an address already given.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("spring.cloud.nacos."));
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE).properties(properties).run()) {
            // Only the environment is needed, and it stays readable after the context is closed.
            return ctx.getEnvironment();
        }
    }

    @Configuration
    static class App {
    }
}
