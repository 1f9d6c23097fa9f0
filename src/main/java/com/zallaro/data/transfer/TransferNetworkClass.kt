/*
 * Transport kinds; Wifi and Ethernet count as stable for transfers.
 */
package com.zallaro.data.transfer

internal enum class TransferNetworkClass {
    Wifi,
    Ethernet,
    Mobile,
    Unknown,
}
