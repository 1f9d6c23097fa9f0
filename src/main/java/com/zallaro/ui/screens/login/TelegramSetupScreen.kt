/*
 * Picks one login setup screen from the Telegram auth state, the API configuration, the phone
 * number and an optional override, then renders it with the matching callbacks. setupStep turns
 * those inputs into a SetupStep, and the composable switches on the result. A remembered phone
 * number survives recomposition, so the Phone, API and OTP screens can still show it after the
 * caller blanks submittedPhoneNumber. Error text from an Error auth state takes precedence over
 * the caller's message.
 */
package com.zallaro.ui.screens.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zallaro.TelegramSetupOverride
import com.zallaro.data.telegram.TelegramAuthState

@Composable
fun TelegramSetupScreen(
    busy: Boolean,
    authState: TelegramAuthState,
    apiConfigured: Boolean,
    submittedPhoneNumber: String,
    savedApiId: String = "",
    setupOverride: TelegramSetupOverride? = null,
    message: String? = null,
    onSubmitApi: (String, String) -> Unit,
    onSubmitPhone: (String) -> Unit,
    onSubmitOtp: (String) -> Unit,
    onResendOtp: () -> Unit = {},
    onSubmitTwoFactor: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    onEditPhoneNumber: (() -> Unit)? = null,
    onEditApiCredentials: (() -> Unit)? = null,
) {
    // Keeps the last non-blank phone number so later steps still know it
    var rememberedPhoneNumber by remember { mutableStateOf(submittedPhoneNumber) }
    // Reruns only when submittedPhoneNumber changes, and a blank value never overwrites the
    // remembered one, so a number followed by an empty string keeps the number.
    LaunchedEffect(submittedPhoneNumber) {
        if (submittedPhoneNumber.isNotBlank()) rememberedPhoneNumber = submittedPhoneNumber
    }
    // Only the Error auth state supplies error text, and every other state yields null.
    val error = (authState as? TelegramAuthState.Error)?.message
    val displayMessage = error ?: message
    // The message is styled as an error if it came from the Error state or if the keyword check
    // flags the caller's message.
    val displayMessageIsError = error != null || message.isLikelyError()
    val currentPhoneNumber = submittedPhoneNumber.ifBlank { rememberedPhoneNumber }
    when (
        setupStep(
            authState = authState,
            apiConfigured = apiConfigured,
            submittedPhoneNumber = currentPhoneNumber,
            setupOverride = setupOverride,
        )
    ) {
        // The cast holds because setupStep returns RuntimeUnavailable only for the Unavailable
        // state, since an override can only produce Phone or Api.
        SetupStep.RuntimeUnavailable -> RuntimeUnavailableScreen(
            reason = (authState as TelegramAuthState.Unavailable).reason,
        )

        // The wrapper is rebuilt only when onSubmitPhone changes. It records the number locally
        // before forwarding it, so later steps see it even before the caller passes it back.
        SetupStep.Phone -> PhoneLoginScreen(
            busy = busy,
            apiConfigured = apiConfigured,
            submittedPhoneNumber = currentPhoneNumber,
            message = displayMessage,
            messageIsError = displayMessageIsError,
            onSubmitPhone = remember(onSubmitPhone) {
                { phoneNumber ->
                    rememberedPhoneNumber = phoneNumber
                    onSubmitPhone(phoneNumber)
                }
            },
            onEditApiCredentials = onEditApiCredentials,
        )

        // The API screen takes a non-null message, so null becomes empty. Editing the phone number
        // falls back to onBack when no dedicated callback is given.
        SetupStep.Api -> ApiCredentialsScreen(
            busy = busy,
            apiConfigured = apiConfigured,
            submittedPhoneNumber = currentPhoneNumber,
            savedApiId = savedApiId,
            message = displayMessage.orEmpty(),
            messageIsError = displayMessageIsError,
            onSubmitApi = onSubmitApi,
            onEditPhoneNumber = onEditPhoneNumber ?: onBack,
        )

        SetupStep.Otp -> OtpVerificationScreen(
            busy = busy,
            phoneNumber = currentPhoneNumber,
            message = displayMessage,
            messageIsError = displayMessageIsError,
            onSubmitOtp = onSubmitOtp,
            onResendOtp = onResendOtp,
        )

        SetupStep.TwoFactor -> TwoFactorPasswordScreen(
            busy = busy,
            onSubmitTwoFactor = onSubmitTwoFactor,
        )

        SetupStep.Ready -> TelegramReadyScreen()
    }
}

/**
 * Checks run in order and the first match wins. An override beats every auth state, so even an
 * Unavailable runtime shows Phone or Api when overridden, and Restoring is shown as Ready.
 */
private fun setupStep(
    authState: TelegramAuthState,
    apiConfigured: Boolean,
    submittedPhoneNumber: String,
    setupOverride: TelegramSetupOverride?,
): SetupStep = when {
    setupOverride != null -> when (setupOverride) {
        TelegramSetupOverride.Phone -> SetupStep.Phone
        TelegramSetupOverride.Api -> SetupStep.Api
    }
    authState is TelegramAuthState.Unavailable -> SetupStep.RuntimeUnavailable
    authState is TelegramAuthState.NeedsOtpCode -> SetupStep.Otp
    authState is TelegramAuthState.NeedsTwoFactorPassword -> SetupStep.TwoFactor
    authState == TelegramAuthState.Ready -> SetupStep.Ready
    authState == TelegramAuthState.Restoring -> SetupStep.Ready
    // Without API credentials the phone is asked for first. If unconfigured with a blank number,
    // the result is Phone. If unconfigured with a number, it is Api. If configured, it is Api only
    // for NeedsApiCredentials and otherwise Phone.
    !apiConfigured && submittedPhoneNumber.isBlank() -> SetupStep.Phone
    authState == TelegramAuthState.NeedsApiCredentials -> SetupStep.Api
    !apiConfigured -> SetupStep.Api
    else -> SetupStep.Phone
}

// Keyword heuristic deciding whether a status message should be shown as an error
private fun String?.isLikelyError(): Boolean {
    // Null or blank messages are never treated as errors.
    if (isNullOrBlank()) return false
    val text = lowercase()
    // A plain substring test on lowercased text, so "Invalid code" matches. The trailing spaces
    // keep "not " from matching words such as "note".
    return listOf("error", "failed", "must", "required", "invalid", "not ", "enter ")
        .any(text::contains)
}
