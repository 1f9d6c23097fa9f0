/*
 * Shows a drive browser in two modes: a root list of folder cards, or the files of one opened
 * folder. Which mode is shown depends only on whether the saved folder id matches a card. The main
 * screen derives folder cards, the visible folders and the sorted file list from the incoming
 * items and its own saved search, folder and sort state. It passes those results to the private
 * row, header and empty-state composables. User actions leave the screen only through the callback
 * parameters. The helper buildFolderCards groups items by folder id and gives each folder its
 * count, total size and a cycling accent color.
 */
package com.zallaro.ui.screens.drive

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.data.transfer.TransferProgress
import com.zallaro.domain.models.DriveFolder
import com.zallaro.domain.models.DriveFolderIds
import com.zallaro.domain.models.DriveItem
import com.zallaro.ui.components.AppCard
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.AppScreenHeader
import com.zallaro.ui.components.FileTypeThumb
import com.zallaro.ui.components.HeaderIconButton
import com.zallaro.ui.components.IconBubble
import com.zallaro.ui.components.NameInputDialog
import com.zallaro.ui.components.SoftIconBubble
import com.zallaro.ui.components.TelegramTextField
import com.zallaro.ui.components.mimeKind
import com.zallaro.ui.components.toReadableBytes
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramSurface
import com.zallaro.ui.theme.telegramSurfaceRaised
import com.zallaro.ui.theme.telegramText

/**
 * Stateless toward its data: items, folders and busy flags come from the caller, and every change
 * (upload, create, save, preview) is reported through a callback. Only navigation, search text,
 * sort choice and the dialog flag live here.
 */
