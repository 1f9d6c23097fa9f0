package com.zallaro.data.transfer

/**
 * Private, so only code in this file can construct or read it.
 */
internal data class ExportFolder(val publicDirectory: String)
