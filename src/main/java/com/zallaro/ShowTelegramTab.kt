/*
 * Switches the selected main tab to Telegram, leaving all other UI state unchanged.
 */
package com.zallaro

import com.zallaro.ui.navigation.MainTab

import kotlinx.coroutines.flow.update

internal fun MainViewModel.showTelegramTab() {
    _uiState.update {
        it.copy(
            selectedTab = MainTab.Telegram,
        )
    }
}
