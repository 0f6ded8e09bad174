/*
 * Shows a single-choice overlay dialog listing a device's stored AutoEQ history. showEQSelector
 * starts the service with the device packed into intent extras, and onStartCommand rebuilds the
 * device from them and reads the history entries from DeviceConfigManager. With no device or no
 * entries it stops at once; otherwise it replaces any dialog still open. Picking an entry stores
 * its name as the device's EQ preference, then saves and applies it on FlowmixToggleManager's
 * scope. Any dismissal, whether by a pick or by cancel, stops the service, and onDestroy closes a
 * dialog that is still up.
 */
package cn.quatatix.flowmix.service

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.view.WindowManager
import cn.quatatix.flowmix.R
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.audio.AudioDeviceType
import cn.quatatix.flowmix.data.AutoEqHistoryEntry
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.storage.LocalDevicePreferencesManager
import kotlinx.coroutines.launch

/**
 * EQ 选择弹窗服务
 *
 * When a device with EQ memory connects, an overlay dialog lists the EQs stored in its history,
 * the remembered one checked; the chosen one becomes the device's AutoEQ and is applied.
 */
class EQSelectorDialogService : Service() {

    /**
     * The one dialog on screen; each start dismisses it before building the next, so a second
     * start replaces the first instead of stacking a second window.
     */
    private var dialog: AlertDialog? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which is what a system restart delivers, gives no device and leads to the
        // early stop below.
        val device = intent?.let(::deviceFrom)
        val entries = device?.let { DeviceConfigManager.getInstance(this).getDeviceConfig(it)?.autoEqHistory?.entries }.orEmpty()
        if (device == null || entries.isEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val prefs = LocalDevicePreferencesManager(this)
        // The remembered name chooses the checked row; indexOfFirst returns -1 when no entry has
        // that name, and -1 leaves every row unchecked.
        val remembered = prefs.getEqPreference(device.id)
        dialog?.dismiss()
        try {
            dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(getString(R.string.eq_selector_title, intent.getStringExtra(EXTRA_DEVICE_NAME) ?: device.name))
                .setSingleChoiceItems(entries.map { it.name }.toTypedArray(), entries.indexOfFirst { it.name == remembered }) { d, which ->
                    selectEq(device, entries[which], prefs)
                    // Dismissing here also fires the dismiss listener, so a pick stops the service
                    // just as cancel does.
                    d.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener { stopSelf() }
                .create()
                .also {
                    // A dialog shown from a service has no activity window, so it needs the
                    // overlay window type; if show() throws, the catch logs the error and stops
                    // this start.
                    it.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                    it.show()
                }
        } catch (e: Exception) {
            Log.e(TAG, "显示EQ选择弹窗失败: ${e.message}")
            // stopSelf(startId) stops the service only when no newer start has arrived since this
            // one.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Closes a dialog that is still showing when the system destroys the service, so its
        // window does not outlive the service.
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    /**
     * 记住选择，把它保存为设备的 AutoEQ 并应用
     */
    private fun selectEq(device: AudioDevice, entry: AutoEqHistoryEntry, prefs: LocalDevicePreferencesManager) {
        // The name is stored before the save, so the next offer checks this entry even if the save
        // fails.
        prefs.setEqPreference(device.id, entry.name)
        val configManager = DeviceConfigManager.getInstance(this)
        FlowmixToggleManager.scope.launch {
            // The current device config is applied only after the save reports success.
            if (configManager.saveAutoEqConfig(device, entry.autoEqData)) {
                FlowmixToggleManager.applyCurrentDeviceConfig(silent = true)
            }
        }
    }

    /**
     * Rebuilds the AudioDevice from the extras that showEQSelector writes. Without an id there is
     * no device; a missing name falls back to the id, a missing type reads as UNKNOWN, and a
     * missing wireless flag reads as false.
     */
    private fun deviceFrom(intent: Intent): AudioDevice? {
        val id = intent.getStringExtra(EXTRA_DEVICE_ID) ?: return null
        return AudioDevice(
            id = id,
            name = intent.getStringExtra(EXTRA_DEVICE_NAME) ?: id,
            type = AudioDeviceType.valueOf(intent.getStringExtra(EXTRA_DEVICE_TYPE) ?: AudioDeviceType.UNKNOWN.name),
            isWireless = intent.getBooleanExtra(EXTRA_DEVICE_WIRELESS, false)
        )
    }

    companion object {
        private const val TAG = "EQSelectorDialogService"
        private const val EXTRA_DEVICE_ID = "device_id"
        private const val EXTRA_DEVICE_NAME = "device_name"
        private const val EXTRA_DEVICE_TYPE = "device_type"
        private const val EXTRA_DEVICE_WIRELESS = "device_wireless"

        /**
         * Sends the device as separate extras; deviceName becomes the dialog title. A failure to
         * start the service is only logged.
         */
        fun showEQSelector(context: Context, device: AudioDevice, deviceName: String) {
            try {
                context.startService(
                    Intent(context, EQSelectorDialogService::class.java)
                        .putExtra(EXTRA_DEVICE_ID, device.id)
                        .putExtra(EXTRA_DEVICE_NAME, deviceName)
                        .putExtra(EXTRA_DEVICE_TYPE, device.type.name)
                        .putExtra(EXTRA_DEVICE_WIRELESS, device.isWireless)
                )
            } catch (e: Exception) {
                Log.e(TAG, "启动EQ选择弹窗失败: ${e.message}")
            }
        }
    }
}
