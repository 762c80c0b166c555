/*
 * The app's Application, named in the manifest: it hands its context to ServiceRegistry's start.
 */
package pellevan.saykit.consent

import android.app.Application

class SayKitApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceRegistry.start(this)
    }
}
