package com.calletro.storage.api.events

/** A storage key was removed. */
class KeyRemoved(val namespace: String, val key: String)
