/*
 * Robolectric tests of DeviceConfigManager's stored device configs and AutoEq history, and of
 * LocalTargetCurveManager. Each test nulls the cached manager, so getInstance builds a new one
 * that reads back whatever was stored before. The configs must survive a reload and an export,
 * clear and import cycle, and a failed import must leave them unchanged. History must stay capped
 * and free of duplicates, newest first.
 */
package cn.quatatix.flowmix.storage

import androidx.test.core.app.ApplicationProvider
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.audio.AudioDeviceType
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqHistory
import cn.quatatix.flowmix.data.EqBand
import cn.quatatix.flowmix.data.MeasurementCondition
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceConfigManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val headphones = AudioDevice("bt:00:11", "WH-1000XM4", AudioDeviceType.BLUETOOTH_A2DP, true)
    private val speaker = AudioDevice("speaker", "Speaker", AudioDeviceType.BUILTIN_SPEAKER, false)

    private fun curve(name: String) = AutoEqData(listOf(EqBand(100f, 2f), EqBand(1000f, -1f)), name)

    @Before
    fun freshManager() {
        // Setting the instance to null forces the next getInstance to reload from storage. Without
        // it, the reload checks would only compare an object in memory with itself.
        DeviceConfigManager.instance = null
    }

    @Test
    fun twoDevicesSurviveReloadAndExportImport() = runBlocking {
        val manager = DeviceConfigManager.getInstance(context)
        // Both save calls report true on success, and the reload must then give an equal config
        // map.
        assertTrue(manager.saveAutoEqConfig(headphones, curve("HD 600")))
        assertTrue(manager.saveFrequencyResponseConfig(speaker, "l", "r", "ls", "rs"))
        val saved = manager.deviceConfigs.value

        DeviceConfigManager.instance = null
        val reloaded = DeviceConfigManager.getInstance(context)
        assertEquals(saved, reloaded.deviceConfigs.value)
        assertEquals("HD 600", reloaded.getDeviceConfig(headphones)?.autoEqConfig?.eqData?.name)

        // exportConfigsToFile returns the exported text, which importConfigsFromFile accepts
        // directly.
        val exported = reloaded.exportConfigsToFile()!!
        assertTrue(reloaded.clearAllConfigs())
        assertTrue(reloaded.getConfiguredDevices().isEmpty())
        assertTrue(reloaded.importConfigsFromFile(exported))
        assertEquals(saved, reloaded.deviceConfigs.value)
        assertFalse(reloaded.importConfigsFromFile("null"))
        assertFalse(reloaded.importConfigsFromFile("{not json"))
        assertEquals(saved, reloaded.deviceConfigs.value)
    }

    @Test
    fun historyIsCappedAndDeduplicatedNewestFirst() = runBlocking {
        val manager = DeviceConfigManager.getInstance(context)
        // The names run from "EQ 1" to "EQ (MAX_ENTRIES+2)", two more than the cap holds.
        val names = (1..AutoEqHistory.MAX_ENTRIES + 2).map { "EQ $it" }
        names.forEach { assertTrue(manager.addAutoEqToHistory(headphones, curve(it))) }
        // Adding "EQ 5" again moves it to the front and does not store a second copy.
        assertTrue(manager.addAutoEqToHistory(headphones, curve("EQ 5")))

        // The expected list is "EQ 5" first, then the newest names downward with "EQ 5" skipped,
        // filling the remaining MAX_ENTRIES − 1 places. The oldest ones drop off.
        val expected = listOf("EQ 5") + names.reversed().filter { it != "EQ 5" }.take(AutoEqHistory.MAX_ENTRIES - 1)
        assertEquals(expected, manager.getDeviceConfig(headphones)!!.autoEqHistory!!.entries.map { it.name })
        // The global history must return the same entries in the same order as this device's
        // history.
        assertEquals(expected, manager.getGlobalAutoEqHistory().map { it.name })
    }

    @Test
    fun localTargetCurveIsAddedReadBackAndDeleted() = runBlocking {
        val curves = LocalTargetCurveManager(context)
        val condition = MeasurementCondition("Harman", listOf(20f, 1000f), listOf(6f, 0f))
        // The name contains a slash, and the curve must still be stored and read back.
        assertTrue(curves.addLocalTargetCurve("My EQ/1", condition, "IEM"))

        val curve = curves.getLocalTargetCurves().single()
        assertTrue(curve.isDeletable && curves.isLocalTargetCurve(curve.id))
        // The condition is stored under the key passed as the third argument, here "IEM".
        assertEquals(mapOf("IEM" to condition), curves.getLocalTargetCurveData(curve.id)!!.frequencyData)

        assertTrue(curves.deleteLocalTargetCurve(curve.id))
        assertTrue(curves.getLocalTargetCurves().isEmpty())
        // After deletion both the list and the lookup by ID come back empty.
        assertNull(curves.getLocalTargetCurveData(curve.id))
    }
}
