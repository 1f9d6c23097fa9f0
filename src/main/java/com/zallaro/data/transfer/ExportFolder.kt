package com.zallaro.data.transfer

/**
 * The public folder (an Environment.DIRECTORY_* name) that a saved copy goes to.
 */
internal data class ExportFolder(val publicDirectory: String)
