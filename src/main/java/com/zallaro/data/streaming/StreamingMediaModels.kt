/*
 * Builds a session lookup key from a stream URI as authority:firstPathSegment, or null if either
 * part is missing or blank.
 */
package com.zallaro.data.streaming

import android.net.Uri

const val STREAM_SCHEME = "telenav-stream"

fun streamingSessionKey(uri: Uri): String? {
    val recordId = uri.authority?.takeIf(String::isNotBlank) ?: return null
    val kind = uri.pathSegments.firstOrNull()?.takeIf(String::isNotBlank) ?: return null
    return "$recordId:$kind"
}
