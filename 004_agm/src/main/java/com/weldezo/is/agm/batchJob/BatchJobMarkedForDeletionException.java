package com.weldezo.is.agm.batchJob;

/**
 * The batch job has been asked to be deleted: whoever works on it stops and acknowledges the deletion.
 */
public class BatchJobMarkedForDeletionException extends Exception {

    public BatchJobMarkedForDeletionException(String jobID) {
        super("Batch job " + jobID + " is marked for deletion");
    }
}
