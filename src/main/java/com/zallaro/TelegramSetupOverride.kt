/*
 * Declares two selectable Telegram setup override choices: Phone and Api.
 */
package com.zallaro

enum class TelegramSetupOverride {
    Phone,
    Api
}
