/*
 * Implements SystemConfiguration over a SystemConfigurationImpl for the given service path while
 * refusing every change. All setters, removals and both default-value lookups throw
 * MethodNotAllowedException. Only the two plain get forms, which reload the super key first, and
 * reload itself reach the wrapped instance.
 */
package com.cyririx.systemconfiguration;

import com.cyririx.SystemConfiguration;
import com.cyririx.systemconfiguration.staticconfiguration.StaticConfigService;

import java.util.Map;

public class ReadOnlySystemConfiguration implements SystemConfiguration {
    private final SystemConfigurationImpl wrapped;

    public ReadOnlySystemConfiguration(final String servicePath) {
        this.wrapped = new SystemConfigurationImpl(servicePath);
    }

    @Override
    public String get(final String superkey, final String key, final String defaultValue) {
        // Default-value lookups are refused as well, so callers must use the plain get forms.
        throw new MethodNotAllowedException();
    }

    @Override
    public String getAndPersistIfNotFound(final String superkey, final String key, final String defaultValue) {
        throw new MethodNotAllowedException();
    }

    @Override
    public String get(final String superkey, final String key) {
        // Super keys handled by static config rerun postConstruct before the reload.
        if (StaticConfigService.isHandledByStaticConfig(superkey)) {
            wrapped.postConstruct();
        }
        // Every read pays for a reload of its super key before the wrapped get runs.
        reload(superkey);
        return wrapped.get(superkey, key);
    }

    @Override
    public Map<String, String> get(final String superkey) {
        if (StaticConfigService.isHandledByStaticConfig(superkey)) {
            wrapped.postConstruct();
        }
        reload(superkey);
        return wrapped.get(superkey);
    }

    @Override
    public void set(final String superkey, final String key, final String value) {
        throw new MethodNotAllowedException();
    }

    @Override
    public void set(final String superkey, final Map<String, String> value) {
        throw new MethodNotAllowedException();
    }

    @Override
    public void removeKey(final String superkey, final String key) {
        throw new MethodNotAllowedException();
    }

    @Override
    public void removeAllKeys(final String superkey) {
        throw new MethodNotAllowedException();
    }

    @Override
    public void reload(final String superkey) {
        wrapped.reload(superkey);
    }

    /**
     * Unchecked, so the refused methods need no throws clause.
     */
    static class MethodNotAllowedException extends RuntimeException {}
}
