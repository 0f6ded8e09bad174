/*
 * Tests NetworkManager.gson's adapters. EqBandConfig and PeqFilterConfig are read from either a
 * positional array or an object and are always written as compact arrays, while arrays that are
 * too short are rejected. An AutoEq curve round-trips as a list of [frequency, gain] pairs.
 */
package cn.quatatix.flowmix.data

import cn.quatatix.flowmix.network.NetworkManager
import com.google.gson.JsonParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GsonAdaptersTest {
    private val gson = NetworkManager.gson

    @Test
    fun eqBandReadsArrayAndObjectWritesArrayRejectsShortArray() {
        // Extra array elements are ignored: [60, 3, 9] reads as frequency 60 and gain 3. An object
        // without a frequency reads it as 0.
        assertEquals(EqBandConfig(60f, 3f), gson.fromJson("[60, 3, 9]", EqBandConfig::class.java))
        assertEquals(EqBandConfig(0f, 3f), gson.fromJson("{\"gain\": 3}", EqBandConfig::class.java))
        assertEquals("[60.0,3.0]", gson.toJson(EqBandConfig(60f, 3f)))
        // One element, or a value that is not an array or object, throws JsonParseException rather
        // than filling in defaults.
        assertThrows(JsonParseException::class.java) { gson.fromJson("[60]", EqBandConfig::class.java) }
        assertThrows(JsonParseException::class.java) { gson.fromJson("\"x\"", EqBandConfig::class.java) }
    }

    @Test
    fun peqFilterReadsArrayAndObjectWritesArrayRejectsShortArray() {
        // The array order is id, frequency, gain and q. A missing or null filterType becomes
        // "PEAK", and an object without q gets 1.
        assertEquals(PeqFilterConfig(1, 1000f, -2f, 0.7f, "PEAK"), gson.fromJson("[1, 1000, -2, 0.7]", PeqFilterConfig::class.java))
        assertEquals(PeqFilterConfig(2, 80f, 4f, 1f, "PEAK"),
            gson.fromJson("{\"id\": 2, \"frequency\": 80, \"gain\": 4}", PeqFilterConfig::class.java))
        assertEquals("PEAK", gson.fromJson("{\"id\": 2, \"filterType\": null}", PeqFilterConfig::class.java).filterType)
        // The id is written as an integer and a null type as "PEAK", so written output always has
        // five elements.
        assertEquals("[3,100.0,1.0,0.5,\"PEAK\"]", gson.toJson(PeqFilterConfig(3, 100f, 1f, 0.5f, null)))
        assertThrows(JsonParseException::class.java) { gson.fromJson("[1, 1000, -2]", PeqFilterConfig::class.java) }
    }

    @Test
    fun autoEqCurveRoundTripsAsCompactPairs() {
        val curve = AutoEqData(AutoEqFrequencies.FREQUENCIES.map { EqBand(it.toFloat(), 1.5f) }, "HD 600")
        val json = gson.toJson(curve)
        assertEquals(true, json.contains("[[20.0,1.5],[21.0,1.5]"))
        assertEquals(curve, gson.fromJson(json, AutoEqData::class.java))
        // The shared frequency table has 127 entries, starting at 20 and 21 Hz as the JSON check
        // shows.
        assertEquals(127, curve.bands.size)
    }
}
