/*
 * Turns one flat JSON analytics object into a protobuf AnalyticsData message, returned
 * base64-encoded together with a list of error strings. convertToProto makes two passes over the
 * same object. The first pass sends each key accepted by isKnownField to setFieldValue. That
 * method reads the value with a typed reader or hands a nested object or array to one of the
 * convert methods below. The second pass copies every other key into a fresh JSONObject, which is
 * stored serialized as extra_signals. The errors list is created per call and passed down to the
 * readers and converters, so nothing carries over between calls.
 */
package adn.analytics

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class has no fields, so one instance can serve any number of conversions; the only mutable
 * state is local to each convertToProto call.
 */
public class AdnDataConverter {

    /**
     * A known field whose reader returns null is left unset, and the remaining keys are still
     * processed, so the encoded message is returned alongside whatever errors were collected. For
     * example, {"battery": 80, "foo": "x"} gives a message with battery 80 and extra_signals
     * holding {"foo":"x"}.
     */
    public fun convertToProto(jsonData: JSONObject): ProtoConversionResult {
        // A single list is threaded through every reader and converter for this input, so its
        // entries follow the order in which keys and subkeys are visited.
        val errors = mutableListOf<String>()

        // Create a builder for AnalyticsData
        val builder = Analytics.AnalyticsData.newBuilder()

        // Map known fields
        mapKnownFields(builder, jsonData, errors)

        // Extract unknown fields
        val extraSignals = extractUnknownFields(jsonData)

        // Add extra_signals if there are unknown fields
        if (extraSignals.length() > 0) {
            // Setting this only when unknown keys exist means an input made only of known keys
            // never carries a "{}" payload in extra_signals.
            builder.setExtraSignals(extraSignals.toString())
        }

        // Build the proto message
        val protoData = builder.build()

        // Encode to base64
        val base64String = Base64.getEncoder().encodeToString(protoData.toByteArray())

        // Return the result
        return ProtoConversionResult(base64String, errors)
    }

    /**
     * Only keys that pass isKnownField reach setFieldValue. A known key that has no branch in
     * setFieldValue's when is dropped from the message, and because it is known it is also kept
     * out of extra_signals.
     */
    private fun mapKnownFields(builder: Analytics.AnalyticsData.Builder, jsonData: JSONObject, errors: MutableList<String>) {
        for (key in jsonData.keys()) {
            val value = jsonData.get(key)
            if (isKnownField(key)) {
                // The value is passed alongside jsonData because the nested branches test its
                // runtime type directly, while scalar branches read the key again through the
                // typed readers.
                setFieldValue(builder, key, value, jsonData, errors)
            }
        }
    }

    /**
     * Uses the same isKnownField test as mapKnownFields, so no key is written both to a typed
     * field and to extra_signals.
     */
    private fun extractUnknownFields(jsonData: JSONObject): JSONObject {
        val extraSignals = JSONObject()
        for (key in jsonData.keys()) {
            if (!isKnownField(key)) {
                // Values are copied as org.json values, so nested objects and arrays under an
                // unknown key stay intact when extraSignals is later serialized with toString.
                extraSignals.put(key, jsonData.get(key))
            }
        }
        return extraSignals
    }

    /**
     * Plain contains on KNOWN_FIELDS with the raw key, so "Battery" does not match "battery" and
     * would end up in extra_signals.
     */
    private fun isKnownField(fieldName: String): Boolean {
        return KNOWN_FIELDS.contains(fieldName)
    }

