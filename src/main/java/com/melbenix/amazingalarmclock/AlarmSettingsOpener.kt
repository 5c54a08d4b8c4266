/*
 * Opens a screen for managing alarms by trying a fixed list of launch intents one after another
 * and stopping at the first that starts without an ActivityNotFoundException. Each attempt is a
 * private method that builds an intent, sets FLAG_ACTIVITY_NEW_TASK and starts it from the stored
 * Context. tryMethod turns that exception into false so the search moves on to the next attempt.
 * If every attempt fails, a short toast reports the failure.
 */
package com.melbenix.amazingalarmclock

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.provider.Settings
import android.widget.Toast

class AlarmSettingsOpener(private val context: Context) {

    fun openAlarmSettings() {
        // Tried in order until one of them finds a matching activity
        val tryMethods = listOf(
            ::openWithActionShowAlarms,
            ::openWithActionSetAlarm,
            ::openWithSettingsAlarmSettings,
            ::openDefaultClockApp,
            ::openSamsungClockApp,
            ::openApplicationSettings
        )

        // firstOrNull returns the first function reference whose tryMethod call reported success,
        // and later entries are never invoked after one succeeds, so list order sets the priority.
        val result = tryMethods.firstOrNull { tryMethod(it) }
        if (result == null) {
            showErrorToast()
        }
    }

    /**
     * Returns true when method finishes without throwing. Only ActivityNotFoundException becomes
     * false; any other exception propagates out of openAlarmSettings.
     */
    private fun tryMethod(method: () -> Unit): Boolean {
        return try {
            method()
            true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    private fun openWithActionShowAlarms() {
        val intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
        // NEW_TASK is required when startActivity is called from a Context that is not an
        // Activity, and context may be any Context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun openWithActionSetAlarm() {
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun openWithSettingsAlarmSettings() {
        val intent = Intent()
        intent.action = "android.settings.ALARM_SETTINGS"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun openDefaultClockApp() {
        val packageName = "com.android.deskclock"
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(packageName)

        if (intent != null) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } else {
            // Throwing here makes tryMethod treat a missing package the same as an intent with no
            // matching activity.
            throw ActivityNotFoundException("Default clock app not found")
        }
    }

    private fun openSamsungClockApp() {
        val intent = Intent()
        // An explicit component targets one activity class directly, so this resolves only when
        // that exact package and class are installed.
        intent.component = ComponentName(
            "com.sec.android.app.clockpackage",
            "com.sec.android.app.clockpackage.ClockPackage"
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun openApplicationSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun showErrorToast() {
        val message = "Unable to open alarm settings."
        val duration = Toast.LENGTH_SHORT
        Toast.makeText(context, message, duration).show()
    }
}
