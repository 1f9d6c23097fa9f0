/*
 * Lists the timed transfer stages; wireName is the text written after "stage=" in each log line,
 * so editing a wireName changes the logs while renaming a constant does not.
 */
package com.zallaro.data.transfer

enum class TransferBenchmarkStage(val wireName: String) {
    Inspect("inspect"),
    Encrypt("encrypt"),
    Upload("upload"),
    Manifest("manifest"),
    IndexRefresh("index_refresh"),
    Download("download"),
    Decrypt("decrypt"),
    FirstFrame("first_frame"),
    Seek("seek"),
    CacheHit("cache_hit"),
    CacheMiss("cache_miss"),
    Prefetch("prefetch"),
    LocalOriginalHit("local_original_hit"),
    LocalOriginalMiss("local_original_miss"),
    LocalOriginalStale("local_original_stale"),
    LocalOriginalHashMismatch("local_original_hash_mismatch"),
}
