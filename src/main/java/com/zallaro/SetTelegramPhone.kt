package com.zallaro

import com.zallaro.ui.navigation.MainTab

import kotlinx.coroutines.flow.update

private fun MainViewModel.setTelegramPhone(trimmedPhone: String) {
    // Storing the phone also switches to the Telegram tab in one update.
    localState.update {
        it.copy(
            selectedTab = MainTab.Telegram,
            telegramPhoneNumber = trimmedPhone
        )
    }
}
