package com.elranix.dbp;

import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Keeps the application context that Application.main builds (registered in
 * src/test/resources/META-INF/spring.factories), so that a test can reach a bean of the started
 * program, such as the shared ConfigAttributes.
 */
public class ProgramContext implements ApplicationListener<ApplicationPreparedEvent> {

    static ConfigurableApplicationContext context;

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent event) {
        context = event.getApplicationContext();
    }

    static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }
}
