package reactive

/** A launch step: RxJava 2's Completable under the loader's name. */
typealias LoaderHandle = io.reactivex.Completable

/** The emitter a launch step completes or fails. */
typealias CompletableEmitter = io.reactivex.CompletableEmitter
