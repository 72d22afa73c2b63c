package com.cyririx;

import com.cyririx.annotations.PublicApi;

import java.io.IOException;
import java.util.Map;

/**
 * Sections group keys. ServiceTypeRequiredCondition and the datasource classes read single values
 * through get(section, key).
 */
@PublicApi
public interface SystemConfiguration {

    /**
     * @return the value for the given section and key
     */
    @Deprecated
    String get(String section, String key, String defaultValue) throws IOException;

    /**
     * Will return whatever is in the configuration, or will get the default value passed in and persist it to the configuration, if it hasn't yet been added.
     */
    String getAndPersistIfNotFound(String section, String key, String defaultValue) throws IOException;

    /**
     * Gets a single key-value pair
     */
    String get(String section, String key);

    Map<String, String> get(String section);

    void set(String section, String key, String value) throws IOException;

    void set(String section, Map<String, String> values) throws IOException;

    void removeKey(String section, String key) throws IOException;

    void removeAllKeys(String section) throws IOException;

    @Deprecated
    void reload(String section);
}
