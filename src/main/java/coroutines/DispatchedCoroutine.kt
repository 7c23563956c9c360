package coroutines

import lk.n_2
import ok.d_2
import ok.g_2
import qk.c_2
import wk.p_2

class DispatchedCoroutine(
    completion: d_2<Any?>,
    context: g_2,
    private val block: p_2<Any?, d_2<Any?>, Any?>,
    private val receiver: Any?
) : c_2(completion, context) {

    private var state = 0

    override fun k(result: Any?): Any? {
        var successResult = result

        // The steps match UnconfinedCoroutine, with the context held by the c_2 base: run the
        // block once, pass one result through, then throw.
        return when (state) {
            0 -> {
                state = 1
                n_2.b(successResult)
                successResult = block.l(receiver, this)
                successResult
            }
            1 -> {
                state = 2
                n_2.b(successResult)
                successResult
            }
            else -> throw IllegalStateException("This coroutine had already completed".toString())
        }
    }
}
