/*
 * Predicate that is true only when the vault is Unlocked and Telegram auth is Ready.
 */
package com.zallaro

import com.zallaro.data.secure.VaultStatus
import com.zallaro.data.telegram.TelegramAuthState

private class VaultUnlockedTelegramReady : suspend (VaultStatus, TelegramAuthState) -> Boolean {
    override suspend fun invoke(vaultStatus: VaultStatus, telegramState: TelegramAuthState): Boolean =
        vaultStatus is VaultStatus.Unlocked && telegramState == TelegramAuthState.Ready
}
