/*
 * Serves configuration values grouped by super key, loading each group lazily from a handler into
 * an in-memory cache and writing changes back through the same handler. Every public operation
 * synchronizes on a per-super-key lock object, matched case-insensitively, so reads,
 * default-filling writes and removals for one group do not interleave. Super keys listed by the
 * static config service come from Vault-backed handlers, and all others come from file handlers
 * under the instance path. At construction it registers for change events on those static keys.
 * After injection it seeds the Vault connection from the sharedConfig group, and a later change
 * event clears the cached static groups.
 */
package com.cyririx.systemconfiguration;

import com.cyririx.SystemConfiguration;
import com.cyririx.encryption.ResourceConfigurationDecoder;
import com.cyririx.systemconfiguration.staticconfiguration.StaticConfigService;
import com.cyririx.systemconfiguration.staticconfiguration.StaticConfigSubscriber;
import com.cyririx.systemconfiguration.staticconfiguration.wrapper.VaultConfiguration;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The Nuts and Bolts for accessing System Configuration
 * 
 */
@Slf4j
@Component("SystemConfiguration")
public class SystemConfigurationImpl implements SystemConfiguration, StaticConfigSubscriber {
	/**
	 * Holds each loaded super key's map; a super key absent here makes the next access load it
	 * from its handler.
	 */
	private final Cache cache = new Cache();
	/**
	 * Lock objects keyed by lower-cased super key; entries are only added, and access goes through
	 * the synchronized getUniqueObjectForSuperKey.
	 */
	private final Map<String, Object> locks = new HashMap<>();
	/**
	 * The empty string means not yet resolved; getInstancePath then reads the value from the
	 * Spring environment.
	 */
	private String instancePath = "";

	/**
	 * Resolved lazily, so it is first needed when getInstancePath looks up the environment
	 * property.
	 */
	@Autowired
	@Lazy
	private ApplicationContext applicationContext;

	public SystemConfigurationImpl() {
		// Subscribing in the constructor registers this instance with the static config singleton
		// before any Spring callback runs.
		this.subscribeToStaticConfigChanges();
	}

	@PostConstruct
	public void postConstruct() {
		try {
			// Both settings are read through get, which loads and caches the sharedConfig group; a
			// missing group or key throws SystemConfigurationInvalid, which is swallowed below and
			// leaves Vault unconfigured.
			final var configuration = new VaultConfiguration.Builder().address(
							ResourceConfigurationDecoder.decryptAndDecode("vaultUrl", this.get("sharedConfig", "vaultUrl")))
					.token(ResourceConfigurationDecoder.decryptAndDecode("vaultToken", this.get("sharedConfig", "vaultToken")))
					.build();

			// Loads every secret under the token's path into the static cache, firing change
			// events that reach propertyChange on this instance.
			StaticConfigService.getInstance().setVaultConfiguration(configuration);
		} catch (SystemConfigurationInvalid systemConfigurationInvalid) {
			// Eat this, the configuration is allowed to not be there.
		} catch (Exception ex) {
			// Other failures, such as a Vault read error, are only logged and startup continues.
			log.error("Issue occured when trying to initialize static configuration", ex);
		}
	}

	public SystemConfigurationImpl(final String instancePath) {
		// With the path given here, getInstancePath skips the environment lookup.
		this.instancePath = instancePath;
		this.subscribeToStaticConfigChanges();
	}

	private void subscribeToStaticConfigChanges() {
		StaticConfigService.STATIC_CONFIG_SUPER_KEYS
				.forEach(key -> StaticConfigService.getInstance().subscribe(key, this));
	}

	/**********************************
	 * Override Implementations
	 *********************************/

	@Override
	@Deprecated
	public String get(final String superKey, final String key, final String defaultValue) throws IOException {
		return getAndPersistIfNotFound(superKey, key, defaultValue);
	}

