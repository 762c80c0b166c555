/*
 * Stand-in for Google's consent form SDK, which is not served as a jar. Consent is Required until a
 * form has been shown and Obtained after, kept in the app's SharedPreferences; the form shows
 * nothing and counts as answered.
 */
package pellevan.saykit.consent

import android.content.Context

class GoogleConsentSdk(context: Context) : ConsentSdk {
    private val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    override fun getStatus() = if (preferences.getBoolean("obtained", false)) ObtainedStatus else RequiredStatus

    override suspend fun loadForm() = FormLoadSuccess(ConsentForm())

    override suspend fun requestUpdate(): String? = null

    override suspend fun showForm(form: ConsentForm): String? {
        preferences.edit().putBoolean("obtained", true).apply()
        return null
    }
}
