/*
 * Exposes a native module that lets JavaScript read and toggle a stored always-on flag backed by
 * AlwaysOnService, and forwards BackgroundCoordinator events to JavaScript. On creation it
 * installs the coordinator and restarts the service if the flag is stored as on. Turning the flag
 * on saves it, starts the service and asks for a battery exemption; a failed start reverts the
 * flag.
 */
package com.norverio.background

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BackgroundModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("MausBotBackground")

        Events(EVENT)

        Constant("canStayConnected") { true }

        OnCreate {
            val context = appContext.reactContext ?: return@OnCreate
            BackgroundCoordinator.install(context)
            // The AlwaysOnState check skips a second start when the service is already active.
            if (AlwaysOnPreferences(context).enabled && !AlwaysOnState.active) {
                AlwaysOnService.start(context)
            }
        }

        OnStartObserving {
            BackgroundCoordinator.listener = { event ->
                sendEvent(EVENT, event)
            }
        }
        // Clearing the listener means coordinator events are no longer passed to sendEvent once
        // JavaScript stops observing.
        OnStopObserving {
            BackgroundCoordinator.listener = null
        }

        AsyncFunction("alwaysOn") { AlwaysOnPreferences(context).enabled }
        AsyncFunction("setAlwaysOn") { enabled: Boolean ->
            val prefs = AlwaysOnPreferences(context)
            // If the write fails, the stored value is returned and the service is left untouched,
            // so JavaScript sees the real state.
            if (!prefs.setEnabled(enabled)) return@AsyncFunction prefs.enabled
            if (enabled) {
                if (!AlwaysOnService.start(context)) {
                    // Reverting the flag keeps OnCreate from retrying a start that already failed.
                    prefs.setEnabled(false)
                    return@AsyncFunction false
                } else {
                    askForBatteryExemption()
                }
            } else {
                AlwaysOnService.stop(context)
            }
            enabled
        }

        Function("done") { BackgroundCoordinator.done() }
    }

    /**
     * Throws IllegalStateException before the React context exists, which fails the calling async
     * function.
     */
    private val context: Context
        get() = appContext.reactContext ?: error("React context is not ready")

    private fun askForBatteryExemption() {
        val context = context
        val power = context.getSystemService(PowerManager::class.java) ?: return
        // Already exempt, so no prompt is shown.
        if (power.isIgnoringBatteryOptimizations(context.packageName)) return
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + context.packageName))
        val activity = appContext.currentActivity
        try {
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (error: RuntimeException) {
            // The prompt is optional; failures to show it are ignored.
        }
    }

    companion object {
        const val EVENT = "onBackground"
    }
}
