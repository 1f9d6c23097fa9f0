/*
 * Drives TelegramSetupScreen through its sign-in steps. show composes the screen with an auth
 * state, an optional setup override and the submitted phone number, and wires every callback to
 * append a tag to calls, which each test compares at the end. With the same NeedsApiCredentials
 * state, the Phone override yields the phone form and the Api override the credentials form.
 * Buttons are scrolled into view before each click, and the last test swaps the auth state through
 * a mutable state to check that the screen shows the new error.
 */
package com.zallaro.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.zallaro.TelegramSetupOverride
import com.zallaro.data.telegram.TelegramAuthState
import com.zallaro.ui.screens.login.TelegramSetupScreen
import com.zallaro.ui.theme.ZallaRoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h1600dp")
class TelegramSetupScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val calls = mutableListOf<String>()

    private fun show(authState: TelegramAuthState, override: TelegramSetupOverride? = null, phone: String = "") = compose.setContent {
        ZallaRoTheme {
            TelegramSetupScreen(
                busy = false, authState = authState, apiConfigured = false, submittedPhoneNumber = phone, setupOverride = override,
                onSubmitApi = { id, hash -> calls += "api:$id/$hash" }, onSubmitPhone = { calls += "phone:$it" },
                onSubmitOtp = { calls += "otp:$it" }, onResendOtp = { calls += "resend" }, onSubmitTwoFactor = { calls += "2fa:$it" },
                onEditPhoneNumber = { calls += "edit-phone" },
            )
        }
    }

    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    @Test
    fun phoneStepSubmitsTheNumberWithItsCountryCode() {
        show(TelegramAuthState.NeedsApiCredentials, TelegramSetupOverride.Phone)
        // Typed without a prefix, the number reaches onSubmitPhone as +919876543210, so the form
        // adds the +91 country code.
        type(0, "9876543210")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        assertEquals(listOf("phone:+919876543210"), calls)
    }

    @Test
    fun apiStepSubmitsIdAndHashAndOffersPhoneEdit() {
        show(TelegramAuthState.NeedsApiCredentials, TelegramSetupOverride.Api, phone = "+919876543210")
        // Field 0 is the API id and field 1 the hash, passed to onSubmitApi in that order.
        type(0, "12345")
        type(1, "abcdef0123")
        compose.onNodeWithText("Save API Credentials").performScrollTo().performClick()
        compose.onNodeWithText("Edit").performScrollTo().performClick()
        assertEquals(listOf("api:12345/abcdef0123", "edit-phone"), calls)
    }

    @Test
    fun otpStepSubmitsTheCodeOrAsksForANewOne() {
        // No override: NeedsOtpCode alone selects the code step, and its prompt names the
        // submitted number.
        show(TelegramAuthState.NeedsOtpCode, phone = "+919876543210")
        compose.onNodeWithText("Telegram sent a code to +919876543210.").assertExists()
        type(0, "24680")
        compose.onNodeWithText("Verify").performScrollTo().performClick()
        compose.onNodeWithText("Resend code").performScrollTo().performClick()
        assertEquals(listOf("otp:24680", "resend"), calls)
    }

    @Test
    fun twoFactorStepSubmitsThePassword() {
        show(TelegramAuthState.NeedsTwoFactorPassword)
        type(0, "cloud-pw")
        // The two-factor step's button shares the Continue label with the phone step.
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        assertEquals(listOf("2fa:cloud-pw"), calls)
    }

    @Test
    fun unavailableRuntimeAndAuthErrorsAreShown() {
        // Read as state.value inside setContent, so writing it later recomposes the screen with
        // the new state.
        val state = mutableStateOf<TelegramAuthState>(TelegramAuthState.Unavailable("tdjni missing"))
        compose.setContent {
            ZallaRoTheme {
                // onResendOtp and onEditPhoneNumber are left out here, so they have defaults.
                TelegramSetupScreen(busy = false, authState = state.value, apiConfigured = true, submittedPhoneNumber = "+919876543210",
                    onSubmitApi = { _, _ -> }, onSubmitPhone = {}, onSubmitOtp = {}, onSubmitTwoFactor = {})
            }
        }
        compose.onNodeWithText("tdjni missing").assertExists()
        state.value = TelegramAuthState.Error("Invalid phone code")
        compose.onNodeWithText("Invalid phone code").performScrollTo().assertExists()
    }
}
