/*
 * Stores the given Telegram profile in the UI state through an atomic update.
 */
package com.zallaro

import com.zallaro.data.telegram.TelegramProfile

import kotlinx.coroutines.flow.update

private suspend fun MainViewModel.applyTelegramProfile(profile: TelegramProfile) {
    _uiState.update { it.copy(telegramProfile = profile) }
}