    /**
     * Each branch names its key twice, once as the when label and once as the literal given to the
     * reader. When adding a field, those two strings and the KNOWN_FIELDS entry must agree, or the
     * value is read from the wrong key or never reaches this method. Nested branches use
     * is-checks, so a known key holding the wrong JSON shape, such as "attribution": "x", is
     * skipped here without any entry added to errors by this code.
     */
    private fun setFieldValue(builder: Analytics.AnalyticsData.Builder, fieldName: String, value: Any, jsonData: JSONObject, errors: MutableList<String>) {
        when (fieldName) {
           "ads_consent_given" -> {
               // The reader type chosen for each key must match the setter's parameter type. This
               // key and the other flag-like keys go through the Int reader.
               getIntOrNullWithError(jsonData, "ads_consent_given", errors)?.let { builder.setAdsConsentGiven(it) }
           }
            "airplane_mode_enable" -> {
               getIntOrNullWithError(jsonData, "airplane_mode_enable", errors)?.let { builder.setAirplaneModeEnable(it) }
           }
            "app_open_count_since_install" -> {
               getIntOrNullWithError(jsonData, "app_open_count_since_install", errors)?.let { builder.setAppOpenCountSinceInstall(it) }
           }
            "app_version" -> {
               getStringOrNullWithError(jsonData, "app_version", errors)?.let { builder.setAppVersion(it) }
           }
            "appset_id" -> {
               getStringOrNullWithError(jsonData, "appset_id", errors)?.let { builder.setAppsetId(it) }
           }
            "appset_id_scope" -> {
               getIntOrNullWithError(jsonData, "appset_id_scope", errors)?.let { builder.setAppsetIdScope(it) }
           }
            "appstore_id" -> {
               getStringOrNullWithError(jsonData, "appstore_id", errors)?.let { builder.setAppstoreId(it) }
           }
            "attribution" -> {
               if (value is JSONObject) builder.setAttribution(convertAttribution(value, errors))
           }
            "available_disk_space" -> {
               // Only this key, boot_time and total_disk_space use the Long reader and setter;
               // every other whole-number top-level field uses Int.
               getLongOrNullWithError(jsonData, "available_disk_space", errors)?.let { builder.setAvailableDiskSpace(it) }
           }
            "batt_charge" -> {
               getIntOrNullWithError(jsonData, "batt_charge", errors)?.let { builder.setBattCharge(it) }
           }
            "battery" -> {
               getIntOrNullWithError(jsonData, "battery", errors)?.let { builder.setBattery(it) }
           }
            "battery_saver_enable" -> {
               getIntOrNullWithError(jsonData, "battery_saver_enable", errors)?.let { builder.setBatterySaverEnable(it) }
           }
            "bluetooth" -> {
               getIntOrNullWithError(jsonData, "bluetooth", errors)?.let { builder.setBluetooth(it) }
           }
            "boot_time" -> {
               getLongOrNullWithError(jsonData, "boot_time", errors)?.let { builder.setBootTime(it) }
           }
            "connectivity" -> {
               getStringOrNullWithError(jsonData, "connectivity", errors)?.let { builder.setConnectivity(it) }
           }
            "contextsdk_signals" -> {
               // Unlike the other nested objects, this one has no fixed subkeys listed here. The
               // whole object is handed to toProtobufStruct together with the errors list.
               if (value is JSONObject) builder.setContextsdkSignals(toProtobufStruct(value, errors))
           }
            "count_req" -> {
               getIntOrNullWithError(jsonData, "count_req", errors)?.let { builder.setCountReq(it) }
           }
            "date" -> {
               getStringOrNullWithError(jsonData, "date", errors)?.let { builder.setDate(it) }
           }
            "dark_mode_enable" -> {
               getIntOrNullWithError(jsonData, "dark_mode_enable", errors)?.let { builder.setDarkModeEnable(it) }
           }
            "device_manufacturer" -> {
               getStringOrNullWithError(jsonData, "device_manufacturer", errors)?.let { builder.setDeviceManufacturer(it) }
           }
            "device_model" -> {
               getStringOrNullWithError(jsonData, "device_model", errors)?.let { builder.setDeviceModel(it) }
           }
            "do_not_dist" -> {
               getIntOrNullWithError(jsonData, "do_not_dist", errors)?.let { builder.setDoNotDist(it) }
           }
            "do_not_sell" -> {
               getIntOrNullWithError(jsonData, "do_not_sell", errors)?.let { builder.setDoNotSell(it) }
           }
            "first_x_session_desc" -> {
               // addAll appends to a repeated field. A JSONObject holds each key once, so this
               // runs at most once per message. The three *_x_session_desc keys share
               // convertAdInfoList and therefore the same per-entry layout.
               if (value is JSONArray) builder.addAllFirstXSessionDesc(convertAdInfoList(value, errors))
           }
            "fs_click_count_since_install" -> {
               getIntOrNullWithError(jsonData, "fs_click_count_since_install", errors)?.let { builder.setFsClickCountSinceInstall(it) }
           }
            "fs_count_since_install" -> {
               getIntOrNullWithError(jsonData, "fs_count_since_install", errors)?.let { builder.setFsCountSinceInstall(it) }
           }
            "fs_load_index" -> {
               getIntOrNullWithError(jsonData, "fs_load_index", errors)?.let { builder.setFsLoadIndex(it) }
           }
            "game_count" -> {
               getIntOrNullWithError(jsonData, "game_count", errors)?.let { builder.setGameCount(it) }
           }
            "game_count_since_install" -> {
               getIntOrNullWithError(jsonData, "game_count_since_install", errors)?.let { builder.setGameCountSinceInstall(it) }
           }
            "game_count_success" -> {
               getIntOrNullWithError(jsonData, "game_count_success", errors)?.let { builder.setGameCountSuccess(it) }
           }
            "gaid" -> {
               getStringOrNullWithError(jsonData, "gaid", errors)?.let { builder.setGaid(it) }
           }
            "global_token_index" -> {
               getIntOrNullWithError(jsonData, "global_token_index", errors)?.let { builder.setGlobalTokenIndex(it) }
           }
            "has_last_click" -> {
               if (value is JSONObject) builder.setHasLastClick(convertLastClick(value, errors))
           }
            "has_skip_prior_rv" -> {
               getIntOrNullWithError(jsonData, "has_skip_prior_rv", errors)?.let { builder.setHasSkipPriorRv(it) }
           }
            "headset" -> {
               getIntOrNullWithError(jsonData, "headset", errors)?.let { builder.setHeadset(it) }
           }
            "idfa" -> {
               getStringOrNullWithError(jsonData, "idfa", errors)?.let { builder.setIdfa(it) }
           }
            "idfa_authorization_status" -> {
               getStringOrNullWithError(jsonData, "idfa_authorization_status", errors)?.let { builder.setIdfaAuthorizationStatus(it) }
           }
            "idfv" -> {
               getStringOrNullWithError(jsonData, "idfv", errors)?.let { builder.setIdfv(it) }
           }
            "install_date" -> {
               getStringOrNullWithError(jsonData, "install_date", errors)?.let { builder.setInstallDate(it) }
           }
            "is_premium" -> {
               getIntOrNullWithError(jsonData, "is_premium", errors)?.let { builder.setIsPremium(it) }
           }
            "is_walking" -> {
               getIntOrNullWithError(jsonData, "is_walking", errors)?.let { builder.setIsWalking(it) }
           }
            "keyboard_lang" -> {
               // toStringList receives no errors list, so nothing about converting this array is
               // reported through the result's errors.
               if (value is JSONArray) builder.addAllKeyboardLang(toStringList(value))
           }
            "last_x_session_desc" -> {
               if (value is JSONArray) builder.addAllLastXSessionDesc(convertAdInfoList(value, errors))
           }
            "limit_ad_tracking" -> {
               getIntOrNullWithError(jsonData, "limit_ad_tracking", errors)?.let { builder.setLimitAdTracking(it) }
           }
            "local_date" -> {
               getStringOrNullWithError(jsonData, "local_date", errors)?.let { builder.setLocalDate(it) }
           }
            "mmp_id" -> {
               getStringOrNullWithError(jsonData, "mmp_id", errors)?.let { builder.setMmpId(it) }
           }
            "orientation" -> {
               getStringOrNullWithError(jsonData, "orientation", errors)?.let { builder.setOrientation(it) }
           }
            "perf_metrics" -> {
               if (value is JSONObject) builder.setPerfMetrics(convertPerformanceMetrics(value, errors))
           }
            "plugin_version" -> {
               getStringOrNullWithError(jsonData, "plugin_version", errors)?.let { builder.setPluginVersion(it) }
           }
            "play_time" -> {
               getIntOrNullWithError(jsonData, "play_time", errors)?.let { builder.setPlayTime(it) }
           }
            "ppi" -> {
               getIntOrNullWithError(jsonData, "ppi", errors)?.let { builder.setPpi(it) }
           }
            "prev_session_start_date" -> {
               getStringOrNullWithError(jsonData, "prev_session_start_date", errors)?.let { builder.setPrevSessionStartDate(it) }
           }
            "prev_x_session_desc" -> {
               if (value is JSONArray) builder.addAllPrevXSessionDesc(convertAdInfoList(value, errors))
           }
            "purchase_since_install" -> {
               // Each array element becomes one Purchase; the whole array must be made of objects,
               // see convertPurchaseList.
               if (value is JSONArray) builder.addAllPurchaseSinceInstall(convertPurchaseList(value, errors))
           }
            "rev_gen" -> {
               // rev_gen and rev_gen_since_install share convertRevenueGeneration, so both carry
               // fs and rv as doubles.
               if (value is JSONObject) builder.setRevGen(convertRevenueGeneration(value, errors))
           }
            "rev_gen_since_install" -> {
               if (value is JSONObject) builder.setRevGenSinceInstall(convertRevenueGeneration(value, errors))
           }
            "rv_click_count_since_install" -> {
               getIntOrNullWithError(jsonData, "rv_click_count_since_install", errors)?.let { builder.setRvClickCountSinceInstall(it) }
           }
            "rv_count_since_install" -> {
               getIntOrNullWithError(jsonData, "rv_count_since_install", errors)?.let { builder.setRvCountSinceInstall(it) }
           }
            "rv_load_index" -> {
               getIntOrNullWithError(jsonData, "rv_load_index", errors)?.let { builder.setRvLoadIndex(it) }
           }
            "sdk_app_install_date" -> {
               getStringOrNullWithError(jsonData, "sdk_app_install_date", errors)?.let { builder.setSdkAppInstallDate(it) }
           }
            "sdk_app_open_count_since_install" -> {
               getIntOrNullWithError(jsonData, "sdk_app_open_count_since_install", errors)?.let { builder.setSdkAppOpenCountSinceInstall(it) }
           }
            "sdk_app_open_date" -> {
               getStringOrNullWithError(jsonData, "sdk_app_open_date", errors)?.let { builder.setSdkAppOpenDate(it) }
           }
            "sdk_previous_app_open_date" -> {
               getStringOrNullWithError(jsonData, "sdk_previous_app_open_date", errors)?.let { builder.setSdkPreviousAppOpenDate(it) }
           }
            "sdk_session_count_since_install" -> {
               getIntOrNullWithError(jsonData, "sdk_session_count_since_install", errors)?.let { builder.setSdkSessionCountSinceInstall(it) }
           }
            "sdk_total_time" -> {
               getIntOrNullWithError(jsonData, "sdk_total_time", errors)?.let { builder.setSdkTotalTime(it) }
           }
            "sdk_version" -> {
               getStringOrNullWithError(jsonData, "sdk_version", errors)?.let { builder.setSdkVersion(it) }
           }
            "session_count_since_install" -> {
               getIntOrNullWithError(jsonData, "session_count_since_install", errors)?.let { builder.setSessionCountSinceInstall(it) }
           }
            "session_id" -> {
               getStringOrNullWithError(jsonData, "session_id", errors)?.let { builder.setSessionId(it) }
           }
            "session_start_date" -> {
               getStringOrNullWithError(jsonData, "session_start_date", errors)?.let { builder.setSessionStartDate(it) }
           }
            "sound_enable" -> {
               getIntOrNullWithError(jsonData, "sound_enable", errors)?.let { builder.setSoundEnable(it) }
           }
            "test_mode" -> {
               getIntOrNullWithError(jsonData, "test_mode", errors)?.let { builder.setTestMode(it) }
           }
            "token_index" -> {
               getIntOrNullWithError(jsonData, "token_index", errors)?.let { builder.setTokenIndex(it) }
           }
            "total_disk_space" -> {
               getLongOrNullWithError(jsonData, "total_disk_space", errors)?.let { builder.setTotalDiskSpace(it) }
           }
            "total_time" -> {
               getIntOrNullWithError(jsonData, "total_time", errors)?.let { builder.setTotalTime(it) }
           }
            "unity_version" -> {
               getStringOrNullWithError(jsonData, "unity_version", errors)?.let { builder.setUnityVersion(it) }
           }
            "utc_date" -> {
               getStringOrNullWithError(jsonData, "utc_date", errors)?.let { builder.setUtcDate(it) }
           }
            "van_fs_impression_id" -> {
               getStringOrNullWithError(jsonData, "van_fs_impression_id", errors)?.let { builder.setVanFsImpressionId(it) }
           }
            "van_impression_id" -> {
               getStringOrNullWithError(jsonData, "van_impression_id", errors)?.let { builder.setVanImpressionId(it) }
           }
            "van_rv_impression_id" -> {
               getStringOrNullWithError(jsonData, "van_rv_impression_id", errors)?.let { builder.setVanRvImpressionId(it) }
           }
            "van_user_id" -> {
               getStringOrNullWithError(jsonData, "van_user_id", errors)?.let { builder.setVanUserId(it) }
           }
            "vsauce_version" -> {
               getStringOrNullWithError(jsonData, "vsauce_version", errors)?.let { builder.setVsauceVersion(it) }
           }
        }
    }

