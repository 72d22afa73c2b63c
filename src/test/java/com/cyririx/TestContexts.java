package com.cyririx;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Builds a Spring context the way a caller does: the given properties, then a scan of com.cyririx.
 * The test registers its own beans and calls refresh().
 */
public final class TestContexts {

    private TestContexts() {}

    public static AnnotationConfigApplicationContext prepare(final Map<String, Object> properties) {
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.scan("com.cyririx");
        return context;
    }
}
