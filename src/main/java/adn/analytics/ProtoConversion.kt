/*
 * Turns loosely typed JSON into typed values and protobuf structures without stopping at the first
 * bad value. Every reader takes the same caller-owned errors list and appends to it, so one
 * conversion collects all of its problems in one place. The typed getters all go through
 * readOrNullWithError, which only differs per type in its read lambda. toProtobufStruct and
 * toProtobufValue call each other to copy nested objects and arrays to any depth.
 */
package adn.analytics

import com.google.protobuf.ListValue
import com.google.protobuf.NullValue
import com.google.protobuf.Struct
import com.google.protobuf.Value
import org.json.JSONArray
import org.json.JSONObject

/**
 * data is the Base64 of the encoded AnalyticsData; errors holds one message per value that could
 * not be read as its field's type.
 */
public data class ProtoConversionResult(val data: String, val errors: List<String>)

/**
 * Exactly the keys that AdnDataConverter.setFieldValue has a branch for.
 */
internal val KNOWN_FIELDS: Set<String> = setOf(
    "ads_consent_given", "airplane_mode_enable", "app_open_count_since_install", "app_version",
    "appset_id", "appset_id_scope", "appstore_id", "attribution", "available_disk_space",
    "batt_charge", "battery", "battery_saver_enable", "bluetooth", "boot_time", "connectivity",
    "contextsdk_signals", "count_req", "date", "dark_mode_enable", "device_manufacturer",
    "device_model", "do_not_dist", "do_not_sell", "first_x_session_desc",
    "fs_click_count_since_install", "fs_count_since_install", "fs_load_index", "game_count",
    "game_count_since_install", "game_count_success", "gaid", "global_token_index",
    "has_last_click", "has_skip_prior_rv", "headset", "idfa", "idfa_authorization_status", "idfv",
    "install_date", "is_premium", "is_walking", "keyboard_lang", "last_x_session_desc",
    "limit_ad_tracking", "local_date", "mmp_id", "orientation", "perf_metrics", "plugin_version",
    "play_time", "ppi", "prev_session_start_date", "prev_x_session_desc", "purchase_since_install",
    "rev_gen", "rev_gen_since_install", "rv_click_count_since_install", "rv_count_since_install",
    "rv_load_index", "sdk_app_install_date", "sdk_app_open_count_since_install",
    "sdk_app_open_date", "sdk_previous_app_open_date", "sdk_session_count_since_install",
    "sdk_total_time", "sdk_version", "session_count_since_install", "session_id",
    "session_start_date", "sound_enable", "test_mode", "token_index", "total_disk_space",
    "total_time", "unity_version", "utc_date", "van_fs_impression_id", "van_impression_id",
    "van_rv_impression_id", "van_user_id", "vsauce_version",
)

/**
 * An absent key or a JSON null gives null and no error. A value that read cannot turn into the
 * field's type adds one message naming the key and gives null.
 */
private inline fun <T> readOrNullWithError(
    json: JSONObject,
    key: String,
    errors: MutableList<String>,
    type: String,
    read: (Any) -> T?,
): T? {
    // isNull is true both for a missing key and for JSONObject.NULL, so neither reaches read nor
    // adds an error.
    if (json.isNull(key)) return null
    val value = json.get(key)
    // The elvis branch runs only when read returns null: null.also records the message and still
    // yields null. For example, count_req holding the string "5" fails the int reader's cast to
    // Number and adds Field 'count_req' expects an int but was: 5.
    return read(value) ?: null.also { errors.add("Field '$key' expects $type but was: $value") }
}

/**
 * Any JSON number is accepted and narrowed rather than rejected, so 3.9 gives 3; a numeric string
 * is an error, never parsed.
 */
internal fun getIntOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): Int? =
    readOrNullWithError(json, key, errors, "an int") { (it as? Number)?.toInt() }

internal fun getLongOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): Long? =
    readOrNullWithError(json, key, errors, "a long") { (it as? Number)?.toLong() }

internal fun getDoubleOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): Double? =
    readOrNullWithError(json, key, errors, "a double") { (it as? Number)?.toDouble() }

/**
 * Only a real JSON string passes; a number or boolean is recorded as an error instead of being
 * turned into text.
 */
internal fun getStringOrNullWithError(json: JSONObject, key: String, errors: MutableList<String>): String? =
    readOrNullWithError(json, key, errors, "a string") { it as? String }

/**
 * Keeps the whole nested JSON: objects, arrays, strings, numbers, booleans and nulls.
 */
internal fun toProtobufStruct(json: JSONObject, errors: MutableList<String>): Struct {
    val builder = Struct.newBuilder()
    // Every value shares the one errors list, so problems deep in nested objects land beside the
    // top-level ones.
    for (key in json.keys()) {
        builder.putFields(key, toProtobufValue(key, json.get(key), errors))
    }
    return builder.build()
}

/**
 * key is passed unchanged into array elements, so an error inside an array names the array's
 * field.
 */
private fun toProtobufValue(key: String, value: Any, errors: MutableList<String>): Value {
    val builder = Value.newBuilder()
    when (value) {
        // The NULL sentinel is compared by value before the type checks. Every number, whole or
        // not, becomes a protobuf double because Value has only one number kind, so a long above
        // 2^53 can lose precision.
        JSONObject.NULL -> builder.setNullValue(NullValue.NULL_VALUE)
        is JSONObject -> builder.setStructValue(toProtobufStruct(value, errors))
        is JSONArray -> builder.setListValue(ListValue.newBuilder().addAllValues(
            List(value.length()) { toProtobufValue(key, value.get(it), errors) }
        ))
        is String -> builder.setStringValue(value)
        is Boolean -> builder.setBoolValue(value)
        is Number -> builder.setNumberValue(value.toDouble())
        else -> errors.add("Field '$key' holds an unsupported value: $value")
    }
    // For an unsupported value the error is recorded and a Value with no kind set is still
    // returned, so the key stays in the Struct.
    return builder.build()
}

/**
 * Keeps the array's order.
 */
internal fun toStringList(array: JSONArray): List<String> = List(array.length()) { array.getString(it) }
