/*
 * Selects the Telegram tab, keeping every other UI state field as is.
 */
package com.zallaro

import com.zallaro.ui.navigation.MainTab

private fun MainViewModel.selectTelegramTab() {
    _uiState.value = _uiState.value.copy(selectedTab = MainTab.Telegram)
}
