/*
 * Reads the registry and config-center settings from the environment before any bean exists, and
 * stores them as option objects under fixed GlobalContext keys. It also stores every Constants
 * value under its variable name. Registry values default to localhost and 8500. Config values fall
 * back on the registry's: with JMESH_REGISTRY_HOST=reg, JMESH_REGISTRY_PORT=9001 and no config
 * host or port, the config options get reg, 9001 and the registry token. The config host stays
 * null when neither host is given, unlike the naming host.
 */
package com.quanorio.jmsf.core.env;

import com.quanorio.jmsf.meshware.common.constants.Constants;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.ConfigOptions;
import com.quanorio.jmsf.meshware.option.NamingOptions;

import java.util.Locale;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.StringUtils;

/**
 * Fills the GlobalContext from the JMESH_* variables before the context is built: config-center
 * options, registry options and each Constants value under its variable name.
 */
public class JmsfEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String registryHost = environment.getProperty("JMESH_REGISTRY_HOST");
        String registryPort = environment.getProperty("JMESH_REGISTRY_PORT");
        String registryToken = environment.getProperty("JMESH_REGISTRY_TOKEN");

        NamingOptions namingOptions = new NamingOptions();
        namingOptions.setHost(StringUtils.hasText(registryHost) ? registryHost : "localhost");
        // A non-numeric port makes Integer.parseInt throw and fails startup.
        namingOptions.setPort(StringUtils.hasText(registryPort) ? Integer.parseInt(registryPort) : 8500);
        namingOptions.setToken(registryToken);
        GlobalContext.put(GlobalContext.NAMING_OPTIONS, namingOptions);

        // The host, port and token of the config center fall back to the registry's, the token
        // following the host that is used.
        String configHost = environment.getProperty("JMESH_CONFIG_HOST");
        String configPort = environment.getProperty("JMESH_CONFIG_PORT");
        boolean hasConfigHost = StringUtils.hasText(configHost);
        ConfigOptions configOptions = new ConfigOptions();
        // The type defaults to consul and is lower-cased, so NACOS and nacos match alike.
        configOptions.setType(environment.getProperty("JMESH_CONFIG_TYPE", "consul").toLowerCase(Locale.ROOT));
        configOptions.setHost(hasConfigHost ? configHost : registryHost);
        // Port chain: config port, then registry port, then 8500, so a config host with no ports
        // gives 8500.
        configOptions.setPort(Integer.parseInt(StringUtils.hasText(configPort) ? configPort
                : StringUtils.hasText(registryPort) ? registryPort : "8500"));
        configOptions.setToken(hasConfigHost ? environment.getProperty("JMESH_CONFIG_TOKEN") : registryToken);
        GlobalContext.put(GlobalContext.CONFIG_OPTIONS, configOptions);

        // Absent variables are stored as null, so each constant gets a key either way.
        for (Constants constant : Constants.values()) {
            GlobalContext.put(constant.getEnv(), environment.getProperty(constant.getEnv()));
        }
    }

    @Override
    public int getOrder() {
        // Order value 9 above the highest precedence, so this runs ahead of processors with larger
        // order values.
        return Ordered.HIGHEST_PRECEDENCE + 9;
    }
}
