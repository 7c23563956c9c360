package coroutines

import lk.n_2
import ok.d_2
import qk.i_2
import wk.p_2

class UnconfinedCoroutine(
    completion: d_2<Any?>,
    private val block: p_2<Any?, d_2<Any?>, Any?>,
    private val receiver: Any?
) : i_2(completion) {

    private var state: Int = 0

    override fun k(result: Any?): Any? {
        var successResult = result

        // State moves 0, 1, 2. The first call runs the block. The second passes its result
        // through. Any later call throws.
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
            else ->
                throw IllegalStateException("This coroutine had already completed".toString())
        }
    }
}
