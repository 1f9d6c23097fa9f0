/*
 * Two-case result: either available, or missing a native binding, with a reason string attached.
 */
package com.zallaro.data.telegram

sealed class TdLibAvailability {
    data object Available : TdLibAvailability()
    data class MissingNativeBinding(val reason: String) : TdLibAvailability()
}
