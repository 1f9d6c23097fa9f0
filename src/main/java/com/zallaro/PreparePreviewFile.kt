/*
 * Delegates preview preparation for a record id to the transfer repository.
 */
package com.zallaro

import com.zallaro.data.transfer.TransferPreview

internal suspend fun MainViewModel.preparePreviewFile(recordId: String): TransferPreview {
    return container.transferRepository.preparePreviewFile(recordId)
}
