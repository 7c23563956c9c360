/*
 * Checks this package's createCoroutine and intercepted for both a plain two-argument function and
 * a compiled suspend lambda. start builds a coroutine that appends "!" to the receiver "hi" and
 * counts its runs, and Completion records every Result it is resumed with. The tests resume the
 * coroutine by hand and check four things: that the block runs only on resume and only once, that
 * its result reaches the completion, that interception goes through the context's
 * ContinuationInterceptor, and that extra resumes fail instead of running the block again.
 */
package coroutines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CoroutineIntrinsicsTest {

    /**
     * Keeps every result in order, so a test sees how often and with what the coroutine completed.
     */
    private class Completion<T>(override val context: CoroutineContext) : Continuation<T> {
        val results = mutableListOf<Result<T>>()
        override fun resumeWith(result: Result<T>) {
            results.add(result)
        }
    }

    /** Counts the continuations it intercepts and hands each back unchanged. */
    private class CountingInterceptor : AbstractCoroutineContextElement(ContinuationInterceptor),
        ContinuationInterceptor {
        var intercepted = 0
        /**
         * Returns the same continuation, so intercepted on the coroutine hands back the coroutine
         * itself.
         */
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            intercepted++
            return continuation
        }
    }

    /** A plain block is wrapped by the project's coroutines; a suspend lambda builds its own. */
    private fun start(
        context: CoroutineContext, calls: IntArray, suspendLambda: Boolean = false
    ): Pair<Continuation<Unit>, Completion<String>> {
        // Both blocks bump calls[0] so a test can count runs; "hi" gives "hi!".
        val suspending: suspend String.() -> String = { calls[0]++; "$this!" }
        // With suspendLambda the compiled lambda is cast to Function2, taking the receiver and a
        // Continuation; otherwise a plain lambda of the same shape is passed.
        @Suppress("UNCHECKED_CAST")
        val block = if (suspendLambda) suspending as Function2<String, Continuation<String>, Any?>
        else { receiver: String, _: Continuation<String> -> calls[0]++; "$receiver!" }
        val completion = Completion<String>(context)
        // createCoroutine does not run the block; it returns the coroutine paired here with its
        // completion.
        return block.createCoroutine("hi", completion) to completion
    }

    @Test
    fun runsTheBlockOnceAndHandsItsResultToTheCompletion() {
        for ((context, suspendLambda) in listOf(
            EmptyCoroutineContext to false, CountingInterceptor() to false, EmptyCoroutineContext to true
        )) {
            val calls = IntArray(1)
            val (coroutine, completion) = start(context, calls, suspendLambda)
            // Nothing runs before the first resume.
            assertEquals(0, calls[0])

            coroutine.resumeWith(Result.success(Unit))

            assertEquals(1, calls[0])
            assertEquals(listOf(Result.success("hi!")), completion.results)
        }
    }

    @Test
    fun interceptedGoesThroughTheContextInterceptor() {
        val interceptor = CountingInterceptor()
        val (coroutine, _) = start(interceptor, IntArray(1))

        // The interceptor returns its argument, so intercepted is the coroutine itself and one
        // interception is counted.
        assertSame(coroutine, coroutine.intercepted())
        assertEquals(1, interceptor.intercepted)
    }

    @Test
    fun resumingPastTheResultThrowsWithoutRerunningTheBlock() {
        for (context in listOf(EmptyCoroutineContext, CountingInterceptor())) {
            val calls = IntArray(1)
            val (coroutine, completion) = start(context, calls)
            // Three resumes of one coroutine; the completion gets an entry for each.
            repeat(3) { coroutine.resumeWith(Result.success(Unit)) }

            // Run once, pass one result through, then the state machine throws.
            assertEquals(1, calls[0])
            assertEquals(Result.success(Unit), completion.results[1])
            assertTrue(completion.results[2].exceptionOrNull() is IllegalStateException)
        }
    }
}
