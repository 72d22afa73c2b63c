package com.cyririx.annotations;

import com.cyririx.beanutils.ServiceTypeRequiredCondition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Meta Annotation for other annotations to require certain services by ServiceType to enable those specific classes to be
 * used or unused. Failure will mean the class or classes implementing interfaces are not used.
 *
 * Example:
 *
 * <pre>
 * <code>
 * {@literal @}RequiredServiceType(PUBLISHING)
 * public @interface Publishing {
 *      // nothing
 * }
 *
 * {@literal @}Publishing
 * public class PublishingClass implements IPublishing {
 *
 * }
 * </code>
 * </pre>
 *
 * @see com.cyririx.SystemConfiguration
 * @see ServiceType
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ServiceTypeRequiredCondition.class)
@PublicApi
public @interface RequiredServiceType {

    /**
     * A class matches when the configured serviceType equals the typeName of any listed entry,
     * ignoring case. An empty array never matches, so the class is excluded unless a bypass
     * applies.
     */
    ServiceType[] value();
}
