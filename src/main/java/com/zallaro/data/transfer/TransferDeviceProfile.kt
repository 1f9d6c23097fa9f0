/*
 * Captures the device's memory, active network transport, charging state and battery-saver mode
 * once, then derives transfer concurrency limits from that snapshot. from reads each value through
 * the application context and falls back to Unknown network, not charging or no battery saver when
 * a service or broadcast is missing. Each worker limit takes the smallest of a memory, network and
 * power cap, so the tightest constraint wins. The values never refresh, so a new profile is needed
 * after conditions change.
 */
package com.zallaro.data.transfer

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager

internal data class TransferDeviceProfile(
    val memoryClass: TransferMemoryClass,
    val networkClass: TransferNetworkClass,
    val charging: Boolean,
    val batterySaver: Boolean,
) {
    /**
     * True only for Wifi or Ethernet; Mobile and Unknown both count as unstable.
     */
    val stableNetwork: Boolean
        get() = networkClass == TransferNetworkClass.Wifi || networkClass == TransferNetworkClass.Ethernet

    val maxUploadWorkers: Int
        get() {
            val memoryWorkers = when (memoryClass) {
                TransferMemoryClass.Low -> 4
                TransferMemoryClass.Mid -> 8
                TransferMemoryClass.High -> 12
            }
            val networkWorkers = when (networkClass) {
                TransferNetworkClass.Wifi,
                TransferNetworkClass.Ethernet -> 12
                TransferNetworkClass.Mobile -> 6
                TransferNetworkClass.Unknown -> 8
            }
            val powerWorkers = if (batterySaver && !charging) 4 else 12
            // Example: Mid memory (8) on Mobile (6) with battery saver on and not charging (4)
            // gives 4.
            return minOf(memoryWorkers, networkWorkers, powerWorkers).coerceAtLeast(1)
        }

    val maxDownloadWorkers: Int
        get() {
            val memoryWorkers = when (memoryClass) {
                TransferMemoryClass.Low -> 3
                TransferMemoryClass.Mid -> 6
                TransferMemoryClass.High -> 10
            }
            val networkWorkers = when (networkClass) {
                TransferNetworkClass.Wifi,
                TransferNetworkClass.Ethernet -> 10
                TransferNetworkClass.Mobile -> 4
                TransferNetworkClass.Unknown -> 6
            }
            val powerWorkers = if (batterySaver && !charging) 3 else 10
            // Same min-of-three rule as uploads with smaller caps; High memory on Wifi while
            // charging gives 10, while Mobile alone caps it at 4.
            return minOf(memoryWorkers, networkWorkers, powerWorkers).coerceAtLeast(1)
        }

    val maxPrefetchChunks: Int
        get() = when {
            batterySaver && !charging -> 2
            networkClass == TransferNetworkClass.Mobile -> 3
            memoryClass == TransferMemoryClass.Low -> 3
            memoryClass == TransferMemoryClass.High -> 6
            else -> 4
        }

    companion object {
        fun from(context: Context): TransferDeviceProfile {
            val appContext = context.applicationContext
            val activityManager = appContext.getSystemService(ActivityManager::class.java)
            val power = appContext.getSystemService(PowerManager::class.java)
            // A missing PowerManager reads as battery saver off.
            return TransferDeviceProfile(
                memoryClass = activityManager.memoryClass(),
                networkClass = appContext.networkClass(),
                charging = appContext.isCharging(),
                batterySaver = power?.isPowerSaveMode == true,
            )
        }

        private fun ActivityManager?.memoryClass(): TransferMemoryClass {
            // A low-RAM device is Low whatever its heap; otherwise this process's max heap
            // decides, so 384 MB gives Mid.
            if (this?.isLowRamDevice == true) return TransferMemoryClass.Low
            val maxHeapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024)
            return when {
                maxHeapMb < 256 -> TransferMemoryClass.Low
                maxHeapMb < 512 -> TransferMemoryClass.Mid
                else -> TransferMemoryClass.High
            }
        }

        @SuppressLint("MissingPermission")
        private fun Context.networkClass(): TransferNetworkClass {
            val connectivityManager = getSystemService(ConnectivityManager::class.java)
                ?: return TransferNetworkClass.Unknown
            // No service, no active network or no capabilities all give Unknown; Wi-Fi is checked
            // first, so a network with both Wi-Fi and cellular counts as Wifi.
            val network = connectivityManager.activeNetwork ?: return TransferNetworkClass.Unknown
            val capabilities = connectivityManager.getNetworkCapabilities(network)
                ?: return TransferNetworkClass.Unknown
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TransferNetworkClass.Wifi
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TransferNetworkClass.Ethernet
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TransferNetworkClass.Mobile
                else -> TransferNetworkClass.Unknown
            }
        }

        private fun Context.isCharging(): Boolean {
            // Reads the sticky battery broadcast without registering a receiver.
            val batteryIntent = registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ) ?: return false
            // A missing status reads as -1 and so as not charging; a full battery counts as
            // charging.
            return when (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_STATUS_FULL -> true
                else -> false
            }
        }
    }
}