	@Override
	public String getAndPersistIfNotFound(final String superKey, final String key, final String defaultValue)
			throws IOException {

		// Holding the lock across both read and write stops two callers that miss the same key
		// from both writing defaults; Java monitors are reentrant, so the nested get and set can
		// take the same lock again.
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			try {
				return this.get(superKey, key);
			} catch (SystemConfigurationInvalid systemConfigurationInvalid) {
				// For Vault-backed super keys the persistence step throws
				// SystemConfigurationInvalid, which then reaches the caller instead of the
				// default.
				this.set(superKey, key, defaultValue);
				return defaultValue;
			}
		}
	}


	@Override
	public String get(final String superKey, final String key) {
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			initializeCacheIfNeeded(superKey);
			final var value = this.getCache().getValue(superKey, key);
			// A missing key throws instead of returning null, including when the whole group could
			// not be loaded.
			if (!value.isPresent()) {
				throw new SystemConfigurationInvalid(
						"No configuration data found for superKey: " + superKey + " and key: " + key);
			}
			return value.get();
		}
	}

	@Override
	public Map<String, String> get(final String superKey) {
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			initializeCacheIfNeeded(superKey);
			final var configuration = this.getCache().getConfiguration(superKey);
			// An empty map from the cache is reported the same way as a group that does not exist.
			if (configuration.isEmpty()) {
				throw new SystemConfigurationInvalid("No configuration data found for superKey: " + superKey);
			}

			return configuration;
		}
	}

	@Override
	public void set(final String superKey, final String key, final String value) throws IOException {
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			this.initializeCacheIfNeeded(superKey);
			this.getCache().put(superKey, key, value);
			// The whole group is written back, not just the changed key, through the handler
			// chosen for this super key.
			this.updatePersistedConfiguration(superKey);
		}
	}

	@Override
	public void set(final String superKey, final Map<String, String> value) throws IOException {
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			this.initializeCacheIfNeeded(superKey);
			this.getCache().put(superKey, value);
			this.updatePersistedConfiguration(superKey);
		}
	}

	@Override
	public void removeKey(final String superKey, final String key) throws IOException {
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			this.initializeCacheIfNeeded(superKey);
			// A key that was never present causes no persistence write.
			if (this.getCache().getValue(superKey, key).isPresent()) {
				this.getCache().removeKey(superKey, key);
				this.updatePersistedConfiguration(superKey);
			}
		}
	}

	@Override
	public void removeAllKeys(final String superKey) throws IOException {
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			this.getCache().removeAllKeys(superKey);
			this.updatePersistedConfiguration(superKey);
		}
	}

	@Override
	@Deprecated
	public void reload(final String superKey) {
		synchronized (getUniqueObjectForSuperKey(superKey)) {
			// Only clears the cached group; nothing is written to the handler.
			this.getCache().removeAllKeys(superKey);
		}
	}

	/**
	 * A new handler is built on each call; static super keys, matched case-insensitively, go to
	 * Vault and all others to a file under the instance path.
	 */
	ConfigurationHandler getConfigurationFileHandler(String superKey) {
		if (StaticConfigService.isHandledByStaticConfig(superKey)) {
			return new VaultConfigurationHandler(superKey);
		} else {
			return new ConfigurationFileHandler(superKey, this.getInstancePath());
		}
	}

	protected String getInstancePath() {
		// Resolved on first use from the instancePath environment property and kept in the field
		// afterwards.
		if (this.instancePath.equals("")) {
			this.instancePath = applicationContext.getEnvironment().getProperty("instancePath");
		}

		return this.instancePath;
	}

	Cache getCache() {
		return this.cache;
	}

	protected void initializeCacheIfNeeded(final String superKey) {
		if (this.getCache().containsSuperKey(superKey)) {
			return;
		} else {
			final var map = this.getPersistedMap(superKey);
			// An empty persisted map is not cached, so the super key stays unloaded and is read
			// from its handler again on the next access.
			if (!map.isEmpty()) {
				this.getCache().put(superKey, map);
			}
		}
	}

	/**
	 * Synchronized on this instance so two threads asking for a new super key get the same lock
	 * object; lower-casing makes "S3" and "s3" share one lock.
	 */
	synchronized Object getUniqueObjectForSuperKey(final String superKey) {
		final var lowerSuperKey = superKey.toLowerCase();
		if (this.locks.containsKey(lowerSuperKey)) {
			return this.locks.get(lowerSuperKey);
		}

		this.locks.put(lowerSuperKey, new Object());
		return this.locks.get(lowerSuperKey);
	}

	private Map<String, String> getPersistedMap(final String superKey) {
		return this.getConfigurationFileHandler(superKey).getMap();
	}

	private void updatePersistedConfiguration(final String superKey) throws IOException {
		this.getConfigurationFileHandler(superKey).updateConfigurationFile(this.getCache().getConfiguration(superKey));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any event, whatever its path, clears every static super key, so their next read pulls
		// the current Vault values from the static cache.
		StaticConfigService.STATIC_CONFIG_SUPER_KEYS.forEach(this::reload);
	}
}
