/*
 * What GoogleConsentController and PowerHandler take from the program; ServiceRegistry gives both.
 */
package pellevan.saykit.consent

import android.content.Context

/**
 * Tests override only consentSdk here and delegate the rest to ServiceRegistry, so the controller
 * runs against a fake SDK.
 */
interface ConsentControllerDependencies {
    val consentSdk: ConsentSdk
    val logger: Logger
    val analytics: Analytics
    val store: Store
    val currentDuration: CurrentDuration
}

interface PowerHandlerDependencies {
    val context: Context
    val logger: Logger
    val analytics: Analytics
    val crashReporter: CrashReporter
}

/**
 * Logger and Analytics are declared in both parents, and one implementation serves both.
 */
interface ServiceLocator : ConsentControllerDependencies, PowerHandlerDependencies

interface PowerMonitor

interface CrashReporter
