/*
 * Lists the login setup stages that TelegramSetupScreen chooses between.
 */
package com.zallaro.ui.screens.login

internal enum class SetupStep {
    RuntimeUnavailable,
    Phone,
    Api,
    Otp,
    TwoFactor,
    Ready,
}
