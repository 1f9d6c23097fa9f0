/*
 * The three states VaultRepository publishes: uninitialized, locked, unlocked.
 */
package com.zallaro.data.secure

sealed class VaultStatus {
    data object Uninitialized : VaultStatus()
    data object Locked : VaultStatus()
    data object Unlocked : VaultStatus()
}
