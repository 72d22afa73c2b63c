/*
 * Spring condition behind RequiredServiceType that decides whether an annotated class is
 * registered. Unless the mx.enabled property contains true or the test profile is active, it reads
 * the serviceType entry from the configuration at the instancePath property and compares it with
 * the types listed on the annotation. Any exception yields false.
 */
package com.cyririx.beanutils;

import static com.cyririx.beanutils.SpringProfiles.MC_TEST_PROFILE;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNull;

import com.cyririx.SystemConfiguration;
import com.cyririx.annotations.RequiredServiceType;
import com.cyririx.annotations.ServiceType;
import com.cyririx.systemconfiguration.ReadOnlySystemConfiguration;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.lang.NonNull;

public class ServiceTypeRequiredCondition implements Condition {

    @Override
    public boolean matches(@NonNull final ConditionContext context, @NonNull final AnnotatedTypeMetadata metadata) {

        try {
            // Bypass: allow all when "mx.enabled" contains "true".
            if(context.getEnvironment().getProperty("mx.enabled") != null && requireNonNull(context.getEnvironment().getProperty("mx.enabled")).contains("true")) {
                return true;
            }

            // An active test profile skips the configuration read entirely, so tests need no
            // instance configuration.
            if(Arrays.asList(context.getEnvironment().getActiveProfiles()).contains(MC_TEST_PROFILE)) {
                return true;
            }

            SystemConfiguration configuration = new ReadOnlySystemConfiguration(context.getEnvironment().getProperty("instancePath"));

            final String serviceType = configuration.get("serviceType", "serviceType");

            final Map<String, Object> attributes = metadata.getAnnotationAttributes(RequiredServiceType.class.getName());

            return matches(attributes, serviceType);

        } catch(Exception ex) {

            // Any failure, including a null serviceType reaching equalsIgnoreCase, excludes the
            // class instead of propagating out of the condition.
            return false;
        }
    }


    /**
     * True only if the annotation's value array holds a type whose name equals serviceType
     * ignoring case; e.g. serviceType reverseproxy matches REVERSEPROXY through its name
     * ReverseProxy. Null attributes, no value entry, or a value of another type give false.
     */
    public boolean matches(final Map<String, Object> attributes, final String serviceType) {

        if(nonNull(attributes)) {
            Object annotationValue = attributes.getOrDefault("value", new ServiceType[0]);

            if(annotationValue instanceof ServiceType[]) {
                final ServiceType[] serviceTypes = (ServiceType[]) annotationValue;

                return Stream.of(serviceTypes).anyMatch(serviceTypeRequired -> serviceType.equalsIgnoreCase(serviceTypeRequired.getTypeName()));
            }
        }

        return false;
    }

}
