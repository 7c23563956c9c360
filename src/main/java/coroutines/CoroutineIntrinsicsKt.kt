package coroutines

import lk.t_2
import ok.d_2
import ok.h_2
import qk.a_2
import qk.c_2
import wk.p_2

fun <R, T> p_2<R, d_2<T>, Any?>.createCoroutine(receiver: R, completion: d_2<T>): d_2<t_2> {
    val continuation: d_2<T> = qk.g_2.a(completion)

    // An a_2 block builds its own continuation. Any other block is wrapped, unconfined only when
    // the context equals h_2.a.
    return if (this is a_2) {
        this.a(receiver, continuation)
    } else {
        when (val context = continuation.b()) {
            h_2.a ->
                UnconfinedCoroutine(continuation as d_2<Any?>, this as p_2<Any?, d_2<Any?>, Any?>, receiver)

            else -> DispatchedCoroutine(continuation as d_2<Any?>, context, this as p_2<Any?, d_2<Any?>, Any?>, receiver)
        }
    }
}


fun <T> d_2<T>.intercepted(): d_2<T> {
    var continuation: d_2<T> = this

    // Returns this when it is not a c_2, or when n() gives null or something that is not a d_2.
    if (this is c_2) {
        val intercept = this.n() as? d_2<T>
        if (intercept != null) {
            continuation = intercept
        }
    }

    return continuation
}
