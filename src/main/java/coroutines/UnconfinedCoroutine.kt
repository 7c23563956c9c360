/*
 * Continuation for an empty coroutine context that runs a two-argument suspend block once. The
 * first resume starts the block, and the second passes the block's later result through. Any
 * further resume throws.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

internal class UnconfinedCoroutine(
    completion: Continuation<Any?>,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Any?
) : RestrictedContinuationImpl(completion) {

    private var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        var successResult: Any? = result

        return when (state) {
            0 -> {
                state = 1
                // A failed first result throws before the block is ever invoked.
                result.getOrThrow()
                successResult = block.invoke(receiver, this)
                successResult
            }
            1 -> {
                state = 2
                successResult = result.getOrThrow()
                successResult
            }
            else ->
                throw IllegalStateException("This coroutine had already completed")
        }
    }
}
