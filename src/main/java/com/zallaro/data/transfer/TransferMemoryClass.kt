/*
 * Three memory tiers, from smallest to largest heap.
 */
package com.zallaro.data.transfer

internal enum class TransferMemoryClass {
    Low,
    Mid,
    High,
}
