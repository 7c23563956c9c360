package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class DispatchedCoroutine(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Any?
) : ContinuationImpl(completion, context) {

    private var state = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        var successResult: Any? = result

        // The steps match UnconfinedCoroutine, with the context held by the ContinuationImpl base:
        // run the block once, pass one result through, then throw.
        return when (state) {
            0 -> {
                state = 1
                result.getOrThrow()
                successResult = block.invoke(receiver, this)
                successResult
            }
            1 -> {
                state = 2
                successResult = result.getOrThrow()
                successResult
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
