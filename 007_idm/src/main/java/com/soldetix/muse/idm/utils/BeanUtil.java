/*
 * Spring hands the application context to the single bean instance at startup, and it is stored in
 * a static field so that static getBean calls can reach beans from anywhere.
 */
package com.soldetix.muse.idm.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives beans to code that Spring does not create (such as JPA entity listeners).
 */
@Component
public class BeanUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> beanClass) {
        // Throws NullPointerException if called before Spring has created this bean and set the
        // context.
        return context.getBean(beanClass);
    }
}
