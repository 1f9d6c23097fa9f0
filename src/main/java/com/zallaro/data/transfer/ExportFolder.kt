package com.zallaro.data.transfer

/**
 * Private, so only code in this file can construct or read it.
 */
private data class ExportFolder(val publicDirectory: String)
