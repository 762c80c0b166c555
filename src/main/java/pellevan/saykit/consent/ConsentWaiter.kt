/*
 * Lets the init steps wait for the consent flow that the start launched; await returns once that
 * flow has ended, however it ended.
 */
package pellevan.saykit.consent

import kotlinx.coroutines.Job

object ConsentWaiter {
    @Volatile
    lateinit var consentFlow: Job

    suspend fun await() = consentFlow.join()
}
