package com.calletro.eventbus

/** Marks a one-parameter method that `eventbus.subscribeObject` calls with payloads of that type. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe
