package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> Function2<R, Continuation<T>, Any?>.createCoroutine(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    val continuation: Continuation<T> = probeCoroutineCreated(completion)

    // A BaseContinuationImpl block builds its own continuation. Any other block is wrapped, unconfined
    // only when the context equals EmptyCoroutineContext.
    return if (this is BaseContinuationImpl) {
        this.create(receiver, continuation)
    } else {
        when (val context = continuation.context) {
            EmptyCoroutineContext ->
                UnconfinedCoroutine(continuation as Continuation<Any?>, this as Function2<Any?, Continuation<Any?>, Any?>, receiver)

            else -> DispatchedCoroutine(continuation as Continuation<Any?>, context, this as Function2<Any?, Continuation<Any?>, Any?>, receiver)
        }
    }
}


fun <T> Continuation<T>.intercepted(): Continuation<T> {
    var continuation: Continuation<T> = this

    // Returns this when it is not a ContinuationImpl, or when intercepted() gives null or something
    // that is not a Continuation.
    if (this is ContinuationImpl) {
        val intercept = this.intercepted() as? Continuation<T>
        if (intercept != null) {
            continuation = intercept
        }
    }

    return continuation
}
