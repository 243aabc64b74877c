/*
 * Connects to a Consul agent at the URL's host and port and turns config subscriptions into
 * polling watch tasks. The constructor reads the token and calls start(). doStart builds the
 * ConsulClient that doSubscribe hands to every task, so subscriptions depend on doStart having run
 * first. Each task also gets the inherited timer, the token and a publisher chosen by watch type.
 */
package com.quanorio.jmsf.meshware.config.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.quanorio.jmsf.meshware.config.AbstractConfig;
import com.quanorio.jmsf.meshware.config.consul.task.ConsulConfigWatchTask;
import com.quanorio.jmsf.meshware.config.consul.task.ConsulDirectoryConfigWatchTask;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEventHandler;
import com.quanorio.jmsf.meshware.config.task.AbstractConfigWatchTask;

import io.joyrpc.extension.URL;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulConfig extends AbstractConfig<String> {
    private static final Logger log = LoggerFactory.getLogger(ConsulConfig.class);
    private URL url;
    private String token;
    private ConsulClient consulClient;

    public ConsulConfig(URL url) {
        this.url = url;
        // The token comes from the URL's "token" parameter and is passed unchanged into every
        // Consul query made by the tasks.
        this.token = url.getString("token");
        this.start();
    }

    @Override
    public void doStart() {
        this.consulClient = new ConsulClient(this.url.getHost(), this.url.getPort());
    }

    @Override
    public CompletableFuture<String> doGet(String key) {
        return null;
    }

    @Override
    public AbstractConfigWatchTask doSubscribe(String key, ConfigChangeEventHandler eventHandler) {
        // KEY watches one Consul key and yields its string value, while DIR watches every key
        // under a prefix and yields a map. The publisher is looked up by the watch type's name, so
        // KEY and DIR events flow through separate publishers.
        switch (eventHandler.getWatchType()) {
            case KEY:
                return new ConsulConfigWatchTask(this.timer, key, this.getPublisher(ConfigChangeEventHandler.WatchType.KEY.name()), this.consulClient, this.token, eventHandler);
            case DIR:
                return new ConsulDirectoryConfigWatchTask(this.timer, key, this.getPublisher(ConfigChangeEventHandler.WatchType.DIR.name()), this.consulClient, this.token, eventHandler);
            default:
                // Any other watch type produces no task, only a log entry.
                log.error("Unknown watch type! type={}", eventHandler.getWatchType());
                return null;
        }

    }


}
