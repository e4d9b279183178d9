/*
 * Checks the notification permission calls and showLocalNotification against the shadow
 * NotificationManager. The status starts at default and becomes denied or granted only through an
 * answered prompt. Turning notifications off makes later calls report denied without any prompt.
 * showLocalNotification posts only while permission is held; otherwise it still resolves, carrying
 * the current status instead of shown.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Makes a call and returns the status it resolved with, so it expects the call to resolve
     * without any prompt being answered.
     */
    private fun BridgePage.status(id: String, method: String, payload: String = "{}"): String {
        call(id, method, payload)
        return resolved(id).getString("status")
    }

    @Test
    fun notificationPermissionPromptAndStatus() {
        val page = BridgePage()
        assertEquals("default", page.status("n0", "getNotificationPermissionStatus"))
        page.call("n1", "requestNotificationPermission")
        page.call("n2", "requestNotificationPermission")
        assertEquals("当前已有通知权限申请正在进行，请稍后再试。", page.rejected("n2"))
        page.answerPermissions(granted = false)
        assertEquals("denied", page.resolved("n1").getString("status"))

        page.call("n3", "requestNotificationPermission")
        page.answerPermissions(granted = true)
        assertEquals("granted", page.resolved("n3").getString("status"))
        assertEquals("granted", page.status("n4", "getNotificationPermissionStatus"))
        notifications.setNotificationsEnabled(false)
        // With notifications disabled, the request resolves as denied at once, even though
        // permission was granted earlier.
        assertEquals("denied", page.status("n5", "requestNotificationPermission"))
    }

    @Test
    fun showLocalNotificationWithFallbacksOnlyWhenGranted() {
        val page = BridgePage()
        assertEquals("default", page.status("s0", "showLocalNotification", """{"title":"高反提醒"}"""))
        assertEquals(0, notifications.size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("shown", page.status("s1", "showLocalNotification", """{"title":"  ","tag":"spo2"}"""))
        val appName = app.getString(R.string.app_name)
        // A tag gives the notification the id tag.hashCode(), so this lookup finds the post from
        // s1. A blank title falls back to the app name for both the title and the text.
        notifications.getNotification("spo2", "spo2".hashCode()).extras.run {
            assertEquals(appName, getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals(appName, getCharSequence(Notification.EXTRA_TEXT).toString())
        }
        assertEquals("shown", page.status("s2", "showLocalNotification", """{"title":"高反提醒","tag":"spo2"}"""))
        assertEquals("shown", page.status("s3", "showLocalNotification", """{"title":"高反提醒","body":"血氧偏低","tag":" "}"""))
        // s2 reuses the tag spo2 and replaces s1's notification, while s3's blank tag posts a
        // separate one, which leaves 2. s2 has no body, so its text is its title.
        assertEquals(2, notifications.size())
        val bodies = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(setOf("高反提醒", "血氧偏低"), bodies.toSet())

        notifications.setNotificationsEnabled(false)
        assertEquals("denied", page.status("s4", "showLocalNotification", """{"title":"x"}"""))
        assertEquals(2, notifications.size())
    }
}
