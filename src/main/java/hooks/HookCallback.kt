package hooks

/** A startup hook's completion: the emitter of the launch step that runs the hooks. */
typealias HookCallback = io.reactivex.CompletableEmitter
