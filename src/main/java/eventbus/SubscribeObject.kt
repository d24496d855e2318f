/*
 * Turns an object's annotated one-argument methods into registry callbacks on a single topic, so
 * that the object receives the bus payloads its parameter types accept.
 */
package eventbus

import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.Subscribe

/**
 * Subscribes every public @[Subscribe] method of [target] to [topic]: each is called with the
 * payloads of its parameter's type, on the publishing thread.
 */
fun CallbackRegistry.subscribeObject(target: Any, topic: String) {
    // Only public methods are seen here, inherited ones included; annotated methods with zero or
    // several parameters are skipped.
    target.javaClass.methods
        .filter { it.isAnnotationPresent(Subscribe::class.java) && it.parameterTypes.size == 1 }
        .forEach { method ->
            register(topic, CallbackRegistry.ICallbackReceiver { method.invoke(target, it.payload) },
                method.parameterTypes[0], null, target.javaClass.name, null)
        }
}
