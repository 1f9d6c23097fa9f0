/*
 * Reacts to a readiness flag. On true, it recovers unfinished uploads, refreshes the Telegram
 * profile and drive items, then moves off the Telegram tab to Home.
 */
package com.zallaro

import com.zallaro.ui.navigation.MainTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReadyStateCollector(
    private val viewModel: MainViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // False emissions do nothing, and every true emission repeats the whole sequence.
        if (!value) return
        viewModel.container.uploadCoordinator.recoverUnfinishedUploads()
        viewModel.refreshTelegramProfile()
        viewModel.refreshDriveItems()
        // Updates UI state on Dispatchers.Main, and any tab other than Telegram stays selected.
        withContext(Dispatchers.Main) {
            viewModel._uiState.update { current ->
                if (current.selectedTab == MainTab.Telegram) {
                    current.copy(selectedTab = MainTab.Home)
                } else {
                    current
                }
            }
        }
    }

}
