/*
 * Creates the session store from a preferences file that init wipes, registers it with Storages,
 * and stores a fresh random UUID as session_id. After that, set and get go through the default
 * namespace.
 */
package com.calletro.session;

import android.content.Context;

import com.calletro.storage.KeyValueStorage;
import com.calletro.storage.LocalStorage;
import com.calletro.storage.SharedPreferencesRepository;
import com.calletro.storage.api.Storages;

import java.util.UUID;

/**
 * The store of the running session (the `session` storage): emptied at every process start, when
 * it gets a new session_id.
 */
public final class SessionStorage {
    /**
     * Null until init runs, so calling set or get before init throws NullPointerException.
     */
    private static KeyValueStorage storage;

    private SessionStorage() {
    }

    public static void init(Context context) {
        SharedPreferencesRepository repository = new SharedPreferencesRepository(context, "session_storage");
        // Wiped before the storage wraps it, so keys from the previous process never show.
        repository.clear();
        storage = new KeyValueStorage(Storages.StorageType.session, repository);
        Storages.register(Storages.StorageType.session, storage);
        set("session_id", UUID.randomUUID().toString());
    }

    public static void set(String key, String value) {
        storage.set(key, value, LocalStorage.DEFAULT_NAMESPACE);
    }

    /** Null when the key is absent. */
    public static String get(String key) {
        return storage.get(key, LocalStorage.DEFAULT_NAMESPACE);
    }
}
