package com.calletro.storage.api.events

/** A storage key was set to [value]. */
class KeyChanged(val namespace: String, val key: String, val value: String)
