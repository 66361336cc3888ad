package com.weldezo.is.agm.batchJob;

import com.weldezo.is.agm.AgmConfiguration;
import com.weldezo.is.agm.util.HttpPuller;
import com.weldezo.is.agm.util.HttpPullerResponse;
import com.weldezo.is.util.Factory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * BatchJobStoreManager controlls all the batch job details and makes it persistent. It maintains a
 * list of batch jobs that are submitted to it, and also it can be queried for status of a job.
 */
public class BatchJobStoreManager {
    private static final Logger LOGGER = Logger.getLogger(BatchJobStoreManager.class.getName());
    private static AgmConfiguration agmConfig;
    // Shared by request and batch job threads, so it is synchronized
    private static Map<String, BatchJobDetails> localStore;

    private static Factory<HttpPuller> factory = HttpPuller.httpPullerFactory(10000, 120000);

    /**
     * Sets up the BatchJobStoreManager and creates the folder holding the status files.
     *
     * @param config
     *            the AgmConfiguration containg the properties of BatchJobStoreManager
     */
    public static void SetupBatchJobStoreManager(AgmConfiguration config) {
        agmConfig = config;
        localStore = Collections.synchronizedMap(new HashMap<String, BatchJobDetails>());

        File folder = new File(GetFolderPath());

        if (folder.exists()) {
            if (folder.isFile()) {
                folder.delete();
                folder.mkdirs();
            }
        } else {
            folder.mkdirs();
        }
    }

    /**
     * Determines whether a particular job ID is a valid job ID.
     *
     * @param jobID
     *            the Job ID to be checked
     * @return boolean denoting whether the Job Id is valid or not
     */
    public static boolean IsValidJobID(String jobID) {
        if (jobID.length() < 1) {
            return false;
        }
        if (localStore.containsKey(jobID)) {
            return true;
        } else {
            File file = new File(GetFolderPath(), jobID);
            return file.exists();
        }
    }

    /**
     * SubmitBatchJob submits a batch job to BatchJobStoreManager
     *
     * @param batchJobDetails
     *            the batch job details.
     * @param company
     *            the name of the company.
     * @param url
     *            the URL of the server from which recovery of job can be initiated.
     * @return Returns true if all successful or false on some error.
     */
    public static boolean SubmitBatchJob(BatchJobDetails batchJobDetails, String company, String url) {
        StringBuilder tempFolderPath = new StringBuilder().append(agmConfig.getBatchJobBaseTempFolderPath()).append("/").append(company).append("_").append(batchJobDetails.GetJobID()).append("_temp");
        StringBuilder finalFolderPath = new StringBuilder().append(agmConfig.getBatchJobBaseFinalOutputFolderPath()).append("/").append(company).append("_").append(batchJobDetails.GetJobID()).append("_final");
        StringBuilder finalURLPath = new StringBuilder().append(agmConfig.getBatchJobBaseFinalOutputURLPath()).append("/").append(company).append("_").append(batchJobDetails.GetJobID()).append("_final");
        batchJobDetails.SetConfigurableItems(tempFolderPath.toString(), finalFolderPath.toString(), finalURLPath.toString(), url);
        String jobID = batchJobDetails.GetJobID();
        if (!IsValidJobID(jobID) && jobID.length() > 1) {
            try {
                boolean fileCreated;
                File file = new File(GetFolderPath(), jobID);
                fileCreated = file.createNewFile();
                file = new File(GetFolderPath(), jobID + ".info");
                fileCreated = fileCreated && file.createNewFile();
                if (!fileCreated) {
                    LOGGER.log(Level.SEVERE, "Unable to create files for jobID = " + jobID);
                    CleanJobFiles(jobID, true);
                    return false;
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "IOException while creatring file for jobID = " + jobID);
                CleanJobFiles(jobID, true);
                return false;
            }
        }
        if (UpdateBatchJobInfoFile(batchJobDetails, company, url) && UpdateBatchJobDetailsFile(batchJobDetails)) {
            localStore.put(jobID, batchJobDetails);
        } else {
            CleanJobFiles(jobID, true);
            return false;
        }
        return true;
    }

