package com.elranix.dbp;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Keeps the Spring context that Application.main builds, so that a test can reach a bean that no
 * request reaches (such as the shared "config"). Named in src/test/resources/META-INF/spring.factories.
 */
public class TestContext implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    static ConfigurableApplicationContext context;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        context = applicationContext;
    }
}
