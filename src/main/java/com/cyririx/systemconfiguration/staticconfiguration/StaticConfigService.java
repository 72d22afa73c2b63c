/*
 * Reads every secret under the Vault path owned by a token into the process-wide static cache and
 * tells subscribers when a cached secret changes. The singleton keeps one PropertyChangeSupport
 * per path; subscribers register by path, and each secret saved during setVaultConfiguration fires
 * an event on that path's notifier. Reading starts with a token self-lookup that yields the base
 * path, then walks the tree below it, listing folders and reading leaves. Secrets are cached under
 * their path relative to the base, and cache lookups lower-case the requested path.
 */
package com.cyririx.systemconfiguration.staticconfiguration;

import com.bettercloud.vault.Vault;
import com.bettercloud.vault.VaultException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyririx.annotations.PublicApi;
import com.cyririx.systemconfiguration.staticconfiguration.wrapper.StaticConfigException;
import com.cyririx.systemconfiguration.staticconfiguration.wrapper.VaultConfiguration;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@PublicApi
public final class StaticConfigService {

    @Getter
    private static StaticConfigService instance = new StaticConfigService();
    /**
     * Touched by the synchronized methods; saveValue runs inside setVaultConfiguration and so
     * holds the same monitor.
     */
    private final Map<String, PropertyChangeSupport> notifiers = new HashMap<>();

    /**
     * Super keys whose configuration comes from Vault rather than files; isHandledByStaticConfig
     * matches them case-insensitively.
     */
    public static final Set<String> STATIC_CONFIG_SUPER_KEYS = Set.of("s3", "efp", "insights");

    private StaticConfigService() {
    }

    /**
     * Replaces the singleton and so drops all its subscriptions, while the static secret cache
     * keeps its contents.
     */
    static synchronized void reset() {
        instance = new StaticConfigService();
    }

    public synchronized void subscribe(String path, StaticConfigSubscriber subscriber) {
        // Creates a notifier for the path on the first subscribe and reuses it for later
        // subscribers.
        var notifier = notifiers.getOrDefault(path, new PropertyChangeSupport(this));
        notifier.addPropertyChangeListener(subscriber);
        notifiers.put(path, notifier);
    }

    public synchronized void unsubscribe(String path, StaticConfigSubscriber subscriber) {
        var notifier = notifiers.get(path);
        if (notifier != null) {
            notifier.removePropertyChangeListener(subscriber);
        }
    }

    public synchronized void setVaultConfiguration(VaultConfiguration vaultConfiguration) {
        // The whole tree is fetched before any value is saved, so a Vault error leaves the cache
        // and subscribers unchanged.
        var vaultInfo = getVaultInformation(vaultConfiguration);
        vaultInfo.forEach(this::saveValue);
    }

    private static Map<String, Map<String, String>> getVaultInformation(VaultConfiguration vaultConfiguration) {
        var vault = new Vault(vaultConfiguration.getVaultConfig());
        return getVaultConfig(vault, getBasePath(vault));
    }

    private void saveValue(final String key, final Map<String, String> value) {
        // Creates the notifier even for paths nobody subscribed to yet, so later subscribers join
        // the same one.
        notifiers.putIfAbsent(key, new PropertyChangeSupport(this));
        var oldValue = StaticConfigCache.getInstance().getVaultSecret(key).orElse(Collections.emptyMap());
        StaticConfigCache.getInstance().setVaultSecret(key, value);
        notifyUpdate(oldValue, key);
    }

    private static Map<String, Map<String, String>> getVaultConfig(Vault vault, String rootPath) {
        return getVaultConfig(vault, rootPath, "");
    }

    /**
     * Example with root "kv/app": subpath "" lists "kv/app"; child "db" recurses as "/db", reads
     * "kv/app/db" into key "db" and lists it too; child "nested/" recurses as "/nested/", which is
     * only listed, and its child "x" becomes "/nested/x", stored as "nested/x".
     */
    private static Map<String, Map<String, String>> getVaultConfig(Vault vault, String rootPath, String subpath) {
        try {
            Map<String, Map<String, String>> data = new HashMap<>();

            var pathToCheck = rootPath + subpath;
            // Subpaths ending in a slash are folders and are only listed; the empty root subpath
            // is never read.
            if (!pathToCheck.endsWith("/") && subpath.length() > 0) {
                data.put(subpath.substring(1), vault.logical().read(pathToCheck).getData());
            }
            // Child results are merged into this level's map, with later entries replacing earlier
            // ones on duplicate keys.
            data.putAll(vault.logical()
                    .list(pathToCheck)
                    .getListData()
                    .stream()
                    .map(childPath -> getVaultConfig(vault, rootPath, stripSlashFromEnd(subpath) + "/" + childPath))
                    .reduce(new HashMap<>(), (running, newStuff) -> {
                        Map<String, Map<String, String>> reduced = new HashMap<>(running);
                        reduced.putAll(newStuff);
                        return reduced;
                    }));
            return data;
        } catch (VaultException e) {
            log.error("Issue reading in all vault");
            throw new StaticConfigException(e);
        }
    }

    private static String stripSlashFromEnd(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Looks only in the cache, so it stays empty until setVaultConfiguration has loaded the path.
     */
    public static Optional<Map<String, String>> getVaultSecret(String subpath) {
        return StaticConfigCache.getInstance().getVaultSecret(subpath.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Bypasses the cache and walks the whole Vault tree for these credentials on every call,
     * returning one path, which is not lower-cased.
     */
    public static Optional<Map<String, String>> getVaultSecret(String subpath, String address, String token) {
        var configuration = new VaultConfiguration.Builder().address(address).token(token).build();
        return Optional.ofNullable(getVaultInformation(configuration).get(subpath));
    }

    public static boolean isHandledByStaticConfig(String superKey) {
        return STATIC_CONFIG_SUPER_KEYS.contains(superKey.toLowerCase(Locale.ENGLISH));
    }

    Optional<PropertyChangeSupport> getSupport(String path) {
        return Optional.ofNullable(notifiers.get(path));
    }

    private void notifyUpdate(final Map<String, String> oldValue, final String pathForNotify) {
        var notifier = notifiers.get(pathForNotify);
        if (notifier != null) {
            // The new value is an Optional while the old value is a plain map, so the two never
            // compare equal and the event always fires.
            notifier.firePropertyChange(pathForNotify, oldValue,
                    StaticConfigCache.getInstance().getVaultSecret(pathForNotify));
        }
    }

    /**
     * The base path is the "path" entry of the token metadata in the self-lookup body; every other
     * field is ignored.
     */
    private static String getBasePath(Vault vault) {
        try {
            byte[] response = vault.auth().lookupSelf().getRestResponse().getBody();
            SelfLookupHolder selfLookupResponse = new ObjectMapper().readValue(response, SelfLookupHolder.class);
            return selfLookupResponse.getData().getMeta().get("path");
        } catch (VaultException | IOException e) {
            log.error("Failed to retrieve Vault Path", e);
            throw new StaticConfigException(e);
        }
    }

    /**
     * Minimal shapes that Jackson maps the lookup body onto: data.meta as a string map.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class SelfLookupHolder {
        private MetaDataHolder data;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MetaDataHolder {
        private Map<String, String> meta;
    }
}
