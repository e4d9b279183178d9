package com.garberex.plateauguardian

import android.app.admin.DeviceAdminReceiver

/**
 * The device-admin component that screen-lock activation asks for; its policy (force-lock) is in
 * res/xml/device_admin_policies.xml.
 */
class GuardDeviceAdminReceiver : DeviceAdminReceiver()