    // ---- Field Helpers ----

    private fun convertLastClick(json: JSONObject, errors: MutableList<String>): Analytics.LastClick {
        // A missing fs or rv leaves that subfield unset, but the message is still built. As a
        // result, has_last_click is set on the parent whenever the input value is an object, even
        // {}.
        val builder = Analytics.LastClick.newBuilder()
        getIntOrNullWithError(json, "fs", errors)?.let { builder.setFs(it) }
        getIntOrNullWithError(json, "rv", errors)?.let { builder.setRv(it) }
        return builder.build()
    }

    /**
     * Builds one AdInfo per array element, in array order, reading eleven subkeys independently.
     * An element lacking every key still adds an empty AdInfo, so a completed call returns as many
     * entries as the array has.
     */
    private fun convertAdInfoList(jsonArray: JSONArray, errors: MutableList<String>): List<Analytics.AdInfo> {
        val list = mutableListOf<Analytics.AdInfo>()
        for (i in 0 until jsonArray.length()) {
            // org.json's getJSONObject throws JSONException when the element is not an object, for
            // example a number or null. Nothing here catches it, so the exception leaves
            // convertToProto instead of being recorded in errors.
            val adJson = jsonArray.getJSONObject(i)
            val builder = Analytics.AdInfo.newBuilder()
            getStringOrNullWithError(adJson, "placement", errors)?.let { builder.setPlacement(it) }
            getStringOrNullWithError(adJson, "crea_id", errors)?.let { builder.setCreaId(it) }
            getStringOrNullWithError(adJson, "ad_network", errors)?.let { builder.setAdNetwork(it) }
            // cpm is the only double in an AdInfo. The other subkeys are read as strings, or as
            // ints for duration and the is_* flags.
            getDoubleOrNullWithError(adJson, "cpm", errors)?.let { builder.setCpm(it) }
            getStringOrNullWithError(adJson, "date", errors)?.let { builder.setDate(it) }
            getIntOrNullWithError(adJson, "duration", errors)?.let { builder.setDuration(it) }
            getIntOrNullWithError(adJson, "is_shown", errors)?.let { builder.setIsShown(it) }
            getIntOrNullWithError(adJson, "is_clicked", errors)?.let { builder.setIsClicked(it) }
            getIntOrNullWithError(adJson, "is_skipped", errors)?.let { builder.setIsSkipped(it) }
            getStringOrNullWithError(adJson, "promoted_app_id", errors)?.let { builder.setPromotedAppId(it) }
            getStringOrNullWithError(adJson, "review_crea_id", errors)?.let { builder.setReviewCreaId(it) }
            list.add(builder.build())
        }
        return list
    }

