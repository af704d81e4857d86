/*
 * Maps each player load state to the model's remote avatar URL, which may be null, and emits it to
 * the wrapped downstream collector.
 */
package com.fenrenor.app.ui

import com.fenrenor.app.network.Player
import kotlinx.coroutines.flow.FlowCollector

internal class DashboardViewModelAvatarUrlCollector(
    private val collector: FlowCollector<String?>,
    private val model: DashboardViewModel
) : FlowCollector<LoadState<Player>> {

    override suspend fun emit(value: LoadState<Player>) {
        collector.emit(model.remoteAvatarUrlOf(value))
    }
}
