/*
 * Checks AdnDataConverter.convertToProto, which turns a JSON analytics payload into Base64 text of
 * an AnalyticsData message plus a list of per-field error strings. The first test covers typed
 * scalars, a null, nested objects, lists of objects, free-form nested signals and unknown keys.
 * The second shows that a malformed list entry throws instead of being reported.
 */
package adn.analytics

import java.util.Base64
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AdnDataConverterTest {

    private fun decode(result: ProtoConversionResult) =
        Analytics.AnalyticsData.parseFrom(Base64.getDecoder().decode(result.data))

    @Test
    fun convertsKnownFieldsNestedValuesUnknownKeysAndReportsAWrongType() {
        val payload = JSONObject(
            """{
              "battery": 80, "boot_time": 1700000000000, "app_version": "1.2.3", "ppi": "high",
              "date": null,
              "attribution": {"network": "net", "cost_amount": 0.25},
              "first_x_session_desc": [{"placement": "p1", "cpm": 1.5, "is_clicked": 1}, {"placement": "p2"}],
              "keyboard_lang": ["fr", "en"],
              "contextsdk_signals": {"a": {"b": [1, true, null, "x"]}},
              "unknown_key": {"k": 1}
            }""",
        )

        val result = AdnDataConverter().convertToProto(payload)
        val data = decode(result)

        assertEquals(80, data.battery)
        assertEquals(1700000000000L, data.bootTime)
        assertEquals("1.2.3", data.appVersion)
        // "high" is not a number, so ppi keeps the default 0, and the mismatch becomes the only
        // entry in errors.
        assertEquals(0, data.ppi)
        // A JSON null leaves the string field at its default and adds no error.
        assertEquals("", data.date)
        assertEquals(0.25, data.attribution.costAmount, 0.0)
        assertEquals(listOf("p1", "p2"), data.firstXSessionDescList.map { it.placement })
        assertEquals(1.5, data.firstXSessionDescList[0].cpm, 0.0)
        assertEquals(listOf("fr", "en"), data.keyboardLangList)
        // The nested signals become a protobuf Struct. The number 1 comes back as the double 1.0,
        // and index 3 is read because index 2 holds the JSON null.
        val list = data.contextsdkSignals.fieldsMap.getValue("a").structValue.fieldsMap.getValue("b").listValue
        assertEquals(listOf(1.0, true, "x"), listOf(list.getValues(0).numberValue, list.getValues(1).boolValue, list.getValues(3).stringValue))
        // The converter does not drop keys it does not know; it writes them back out as JSON in
        // extraSignals.
        assertEquals("""{"unknown_key":{"k":1}}""", data.extraSignals)
        assertEquals(1, result.errors.size)
        assertEquals(true, result.errors[0].contains("ppi"))
    }

    @Test
    fun nonObjectListEntryAbortsTheConversion() {
        // The 3 in this list is not an object, so the test expects a JSONException rather than an
        // entry in errors.
        val payload = JSONObject("""{"purchase_since_install": [{"id": "a"}, 3]}""")

        assertThrows(JSONException::class.java) { AdnDataConverter().convertToProto(payload) }
    }
}