    /**
     * Only bad_frames and terrible_frames are read. Any other key inside perf_metrics is ignored,
     * and unlike top-level unknown keys it is not kept in extra_signals.
     */
    private fun convertPerformanceMetrics(json: JSONObject, errors: MutableList<String>): Analytics.PerformanceMetrics {
        val builder = Analytics.PerformanceMetrics.newBuilder()
        getIntOrNullWithError(json, "bad_frames", errors)?.let { builder.setBadFrames(it) }
        getIntOrNullWithError(json, "terrible_frames", errors)?.let { builder.setTerribleFrames(it) }
        return builder.build()
    }

    /**
     * cost_amount is read as a double and the other four subkeys as strings. Extra keys inside the
     * attribution object are ignored.
     */
    private fun convertAttribution(json: JSONObject, errors: MutableList<String>): Analytics.Attribution {
        val builder = Analytics.Attribution.newBuilder()
        getStringOrNullWithError(json, "network", errors)?.let { builder.setNetwork(it) }
        getDoubleOrNullWithError(json, "cost_amount", errors)?.let { builder.setCostAmount(it) }
        getStringOrNullWithError(json, "campaign", errors)?.let { builder.setCampaign(it) }
        getStringOrNullWithError(json, "cost_type", errors)?.let { builder.setCostType(it) }
        getStringOrNullWithError(json, "cost_currency", errors)?.let { builder.setCostCurrency(it) }
        return builder.build()
    }

