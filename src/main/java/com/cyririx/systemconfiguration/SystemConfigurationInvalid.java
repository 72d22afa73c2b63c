package com.cyririx.systemconfiguration;

import com.cyririx.annotations.PublicApi;

/**
 * Thrown if SystemConfiguration class cannot find the information asked for. It
 * is up to the developer to catch this and load the default information if
 * needed.
 * 
 */
@PublicApi
public class SystemConfigurationInvalid extends RuntimeException {
    /**
     * This exception is unchecked, so callers are not forced to handle it.
     */
    public SystemConfigurationInvalid(final String message) {
        super(message);
    }
}
