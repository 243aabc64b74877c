/*
 * Applies circuit breaking to the service instance that Spring Cloud LoadBalancer picks for each
 * request, using a breaker service looked up by provider name. onStart and onStartRequest take the
 * provider name from the host of the request's target URI and store it in the JmsfContext from
 * JmsfContextHolder. onStartRequest also stores the chosen instance id, asks the breaker whether
 * that instance may pass, and throws CircuitBreakerException to reject it. onComplete then reports
 * the call to a breaker. An HTTP status of 400 or more counts as a failure, as does any
 * non-success completion; other outcomes count as successes. The JmsfContext carries these values
 * between the callbacks.
 */
package com.quanorio.jmsf.route;

import com.quanorio.jmsf.circuitbreaker.CircuitBreakerServiceManager;
import com.quanorio.jmsf.circuitbreaker.service.CircuitBreakerService;
import com.quanorio.jmsf.circuitbreaker.service.InstanceCircuitBreakerService;
import com.quanorio.jmsf.core.constants.GlobalConstants;
import com.quanorio.jmsf.core.exception.CircuitBreakerException;
import com.quanorio.jmsf.meshware.context.JmsfContext;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.CompletionContext;
import org.springframework.cloud.client.loadbalancer.DefaultRequestContext;
import org.springframework.cloud.client.loadbalancer.LoadBalancerLifecycle;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.client.loadbalancer.ResponseData;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StringUtils;

/**
 * Spring Cloud loadBalancer lifecycle that applies circuit breaking to the chosen instance.
 * <p>
 * In order to allow that some instance don't work normally only in a certain scene we <p>
 * need a strategy which can keep service normal, and also recover the instance if it becomes healthy.<p>
 * See {@link InstanceCircuitBreakerService} for details.
 *
 */
public class JmsfLoadBalancerLifecycle implements LoadBalancerLifecycle<Object, Object, ServiceInstance> {

    private static final Logger log = LoggerFactory.getLogger(JmsfLoadBalancerLifecycle.class);

    @Override
    public boolean supports(Class requestContextClass, Class responseClass, Class serverTypeClass) {
        // Only the server type is checked: the lifecycle applies whenever it is ServiceInstance or
        // a subtype, whatever the request and response types are.
        return ServiceInstance.class.isAssignableFrom(serverTypeClass);
    }

    @Override
    public void onStart(Request<Object> request) {
        // No instance is chosen yet at this stage, so only the provider name is recorded, where
        // later callbacks can read it from the context.
        JmsfContext jmsfContext = JmsfContextHolder.get();
        String providerName = getProviderName(request, jmsfContext);
        if (StringUtils.hasText(providerName)) {
            jmsfContext.put("providerName", providerName);
        } else {
            // Logging the context's class shows which request context type getProviderName did not
            // recognize.
            log.error("[JmsfLoadBalancerLifecycle-onStart]Extract providerName failed, " +
                    "requestContext={}, class={}", request.getContext(),
                    request.getContext().getClass().getCanonicalName());
        }
    }

    @Override
    public void onStartRequest(Request<Object> request, Response<ServiceInstance> lbResponse) {
        // With no server chosen there is nothing to gate, so the request goes on without a breaker
        // check.
        if (!lbResponse.hasServer()) {
            return;
        }
        JmsfContext jmsfContext = JmsfContextHolder.get();
        String providerName = getProviderName(request, jmsfContext);
        //Attempt to circuit break.
        if (!StringUtils.hasText(providerName)) {
            log.error("[JmsfLoadBalancerLifecycle-onStartRequest]Extract providerName failed, " +
                    "requestContext={}, class={}", request.getContext(),
                    request.getContext().getClass().getCanonicalName());
        } else {
            jmsfContext.put("providerName", providerName);
            // A null result means no breaker exists for this provider, and the check below lets
            // the request through.
            CircuitBreakerService circuitBreakerService = CircuitBreakerServiceManager.get(providerName, null);
            //If this instance may pass, just return; otherwise reject it.
            ServiceInstance serviceInstance = lbResponse.getServer();
            // Stored before tryPass so that the instance id is already in the context handed to
            // the breaker.
            jmsfContext.put("instanceId", serviceInstance.getInstanceId());
            if (null == circuitBreakerService || circuitBreakerService.tryPass(jmsfContext)) {
                return;
            }
            //Instance circuit breakers may let the request through when the state is not switched.
            if (circuitBreakerService instanceof InstanceCircuitBreakerService) {
                InstanceCircuitBreakerService instanceCircuitBreakerService = (InstanceCircuitBreakerService) circuitBreakerService;
                // Even when tryPass refuses, an instance breaker whose switchState returns false
                // lets the request through; only a true result leads on to recording the failure
                // and throwing.
                if (!instanceCircuitBreakerService.switchState()) {
                    return;
                }
            }
            // The rejection itself is reported as a failed request before the exception stops the
            // call.
            circuitBreakerService.handleFailedRequest(jmsfContext);
            //Reject the degraded instance.
            throw new CircuitBreakerException("This service instance were degraded! instanceId="
                    + serviceInstance.getInstanceId());
        }
    }