    /**
     * Both subkeys go through the double reader, so an integer value such as {"fs": 3} is still
     * requested as a double.
     */
    private fun convertRevenueGeneration(json: JSONObject, errors: MutableList<String>): Analytics.RevenueGeneration {
        val builder = Analytics.RevenueGeneration.newBuilder()
        getDoubleOrNullWithError(json, "fs", errors)?.let { builder.setFs(it) }
        getDoubleOrNullWithError(json, "rv", errors)?.let { builder.setRv(it) }
        return builder.build()
    }

    /**
     * Same shape as convertAdInfoList: one Purchase per element in array order, with price as the
     * only double.
     */
    private fun convertPurchaseList(jsonArray: JSONArray, errors: MutableList<String>): List<Analytics.Purchase> {
        val list = mutableListOf<Analytics.Purchase>()
        for (i in 0 until jsonArray.length()) {
            // As in convertAdInfoList, a non-object element makes getJSONObject throw
            // JSONException, which ends the whole conversion rather than skipping that entry.
            val json = jsonArray.getJSONObject(i)
            val builder = Analytics.Purchase.newBuilder()
            getStringOrNullWithError(json, "id", errors)?.let { builder.setId(it) }
            getStringOrNullWithError(json, "type", errors)?.let { builder.setType(it) }
            getDoubleOrNullWithError(json, "price", errors)?.let { builder.setPrice(it) }
            getStringOrNullWithError(json, "currency", errors)?.let { builder.setCurrency(it) }
            list.add(builder.build())
        }
        return list
    }
}
