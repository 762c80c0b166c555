/*
 * Holds the locals of a suspended IteratingProcessor.process call (target, current value and
 * iterator) so that process can pick up where it stopped. invokeSuspend stores the resumed result,
 * sets label's sign bit, and calls back into process.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package pellevan.saykit.consent

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of IteratingProcessor.process
class IteratorContinuation(
    val outer: IteratingProcessor,
    completion: Continuation<Any?>?
) : ContinuationImpl(
    completion
) {
    var target: IteratingProcessor? = null
    var value: Any? = null
    var iterator: Iterator<*>? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.process(this)
    }
}