@Composable
fun DriveHomeScreen(
    busy: Boolean,
    telegramReady: Boolean,
    items: List<DriveItem>,
    folders: List<DriveFolder>,
    uploadProgress: TransferProgress?,
    onPickUploadFile: (String) -> Unit,
    onCreateFolder: (String) -> Unit,
    onPickSaveDestination: (itemId: String, filename: String, mimeType: String) -> Unit,
    onPreviewFile: (itemId: String) -> Unit,
    onTelegramSetupRequired: () -> Unit,
    onOpenSettings: () -> Unit,
    contentPadding: PaddingValues = PaddingValues()
) {
    // Holds the search text for whichever mode is showing; it filters folder names at the root and
    // filenames or MIME types inside a folder. It is cleared whenever a folder is opened or left,
    // so one mode's search never carries into the other.
    var query by rememberSaveable { mutableStateOf("") }
    // A null id means the root folder list is shown; a non-null id that matches no card is reset
    // to null by the effect below.
    var selectedFolderId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedSort by rememberSaveable { mutableStateOf(FileSort.DateModified) }
    // Uses plain remember rather than rememberSaveable, so an open create-folder dialog is not
    // restored after the activity is recreated.
    var showCreateFolderDialog by remember { mutableStateOf(false) }
    // Rebuilt only when the folders or items lists change. Every other derived value below depends
    // on it, so keys must stay in this order of derivation.
    val folderCards = remember(folders, items) {
        buildFolderCards(folders = folders, items = items)
    }
    // Null both at the root and when the saved id no longer matches any card, for example after
    // the folder was deleted upstream.
    val selectedFolder = remember(folderCards, selectedFolderId) {
        folderCards.firstOrNull { it.folder.id == selectedFolderId }
    }
    // Inside a folder the folder list is not rendered, so no filtering work is done there.
    val visibleFolders = remember(folderCards, query, selectedFolderId) {
        if (selectedFolderId != null) {
            emptyList()
        } else {
            folderCards.filter { folderCard ->
                query.isBlank() || folderCard.folder.name.contains(query, ignoreCase = true)
            }
        }
    }
    // Returns an empty list at the root. Inside a folder it keeps items whose folder id matches,
    // treating a blank id as Saved Messages, then applies the search to filename or MIME type. For
    // example, the query "pdf" keeps "notes.txt" if its MIME type is "application/pdf". Sorting
    // happens last, on the already filtered list.
    val sortedFolderItems = remember(items, selectedFolder, query, selectedSort) {
        val folder = selectedFolder ?: return@remember emptyList()
        items
            .asSequence()
            .filter { item ->
                item.metadata.folderId.ifBlank { DriveFolderIds.SAVED_MESSAGES } == folder.folder.id
            }
            .filter { item ->
                query.isBlank() ||
                    item.metadata.originalFilename.contains(query, ignoreCase = true) ||
                    item.metadata.mimeType.contains(query, ignoreCase = true)
            }.toList().sortedWith(selectedSort.comparator)
    }

    // Leave a folder that no longer exists
    LaunchedEffect(folderCards, selectedFolderId) {
        // Both conditions are needed: a null id is the normal root state and must not be touched.
        // Because buildFolderCards always adds Saved Messages when the folder list is empty, that
        // folder id keeps resolving even when no folders exist.
        if (selectedFolderId != null && selectedFolder == null) {
            selectedFolderId = null
        }
    }

    // Submitting closes the dialog right after calling onCreateFolder, without waiting for the
    // creation to finish; the busy flag only disables the dialog while the caller reports work in
    // progress.
    if (showCreateFolderDialog) {
        NameInputDialog(
            title = "Create folder",
            label = "Folder name",
            busy = busy,
            onDismiss = { showCreateFolderDialog = false },
            onSubmit = { name ->
                onCreateFolder(name)
                showCreateFolderDialog = false
            }
        )
    }

    // Only the bottom of contentPadding is added, on top of a fixed 16.dp; its start, top and end
    // values are ignored because this list sets its own side and top padding.
    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 10.dp,
            end = 16.dp,
            bottom = 16.dp + contentPadding.calculateBottomPadding()
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header's back action also clears the query so the root list is not filtered by the
        // last in-folder search. Upload is offered only inside a folder, where selectedFolder is
        // non-null. If Telegram is not ready, the setup callback runs instead of the file picker.
        item {
            FilesHeader(
                folder = selectedFolder,
                totalFolders = folderCards.size,
                folderItems = sortedFolderItems,
                onBack = {
                    selectedFolderId = null
                    query = ""
                },
                onCreateFolder = { showCreateFolderDialog = true },
                onUpload = {
                    if (telegramReady) selectedFolder?.let { onPickUploadFile(it.folder.id) } else onTelegramSetupRequired()
                }
            )
        }
        // The field is disabled while busy, but the query it holds keeps filtering the lists.
        item {
            SearchPanel(
                query = query,
                enabled = !busy,
                inFolder = selectedFolder != null,
                folderName = selectedFolder?.folder?.name,
                onQueryChanged = { query = it }
            )
        }
        // selectedFolder is a local val, so in the else branch below the compiler smart-casts it
        // to non-null, which lets EmptyFolderFiles read its name directly.
        if (selectedFolder == null) {
            item {
                Text(
                    text = "Folders",
                    color = telegramText,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // An empty result covers both a search with no matches and having no cards at all;
            // hasQuery tells EmptyFolderList which message to show.
            if (visibleFolders.isEmpty()) {
                item {
                    EmptyFolderList(
                        hasQuery = query.isNotBlank(),
                        onCreateFolder = { showCreateFolderDialog = true }
                    )
                }
            } else {
                // Folder ids serve as LazyColumn keys, so they must be unique within the list, or
                // the lazy layout fails at runtime.
                items(visibleFolders, key = { it.folder.id }) { folderCard ->
                    FolderListRow(
                        model = folderCard,
                        onOpen = {
                            selectedFolderId = folderCard.folder.id
                            query = ""
                        }
                    )
                }
            }
        } else {
            // The sort chips only appear inside a folder; at the root the folder cards keep their
            // incoming order.
            item {
                SortSelector(
                    selectedSort = selectedSort,
                    onSelect = { selectedSort = it }
                )
            }
            if (sortedFolderItems.isEmpty()) {
                item {
                    EmptyFolderFiles(
                        folderName = selectedFolder.folder.name,
                        hasQuery = query.isNotBlank()
                    )
                }
            } else {
                // Item ids are keys here and must be unique among the files of the open folder.
                items(sortedFolderItems, key = { it.id }) { item ->
                    FileManagerRow(
                        item = item,
                        busy = busy,
                        onSave = {
                            onPickSaveDestination(item.id, item.metadata.originalFilename, item.metadata.mimeType)
                        },
                        onPreview = { onPreviewFile(item.id) }
                    )
                }
            }
        }
    }
}

/**
 * In folder mode the subtitle counts and sums folderItems, which is already filtered by the
 * search, so it describes the current results rather than the whole folder. Negative sizes count
 * as zero: sizes 1000, -1 and 500 give 1500 bytes.
 */
@Composable
private fun FilesHeader(
    folder: FolderCardModel?,
    totalFolders: Int,
    folderItems: List<DriveItem>,
    onBack: () -> Unit,
    onCreateFolder: () -> Unit,
    onUpload: () -> Unit
) {
    val usedBytes = folderItems.sumOf { it.metadata.originalSize.coerceAtLeast(0L) }
    AppScreenHeader(
        title = folder?.folder?.name ?: "My Files",
        subtitle = if (folder == null) {
            "$totalFolders folders"
        } else {
            "${folderItems.size} files - ${usedBytes.toReadableBytes()}"
        },
        large = folder == null,
        backIcon = if (folder == null) null else AppGlyph.Back,
        onBack = onBack,
        actions = if (folder == null) {
            {
                // At the root, the only action is creating a folder; inside a folder it is
                // replaced by upload, so the two actions never appear together.
                HeaderIconButton(
                    icon = AppGlyph.Plus,
                    label = "New folder",
                    onClick = onCreateFolder,
                    containerColor = telegramPrimary
                )
            }
        } else {
            { HeaderIconButton(icon = AppGlyph.Upload, label = "Upload", onClick = onUpload, containerColor = telegramPrimary) }
        }
    )
}

/**
 * The label names the open folder when inFolder is true. folderName is only read in that case,
 * since the caller passes a non-null name exactly when a folder is selected.
 */
@Composable
private fun SearchPanel(
    query: String,
    enabled: Boolean,
    inFolder: Boolean,
    folderName: String?,
    onQueryChanged: (String) -> Unit
) {
    AppCard(cornerRadius = 16.dp, elevated = false) {
        TelegramTextField(
            value = query,
            onValueChange = onQueryChanged,
            label = if (inFolder) "Search $folderName..." else "Search folders...",
            enabled = enabled,
            modifier = Modifier.padding(8.dp)
        )
    }
}

/**
 * The whole row is one click target that opens the folder; the caller also clears the search when
 * it does.
 */
@Composable
private fun FolderListRow(model: FolderCardModel, onOpen: () -> Unit) {
    Surface(
        onClick = onOpen,
        shape = RoundedCornerShape(16.dp),
        color = telegramSurface,
        border = BorderStroke(1.dp, telegramBorder)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tint is the card's cycled accent color from buildFolderCards, so neighboring
            // folders get different colors.
            SoftIconBubble(
                glyph = AppGlyph.Folder,
                tint = model.color,
                modifier = Modifier.size(46.dp),
                iconSize = 26.dp,
                cornerRadius = 15.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = model.folder.name,
                    color = telegramText,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall
                )
                // Count and size come from buildFolderCards over all items, so unlike the
                // in-folder header they ignore the current search.
                Text(
                    text = "${model.count} files - ${model.bytes.toReadableBytes()}",
                    color = telegramSubtext,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            AppIcon(
                glyph = AppGlyph.ChevronRight,
                tint = telegramSubtext,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

/**
 * Tapping the row body previews the file, and the nested Save button asks for a save destination;
 * busy disables both, so neither action can start while other work runs.
 */
@Composable
private fun FileManagerRow(
    item: DriveItem,
    busy: Boolean,
    onSave: () -> Unit,
    onPreview: () -> Unit
) {
    Surface(
        onClick = onPreview,
        enabled = !busy,
        shape = RoundedCornerShape(16.dp),
        color = telegramSurface,
        border = BorderStroke(1.dp, telegramBorder)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FileTypeThumb(
                mimeType = item.metadata.mimeType,
                filename = item.metadata.originalFilename,
                modifier = Modifier.size(48.dp)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = item.metadata.originalFilename,
                    color = telegramText,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = "${item.metadata.originalSize.toReadableBytes()} - ${item.metadata.mimeType.mimeKind()}",
                    color = telegramSubtext,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The inner clickable Surface consumes its own taps, so pressing Save does not also
            // trigger the row's preview.
            Surface(
                onClick = onSave,
                enabled = !busy,
                shape = CircleShape,
                color = telegramSurfaceRaised
            ) {
                Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(AppGlyph.Download, telegramPrimary, Modifier.size(18.dp))
                    Text(text = "Save", color = telegramPrimary, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

@Composable
private fun SortSelector(selectedSort: FileSort, onSelect: (FileSort) -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // One chip is drawn per FileSort entry, in declaration order, and only the chip equal to
        // selectedSort is highlighted.
        FileSort.entries.forEach { sort ->
            val selected = sort == selectedSort
            // The selected chip uses a faint primary fill (10% alpha) and a slightly stronger
            // border (22% alpha); the rest stay transparent with the regular border.
            Surface(
                onClick = { onSelect(sort) },
                shape = RoundedCornerShape(12.dp),
                color = if (selected) telegramPrimary.copy(alpha = 0.10f) else Color.Transparent,
                border = BorderStroke(
                    1.dp,
                    if (selected) telegramPrimary.copy(alpha = 0.22f) else telegramBorder
                )
            ) {
                Text(
                    text = sort.label,
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
                    color = if (selected) telegramPrimary else telegramSubtext,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Shows "No folders found" when a search is active and otherwise an invitation to create the first
 * folder.
 */
@Composable
private fun EmptyFolderList(hasQuery: Boolean, onCreateFolder: () -> Unit) {
    AppCard(cornerRadius = 18.dp, elevated = false) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            IconBubble(
                glyph = AppGlyph.Folder,
                tint = telegramPrimary,
                modifier = Modifier.size(58.dp),
                iconSize = 30.dp,
                cornerRadius = 19.dp
            )
            Text(
                text = if (hasQuery) "No folders found" else "No folders yet",
                color = telegramText,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium
            )
            // The create button is hidden during a search, because an empty result there means no
            // names matched, not that no folders exist.
            if (!hasQuery) {
                Surface(
                    onClick = onCreateFolder,
                    shape = RoundedCornerShape(14.dp),
                    color = telegramPrimary
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AppIcon(AppGlyph.Plus, Color.White, Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Create folder",
                            color = Color.White,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}

/**
 * Chooses between a no-match message and an empty-folder message from hasQuery. The folder name is
 * shown only in the second case.
 */
@Composable
private fun EmptyFolderFiles(folderName: String, hasQuery: Boolean) {
    AppCard(cornerRadius = 18.dp, elevated = false) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            IconBubble(
                glyph = AppGlyph.File,
                tint = telegramPrimary,
                modifier = Modifier.size(56.dp),
                iconSize = 28.dp,
                cornerRadius = 18.dp
            )
            Text(
                text = if (hasQuery) "No files found" else "$folderName is empty",
                color = telegramText,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = if (hasQuery) "Try a different search." else "Files saved to this folder will appear here.",
                color = telegramSubtext,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Makes one card per folder, in input order, scanning the whole item list once per folder. An item
 * whose folder id matches no folder, and is not blank, is counted on no card.
 */
private fun buildFolderCards(folders: List<DriveFolder>, items: List<DriveItem>): List<FolderCardModel> {
    // With no folders at all, a single Saved Messages folder stands in, so blank-folder items
    // still have a card and the root list is never empty from this source.
    val visibleFolders = folders.ifEmpty {
        listOf(DriveFolder(id = DriveFolderIds.SAVED_MESSAGES, name = "Saved Messages"))
    }
    // Five accent colors reused in a cycle by list position.
    val colors = listOf(
        Color(0xFF1C8DFF),
        Color(0xFF20C997),
        Color(0xFF8B5CF6),
        Color(0xFFFFB331),
        Color(0xFFEC4899)
    )

    // An item is counted under exactly one folder, the one whose id equals its folder id, or Saved
    // Messages when that id is blank.
    return visibleFolders.mapIndexed { index, folder ->
        // Items without a folder belong to Saved Messages
        val folderItems = items.filter { item ->
            item.metadata.folderId.ifBlank { DriveFolderIds.SAVED_MESSAGES } == folder.id
        }
        // Colors wrap by index modulo five: the sixth folder (index 5) gets the first color again,
        // and index 6 gets the second. Negative sizes are clamped to zero before summing, as in
        // the header.
        FolderCardModel(
            folder = folder,
            count = folderItems.size,
            bytes = folderItems.sumOf { it.metadata.originalSize.coerceAtLeast(0) },
            color = colors[index % colors.size]
        )
    }
}
