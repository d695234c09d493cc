/*
 * Parses JSON replies from the local search backend into typed results. Raw text goes through
 * response first, which throws LocalSearchException for a failed reply or any version other than
 * 1. The checked object then goes to start, page or window. start and page also demand
 * "local-confirmed" coverage, and page limits hit counts and snippet lengths.
 */
package com.belmeza.messenger.data

import org.json.JSONArray
import org.json.JSONObject

object LocalSearchJson {
    fun response(raw: String): JSONObject {
        val value = JSONObject(raw)
        // A missing "ok" reads as false, so the reply is treated as a failure.
        if (!value.optBoolean("ok")) {
            throw LocalSearchException(
                LocalSearchError.entries.firstOrNull { it.name == value.optString("errorCode") }
                    ?: LocalSearchError.STORAGE_ERROR
            )
        }
        // optInt returns 0 when version is absent, so a missing version also raises
        // ABI_UNAVAILABLE.
        if (value.optInt("version") != 1) throw LocalSearchException(LocalSearchError.ABI_UNAVAILABLE)
        return value
    }

    fun start(value: JSONObject): LocalSearchStart {
        requireCoverage(value)
        return LocalSearchStart(
            handle = value.getString("handle"),
            cursor = value.getString("cursor"),
            revision = value.getLong("revision"),
            preparing = value.getBoolean("preparing")
        )
    }

    fun page(value: JSONObject): LocalSearchPage {
        requireCoverage(value)
        val hitArray: JSONArray = value.getJSONArray("hits")
        // A page with more than 50 hits fails through require, which throws
        // IllegalArgumentException, not LocalSearchException.
        require(hitArray.length() <= 50)
        val hits = List(hitArray.length()) { index ->
            val hit = hitArray.getJSONObject(index)
            val snippet = hit.getString("snippet")
            // The limit counts code points, so a character made of a surrogate pair counts once
            // toward 240.
            require(snippet.codePointCount(0, snippet.length) <= 240)
            LocalSearchHit(
                eventId = hit.getString("eventId"),
                serverSequence = hit.getLong("serverSequence"),
                snippet = snippet
            )
        }
        val next = nullableString(value, "nextCursor")
        val complete = value.getBoolean("scanComplete")
        // An unfinished scan must return a cursor to continue from; a finished scan may still
        // carry one.
        require(complete || next != null)
        return LocalSearchPage(
            handle = value.getString("handle"),
            hits = hits,
            nextCursor = next,
            scanComplete = complete,
            scannedCount = value.getLong("scannedCount"),
            unavailableCount = value.getLong("unavailableCount"),
            revision = value.getLong("revision"),
            preparing = value.getBoolean("preparing")
        )
    }

    /**
     * Unlike start and page, this skips the coverage check and keeps messages as a raw JSONArray.
     */
    fun window(value: JSONObject): LocalMessageWindow = LocalMessageWindow(
        messages = value.getJSONArray("messages"),
        targetId = value.getString("targetId"),
        revision = value.getLong("revision"),
        hasOlder = value.getBoolean("hasOlder"),
        hasNewer = value.getBoolean("hasNewer"),
        oldestSequence = if (value.isNull("oldestSequence")) null else value.getLong("oldestSequence"),
        newestSequence = if (value.isNull("newestSequence")) null else value.getLong("newestSequence")
    )

    private fun requireCoverage(value: JSONObject) {
        require(value.getString("coverage") == "local-confirmed")
    }

    private fun nullableString(value: JSONObject, key: String): String? {
        return if (value.isNull(key)) null else value.getString(key)
    }
}
