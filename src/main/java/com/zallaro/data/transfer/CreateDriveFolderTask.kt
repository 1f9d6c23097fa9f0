/*
 * Normalizes a folder name, then returns a saved folder whose name matches it ignoring case, or
 * else saves and returns a new folder.
 */
package com.zallaro.data.transfer

import com.zallaro.domain.models.DriveFolder

class CreateDriveFolderTask(
    private val name: String,
    private val repository: TransferRepository
) {
    fun execute(): DriveFolder {
        // Collapses whitespace runs to one space and caps the length at 48 characters, so "  My
        // Docs " becomes "My Docs".
        val cleanName = name.trim().replace(Regex("\\s+"), " ").take(48)
        require(cleanName.isNotBlank()) { "Folder name is required." }
        val existing = repository.loadSavedFolders()
        val match = existing.firstOrNull { it.name.equals(cleanName, ignoreCase = true) }
        if (match != null) return match

        val folder = DriveFolder(repository.folderIdForName(cleanName, existing), cleanName)
        repository.saveFolders(existing + folder)
        return folder
    }
}
