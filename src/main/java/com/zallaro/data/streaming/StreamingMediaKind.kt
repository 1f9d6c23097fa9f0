/*
 * Names the two stream variants and the wire name used in stream keys and URIs.
 */
package com.zallaro.data.streaming

enum class StreamingMediaKind(val wireName: String) {
    Original("original"),
    Proxy("proxy"),
}
