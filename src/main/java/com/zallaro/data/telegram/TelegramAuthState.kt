/*
 * Closed set of authorization states: six data-free object cases plus Unavailable and Error, each
 * carrying text, so a when over it can be exhaustive.
 */
package com.zallaro.data.telegram

sealed class TelegramAuthState {
    data object Restoring : TelegramAuthState()
    data object NeedsApiCredentials : TelegramAuthState()
    data object NeedsPhoneNumber : TelegramAuthState()
    data object NeedsOtpCode : TelegramAuthState()
    data object NeedsTwoFactorPassword : TelegramAuthState()
    data object Ready : TelegramAuthState()
    data class Unavailable(val reason: String) : TelegramAuthState()
    data class Error(val message: String) : TelegramAuthState()
}
