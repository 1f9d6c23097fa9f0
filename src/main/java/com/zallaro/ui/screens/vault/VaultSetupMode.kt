/*
 * Lists the two vault setup modes, Create and Restore, as constants.
 */
package com.zallaro.ui.screens.vault

enum class VaultSetupMode {
    Create,
    Restore
}
