/*
 * Lets MainViewModel wipe all local data by delegating to its container.
 */
package com.zallaro

internal suspend fun MainViewModel.wipeAllLocalData() {
    container.wipeAllLocalData()
}
