/*
 * Wraps ConsentWaiter.await() as a suspend function on a CoroutineScope, ignoring the scope.
 */
package pellevan.saykit.consent

import kotlinx.coroutines.CoroutineScope

class ConsentWaitLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ConsentWaiter.await()
    }
}
