/*
 * Switches fingerprint unlock, saving the choice and mirroring it into UI state, then returns a
 * status message.
 */
package com.zallaro

internal suspend fun MainViewModel.applyBiometricUnlockEnabled(
    enabled: Boolean,
    vaultPassword: String
): String {
    if (enabled) {
        // If this throws, the setting is neither saved nor shown.
        unlockVaultPasswordOrThrow(vaultPassword)
    }
    container.vaultRepository.setBiometricUnlockEnabled(enabled)
    _uiState.value = _uiState.value.copy(
        biometricUnlockEnabled = enabled
    )
    return if (enabled) "Fingerprint unlock enabled." else "Fingerprint unlock disabled."
}
