/*
 * Decodes a preview image on the IO dispatcher into the produce-state value. A local image URI,
 * when given, is decoded instead of the preview's file, and the record id is reported when that
 * local decode yields no bitmap.
 */
package com.zallaro.ui.screens.preview

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.zallaro.data.transfer.TransferPreview
import com.zallaro.ui.media.decodeScaledBitmap
import com.zallaro.ui.media.decodeScaledBitmapFromUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.loadImagePreview(
    localImageUri: Uri?,
    onLocalPlaybackError: ((String) -> Unit)?,
    preview: TransferPreview,
    context: Context,
    targetImageEdge: Int,
) {
    value = withContext(Dispatchers.IO) {
        when {
            localImageUri != null -> decodeScaledBitmapFromUri(context, localImageUri, targetImageEdge)?.asImageBitmap()
            else -> decodeScaledBitmap(preview.file, targetImageEdge)?.asImageBitmap()
        }
    }
    // Only a failed local URI triggers the callback; a null from the preview file just leaves the
    // value null.
    if (value == null && localImageUri != null) {
        onLocalPlaybackError?.invoke(preview.recordId)
    }
}
