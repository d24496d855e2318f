/*
 * Returns one UUID per installation. It is created on the first call and read back from
 * LocalStorage afterwards.
 */
package com.calletro.identityservice

import com.calletro.storage.LocalStorage
import java.util.UUID

/** The installation's UUID: made once and kept in LocalStorage. */
object UUIDUtil {
    private const val KEY = "device_installation_uuid"

    /**
     * Synchronized so that two concurrent first calls cannot each create and store a different
     * UUID.
     */
    @JvmStatic
    @Synchronized
    fun getUUID(): String =
        LocalStorage.get(KEY) ?: UUID.randomUUID().toString().also { LocalStorage.set(KEY, it) }
}
