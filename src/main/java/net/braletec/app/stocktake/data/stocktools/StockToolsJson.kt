/*
 * Builds the outgoing JSON for tally uploads and parses the JSON bodies that come back for
 * sessions, upload results and errors. A quick upload nests the same object that
 * tallyPayloadToJson builds under a "tally" key, and each tally carries its lines as an array
 * built by linesToJson. The parsing helpers share optNullableString, so a missing key, a JSON null
 * and a blank string all come back as null. Nothing is kept between calls.
 */
package net.braletec.app.stocktake.data.stocktools

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON <-> DTO conversion for the StockTools wire contract.
 *
 * Hand-built on org.json. Nullable fields are left out of the output when they are null.
 */
object StockToolsJson {

    fun tallyPayloadToJson(payload: StockToolsTallyPayload): JSONObject = JSONObject().apply {
        put("external_tally_id", payload.externalTallyId)
        put("tally_type", payload.tallyType)
        put("tally_name", payload.tallyName)
        putIfNotNull("location", payload.location)
        putIfNotNull("staff_names", payload.staffNames)
        putIfNotNull("plu", payload.plu)
        putIfNotNull("comment", payload.comment)
        putIfNotNull("started_at", payload.startedAt)
        putIfNotNull("ended_at", payload.endedAt)
        // Numeric fields are written only when they are set, so a null count or total is left out
        // rather than sent as JSON null.
        payload.tallyCount?.let { put("tally_count", it) }
        payload.totalLm?.let { put("total_lm", it) }
        // is_update is always sent, so a first upload reports false explicitly.
        put("is_update", payload.isUpdate)
        putIfNotNull("device_id", payload.deviceId)
        putIfNotNull("device_name", payload.deviceName)
        putIfNotNull("app_version", payload.appVersion)
        // Lines keep their list order in the array, and each line also carries its own sort_order.
        put("lines", linesToJson(payload.lines))
    }

    /** Wraps a tally payload together with the quick-session fields. */
    fun quickPayloadToJson(
        payload: StockToolsTallyPayload,
        location: String?,
        externalSessionId: String?,
        sessionName: String?,
    ): JSONObject = JSONObject().apply {
        putIfNotNull("session_name", sessionName)
        putIfNotNull("location", location)
        putIfNotNull("external_session_id", externalSessionId)
        // The tally is nested as a full object, so location can appear both at session level and
        // inside the tally.
        put("tally", tallyPayloadToJson(payload))
    }

    private fun linesToJson(lines: List<StockToolsTallyLine>): JSONArray = JSONArray().apply {
        lines.forEach { line ->
            put(JSONObject().apply {
                put("external_line_id", line.externalLineId)
                putIfNotNull("plu", line.plu)
                putIfNotNull("description", line.description)
                putIfNotNull("pack_name", line.packName)
                line.lengthM?.let { put("length_m", it) }
                line.pieceCount?.let { put("piece_count", it) }
                line.quantity?.let { put("quantity", it) }
                putIfNotNull("comment", line.comment)
                put("sort_order", line.sortOrder)
            })
        }
    }

    /**
     * The body must be a top-level JSON array; any other body throws JSONException instead of
     * returning an empty list.
     */
    fun sessionsFromJson(text: String): List<StockToolsSession> {
        val array = JSONArray(text)
        val out = ArrayList<StockToolsSession>(array.length())
        for (i in 0 until array.length()) {
            // getInt throws if an element has no session_id, which fails the whole parse. The
            // other fields fall back to defaults, so a missing is_quick becomes false.
            val obj = array.getJSONObject(i)
            out.add(
                StockToolsSession(
                    obj.getInt("session_id"),
                    obj.optString("name", ""),
                    obj.optNullableString("location"),
                    obj.optString("status", ""),
                    obj.optBoolean("is_quick", false),
                    obj.optNullableString("started_at"),
                    obj.optInt("tally_count", 0),
                )
            )
        }
        return out
    }

    /**
     * Missing ids come back as 0, so a caller can't tell an absent tally_id from a zero one.
     */
    fun uploadResultFromJson(text: String): TallyUploadResult {
        val obj = JSONObject(text)
        return TallyUploadResult(
            obj.optInt("session_id", 0),
            obj.optInt("tally_id", 0),
            obj.optBoolean("created", false),
            obj.optBoolean("updated", false),
        )
    }

    /**
     * Returns the non-blank "error" string of an error body, or null when [text] is blank,
     * not parseable, or has no such string.
     */
    fun errorMessageFromJson(text: String?): String? {
        if (text.isNullOrBlank()) return null
        return try {
            JSONObject(text).optNullableString("error")
        } catch (_: Exception) {
            null
        }
    }

    private fun JSONObject.putIfNotNull(name: String, value: String?) {
        // Only null is skipped, so an empty string is still written.
        if (value != null) put(name, value)
    }

    // optString returns "" (not null) for JSON null; normalise blanks to null for nullable wire fields.
    private fun JSONObject.optNullableString(name: String): String? {
        if (isNull(name)) return null
        // A blank value such as "error": "  " returns null, while "error": " Bad PLU" is returned
        // untrimmed.
        return optString(name, "").ifBlank { null }
    }
}
