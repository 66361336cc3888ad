package com.weldezo.is.agm.batchJob;

import com.weldezo.is.agm.AgmConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the submitted batch jobs of this node, at most batchJobMaxActiveJobs at a time: each job renders
 * its assets that are not done, then merges them, keeping the job's status file up to date. A job marked
 * for deletion stops and is deleted.
 */
public class BatchJobTaskManager {
    private static final Logger LOGGER = Logger.getLogger(BatchJobTaskManager.class.getName());
    private static ExecutorService executor;

    public static synchronized void SetUpBatchJobTaskManager(AgmConfiguration config) {
        executor = Executors.newFixedThreadPool(Math.max(1, config.getBatchJobMaxActiveJobs()));
    }

    public static synchronized void SubmitJob(final String jobID) {
        executor.execute(new Runnable() {
            public void run() {
                RunJob(jobID);
            }
        });
    }

    public static synchronized void ShutdownNow() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private static void RunJob(String jobID) {
        try {
            BatchJobStoreManager.NotifyActive(jobID);
            for (BatchJobAssetRendererTask task : BatchJobStoreManager.GetAllAssetsToBeRendered(jobID)) {
                task.Render();
                Sync(jobID);
            }
            if (BatchJobStoreManager.IsRenderingComplete(jobID)) {
                BatchJobStoreManager.GetAssetToBeMerged(jobID).Render();
                Sync(jobID);
            }
        } catch (BatchJobMarkedForDeletionException e) {
            LOGGER.log(Level.INFO, "Deleting batch job " + jobID);
            BatchJobStoreManager.DeleteJobRequestAcknowledged(jobID);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Batch job " + jobID + " stopped", e);
        }
    }

    private static void Sync(String jobID) throws BatchJobMarkedForDeletionException {
        BatchJobStoreManager.SyncBatchJobDetails(BatchJobStoreManager.GetBatchJobDetails(jobID, "", "", false, false));
    }
}
