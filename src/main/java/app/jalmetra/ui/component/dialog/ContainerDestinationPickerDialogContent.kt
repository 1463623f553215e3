/*
 * Renders the body of a folder-picker dialog in Compose. It holds no state of its own: it reads
 * and writes the caller's MutableState holders, so every change recomposes whatever reads them.
 * The layout has a header, a root-button row, a path bar with browsing tools, a body and an action
 * row. Every navigation click sets currentDir and selectedDestination together and clears query.
 * This class only reads loading and browserEntries and never sets them. On confirm,
 * selectedRecipeDraft turns the chosen root and folder into an updated RecipeDraft, which is
 * passed to onSelect.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.theme.PluviaTheme
import java.io.File

/**
 * currentRoot is a plain constructor value, not state. A root click here updates only
 * currentRootName, and nothing in this class derives currentRoot from that name, so a root becomes
 * usable for breadcrumbs and confirming only once the caller supplies a new instance.
 */
internal class ContainerDestinationPickerDialogContent(
    private val compactHeight: Boolean,
    private val readOnly: Boolean,
    private val roots: List<ResolvedModTargetRoot>,
    private val currentRootName: MutableState<String?>,
    private val currentDir: MutableState<File?>,
    private val selectedDestination: MutableState<File?>,
    private val installNamesById: Map<String, String>,
    private val selectedInstallId: String,
    private val currentRoot: ResolvedModTargetRoot?,
    private val query: MutableState<String>,
    private val showHidden: MutableState<Boolean>,
    private val newFolderName: MutableState<String>,
    private val showNewFolderDialog: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val browserEntries: MutableState<List<DestinationBrowserEntry>>,
    private val onDismiss: () -> Unit,
    private val onSelect: (RecipeDraft) -> Unit,
    private val currentDraft: RecipeDraft,
) {
    /**
     * Declaring invoke as an operator lets a caller render the content by calling the instance
     * like a composable function.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The header padding shrinks from 20dp to 12dp when compactHeight is set, to save
            // vertical space.
            Column(
                modifier = Modifier
                    .padding(if (compactHeight) 12.dp else 20.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // In readOnly mode the dialog only shows contents, so the title switches to the
                // contents string instead of the folder-choice string.
                Text(
                    text = stringResource(
                        if (readOnly) {
                            app.jalmetra.R.string.nexus_destination_contents
                        } else {
                            app.jalmetra.R.string.nexus_destination_folder
                        }
                    ),
                    style = (if(compactHeight) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall),
                )
                // Copying the state into a local lets the null check smart-cast it. The breadcrumb
                // needs both a browsed folder and a resolved root, and otherwise the hint text is
                // shown instead.
                val browsedDir = currentDir.value
                if(browsedDir != null && currentRoot != null) {
                    DestinationBreadcrumb(currentRoot, browsedDir) { destination ->
                        currentDir.value = destination
                        selectedDestination.value = destination
                        query.value = ""
                    }
                } else{
                    Text(
                        text = stringResource(app.jalmetra.R.string.nexus_choose_game_container_location),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The row is skipped entirely when there are no roots. Horizontal scrolling keeps
                // many root buttons on one line instead of squeezing them.
                if(!roots.isEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(
                                rememberScrollState()
                            )
                        ,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each button jumps straight to that root's folder, marks it as the
                        // selection and clears any filter text, just like picking the root from
                        // the list below.
                        for (rootButton in roots) {
                            ThemedOutlinedButton(
                                onClick = {
                                    currentRootName.value = rootButton.type.name
                                    currentDir.value = rootButton.dir
                                    selectedDestination.value = rootButton.dir
                                    query.value = ""
                                },
                                colors = PluviaTheme.outlinedButtonColors(),
                            )
                            {
                                Text(text = rootButton.type.name)
                            }
                        }
                    }
                }
            }
            // The path bar and tools appear only while a folder is being browsed. The path bar is
            // also dropped in compact height. It shows the selection, falling back to the browsed
            // folder.
            if (currentDir.value != null) {
                if (!compactHeight) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            text = (selectedDestination.value ?: currentDir.value)?.absolutePath.orEmpty(),
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                HorizontalDivider()
                // Arguments are positional: query, its setter, the hidden-files flag, its setter,
                // readOnly, then the new-folder action.
                DestinationBrowserTools(
                    compactHeight,
                    query.value,
                    { query.value = it },
                    showHidden.value,
                    { showHidden.value = it },
                    readOnly,
                    {
                        // The name is cleared before the dialog opens, so a previously typed name
                        // never carries over.
                        newFolderName.value = ""
                        showNewFolderDialog.value = true
                    },
                )
                HorizontalDivider()
            }
            // Exactly one body is shown, chosen in this order: a root list when nothing is
            // browsed, then a spinner while loading, then an empty notice, then the entries.
            // weight(1f) makes each body fill the leftover height so the action row stays at the
            // bottom.
            if (currentDir.value == null) {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // LazyColumn keys must be unique, so this list needs each root to have a
                    // distinct type name.
                    items(roots, key = { it.type.name }) { root ->
                        Text(
                            text = root.type.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    currentRootName.value = root.type.name
                                    currentDir.value = root.dir
                                    selectedDestination.value = root.dir
                                    query.value = ""
                                }
                                .padding(horizontal = 20.dp, vertical = if (compactHeight) 8.dp else 12.dp),
                        )
                    }
                }
            } else if (loading.value) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = PluviaTheme.progressColor,
                        strokeWidth = 3.dp,
                    )
                }
            } else if (browserEntries.value.isEmpty()) {
                // The empty notice appears only when a folder is being browsed, loading is false
                // and browserEntries has no items.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.FolderOff,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = stringResource(app.jalmetra.R.string.nexus_destination_folder_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // The key joins the absolute path and the virtual flag, so one path can appear
                    // twice without a key clash. For example, "/c/mods:true" and "/c/mods:false"
                    // are distinct keys.
                    items(
                        browserEntries.value,
                        key = { "${it.file.absolutePath}:${it.virtual}" },
                    ) { entry ->
                        Text(
                            text = entry.file.name,
                            color = if (selectedDestination.value == entry.file) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping an entry both opens it and selects it, so every
                                    // entry is treated as a folder to descend into.
                                    currentDir.value = entry.file
                                    selectedDestination.value = entry.file
                                    query.value = ""
                                }
                                .padding(horizontal = 20.dp, vertical = if (compactHeight) 8.dp else 12.dp),
                        )
                    }
                }
            }
            HorizontalDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = if (compactHeight) 6.dp else 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In readOnly mode there is nothing to cancel, so only an OK button that simply
                // dismisses is shown.
                if (!readOnly) {
                    RingTextButton(onClick = onDismiss) {
                        Text(text = stringResource(android.R.string.cancel))
                    }
                }
                val selectedRoot = currentRoot
                // With no explicit selection, confirming uses the folder currently being browsed.
                val selectedDir = selectedDestination.value ?: currentDir.value
                if (readOnly) {
                    RingButton(
                        onClick = onDismiss,
                        modifier = Modifier.padding(start = 8.dp),
                    ) {
                        Text(text = stringResource(android.R.string.ok))
                    }
                } else if (selectedRoot != null && selectedDir != null) {
                    RingButton(
                        onClick = { onSelect(selectedRecipeDraft(currentDraft, selectedRoot, selectedDir)) },
                        modifier = Modifier.padding(start = 8.dp),
                    ) {
                        Text(text = stringResource(android.R.string.ok))
                    }
                }
            }
        }
    }

    /**
     * Builds the draft returned on confirm. It keeps all other draft fields, storing the root's
     * type name and the folder path relative to that root. For example, root /data/c with folder
     * /data/c/mods/a gives "mods/a", and choosing the root itself gives an empty path. Both sides
     * are canonicalized first, so symlinks or ".." segments do not skew the result.
     */
    private fun selectedRecipeDraft(
        draft: RecipeDraft,
        root: ResolvedModTargetRoot,
        dir: File,
    ): RecipeDraft {
        // Path of the chosen folder relative to its root, with '/' separators; empty on failure
        val relativeTargetDir = kotlin.runCatching {
            // relativeToOrNull returns null only when the two paths cannot be related, such as on
            // different filesystem roots. A folder outside the root on the same filesystem yields
            // ".." segments instead. Replacing the platform separator keeps the stored path in '/'
            // form on every OS.
            dir.canonicalFile.relativeToOrNull(root.dir.canonicalFile)?.path?.replace(File.separatorChar, '/') ?: ""
        }.getOrDefault("")
        // copy leaves the original draft untouched and changes only the two target fields.
        return draft.copy(
            targetRoot = root.type.name,
            targetRelativePath = relativeTargetDir,
        )
    }
}
