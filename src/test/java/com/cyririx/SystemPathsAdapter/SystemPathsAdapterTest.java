/*
 * Checks that the context's "SystemPaths" bean answers with whatever a bean registered as
 * "UglySystemPaths" returns.
 */
package com.cyririx.SystemPathsAdapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyririx.SystemPaths;
import com.cyririx.TestContexts;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SystemPathsAdapterTest {

    @Test
    void forwardsToTheCallersUglySystemPaths() {
        try (AnnotationConfigApplicationContext context = TestContexts.prepare(Map.of())) {
            // Registered before refresh() so the bean definition is in place when the context
            // builds its beans.
            context.registerBean("UglySystemPaths", SystemPaths.class, () -> new SystemPaths() {
                public String sitePath() {
                    return "/site";
                }

                public String codePath() {
                    return "/code";
                }
            });
            context.refresh();
            // Looked up by the name "SystemPaths" and not by type alone, since two beans of this
            // type exist.
            final SystemPaths paths = context.getBean("SystemPaths", SystemPaths.class);
            assertEquals("/site", paths.sitePath());
            assertEquals("/code", paths.codePath());
        }
    }
}
