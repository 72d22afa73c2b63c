/*
 * Builds a fresh context for each case, with a temporary instance path, and reports whether
 * ManagementBean, which requires PUBLISHING or EMS, was registered. A missing file, "EMS", and
 * Analytics with mx.enabled false leave it out; "enterprisemanagement", and Analytics with
 * mx.enabled true or the test profile, bring it in.
 */
package com.cyririx.beanutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyririx.TestContexts;
import com.cyririx.annotations.RequiredServiceType;
import com.cyririx.annotations.ServiceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ServiceTypeRequiredConditionTest {

    @RequiredServiceType({ServiceType.PUBLISHING, ServiceType.EMS})
    static class ManagementBean {
    }

    @TempDir
    Path instance;

    /**
     * A null serviceType writes no file, which tests the unconfigured case.
     */
    private boolean registered(final String serviceType, final Map<String, Object> properties) throws Exception {
        if (serviceType != null) {
            Files.createDirectories(instance.resolve("configuration"));
            Files.writeString(instance.resolve("configuration/serviceType.conf"), "{\"serviceType\": \"" + serviceType + "\"}");
        }
        final Map<String, Object> all = new HashMap<>(properties);
        // instancePath is added to every case so that the condition reads this test's temporary
        // folder.
        all.put("instancePath", instance.toString());
        try (AnnotationConfigApplicationContext context = TestContexts.prepare(all)) {
            context.register(ManagementBean.class);
            context.refresh();
            return context.getBeanNamesForType(ManagementBean.class).length == 1;
        }
    }

    @Test
    void registersBeansOnlyForTheConfiguredServiceType() throws Exception {
        // The null case must run first, because later calls overwrite the file but never delete
        // it.
        assertFalse(registered(null, Map.of()));
        assertTrue(registered("enterprisemanagement", Map.of()));
        assertFalse(registered("EMS", Map.of()));
        assertTrue(registered("Analytics", Map.of("mx.enabled", "true")));
        assertTrue(registered("Analytics", Map.of("spring.profiles.active", SpringProfiles.MC_TEST_PROFILE)));
        assertFalse(registered("Analytics", Map.of("mx.enabled", "false")));
    }
}
