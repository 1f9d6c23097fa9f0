/*
 * Groups an output directory with an optional thumbnail and an optional playback video.
 */
package com.zallaro.data.transfer

import java.io.File

data class GeneratedVideoDerivatives(
    val outputDir: File,
    val thumbnail: PreviewThumbnail?,
    val playbackVideo: File?,
)
