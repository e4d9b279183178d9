package com.garberex.plateauguardian

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garberex.plateauguardian.ui.NativeGuardApp

/**
 * Hosts the native Compose app: its whole content is NativeGuardApp.
 */
class NativeGuardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NativeGuardApp() }
    }
}