    @Override
    public void onComplete(CompletionContext<Object, ServiceInstance, Object> completionContext) {
        JmsfContext jmsfContext = JmsfContextHolder.get();
        String providerName;
        CircuitBreakerService circuitBreakerService;
        // With a chosen server, the breaker is found by that server's service id. Without one, it
        // uses the provider name stored earlier, and re-derives it from the request only if that
        // stored name is blank.
        if (null != completionContext.getLoadBalancerResponse().getServer()) {
            jmsfContext.put("currentServerInstance", completionContext.getLoadBalancerResponse().getServer());
            providerName = completionContext.getLoadBalancerResponse().getServer().getServiceId();
            circuitBreakerService = CircuitBreakerServiceManager.get(providerName, null);
        } else {
            providerName = jmsfContext.getString("providerName");
            if (!StringUtils.hasText(providerName)) {
                providerName = getProviderName(completionContext.getLoadBalancerRequest(), jmsfContext);
            }
            circuitBreakerService = CircuitBreakerServiceManager.get(providerName, null);
        }

        if (CompletionContext.Status.SUCCESS.equals(completionContext.status())) {
            try {
                if (null != circuitBreakerService) {
                    //Get http status code, default is 200.
                    int responseCode = HttpStatus.OK.value();
                    if (completionContext.getClientResponse() instanceof ClientHttpResponse) {
                        ClientHttpResponse clientHttpResponse = (ClientHttpResponse) completionContext.getClientResponse();
                        responseCode = clientHttpResponse.getStatusCode().value();
                    }
                    // This check runs second, so its status would win if a response matched both
                    // types.
                    if (completionContext.getClientResponse() instanceof ResponseData) {
                        ResponseData clientHttpResponse = (ResponseData) completionContext.getClientResponse();
                        responseCode = clientHttpResponse.getHttpStatus().value();
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("[JmsfLoadBalancerLifecycle]Response status={}, httpStatus={}, responseClass={}",
                                completionContext.status(), responseCode, completionContext.getClientResponse().getClass().getCanonicalName());
                    }
                    // 4xx counts as well as 5xx: a 404 gives 404 >= 400 and is a failure, while a
                    // 302 is a success.
                    if (responseCode >= HttpStatus.BAD_REQUEST.value()) {
                        // An HTTP error status carries no throwable, so this constant fills the
                        // exception entry the breaker reads.
                        jmsfContext.put("exception", GlobalConstants.MOCK_EXCEPTION);
                        circuitBreakerService.handleFailedRequest(jmsfContext);
                    } else {
                        circuitBreakerService.handleSuccessRequest(jmsfContext);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("[JmsfLoadBalancerLifecycle]No circuitBreakerService created! providerName={}",
                                providerName);
                    }
                }
            } catch (Exception e) {
                // Any exception from reading the status or from the breaker is logged and
                // swallowed here, so it does not leave the completion callback.
                log.error("[JmsfLoadBalancerLifecycle]Handle response error! message={}",
                        e.getMessage(), e);
            }
        } else {
            if (log.isErrorEnabled()) {
                log.error("[JmsfLoadBalancerLifecycle]Request exception! status={}, exception={}",
                        completionContext.status(), completionContext.getThrowable() == null ? "null" :
                                completionContext.getThrowable().getMessage());
            }
            // Every status other than SUCCESS is a failure, but an exception entry is added only
            // when a throwable exists.
            if (null != completionContext.getThrowable()) {
                jmsfContext.put("exception", completionContext.getThrowable());
            }
            if (null != circuitBreakerService) {
                circuitBreakerService.handleFailedRequest(jmsfContext);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("[JmsfLoadBalancerLifecycle]No circuitBreakerService created! providerName={}",
                            providerName);
                }
            }
        }
    }

    private String getProviderName(Request<Object> request, JmsfContext jmsfContext) {
        Object requestContext = request.getContext();
        String providerName = null;
        if (requestContext instanceof RequestDataContext) {
            providerName = ((RequestDataContext) requestContext).getClientRequest().getUrl().getHost();
        }
        if (requestContext instanceof DefaultRequestContext) {
            HttpRequest httpRequest = null;
            //New implements
            if (((DefaultRequestContext) requestContext).getClientRequest() instanceof RouterLoadBalancerRequest) {
                RouterLoadBalancerRequest loadBalancerRequest = (RouterLoadBalancerRequest) ((DefaultRequestContext) requestContext).getClientRequest();
                httpRequest = loadBalancerRequest.getRequest();
            }
            //Old implements
            if (null == httpRequest) {
                // The cast requires that whatever is stored under httpRequest is an HttpRequest.
                httpRequest = (HttpRequest) jmsfContext.getObject("httpRequest");
            }
            if (httpRequest != null) {
                providerName = httpRequest.getURI().getHost();
            }
        }
        return providerName;
    }
}
