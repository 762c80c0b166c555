/*
 * The consent form SDK as GoogleConsentController uses it, and the types that pass through it.
 * requestUpdate and showForm give an error message, or null on success.
 */
package pellevan.saykit.consent

interface ConsentSdk {
    fun getStatus(): ConsentStatus
    suspend fun loadForm(): FormLoadResult
    suspend fun requestUpdate(): String?
    suspend fun showForm(form: ConsentForm): String?
}

interface ConsentController

sealed class ConsentStatus
data object NotRequiredStatus : ConsentStatus()
data object RequiredStatus : ConsentStatus()
data object ObtainedStatus : ConsentStatus()
data object UnknownStatus : ConsentStatus()

class ConsentForm

sealed class FormLoadResult
data class FormLoadFailure(val error: String) : FormLoadResult()
data class FormLoadSuccess(val form: ConsentForm) : FormLoadResult()

sealed class ConsentResult
class ConsentFailed : ConsentResult()
class ConsentTimedOut : ConsentResult()
class ConsentCompleted : ConsentResult()
