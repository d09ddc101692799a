/*
 * Declares a device admin receiver that adds nothing and inherits every callback from
 * DeviceAdminReceiver.
 */
package ru.elmelix.tds

import android.app.admin.DeviceAdminReceiver

class TdsDeviceAdminReceiver : DeviceAdminReceiver()
