package com.zallaro.data.transfer

import com.zallaro.domain.models.EncryptedDriveRecord
import java.io.File
import kotlin.jvm.internal.Ref

// Holds the values captured by the two-argument callback of encryptAndUpload and forwards each call to its body.
class EncryptAndUploadSyntheticLambda0(
    private val file: File,
    private val fileLength: Long,
    private val items: List<*>,
    private val record: EncryptedDriveRecord,
    private val counter: Ref.LongRef,
    private val secondCounter: Ref.LongRef,
    private val total: Long,
    private val thirdCounter: Ref.LongRef,
    private val callback: Function1<*, *>,
    private val metadata: PickedDocumentMetadata,
    private val indexCounter: Ref.IntRef
) : (Long, Long) -> Any? {
    /**
     * The counters are shared Ref holders, so any change made through them lasts between calls and
     * is seen by every holder of the same Ref.
     */
    override fun invoke(first: Long, second: Long): Any? {
        return TransferRepository.handleEncryptAndUploadProgress(
            file, fileLength, items, record, counter, secondCounter, total, thirdCounter,
            callback, metadata, indexCounter, first, second
        )
    }
}
