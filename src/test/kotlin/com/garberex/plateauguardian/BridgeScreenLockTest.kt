/*
 * Checks requestScreenLock and lockScreenNow against a DevicePolicyManager shadow whose lockNow
 * throws unless GuardDeviceAdminReceiver is an active admin. requestScreenLock launches the
 * add-device-admin prompt. When the prompt's result comes back, the call answers from whether the
 * admin is active, not from the result code. lockScreenNow resolves with status error and the
 * exception's message until the admin is active.
 */
package com.garberex.plateauguardian

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/** ShadowDevicePolicyManager plus the system's rule that lockNow throws for a caller that is no active admin. */
@Implements(DevicePolicyManager::class)
class AdminCheckingDevicePolicyManager : ShadowDevicePolicyManager() {
    @Implementation
    override fun lockNow() {
        // The check runs before delegating, so lockNow fails with a SecurityException, and the l1
        // assertion expects that message to be passed through unchanged.
        if (!isAdminActive(BridgeScreenLockTest.admin)) throw SecurityException("No active admin owned by uid")
        super.lockNow()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdminCheckingDevicePolicyManager::class])
class BridgeScreenLockTest {
    companion object {
        /**
         * This is a getter rather than a stored value, so each use builds the name from the
         * application that is current at that moment.
         */
        val admin get() = ComponentName(RuntimeEnvironment.getApplication(), GuardDeviceAdminReceiver::class.java)
    }

    private val app = RuntimeEnvironment.getApplication()
    private val policies = shadowOf(app.getSystemService(DevicePolicyManager::class.java))

    @Test
    fun requestScreenLockPromptsForAdminAndAnswersFromTheAdminState() {
        val page = BridgePage()
        page.call("a1", "requestScreenLock")
        page.call("a2", "requestScreenLock")
        // A second request made while the prompt is open resolves with status error instead of
        // being rejected.
        assertEquals("error", page.resolved("a2").getString("status"))
        val prompt = page.answerActivity(Activity.RESULT_OK)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.action)
        assertEquals(admin, prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        page.resolved("a1").run {
            assertEquals("denied", getString("status"))
            assertTrue(getBoolean("requiresActivation"))
        }

        page.call("a3", "requestScreenLock")
        policies.setActiveAdmin(admin)
        // The prompt was canceled, but the admin became active in the meantime, so the answer is
        // ready.
        page.answerActivity(Activity.RESULT_CANCELED)
        assertEquals("ready", page.resolved("a3").getString("status"))
        page.call("a4", "requestScreenLock")
        assertEquals("ready", page.resolved("a4").getString("status"))
    }

    @Test
    fun lockScreenNowLocksOnceAdminIsActive() {
        val page = BridgePage()
        page.call("l1", "lockScreenNow")
        page.resolved("l1").run {
            assertEquals("error", getString("status"))
            assertEquals("No active admin owned by uid", getString("message"))
        }
        policies.setActiveAdmin(admin)
        page.call("l2", "lockScreenNow")
        assertEquals("locked", page.resolved("l2").getString("status"))
        // In Robolectric's shadows, the lock shows up as a locked keyguard.
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
    }
}
