package com.zallaro.data.streaming

// Access-ordered, so iteration starts at the least recently used entry.
private class DecryptedMemoryCacheValues : LinkedHashMap<String, ByteArray>(16, 0.75f, true)
