/*
 * Keeps configuration in memory as a two-level map from super key to key to value, with both
 * levels keyed by CaseInsensitiveStringWrapper, and informs subscribers of a super key when its
 * map changes. Reads return fresh unwrapped copies, so callers cannot alter the stored maps
 * through them. Each put, each removeKey that finds its key, and each removeAllKeys passes the
 * full new map to notifyOfUpdate, or null after removeAllKeys. Subscribers are held by weak
 * reference and found by the super key string as given, not through the wrapper.
 */
package com.cyririx.systemconfiguration;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Value;

class Cache {
    private Map<CaseInsensitiveStringWrapper, Map<CaseInsensitiveStringWrapper, String>> cache = new ConcurrentHashMap<>();
    private final Map<String, Set<ConsumerHolder>> subscribers = new ConcurrentHashMap<>();

    Map<String, String> getConfiguration(final String superKey) {
        return containsSuperKey(superKey) ?
                unwrapKeys(cache.get(wrap(superKey))) : new HashMap<>();
    }

    Optional<String> getValue(final String superKey, final String key) {
        return superKeyContainsKey(superKey, key) ?
                Optional.of(cache.get(wrap(superKey)).get(wrap(key))) : Optional.empty();
    }

    void put(final String superKey, final String key, final String value) {
        final Map<String, String> map = new HashMap<>();
        map.put(key, value);
        put(superKey, map);
    }

    void put(final String superKey, final Map<String, String> value) {
        if (containsSuperKey(superKey)) {
            // Merges into the existing inner map. For example, {a=1,b=2} plus {b=3} gives
            // {a=1,b=3}, and subscribers receive that whole map.
            wrapKeys(value).forEach(cache.get(wrap(superKey))::put);
        } else {
            cache.put(wrap(superKey), wrapKeys(value));
        }
        notifyOfUpdate(superKey, unwrapKeys(cache.get(wrap(superKey))));
    }

    void removeKey(final String superKey, final String key) {
        if (superKeyContainsKey(superKey, key)) {
            cache.get(wrap(superKey)).remove(wrap(key));
            notifyOfUpdate(superKey, unwrapKeys(cache.get(wrap(superKey))));
        }
    }

    void removeAllKeys(final String superKey) {
        cache.remove(wrap(superKey));
        // Notifies with null even when the super key was absent, so listeners must handle null.
        notifyOfUpdate(superKey, null);
    }

    Map<CaseInsensitiveStringWrapper, String> wrapKeys(final Map<String, String> map) {
        return map.entrySet().stream()
                .collect(Collectors.toMap(kvp -> wrap(kvp.getKey()), Map.Entry::getValue));
    }

    Map<String, String> unwrapKeys(final Map<CaseInsensitiveStringWrapper, String> map) {
        return map.entrySet().stream()
                .collect(Collectors.toMap(kvp -> kvp.getKey().getValue(), Map.Entry::getValue));
    }

    Boolean containsSuperKey(final String superKey) {
        return cache.containsKey(wrap(superKey));
    }

    boolean superKeyContainsKey(final String superKey, final String key) {
        return containsSuperKey(superKey) && cache.get(wrap(superKey)).containsKey(wrap(key));
    }

    synchronized UUID subscribe(String superKey, Consumer<Map<String, String>> listener) {
        final UUID subscriberId = UUID.randomUUID();
        final Set<ConsumerHolder> currentSubscribers = subscribers.computeIfAbsent(superKey, ignored -> ConcurrentHashMap.newKeySet());
        // The caller must keep its own reference to the listener, or it may be collected and stop
        // receiving updates. The returned id is what unsubscribe needs.
        currentSubscribers.add(new ConsumerHolder(new WeakReference<>(listener), subscriberId));
        return subscriberId;
    }

    synchronized void unsubscribe(String superKey, UUID subscriberId) {
        final Set<ConsumerHolder> currentSubscribers = subscribers.computeIfAbsent(superKey, ignored -> new HashSet<>());
        // Rebuilds the set without the given id and without collected listeners, then replaces it;
        // an unknown super key ends up mapped to an empty set.
        final Set<ConsumerHolder> updatedSubscribers = currentSubscribers.stream()
                .filter(subscriber -> subscriber.consumer.get() != null)
                .filter(subscriber -> !subscriber.id.equals(subscriberId))
                .collect(Collectors.toCollection(ConcurrentHashMap::newKeySet));
        subscribers.put(superKey, updatedSubscribers);
    }

    private void notifyOfUpdate(String superKey, Map<String, String> updates) {
        final Set<ConsumerHolder> keySubscribers = subscribers.get(superKey);
        if (keySubscribers == null) {
            return;
        }
        keySubscribers.stream()
                .filter(subscriber -> subscriber.getConsumer().get() != null)
                .forEach(subscriber -> subscriber.getConsumer().get().accept(updates));
    }

    private CaseInsensitiveStringWrapper wrap(final String toWrap) {
        return new CaseInsensitiveStringWrapper(toWrap);
    }

    @Value
    private static class ConsumerHolder {
        WeakReference<Consumer<Map<String, String>>> consumer;
        UUID id;
    }
}
