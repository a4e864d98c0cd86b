package de.zenlavia.cabo.phone

import android.provider.Settings
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stand-in offers version 2; version 1 is installed. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : Played(newest = 2) {
    @Test
    fun newerVersionAsksForPermissionThenInstalls() {
        tap("Installation erlauben")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rule.activity).nextStartedActivity.action)
        // Back from the setting with the permission given.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        // Stepping the activity through STARTED back to RESUMED acts as the return from the
        // setting, so the app can see the granted permission.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        tap("Update installieren")
        see("Update wird installiert…")
        assertEquals(1, rule.activity.packageManager.packageInstaller.allSessions.size)
    }
}
