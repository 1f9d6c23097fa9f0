/*
 * Builds the home dashboard state from a list of drive items in one pass. from() sorts each item's
 * size into five category totals by the kind string homeMimeKind returns, counts images and videos
 * as media, and collects recent videos and recent files that match the query. It then packs the
 * results into HomeStats, HomeInsight and the HomeCategory list from categoriesFromBytes. Loading
 * is the placeholder for before items arrive, with ready false and every figure zero.
 */
package com.zallaro.ui.screens.home

import androidx.compose.ui.graphics.Color
import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.toReadableBytes

internal data class HomeDashboardData(
    val ready: Boolean,
    val stats: HomeStats,
    val insight: HomeInsight,
    val categories: List<HomeCategory>,
    val recentFiles: List<HomeRecentItem>,
    val recentVideos: List<HomeRecentItem>,
) {
    companion object {
        /**
         * Built once from zeros, categoriesFromBytes still returns all five rows, each with
         * fraction 0, so the category layout keeps its shape while loading.
         */
        val Loading: HomeDashboardData = HomeDashboardData(
            ready = false,
            stats = HomeStats(usedBytes = 0L, fileCount = 0, usedLabel = 0L.toReadableBytes()),
            insight = HomeInsight(fileCount = 0, mediaCount = 0),
            categories = categoriesFromBytes(0L, 0L, 0L, 0L, 0L),
            recentFiles = emptyList(),
            recentVideos = emptyList(),
        )

        fun from(items: List<DriveItem>, query: String): HomeDashboardData {
            var usedBytes = 0L
            var imageBytes = 0L
            var videoBytes = 0L
            var documentBytes = 0L
            var audioBytes = 0L
            var otherBytes = 0L
            var mediaCount = 0
            // The initial capacities use the same limits that are passed to addRecent below.
            val recentFiles = ArrayList<HomeRecentItem>(MAX_HOME_RECENT_FILE_ITEMS)
            val recentVideos = ArrayList<HomeRecentItem>(MAX_HOME_RECENT_VIDEO_ITEMS)
            // Trimmed so that a query of only spaces counts as blank and matches every item.
            val normalizedQuery = query.trim()

            items.forEach { item ->
                val metadata = item.metadata
                // Negative sizes count as zero, so they cannot lower any total.
                val size = metadata.originalSize.coerceAtLeast(0L)
                val kind = homeMimeKind(metadata.mimeType)
                usedBytes += size

                // Only these four kind strings get their own bucket, and any other kind adds to
                // Others.
                when (kind) {
                    "Images" -> {
                        imageBytes += size
                        mediaCount += 1
                    }

                    "Videos" -> {
                        videoBytes += size
                        mediaCount += 1
                        // Videos feed this list whatever the query is.
                        recentVideos.addRecent(item, kind, MAX_HOME_RECENT_VIDEO_ITEMS)
                    }

                    "Documents" -> documentBytes += size
                    "Audio" -> audioBytes += size
                    else -> otherBytes += size
                }

                // Filename and MIME type are matched ignoring case, so the query "PDF" matches
                // "application/pdf". The query filters only recentFiles, and every total and count
                // includes all items.
                val matchesQuery = normalizedQuery.isBlank() ||
                    metadata.originalFilename.contains(normalizedQuery, ignoreCase = true) ||
                    metadata.mimeType.contains(normalizedQuery, ignoreCase = true)
                if (matchesQuery) {
                    recentFiles.addRecent(item, kind, MAX_HOME_RECENT_FILE_ITEMS)
                }
            }

            return HomeDashboardData(
                ready = true,
                stats = HomeStats(
                    usedBytes = usedBytes,
                    fileCount = items.size,
                    usedLabel = usedBytes.toReadableBytes(),
                ),
                insight = HomeInsight(
                    fileCount = items.size,
                    mediaCount = mediaCount,
                ),
                categories = categoriesFromBytes(
                    imageBytes = imageBytes,
                    videoBytes = videoBytes,
                    documentBytes = documentBytes,
                    audioBytes = audioBytes,
                    otherBytes = otherBytes,
                ),
                recentFiles = recentFiles,
                recentVideos = recentVideos,
            )
        }

        /**
         * Returns rows in a fixed order: Images, Videos, Documents, Audio, Others. Each fraction
         * is a share of the sum of the five totals, so 250 image bytes out of 1000 gives 0.25, and
         * the nonzero fractions add up to about 1.
         */
        private fun categoriesFromBytes(
            imageBytes: Long,
            videoBytes: Long,
            documentBytes: Long,
            audioBytes: Long,
            otherBytes: Long,
        ): List<HomeCategory> {
            val totalKnownBytes = imageBytes + videoBytes + documentBytes + audioBytes + otherBytes
            return listOf(
                HomeCategory("Images", imageBytes, imageBytes.toReadableBytes(), imageBytes.fractionOf(totalKnownBytes), Color(0xFF1C8DFF), AppGlyph.Image),
                HomeCategory("Videos", videoBytes, videoBytes.toReadableBytes(), videoBytes.fractionOf(totalKnownBytes), Color(0xFF8B5CF6), AppGlyph.Video),
                HomeCategory("Documents", documentBytes, documentBytes.toReadableBytes(), documentBytes.fractionOf(totalKnownBytes), Color(0xFFFFB331), AppGlyph.File),
                HomeCategory("Audio", audioBytes, audioBytes.toReadableBytes(), audioBytes.fractionOf(totalKnownBytes), Color(0xFF20C997), AppGlyph.Music),
                HomeCategory("Others", otherBytes, otherBytes.toReadableBytes(), otherBytes.fractionOf(totalKnownBytes), Color(0xFF74829D), AppGlyph.Folder),
            )
        }

        /**
         * Returns 0 when either value is zero or less, which avoids dividing by zero for an empty
         * drive. Otherwise the ratio is clamped to 0..1.
         */
        private fun Long.fractionOf(totalBytes: Long): Float =
            if (this <= 0L || totalBytes <= 0L) {
                0f
            } else {
                (toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            }

    }
}
