/*
 * Builds display text for a Telegram user from the name fields, falling back to the username and
 * then the phone number when both names are blank.
 */
package com.zallaro.data.telegram

/** User profile information returned by Telegram. */
data class TelegramProfile(
    val id: Long,
    val firstName: String,
    val lastName: String,
    val phoneNumber: String,
    val username: String?
) {
    val displayName: String
        get() = listOf(firstName, lastName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { username?.let { "@$it" } ?: phoneNumber.ifBlank { "Telegram User" } }

    val initials: String
        get() {
            val parts = listOf(firstName, lastName).filter { it.isNotBlank() }
            return when {
                parts.size >= 2 -> "${parts[0].first()}${parts[1].first()}"
                // A single name gives its first two letters, so "Ana" becomes "AN".
                parts.size == 1 -> parts[0].take(2)
                !username.isNullOrBlank() -> username.take(2)
                else -> phoneNumber.takeLast(2)
            }.uppercase()
        }
}
