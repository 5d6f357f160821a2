package com.dortelix.valmerex

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import java.util.UUID

/**
 * Observes the upload work LiveData between start and stop and hands each WorkInfo of a tracked
 * id to onWorkInfo. An id is forgotten once its work is finished, so a finished upload is reported
 * once.
 */
class UploadWorkObserver(
    private val liveData: LiveData<List<WorkInfo>>,
    private val onWorkInfo: (WorkInfo) -> Unit,
) {
    private val trackedIds = mutableSetOf<UUID>()
    private var observing = false
    private val observer = Observer<List<WorkInfo>> { infos ->
        infos.filter { it.id in trackedIds }.forEach { info ->
            if (info.state.isFinished) trackedIds.remove(info.id)
            onWorkInfo(info)
        }
    }

    fun start() {
        if (observing) return
        observing = true
        liveData.observeForever(observer)
    }

    fun stop() {
        if (!observing) return
        observing = false
        liveData.removeObserver(observer)
    }

    fun track(id: UUID) {
        trackedIds.add(id)
    }
}
