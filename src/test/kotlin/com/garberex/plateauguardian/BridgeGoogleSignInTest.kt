/*
 * Drives the bridge's googleSignIn call through BridgePage and checks that each way the flow can
 * end becomes a rejection with a fixed user-facing message. Without a shadow, the Play services
 * check fails and the call is rejected at once. With PlayServicesPresent, the call launches an
 * activity whose result the test supplies through answerActivity. Only one sign-in may be pending,
 * so a second call made while the first waits is rejected with the busy message.
 */
package com.garberex.plateauguardian

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A host with Play services: GoogleApiAvailability reports SUCCESS (the sign-in itself still never succeeds here). */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    /**
     * Returning SUCCESS for any context gets past the availability check, so the tests can reach
     * the sign-in activity.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
class BridgeGoogleSignInTest {
    @Test
    fun withoutPlayServicesGoogleSignInIsRejected() {
        val page = BridgePage()
        page.call("g1", "googleSignIn")
        assertEquals("当前设备缺少可用的 Google Play 服务，无法使用 Google 登录。", page.rejected("g1"))
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun signInResultsAreMappedToTheirMessages() {
        val page = BridgePage()
        page.call("g1", "googleSignIn", """{"scopes":["profile"],"serverClientId":"server.apps"}""")
        page.call("g2", "googleSignIn")
        assertEquals("当前已有 Google 登录流程正在进行，请稍后再试。", page.rejected("g2"))
        page.answerActivity(Activity.RESULT_CANCELED)
        assertEquals("已取消 Google 登录。", page.rejected("g1"))

        // The sign-in activity reports a failure as a Status in its result data.
        fun failWith(code: Int) = Intent().putExtra("googleSignInStatus", Status(code))
        page.call("g3", "googleSignIn")
        page.answerActivity(Activity.RESULT_CANCELED, failWith(CommonStatusCodes.NETWORK_ERROR))
        assertEquals("Google 登录网络异常，请确认网络后重试。", page.rejected("g3"))
        page.call("g4", "googleSignIn")
        // A Status in the result data decides the message even when the result code is RESULT_OK.
        // INTERNAL_ERROR is code 8, and the message shows it as code=8.
        page.answerActivity(Activity.RESULT_OK, failWith(CommonStatusCodes.INTERNAL_ERROR))
        assertEquals("Google 登录失败（code=8）。", page.rejected("g4"))
    }
}
