/*
 * Stores the trimmed phone number as submitted and shows the Telegram tab in one atomic update.
 */
package com.zallaro

import com.zallaro.ui.navigation.MainTab

import kotlinx.coroutines.flow.update

private fun MainViewModel.setTelegramPhone(trimmedPhone: String) {
    _uiState.update {
        it.copy(
            selectedTab = MainTab.Telegram,
            submittedPhoneNumber = trimmedPhone
        )
    }
}
