/*
 * Starts a Spring Boot app that calls itself by service name, so running several copies on
 * different ports shows which instance the load balancer picked. Setting demo.fail on one copy
 * makes that copy answer with errors.
 */
package com.quanorio.jmsf.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The host service the SDK runs in: /hello answers with its port, /call calls /hello of its own
 * service through the load balancer.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Value("${server.port:8080}")
    private int port;

    @Value("${spring.application.name}")
    private String serviceName;

    /**
     * With demo.fail=true this instance's /hello answers 500 while the body still names the port.
     */
    @Value("${demo.fail:false}")
    private boolean fail;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    @LoadBalanced
    RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @GetMapping("/hello")
    public ResponseEntity<String> hello() {
        return ResponseEntity.status(fail ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.OK).body("hello from " + port);
    }

    @GetMapping("/call")
    public String call() {
        // Calling the @Bean method goes through Spring's configuration proxy of this class and
        // returns the shared load-balanced bean, so the service name in the URL is resolved to an
        // instance. A 500 from /hello makes getForObject throw.
        return restTemplate().getForObject("http://" + serviceName + "/hello", String.class);
    }
}
