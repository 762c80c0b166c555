/*
 * Runs the init steps one after another on scope. process is the suspending body written out by
 * hand: IteratorContinuation keeps its locals, the resume point sits in label's low bits, and the
 * sign bit tells a resumed call from a new one.
 */
package pellevan.saykit.consent

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
class IteratingProcessor(
    private val scope: CoroutineScope,
    private val steps: List<suspend (CoroutineScope) -> Unit>
) {
    suspend fun run() {
        suspendCoroutineUninterceptedOrReturn<Any?> { process(it) }
    }

    fun process(continuation: Continuation<Any?>): Any? {
        val state = if (continuation is IteratorContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            IteratorContinuation(this, continuation)
        }

        if (state.label == 0) {
            state.target = this
            state.iterator = steps.iterator()
        } else {
            state.result.getOrThrow()
        }

        val target = state.target!!
        val iterator = state.iterator!!
        while (iterator.hasNext()) {
            val step = iterator.next() as suspend (CoroutineScope) -> Unit
            state.value = step
            state.label = 1
            if (step.startCoroutineUninterceptedOrReturn(target.scope, state) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        return Unit
    }
}
