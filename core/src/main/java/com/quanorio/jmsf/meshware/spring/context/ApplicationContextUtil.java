package com.quanorio.jmsf.meshware.spring.context;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the application context for code that is not a bean.
 */
public class ApplicationContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }

    /**
     * @return the bean, null when there is none
     */
    public static <T> T getComponent(Class<T> type) {
        return applicationContext.getBeanProvider(type).getIfAvailable();
    }

    /**
     * @return beans of the type by name
     */
    public static <T> Map<String, T> getComponentsOfType(Class<T> type) {
        return applicationContext.getBeansOfType(type);
    }
}
