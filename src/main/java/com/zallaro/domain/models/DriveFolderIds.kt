/*
 * Holds one fixed folder identifier for saved messages as a compile-time constant.
 */
package com.zallaro.domain.models

object DriveFolderIds {
    const val SAVED_MESSAGES = "telegram:saved_messages"
}
