/*
 * Asks the server for a newer build and installs it through the platform PackageInstaller. look
 * moves stage through CHECKING to AVAILABLE or NONE. act either opens the unknown-sources setting
 * when install permission is missing, or loads the whole package into memory and commits an
 * install session. status receives the installer's broadcasts: it starts the confirmation screen
 * and reports failure. caption and busy derive a button's text and its disabled state from stage
 * and allowed.
 */
package de.zenlavia.cabo.core

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The in-app update of [app]: the server answers `GET server/update?app=…` with `{"version": n}`
 * and serves the package as `server/update/<app>.apk`; the system installer asks the user.
 */
class Updater(private val activity: Activity, private val server: String, private val app: String, private val scope: CoroutineScope) {
    enum class Stage { NONE, CHECKING, AVAILABLE, DOWNLOADING, INSTALLING, FAILED }

    private val mutableStage = MutableStateFlow(Stage.NONE)
    private val mutableAllowed = MutableStateFlow(activity.packageManager.canRequestPackageInstalls())
    val stage: StateFlow<Stage> = mutableStage
    /** Whether this app may ask to install packages. */
    val allowed: StateFlow<Boolean> = mutableAllowed

    /** Compares the newest version on the server with the installed one. */
    suspend fun look() {
        mutableStage.value = Stage.CHECKING
        mutableStage.value = try {
            // The server's version is read as a long and compared with the installed long version
            // code; for example, 12 against 11 gives AVAILABLE.
            val newest = withContext(Dispatchers.IO) { JSONObject(URL("$server/update?app=$app").readText()).getLong("version") }
            val mine = PackageInfoCompat.getLongVersionCode(activity.packageManager.getPackageInfo(activity.packageName, 0))
            if (newest > mine) Stage.AVAILABLE else Stage.NONE
        } catch (e: Exception) {
            Stage.NONE
        }
    }

    /** Reads the permission again, as the user may come back from the system setting. */
    fun refresh() { mutableAllowed.value = activity.packageManager.canRequestPackageInstalls() }

    /** The button's text, or null where there is nothing to offer. */
    fun caption(stage: Stage, allowed: Boolean): String? = when (stage) {
        // Without permission the same button leads to the system setting, and refresh must run on
        // return to flip it.
        Stage.AVAILABLE -> if (allowed) "Update installieren" else "Installation erlauben"
        Stage.DOWNLOADING -> "Update wird geladen…"
        Stage.INSTALLING -> "Update wird installiert…"
        Stage.FAILED -> "Update fehlgeschlagen – erneut versuchen"
        else -> null
    }

    fun busy(stage: Stage) = stage == Stage.DOWNLOADING || stage == Stage.INSTALLING

    /** Without permission opens the setting that grants it; with it downloads and installs. */
    fun act() {
        if (!mutableAllowed.value) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        scope.launch {
            mutableStage.value = Stage.DOWNLOADING
            // INSTALLING is set once the session is committed. A success broadcast leaves it
            // there, and only a failure broadcast moves it to FAILED.
            mutableStage.value = try {
                withContext(Dispatchers.IO) { install(URL("$server/update/$app.apk").readBytes()) }
                Stage.INSTALLING
            } catch (e: Exception) {
                Stage.FAILED
            }
        }
    }

    private fun install(apk: ByteArray) {
        val installer = activity.packageManager.packageInstaller
        // A fresh full-install session for every attempt.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite(app, 0, apk.size.toLong()).use { it.write(apk) }
            // An action named after this package. The receiver is registered unexported before
            // commit, so no answer comes before it listens.
            val action = "${activity.packageName}.INSTALL_STATUS"
            ContextCompat.registerReceiver(activity, status, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            val reply = Intent(action).setPackage(activity.packageName)
            // The session id as request code gives each session its own PendingIntent. It is
            // mutable so the installer can add its status extras.
            session.commit(PendingIntent.getBroadcast(activity, id, reply, PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }

    /** The installer's answers: the user's confirmation to show, then the outcome. */
    private val status = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a status counts as failure.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                // The installer waits for the user, so its confirmation screen is started. The
                // receiver stays registered for the outcome.
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { activity.startActivity(it) }
                PackageInstaller.STATUS_SUCCESS -> context.unregisterReceiver(this)
                else -> { context.unregisterReceiver(this); mutableStage.value = Stage.FAILED }
            }
        }
    }
}