    /**
     * Notifies that an asset in a given task is requested to be rendered.
     *
     * @param jobID
     *            unique job Id
     * @param assetSerialNumber
     *            asset Key in the task
     * @throws BatchJobMarkedForDeletionException
     *             When the batch job associated with the job is marked as for deletion.
     */
    public static void NotifyAssetRequested(String jobID, int assetSerialNumber) throws BatchJobMarkedForDeletionException {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            batchJobDetails.NotifyAssetRequested(assetSerialNumber);
        } else if (IsValidJobID(jobID)) {
            LOGGER.log(Level.WARNING, "NotifyAssetRequested called on remote jobID = " + jobID);
        }
    }

    /**
     * Notifies that an asset in a given task is rendered successfully.
     *
     * @param jobID
     *            unique job Id
     * @param assetSerialNumber
     *            asset Key in the task that succeeded
     * @throws BatchJobMarkedForDeletionException
     *             When the batch job associated with the job is marked as for deletion.
     */
    public static void NotifyAssetSuccessful(String jobID, int assetSerialNumber) throws BatchJobMarkedForDeletionException {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            batchJobDetails.NotifyAssetSuccessful(assetSerialNumber);
        } else if (IsValidJobID(jobID)) {
            LOGGER.log(Level.WARNING, "NotifyAssetSuccessful called on remote jobID = " + jobID);
        }
    }

    /**
     * Notifies that an asset in a given task fails.
     *
     * @param jobID
     *            unique job Id
     * @param assetSerialNumber
     *            asset Key in the task that failed
     * @param errorCode
     *            the error Code returned by the asset in case of failure
     * @param errorMessage
     *            the error Message
     * @throws BatchJobMarkedForDeletionException
     *             When the batch job associated with the job is marked as for deletion.
     */
    public static void NotifyAssetFailed(String jobID, int assetSerialNumber, long errorCode, String errorMessage) throws BatchJobMarkedForDeletionException, BatchJobUnrecoverableException {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            batchJobDetails.NotifyAssetFailed(assetSerialNumber, errorCode, errorMessage);
        } else if (IsValidJobID(jobID)) {
            LOGGER.log(Level.WARNING, "NotifyAssetFailed called on remote jobID = " + jobID);
        }
    }

    /**
     * Updates the last active time of the job.
     *
     * @param jobID
     *            unique job Id
     * @throws BatchJobMarkedForDeletionException
     *             When the batch job associated with the job is marked as for deletion.
     */
    public static void NotifyActive(String jobID) throws BatchJobMarkedForDeletionException {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            batchJobDetails.NotifyActive();
        } else if (IsValidJobID(jobID)) {
            LOGGER.log(Level.WARNING, "NotifyActive called on remote jobID = " + jobID);
        }
    }

    /**
     * Checks whether the rendering for a job is complete, irrespective of the success/failure of the
     * renderings.
     *
     * @param jobID
     *            unique job Id
     * @return true if rendering is complete or false otherwise.
     */
    public static boolean IsRenderingComplete(String jobID) {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            return batchJobDetails.IsRenderingComplete();
        } else {
            if (IsValidJobID(jobID)) {
                LOGGER.log(Level.WARNING, "IsRenderingComplete called on remote jobID = " + jobID);
            }
        }
        return true;
    }

    /**
     * Retrieves all the assets present in a job that should be rendered.
     *
     * @param jobID
     *            unique job Id
     * @return returns a Vector<BatchJobAssetRendererTask> containing all the tasks that are to be
     *         rendered.
     */
    public static Vector<BatchJobAssetRendererTask> GetAllAssetsToBeRendered(String jobID) {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            return batchJobDetails.GetAllAssetsToBeRendered();
        } else {
            if (IsValidJobID(jobID)) {
                LOGGER.log(Level.WARNING, "GetAllAssetsToBeRendered called on remote jobID = " + jobID);
            }
        }
        return new Vector<BatchJobAssetRendererTask>();
    }

    /**
     * Retrieves an asset present in a job that should be merged.
     *
     * @param jobID
     *            unique job Id
     * @return returns a BatchAssetRendererTask that is to be merged.
     */
    public static BatchJobAssetRendererTask GetAssetToBeMerged(String jobID) {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            return batchJobDetails.GetAssetToBeMerged();
        } else {
            if (IsValidJobID(jobID)) {
                LOGGER.log(Level.WARNING, "GetAssetToBeMerged called on remote jobID = " + jobID);
            }
        }
        return new BatchJobAssetRendererTask(jobID, 0, " ", " ", " ", false);
    }

    /**
     * Retreives a list of parameters of assets present in a job that should be merged.
     *
     * @param jobID
     *            unique job Id
     * @return returns the fragment of string mentioning the parameters of all assets that are completed
     *         successfully.
     */
    public static String GetParametersForAssetToBeMerged(String jobID) {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            return batchJobDetails.GetParametersForAssetToBeMerged();
        } else {
            if (IsValidJobID(jobID)) {
                LOGGER.log(Level.WARNING, "GetParametersForAssetToBeMerged called on remote jobID = " + jobID);
            }
        }
        return "";
    }

    /**
     * DeleteJobRequestAcknowledged deletes a batch job from persistent store and marks the job as
     * deleted.
     *
     * @param jobID
     *            unique job Id
     */
    public static void DeleteJobRequestAcknowledged(String jobID) {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            batchJobDetails.DeleteJobRequestAcknowledged();
            batchJobDetails.DeleteJob();
            CleanJobFiles(jobID, true);
            localStore.remove(jobID);
        } else {
            if (IsValidJobID(jobID)) {
                LOGGER.log(Level.WARNING, "DeleteJobRequestAcknowledged called on remote jobID = " + jobID);
            }
        }
    }

    /**
     * Takes over a job that is not served by any reachable server.
     *
     * @param jobID
     *            unique job Id
     * @return true if recover granted or false if job is being served by some other server or the take
     *         over is not granted.
     */
    private static boolean RequestTakeOverGranted(String jobID) {
        if (!localStore.containsKey(jobID)) {
            BatchJobDetails batchJobDetails = GetRemoteBatchJobDetailsObject(jobID);
            if (batchJobDetails.GetJobID().equalsIgnoreCase(jobID)) {
                return false;
            }
            batchJobDetails = RetreiveBatchJobDetailsFromFile(jobID);
            if (batchJobDetails.RequestTakeOverGranted()) {
                UpdateBatchJobDetailsFile(batchJobDetails);
                return true;
            }
            return false;
        }
        LOGGER.log(Level.WARNING, "RequestTakeOverGranted called on local jobID = " + jobID);
        return false;
    }

    /**
     * Retrieves a batch job details object from the local store, the remote BatchJobStoreManager or the
     * persistent store.
     *
     * @param jobID
     *            unique job Id
     * @param company
     *            the name of the company.
     * @param url
     *            the URL of the server from which recovery of job can be initiated.
     * @param isDelete
     *            denotes whether the request was for delete or not.
     * @param recoveryAllowed
     *            denotes whether recovery of job can be performed if the job is not completed.
     * @return the batch job object
     */
    public static BatchJobDetails GetBatchJobDetails(String jobID, String company, String url, boolean isDelete, boolean recoveryAllowed) {
        BatchJobDetails batchJobDetails = new BatchJobDetails("No such jobID = " + jobID + " exists in database. It might have been deleted or jobID is wrong");
        if (IsValidJobID(jobID)) {
            batchJobDetails = localStore.get(jobID);
            if (batchJobDetails != null) {
                if (isDelete) {
                    batchJobDetails.DeleteJob();
                }
            } else {
                batchJobDetails = GetRemoteBatchJobDetailsObject(jobID);
                if (!batchJobDetails.GetJobID().equalsIgnoreCase(jobID)) {
                    batchJobDetails = RetreiveBatchJobDetailsFromFile(jobID);
                    if (isDelete) {
                        batchJobDetails.DeleteJobRequestAcknowledged();
                        batchJobDetails.DeleteJob();
                        CleanJobFiles(jobID, true);
                    } else if (recoveryAllowed && batchJobDetails.GetJobStatus() != BatchJobDetails.JobStatus.CompletedWithFailure && batchJobDetails.GetJobStatus() != BatchJobDetails.JobStatus.CompletedWithSuccess) {
                        batchJobDetails.RequestTakeOver(agmConfig.getBatchJobTimeAfterWhichRecoveryCanInitiate());
                        UpdateBatchJobDetailsFile(batchJobDetails);
                        LOGGER.log(Level.INFO, "Recovery initiated for jobID = " + jobID);
                        final Timer timer = new Timer();
                        timer.schedule(new RecoveryCheckTask(jobID, company, url) {
                            @Override
                            public void run() {
                                super.run();
                                timer.cancel();
                            }
                        }, agmConfig.getBatchJobTimeBetweenRecoveryInitiateAndStart());
                    }
                    return batchJobDetails;
                }
                if (isDelete) {
                    boolean result = NotifyRemoteServerToDeleteJob(jobID);
                    if (result) {
                        batchJobDetails.DeleteJob();
                    } else {
                        batchJobDetails.DeleteJobRequestAcknowledged();
                        batchJobDetails.DeleteJob();
                        CleanJobFiles(jobID, true);
                    }
                }
            }
        }
        return batchJobDetails;
    }

    /**
     * SyncBatchJobdetails synchronizes batch job details with the persistent store. This method does the
     * sync only if the job's status file exists.
     *
     * @param local
     *            the batch job Details.
     * @return the batch job details object.
     * @throws BatchJobMarkedForDeletionException
     *             when the job is marked for deletion.
     */
    public static BatchJobDetails SyncBatchJobDetails(BatchJobDetails local) throws BatchJobMarkedForDeletionException {
        String jobID = local.GetJobID();
        File file = new File(GetFolderPath(), jobID);
        if (file.exists()) {
            try {
                local.NotifyActive();
            } finally {
                UpdateBatchJobDetailsFile(local);
                if (local.GetJobStatus() == BatchJobDetails.JobStatus.CompletedWithFailure || local.GetJobStatus() == BatchJobDetails.JobStatus.CompletedWithSuccess) {
                    localStore.remove(jobID);
                    // Remove the info file needed to contact remote server which contains the jobID
                    CleanJobFiles(jobID, false);
                }
            }
            return local;
        } else {
            LOGGER.log(Level.WARNING, "SyncBatchJobDetails called on remote jobID = " + jobID);
            return new BatchJobDetails("No such jobID = " + jobID + " exists in database. It might have been deleted or jobID is wrong");
        }
    }

    private static FileOutputStream GetBatchJobOutputLock(String fileName) {
        long lockTryStart = new Date().getTime();
        File jobDetailsFile = new File(fileName);
        FileOutputStream fos = null;
        do {
            synchronized (BatchJobStoreManager.class.getClass()) {
                try {
                    // opened without truncating: it is emptied once locked, so no reader sees it half written
                    fos = new FileOutputStream(jobDetailsFile, true);
                    try {
                        if ((fos.getChannel().tryLock()) != null) {
                            fos.getChannel().truncate(0);
                            return fos;
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "IOException while trying to get lock on " + jobDetailsFile + ".", e);
                    } catch (OverlappingFileLockException e) {
                        // locked by another thread of this JVM: waited for as for another process
                    }
                    IOUtils.closeQuietly(fos);
                } catch (FileNotFoundException e) {
                    LOGGER.log(Level.WARNING, "Unable to find file " + jobDetailsFile + ".", e);
                    return fos;
                }
            }
            if (new Date().getTime() - lockTryStart > agmConfig.getBatchJobLockTimeout()) {
                LOGGER.log(Level.SEVERE, "Unable to lock " + jobDetailsFile + " to get job details before batch job lock timeout.");
                IOUtils.closeQuietly(fos);
                return null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        } while (true);
    }

    private static FileInputStream GetBatchJobInputLock(String fileName) {
        long lockTryStart = new Date().getTime();
        File jobDetailsFile = new File(fileName);
        FileInputStream fis = null;
        do {
            synchronized (BatchJobStoreManager.class.getClass()) {
                try {
                    fis = new FileInputStream(jobDetailsFile);
                    try {
                        if ((fis.getChannel().tryLock(0L, Long.MAX_VALUE, true)) != null) {
                            return fis;
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "IOException while trying to get lock on " + jobDetailsFile + ".", e);
                    } catch (OverlappingFileLockException e) {
                        // locked by another thread of this JVM: waited for as for another process
                    }
                    IOUtils.closeQuietly(fis);
                } catch (FileNotFoundException e) {
                    LOGGER.log(Level.WARNING, "Unable to find file " + jobDetailsFile + ".", e);
                    return fis;
                }
            }
            if (new Date().getTime() - lockTryStart > agmConfig.getBatchJobLockTimeout()) {
                LOGGER.log(Level.SEVERE, "Unable to lock " + jobDetailsFile + " to get job details before batch job lock timeout.");
                IOUtils.closeQuietly(fis);
                return null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        } while (true);
    }

    private static BatchJobDetails RetreiveBatchJobDetailsFromFile(String jobID) {
        BatchJobDetails batchJobDetails = new BatchJobDetails("No such jobID = " + jobID + " exists in database. It might have been deleted or jobID is wrong");
        if (IsValidJobID(jobID)) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = GetBatchJobInputLock(new File(GetFolderPath(), jobID).getAbsolutePath());
                if (fis != null) {
                    ois = new ObjectInputStream(fis);
                    batchJobDetails = (BatchJobDetails) ois.readObject();
                }
            } catch (IOException io) {
                LOGGER.log(Level.SEVERE, "IOException raised while reading file = " + jobID, io);
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE, "ClassNotFoundException raised while reading file = " + jobID, e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception raised while reading file = " + jobID, e);
            } finally {
                IOUtils.closeQuietly(ois);
                IOUtils.closeQuietly(fis);
            }
        }
        return batchJobDetails;
    }

    private static boolean UpdateBatchJobDetailsFile(BatchJobDetails batchJobDetails) {
        String jobID = batchJobDetails.GetJobID();
        if (IsValidJobID(jobID)) {
            ObjectOutputStream oos = null;
            FileOutputStream fos = null;
            try {
                fos = GetBatchJobOutputLock(new File(GetFolderPath(), jobID).getAbsolutePath());
                if (fos == null) {
                    return false;
                }
                oos = new ObjectOutputStream(fos);
                oos.writeObject(batchJobDetails);
                oos.flush();
                fos.flush();
                fos.getChannel().force(false);
            } catch (IOException io) {
                LOGGER.log(Level.SEVERE, "IOException raised while updating file = " + jobID, io);
                return false;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception raised while updating file = " + jobID, e);
                return false;
            } finally {
                IOUtils.closeQuietly(oos);
                IOUtils.closeQuietly(fos);
            }
            return true;
        }
        return false;
    }

    private static boolean UpdateBatchJobInfoFile(BatchJobDetails batchJobDetails, String company, String url) {
        java.net.URL tempUrl;
        try {
            tempUrl = new java.net.URL(url);
        } catch (java.net.MalformedURLException e) {
            LOGGER.log(Level.SEVERE, "URL supplied is malformed");
            return false;
        }
        int port = tempUrl.getPort();
        String protocol = tempUrl.getProtocol();
        String host = "127.0.0.1";
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE, "Unable to get Host Address");
            return false;
        }
        String path = tempUrl.getPath();
        if (port == -1) {
            port = tempUrl.getDefaultPort();
        }
        try {
            tempUrl = new java.net.URL(protocol, host, port, path);
        } catch (java.net.MalformedURLException e) {
            LOGGER.log(Level.SEVERE, "URL generated is malformed");
            return false;
        }
        String requestBatchJobData = tempUrl.toString() + "?req=batchJobInternalObjectRetreive&jobID=" + batchJobDetails.GetJobID();
        String requestBatchJobDelete = tempUrl.toString() + "?req=batchJobDelete&jobID=" + batchJobDetails.GetJobID();
        String fileName = new File(GetFolderPath(), batchJobDetails.GetJobID() + ".info").getAbsolutePath();
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = GetBatchJobOutputLock(fileName);
            if (fos == null) {
                return false;
            }
            bos = new BufferedOutputStream(fos);
            bos.write(requestBatchJobData.getBytes());
            bos.write("\n".getBytes());
            bos.write(requestBatchJobDelete.getBytes());
            bos.write("\n".getBytes());
            bos.flush();
            fos.getChannel().force(false);
        } catch (IOException io) {
            LOGGER.log(Level.SEVERE, "IOException raised while reading file = " + fileName, io);
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception raised while reading file = " + fileName, e);
            return false;
        } finally {
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(fos);
        }
        return true;
    }

    private static String GetFolderPath() {
        return agmConfig.getBatchJobStatusFilesFolderPath() + "/StatusFiles";
    }

    private static boolean CleanJobFiles(String jobID, boolean cleanBatchJobDetailsFile) {
        boolean allFilesDeleted = true;
        long deleteTryStart = new Date().getTime();
        File jobFile = new File(GetFolderPath(), jobID);
        if (cleanBatchJobDetailsFile) {
            while (jobFile.exists()) {
                if (!jobFile.delete()) {
                    if (new Date().getTime() - deleteTryStart > agmConfig.getBatchJobTimeOutForAnAsset()) {
                        LOGGER.log(Level.SEVERE, "Unable to delete " + jobFile.getAbsolutePath() + " during wtp batch job file cleanup");
                        allFilesDeleted = false;
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // no need to do anything.
                    }
                } else {
                    break;
                }
            }
        }
        deleteTryStart = new Date().getTime();
        jobFile = new File(GetFolderPath(), jobID + ".info");
        while (jobFile.exists()) {
            if (!jobFile.delete()) {
                if (new Date().getTime() - deleteTryStart > agmConfig.getBatchJobTimeOutForAnAsset()) {
                    LOGGER.log(Level.SEVERE, "Unable to delete " + jobFile.getAbsolutePath() + " during wtp batch job file cleanup");
                    allFilesDeleted = false;
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // no need to do anything.
                }
            } else {
                break;
            }
        }
        return allFilesDeleted;
    }

    private static boolean NotifyRemoteServerToDeleteJob(String jobID) {
        String urlString = GetStringFromInfoFile(jobID, 1);
        if (urlString.length() > 2) {
            byte[] result = ReceiveResponseFromURL(urlString, 2, 30000);
            if (result.length > 2) {
                String temp = new String(result);
                if (temp.indexOf("database") != -1) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static String GetStringFromInfoFile(String jobID, int lineNumberToBeReturned) {
        String fileName = jobID + ".info";
        File file = new File(GetFolderPath(), fileName);
        if (file.exists()) {
            FileReader r;
            FileInputStream fis = null;
            String fileName1 = file.getAbsolutePath();
            try {
                fis = GetBatchJobInputLock(fileName1);
                if (fis == null) {
                    return "";
                }
                r = new FileReader(fis.getFD());
                BufferedReader br = new BufferedReader(r);
                String line = "";
                for (int counter = 0; counter <= lineNumberToBeReturned; counter++) {
                    line = br.readLine();
                }
                return line == null ? "" : line;
            } catch (IOException io) {
                LOGGER.log(Level.SEVERE, "IOException raised while reading file = " + fileName1, io);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception raised while reading file = " + fileName1, e);
            } finally {
                IOUtils.closeQuietly(fis);
            }
        }
        return "";
    }

    private static byte[] ReceiveResponseFromURL(String urlString, int numberOfTries, int timeout) {
        URL url;
        if (urlString.length() > 1) {
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                LOGGER.log(Level.SEVERE, "URL (" + urlString + ") specified is not correct");
                return new byte[1];
            }
        } else {
            LOGGER.log(Level.SEVERE, "URL (" + urlString + ") specified is not correct");
            return new byte[1];
        }
        try {
            for (int i = 0; i < numberOfTries; ++i) {
                try {
                    HttpPuller puller = factory.getProduct();
                    HttpPullerResponse response = puller.pullIt(url);
                    int responseCode = response.getResponseCode();
                    if (responseCode != 408 && responseCode != 504) {
                        if (responseCode == 200) {
                            String contentType = response.getContentType();
                            if (contentType != null) {
                                return response.getResponseBody();
                            } else {
                                LOGGER.log(Level.INFO, "Content returned for URL = " + urlString + " is null");
                                return new byte[1];
                            }
                        } else {
                            LOGGER.log(Level.INFO, "Remote Server returned a wrong response code for URL = " + urlString);
                            return new byte[1];
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Time out for URL = " + urlString);
                    }
                } catch (SocketTimeoutException ste) {
                    LOGGER.log(Level.INFO, "Time out for URL = " + urlString + " for " + i + "time");
                }
            }
        } catch (IOException io) {
            LOGGER.log(Level.INFO, "Some Error encountered while getting date from url = " + urlString);
            return new byte[1];
        }
        return new byte[1];
    }

    /**
     * Serializes a batch job details object and returns it
     *
     * @param jobID
     *            unique job Id
     * @return a serialized batch job details object
     */
    public static byte[] SerializeLocalBatchJobDetailsObject(String jobID) {
        BatchJobDetails batchJobDetails = localStore.get(jobID);
        if (batchJobDetails != null) {
            ByteArrayOutputStream dataOutput = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput;
            try {
                objectOutput = new ObjectOutputStream(dataOutput);
                objectOutput.writeObject(batchJobDetails);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to perform serialization of jobID = " + jobID);
                return new byte[1];
            }
            return dataOutput.toByteArray();
        } else {
            LOGGER.log(Level.SEVERE, "SerializeLocalBatchJobDetailsObject called on remote jobID = " + jobID);
            return new byte[1];
        }
    }

    private static BatchJobDetails GetRemoteBatchJobDetailsObject(String jobID) {
        BatchJobDetails batchJobDetails = new BatchJobDetails("No such jobID = " + jobID + " exists in database. It might have been deleted or jobID is wrong");
        String urlString = GetStringFromInfoFile(jobID, 0);
        if (urlString.length() > 2) {
            byte[] result = ReceiveResponseFromURL(urlString, 2, 60000);
            if (result.length > 1) {
                ByteArrayInputStream dataInput = new ByteArrayInputStream(result);
                ObjectInputStream objectInput;
                try {
                    objectInput = new ObjectInputStream(dataInput);
                    batchJobDetails = (BatchJobDetails) objectInput.readObject();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Unable to perform deserialization of jobID = " + jobID);
                } catch (ClassNotFoundException e) {
                    LOGGER.log(Level.SEVERE, "Unable to perform deserialization of jobID = " + jobID);
                }
            } else {
                LOGGER.log(Level.SEVERE, "Remote server is not responding with BatchJobDetials object for jobID = " + jobID);
            }
        }
        return batchJobDetails;
    }

    private static class RecoveryCheckTask extends TimerTask {
        private final String jobID;
        private final String company;
        private final String url;

        RecoveryCheckTask(String jobID, String company, String url) {
            this.jobID = jobID;
            this.company = company;
            this.url = url;
        }

        @Override
        public void run() {
            if (IsValidJobID(jobID)) {
                if (RequestTakeOverGranted(jobID)) {
                    LOGGER.log(Level.INFO, "Recovery taken over by server for jobID = " + jobID);
                    if (SubmitBatchJob(GetBatchJobDetails(jobID, company, url, false, false), company, url)) {
                        BatchJobTaskManager.SubmitJob(jobID);
                    }
                }
            }
        }
    }
}
