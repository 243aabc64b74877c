/*
 * Boots a bare non-web Spring application with given properties and checks which
 * spring.cloud.nacos.config.* values its environment ends up with, derived from JMESH_* settings.
 * run is the only way into the application: it clears leftover nacos system properties, starts the
 * context, closes it and returns the environment, which stays readable after closing. One test
 * covers the full mapping, and the other covers fallbacks, values already set by the user, and
 * cases where nothing is set.
 */
package com.quanorio.jmsf.config.nacos;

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
class NacosConfigEnvironmentPostProcessorTest {

    private static final String P = "spring.cloud.nacos.config.";

    @AfterEach
    void clearSystemProperties() {
        // Cleared after each test as well as before each run, so any spring.cloud.nacos.* system
        // property left behind cannot reach later tests in the same JVM.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("spring.cloud.nacos."));
    }

    @Test
    void setsNacosConfigFromJmeshVariables() {
        Environment env = run("JMESH_CONFIG_TYPE=nacos", "JMESH_CONFIG_HOST=cfg", "JMESH_CONFIG_PORT=9000",
                "JMESH_CONFIG_USERNAME=u", "JMESH_CONFIG_PASSWORD=p", "JMESH_NAMESPACE=ns1", "JMESH_APP=app1",
                "JMESH_SERVICE_GROUP=g1", "JMESH_REGISTRY_HOST=reg");
        assertThat(env.getProperty(P + "server-addr")).isEqualTo("cfg:9000");
        assertThat(env.getProperty(P + "username")).isEqualTo("u");
        assertThat(env.getProperty(P + "password")).isEqualTo("p");
        assertThat(env.getProperty(P + "name")).isEqualTo("app1");
        assertThat(env.getProperty(P + "namespace")).isEqualTo("ns1");
        assertThat(env.getProperty(P + "file-extension")).isEqualTo("yaml");
        // The extension config group joins the service group and the app with a dot: g1 and app1
        // give g1.app1.
        assertThat(env.getProperty(P + "extension-configs[0].group")).isEqualTo("g1.app1");
        assertThat(env.getProperty(P + "shared-configs[0].group")).isEqualTo("application");
    }

    @Test
    void fallbackDefaultsAndSkips(CapturedOutput output) {
        // Case is ignored for the type, and with no config host the registry host and port are
        // used: reg and 9001 give reg:9001.
        assertThat(run("JMESH_CONFIG_TYPE=NACOS", "JMESH_REGISTRY_HOST=reg", "JMESH_REGISTRY_PORT=9001")
                .getProperty(P + "server-addr")).isEqualTo("reg:9001");
        // A config host without any port gets the default 8848.
        assertThat(run("JMESH_CONFIG_TYPE=nacos", "JMESH_CONFIG_HOST=cfg").getProperty(P + "server-addr"))
                .isEqualTo("cfg:8848");
        // serverAddr in camel case counts as already set, so the derived cfg:8848 must not replace
        // given:1, and an explicit file-extension is kept the same way.
        Environment env = run("JMESH_CONFIG_TYPE=nacos", "JMESH_CONFIG_HOST=cfg", P + "serverAddr=given:1",
                P + "file-extension=properties");
        assertThat(env.getProperty(P + "server-addr")).isEqualTo("given:1");
        assertThat(env.getProperty(P + "file-extension")).isEqualTo("properties");
        // With no host, nothing is set and the disabled message is logged.
        assertThat(run("JMESH_CONFIG_TYPE=nacos").getProperty(P + "name")).isNull();
        assertThat(output).contains("configuration center is not enabled");
        assertThat(run("JMESH_CONFIG_TYPE=consul", "JMESH_CONFIG_HOST=cfg").getProperty(P + "name")).isNull();
    }

    private static Environment run(String... properties) {
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("spring.cloud.nacos."));
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE).properties(properties).run()) {
            return ctx.getEnvironment();
        }
    }

    /**
     * Empty configuration, so only environment processing and property sources shape the result.
     */
    @Configuration
    static class App {
    }
}
