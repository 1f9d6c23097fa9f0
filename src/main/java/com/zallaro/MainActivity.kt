/*
 * MainActivity hosts the Compose root and turns UI callbacks into Android system interactions:
 * document pickers, the create-document dialog, the storage permission request and the biometric
 * prompt. Each result is passed to MainViewModel. The upload folder and the item awaiting storage
 * permission are kept in fields, and they survive recreation through the saved instance state.
 * Recovery-kit passwords are staged in the view model before a picker opens, and onActivityResult
 * consumes them to export, import or clear. Request codes tie each result back to the action that
 * started it.
 */
package com.zallaro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.ui.ZallaRoRoot
import com.zallaro.ui.theme.ZallaRoTheme


/**
 * Bundle key for pendingUploadFolderId, so a result that arrives after the activity is recreated
 * still knows its target folder.
 */
private const val KEY_PENDING_UPLOAD_FOLDER_ID = "pending_upload_folder_id"

private const val KEY_PENDING_SAVE_ITEM_ID = "pending_save_item_id"

/**
 * Request codes must be distinct, because onActivityResult and onRequestPermissionsResult choose
 * their branch by these values alone.
 */
private const val REQUEST_PICK_UPLOAD = 4101

private const val REQUEST_CREATE_RECOVERY_KIT = 4103

private const val REQUEST_PICK_RECOVERY_KIT = 4104

private const val REQUEST_WRITE_STORAGE_FOR_SAVE = 4105

class MainActivity : ComponentActivity() {
    /**
     * The factory builds MainViewModel from the container of the application object; the cast
     * requires the manifest's application class to be ZallaRoApp.
     */
    private val viewModel: MainViewModel by viewModels {
        viewModelFactory { initializer { MainViewModel((application as ZallaRoApp).container) } }
    }
    /**
     * Set just before the upload picker opens and cleared when its result is handled; null means
     * the upload goes to Saved Messages.
     */
    private var pendingUploadFolderId: String? = null
    /**
     * Record whose decrypted copy waits on the storage permission answer.
     */
    private var pendingSaveItemId: String? = null
    /**
     * Compose state, so the root recomposes when onResume changes availability.
     */
    private var biometricAvailable by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingUploadFolderId = savedInstanceState?.getString(KEY_PENDING_UPLOAD_FOLDER_ID)
        pendingSaveItemId = savedInstanceState?.getString(KEY_PENDING_SAVE_ITEM_ID)
        enableEdgeToEdge()
        setContent {
            ZallaRoTheme {
                ZallaRoRoot(
                    viewModel = viewModel,
                    biometricAvailable = biometricAvailable,
                    onBiometricUnlock = ::showBiometricPrompt,
                    onPickUploadFile = { folderId ->
                        pendingUploadFolderId = folderId ?: DriveFolderIds.SAVED_MESSAGES
                        pickDocument(REQUEST_PICK_UPLOAD, multiple = true)
                    },
                    onPickSaveDestination = { recordId, _, _ -> saveDecryptedCopy(recordId) },
                    onPreviewFile = viewModel::previewFile,
                    onPickRecoveryKitExport = { recoveryPassword, vaultPassword ->
                        viewModel.prepareRecoveryKitExport(recoveryPassword, vaultPassword)
                        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/json").putExtra(Intent.EXTRA_TITLE, "recovery-kit.json")
                        startActivityForResult(intent, REQUEST_CREATE_RECOVERY_KIT)
                    },
                    onPickRecoveryKitImport = { recoveryPassword, newVaultPassword ->
                        viewModel.prepareRecoveryKitImport(recoveryPassword, newVaultPassword)
                        pickDocument(REQUEST_PICK_RECOVERY_KIT, multiple = false)
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The check is repeated on every resume, because enrollment can change while the app is in
        // the background. Below Android R the result is always false, and weak biometrics count as
        // available.
        biometricAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            getSystemService(BiometricManager::class.java)
                ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PENDING_UPLOAD_FOLDER_ID, pendingUploadFolderId)
        outState.putString(KEY_PENDING_SAVE_ITEM_ID, pendingSaveItemId)
    }

    private fun pickDocument(requestCode: Int, multiple: Boolean) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        startActivityForResult(intent, requestCode)
    }

    /** Below Android 10 the app folder is a public folder, which needs the storage permission. */
    private fun saveDecryptedCopy(recordId: String) {
        // On API 28 without the permission, the id is stored and the permission is requested, and
        // the save resumes in onRequestPermissionsResult. On API 29 and above, or once granted, it
        // saves directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingSaveItemId = recordId
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_STORAGE_FOR_SAVE)
        } else {
            viewModel.saveDecryptedCopyToAppFolder(recordId)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_WRITE_STORAGE_FOR_SAVE) return
        val recordId = pendingSaveItemId ?: return
        // Cleared before the grant is checked, so neither outcome leaves a stale id behind.
        pendingSaveItemId = null
        // An empty grant array, as when the request is interrupted, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            viewModel.saveDecryptedCopyToAppFolder(recordId)
        } else {
            viewModel.reportMessage("Allow storage permission to save a decrypted copy.")
        }
    }

    private fun showBiometricPrompt() {
        // The negative button needs a listener but does nothing extra; the user returns to
        // password entry.
        BiometricPrompt.Builder(this)
            .setTitle("Unlock vault")
            .setNegativeButton("Use password", mainExecutor) { _, _ -> }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Only full success unlocks; single failed attempts are not handled here.
                    viewModel.unlockWithBiometric()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // A user cancel stays silent, and any other error text is shown as a message.
                    if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) viewModel.reportMessage(errString.toString())
                }
            })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The uri is null whenever the picker was cancelled or returned no data.
        val uri: Uri? = data?.data.takeIf { resultCode == RESULT_OK }
        when (requestCode) {
            REQUEST_PICK_UPLOAD -> {
                // The folder is read and cleared before the early return, so a cancelled pick
                // cannot leak its folder into the next one.
                val folderId = pendingUploadFolderId ?: DriveFolderIds.SAVED_MESSAGES
                pendingUploadFolderId = null
                if (resultCode != RESULT_OK || data == null) return
                // A multi-select result lists files in clipData and may also set data.data. Both
                // sources are merged and distinct() drops repeats, so picking three files yields
                // exactly three uploads.
                val clipUris = data.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri } }.orEmpty()
                val uris = (listOfNotNull(data.data) + clipUris).distinct()
                // Queued uploads reopen their source after a restart, so the read grant must persist.
                uris.forEach { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                viewModel.uploadMany(uris, folderId)
            }
            REQUEST_CREATE_RECOVERY_KIT -> {
                // Staged passwords are consumed whether or not a file was chosen. Without both a
                // uri and the pair, the pending export is cleared instead.
                val pending = viewModel.consumePendingRecoveryKitExport()
                if (uri != null && pending != null) viewModel.exportRecoveryKit(uri, pending.first, pending.second)
                else viewModel.clearPendingRecoveryKitExport()
            }
            REQUEST_PICK_RECOVERY_KIT -> {
                // Mirrors the export branch: the pair staged by prepareRecoveryKitImport is used
                // only with a picked file, and is cleared otherwise.
                val pending = viewModel.consumePendingRecoveryKitImport()
                if (uri != null && pending != null) viewModel.importRecoveryKit(uri, pending.first, pending.second)
                else viewModel.clearPendingRecoveryKitImport()
            }
        }
    }
}
