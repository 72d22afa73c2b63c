package com.cyririx.systemconfiguration.staticconfiguration;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * A process-wide holder of Vault secrets keyed by path, safe to read while a reload writes.
 */
final class StaticConfigCache {
	private final Map<String, Map<String, String>> vaultSecrets = new ConcurrentHashMap<>();
	@Getter
	private static final StaticConfigCache instance = new StaticConfigCache();

	private StaticConfigCache() {
		//No Op
	}

	Optional<Map<String, String>> getVaultSecret(String key) {
		if (vaultSecrets.get(key) == null){
			return Optional.empty();
		}
		// Callers get an unmodifiable view, so they cannot alter cached secrets through it.
		return Optional.of(Collections.unmodifiableMap(vaultSecrets.get(key)));
	}

	void setVaultSecret(String key, Map<String, String> secret) {
		vaultSecrets.put(key, secret);
	}
}
