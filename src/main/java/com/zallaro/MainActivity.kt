package com.zallaro

private const val KEY_PENDING_UPLOAD_FOLDER_ID = "pending_upload_folder_id"

private const val KEY_PENDING_SAVE_ITEM_ID = "pending_save_item_id"

/**
 * Each request code must be distinct so each result reaches its own handler.
 */
private const val REQUEST_PICK_UPLOAD = 4101

private const val REQUEST_CREATE_RECOVERY_KIT = 4103

private const val REQUEST_PICK_RECOVERY_KIT = 4104

private const val REQUEST_WRITE_STORAGE_FOR_SAVE = 4105
