package completable

/** The same launch-step type as `reactive.LoaderHandle`: RxJava 2's Completable. */
typealias LoaderHandle = io.reactivex.Completable
