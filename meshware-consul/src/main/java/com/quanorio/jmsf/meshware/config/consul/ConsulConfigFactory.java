/*
 * Registers the Consul config backend under the extension name "consul" and builds one
 * ConsulConfig per URL.
 */
package com.quanorio.jmsf.meshware.config.consul;

import com.quanorio.jmsf.meshware.config.AbstractConfigFactory;
import com.quanorio.jmsf.meshware.config.Config;

import io.joyrpc.extension.Extension;
import io.joyrpc.extension.URL;

@Extension("consul")
public class ConsulConfigFactory extends AbstractConfigFactory {
    /**
     * 创建配置客户端
     */
    @Override
    public Config createConfig(URL url) {
        // The constructor starts the config at once, so each call opens its own Consul client.
        return new ConsulConfig(url);
    }
}
