/*
 * Tracks the Play Asset Delivery packs still to download. Packs are added by name, prepareToFetch
 * asks the service's AssetPackManager for all of them in one call, and each AssetPackState update
 * stores that pack's byte counts and completion. The totals and isAssetsReady read only the stored
 * tasks, so they are as fresh as the last update for each pack.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The asset packs still to download, with each one's progress.
 */
public class PADDownloadingTasks {
    private static class Task {
        long bytesDownloaded;
        long totalBytesToDownload;
        boolean completed;
    }

    private final PlayAssetDeliveryService m_Service;
    /**
     * Keyed by pack name in insertion order. Adding a name twice replaces its task and resets its
     * progress.
     */
    private final Map<String, Task> m_Tasks = new LinkedHashMap<>();

    public PADDownloadingTasks(PlayAssetDeliveryService service) {
        m_Service = service;
    }

    public void addTask(String assetPackName) {
        m_Tasks.put(assetPackName, new Task());
    }

    /** Asks Play for the tasks' packs. */
    public void prepareToFetch() {
        if (!m_Tasks.isEmpty())
            m_Service.getAssetPackManager().fetch(new ArrayList<>(m_Tasks.keySet()));
    }

    public void updateTaskState(AssetPackState state) {
        Task task = m_Tasks.get(state.name());
        // States for packs that were never added are ignored.
        if (task == null)
            return;
        task.bytesDownloaded = state.bytesDownloaded();
        task.totalBytesToDownload = state.totalBytesToDownload();
        // Completion only ever turns on, so a later state with another status leaves a completed
        // pack counted as ready.
        if (state.status() == AssetPackStatus.COMPLETED)
            task.completed = true;
    }

    public long getTotalBytesDownloaded() {
        // For example, packs at 30 of 100 and 50 of 50 bytes give 80 here and 150 from
        // getTotalBytesToDownload.
        long total = 0;
        for (Task task : m_Tasks.values())
            total += task.bytesDownloaded;
        return total;
    }

    public long getTotalBytesToDownload() {
        long total = 0;
        for (Task task : m_Tasks.values())
            total += task.totalBytesToDownload;
        return total;
    }

    /** True when there is no task or every task has completed. */
    public boolean isAssetsReady() {
        for (Task task : m_Tasks.values())
            if (!task.completed)
                return false;
        return true;
    }
}
