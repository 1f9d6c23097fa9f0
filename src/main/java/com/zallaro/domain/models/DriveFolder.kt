package com.zallaro.domain.models

/**
 * A drive folder; "telegram:saved_messages" is the Saved Messages root.
 */
data class DriveFolder(
    val id: String,
    val name: String
)
