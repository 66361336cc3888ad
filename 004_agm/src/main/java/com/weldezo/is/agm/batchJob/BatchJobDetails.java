package com.weldezo.is.agm.batchJob;

import com.weldezo.is.agm.server.FXGConfig;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * One batch job: its FXG assets, each rendered to a PDF in the job's temp folder, and the merge of the
 * rendered PDFs (asset serial number 0) into the job's final PDF. It is kept in the status file, so it
 * moves to another node when that node takes the job over.
 */
public class BatchJobDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(BatchJobDetails.class.getName());

    public enum JobStatus {
        Invalid,
        Submitted,
        InProgress,
        Merging,
        CompletedWithSuccess,
        CompletedWithFailure,
        MarkedForDeletion,
        Deleted
    }

    public enum AssetStatus {
        Waiting,
        Requested,
        Successful,
        Failed
    }

    /**
     * One FXG asset of the job (or, with serial number 0, the merge), its state and its last failure.
     */
    public static class Asset implements Serializable {
        private static final long serialVersionUID = 1L;
        final int serialNumber;
        final String source;
        final String query;
        AssetStatus status = AssetStatus.Waiting;
        int tries;
        long errorCode;
        String errorMessage;

        public Asset(int serialNumber, String source, String query) {
            this.serialNumber = serialNumber;
            this.source = source;
            this.query = query;
        }

        public int getSerialNumber() {
            return serialNumber;
        }

        public String getSource() {
            return source;
        }

        public AssetStatus getStatus() {
            return status;
        }

        public int getTries() {
            return tries;
        }

        public long getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    private final String jobID;
    private final String errorMessage;
    private final Vector<Asset> assets;
    private final Asset merge = new Asset(0, "", "");
    private JobStatus status;
    private String tempFolderPath = "";
    private String finalFolderPath = "";
    private String finalURLPath = "";
    private String url = "";
    private long lastActiveTime = System.currentTimeMillis();
    private long takeOverRequestTime;
    private boolean deleteAcknowledged;

    /**
     * A job that could not be made or found; the status XML reports the message.
     */
    public BatchJobDetails(String errorMsg) {
        this.jobID = "";
        this.errorMessage = errorMsg;
        this.assets = new Vector<Asset>();
        this.status = JobStatus.Invalid;
    }

    public BatchJobDetails(String jobID, Vector<Asset> assets) {
        this.jobID = jobID;
        this.errorMessage = null;
        this.assets = assets;
        this.status = JobStatus.Submitted;
    }

    public String GetJobID() {
        return jobID;
    }

    public synchronized JobStatus GetJobStatus() {
        return status;
    }

    public String GetErrorMessage() {
        return errorMessage;
    }

    public synchronized Vector<Asset> GetAssets() {
        return new Vector<Asset>(assets);
    }

    public synchronized String GetFinalFileLocation() {
        return finalFolderPath + "/" + jobID + ".pdf";
    }

    public synchronized String GetFinalFileURL() {
        return finalURLPath + "/" + jobID + ".pdf";
    }

    public synchronized String GetTempFolderPath() {
        return tempFolderPath;
    }

    public synchronized String GetURL() {
        return url;
    }

    public synchronized long GetLastActiveTime() {
        return lastActiveTime;
    }

    public synchronized long GetTakeOverRequestTime() {
        return takeOverRequestTime;
    }

    /**
     * Sets the folders of this node for the job's files and the URL of the node that serves it.
     */
    public synchronized void SetConfigurableItems(String tempFolderPath, String finalFolderPath, String finalURLPath, String url) {
        this.tempFolderPath = tempFolderPath;
        this.finalFolderPath = finalFolderPath;
        this.finalURLPath = finalURLPath;
        this.url = url;
    }

    public synchronized void NotifyAssetRequested(int assetSerialNumber) throws BatchJobMarkedForDeletionException {
        NotifyActive();
        GetAsset(assetSerialNumber).status = AssetStatus.Requested;
        status = assetSerialNumber == 0 ? JobStatus.Merging : JobStatus.InProgress;
    }

    public synchronized void NotifyAssetSuccessful(int assetSerialNumber) throws BatchJobMarkedForDeletionException {
        NotifyActive();
        Asset asset = GetAsset(assetSerialNumber);
        asset.status = AssetStatus.Successful;
        asset.tries++;
        if (assetSerialNumber == 0) {
            status = JobStatus.CompletedWithSuccess;
        }
    }

    /**
     * Records a failed try of an asset; once it has been tried as often as the configuration allows it is
     * failed for good (for the merge: the job), which the exception tells.
     */
    public synchronized void NotifyAssetFailed(int assetSerialNumber, long errorCode, String errorMessage) throws BatchJobMarkedForDeletionException, BatchJobUnrecoverableException {
        NotifyActive();
        Asset asset = GetAsset(assetSerialNumber);
        asset.tries++;
        asset.errorCode = errorCode;
        asset.errorMessage = errorMessage;
        if (asset.tries < FXGConfig.config.getBatchJobNumberOfTriesForAnAsset()) {
            asset.status = AssetStatus.Waiting;
            return;
        }
        asset.status = AssetStatus.Failed;
        if (assetSerialNumber == 0) {
            status = JobStatus.CompletedWithFailure;
        }
        throw new BatchJobUnrecoverableException("Asset " + assetSerialNumber + " of batch job " + jobID + " failed " + asset.tries + " times: " + errorMessage);
    }

    public synchronized void NotifyActive() throws BatchJobMarkedForDeletionException {
        if (status == JobStatus.MarkedForDeletion || status == JobStatus.Deleted) {
            throw new BatchJobMarkedForDeletionException(jobID);
        }
        lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Whether every asset is rendered or failed for good.
     */
    public synchronized boolean IsRenderingComplete() {
        for (Asset asset : assets) {
            if (asset.status != AssetStatus.Successful && asset.status != AssetStatus.Failed) {
                return false;
            }
        }
        return true;
    }

    public synchronized Vector<BatchJobAssetRendererTask> GetAllAssetsToBeRendered() {
        Vector<BatchJobAssetRendererTask> tasks = new Vector<BatchJobAssetRendererTask>();
        for (Asset asset : assets) {
            if (asset.status != AssetStatus.Successful && asset.status != AssetStatus.Failed) {
                tasks.add(new BatchJobAssetRendererTask(jobID, asset.serialNumber, asset.source, asset.query, GetAssetFileLocation(asset), false));
            }
        }
        return tasks;
    }

    public synchronized BatchJobAssetRendererTask GetAssetToBeMerged() {
        return new BatchJobAssetRendererTask(jobID, 0, merge.source, merge.query, GetFinalFileLocation(), true);
    }

    /**
     * The rendered PDFs of the successful assets in their order, as query parameters of the merge.
     */
    public synchronized String GetParametersForAssetToBeMerged() {
        StringBuilder parameters = new StringBuilder();
        for (Asset asset : assets) {
            if (asset.status == AssetStatus.Successful) {
                try {
                    parameters.append("&file=").append(URLEncoder.encode(GetAssetFileLocation(asset), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return parameters.toString();
    }

    /**
     * The node working on the job has stopped working on it: a deletion may now remove its files.
     */
    public synchronized void DeleteJobRequestAcknowledged() {
        deleteAcknowledged = true;
    }

    /**
     * Deletes the job's folders, or, while a node still works on the job, marks it for deletion, which that
     * node acknowledges.
     */
    public synchronized void DeleteJob() {
        if (deleteAcknowledged || status == JobStatus.CompletedWithSuccess || status == JobStatus.CompletedWithFailure) {
            DeleteFolder(tempFolderPath);
            DeleteFolder(finalFolderPath);
            status = JobStatus.Deleted;
        } else if (status != JobStatus.Invalid) {
            status = JobStatus.MarkedForDeletion;
        }
    }

    /**
     * Asks to take over a job whose node cannot be reached, if the job has not been active for the given
     * time (ms).
     */
    public synchronized void RequestTakeOver(int timeAfterWhichRecoveryCanInitiate) {
        long now = System.currentTimeMillis();
        if (takeOverRequestTime == 0 && now - lastActiveTime > timeAfterWhichRecoveryCanInitiate) {
            takeOverRequestTime = now;
        }
    }

    /**
     * Grants a requested take-over if the job's node has not been active since the request; the job
     * starts again from its assets that are not done.
     */
    public synchronized boolean RequestTakeOverGranted() {
        if (takeOverRequestTime == 0 || lastActiveTime >= takeOverRequestTime) {
            return false;
        }
        takeOverRequestTime = 0;
        lastActiveTime = System.currentTimeMillis();
        status = JobStatus.Submitted;
        return true;
    }

    private Asset GetAsset(int assetSerialNumber) {
        return assetSerialNumber == 0 ? merge : assets.get(assetSerialNumber - 1);
    }

    private String GetAssetFileLocation(Asset asset) {
        return tempFolderPath + "/" + asset.serialNumber + ".pdf";
    }

    private void DeleteFolder(String path) {
        if (path.length() > 0) {
            try {
                FileUtils.deleteDirectory(new File(path));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to delete " + path + " of batch job " + jobID, e);
            }
        }
    }
}
