package com.cyririx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to denote public facing classes and methods.
 *
 * <code>
 * <pre>
 *  {@literal @}PublicApi
 *  public class MyClass {
 *
 *    {@literal @}PublicApi
 *    public void methodForOthers()
 *
 *  }
 * </pre>
 * </code>
 *
 * @see RequiredServiceType
 * @see ServiceType
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface PublicApi {
}
