/*
 * Render loops. Each pass reports the try to BatchJobStoreManager, then runs Merge or RenderAsset,
 * and the loop ends once the response is 200 and the output file exists. Any other outcome,
 * including an exception, is reported with its code and message. The store manager's
 * BatchJobUnrecoverableException ends the loop, so the store decides how many tries an asset gets.
 * SetUpBatchJobAssetRenderTask must set the static config before any task renders.
 */
package com.weldezo.is.agm.batchJob;

import com.weldezo.is.agm.AgmConfiguration;
import com.weldezo.is.agm.AgmServerRequest;
import com.weldezo.is.agm.server.AGMRequest;
import com.weldezo.is.agm.server.AgmConnectionManager;
import com.weldezo.is.agm.server.QueryProcessor;
import com.weldezo.is.agm.util.HttpPuller;
import com.weldezo.is.agm.util.HttpPullerResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Renders one asset of a batch job, its FXG record through this platform's FXG path as a PDF into the
 * job's temp folder, or (the merge, asset 0) has an AGM server of the batch pool merge the rendered PDFs
 * into the job's final PDF (mergeAndSave). A failed try is tried again until the asset may not be
 * tried any more.
 */
public class BatchJobAssetRendererTask {
    private static final Logger LOGGER = Logger.getLogger(BatchJobAssetRendererTask.class.getName());
    /**
     * Shared by all tasks and read by RenderAsset and Merge. It is null until
     * SetUpBatchJobAssetRenderTask runs.
     */
    private static AgmConfiguration config;

    private final String jobID;
    private final int assetSerialNumber;
    private final String source;
    private final String query;
    private final String outputFile;
    private final boolean merge;

    public static void SetUpBatchJobAssetRenderTask(AgmConfiguration agmConfig) {
        config = agmConfig;
    }

    public BatchJobAssetRendererTask(String jobID, int assetSerialNumber, String source, String query, String outputFile, boolean merge) {
        this.jobID = jobID;
        this.assetSerialNumber = assetSerialNumber;
        this.source = source;
        this.query = query;
        this.outputFile = outputFile;
        this.merge = merge;
    }

    public void Render() throws BatchJobMarkedForDeletionException {
        while (true) {
            BatchJobStoreManager.NotifyAssetRequested(jobID, assetSerialNumber);
            long errorCode;
            String errorMessage;
            try {
                HttpPullerResponse response = merge ? Merge() : RenderAsset();
                errorCode = response.getResponseCode();
                errorMessage = new String(response.getResponseBody(), "UTF-8");
                // A 200 alone is not enough: the output file must also exist. RenderAsset writes
                // it, and the merge request names it.
                if (errorCode == 200 && new File(outputFile).isFile()) {
                    BatchJobStoreManager.NotifyAssetSuccessful(jobID, assetSerialNumber);
                    return;
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Asset " + assetSerialNumber + " of batch job " + jobID + " failed", e);
                // 0 marks a failure with no HTTP response. A null exception message becomes the
                // text "null" through String.valueOf.
                errorCode = 0;
                errorMessage = String.valueOf(e.getMessage());
            }
            try {
                BatchJobStoreManager.NotifyAssetFailed(jobID, assetSerialNumber, errorCode, errorMessage);
            } catch (BatchJobUnrecoverableException e) {
                LOGGER.log(Level.WARNING, e.getMessage());
                return;
            }
        }
    }

    private HttpPullerResponse RenderAsset() throws IOException {
        // Example: source acme/card with query wid=100 gives acme/card?wid=100&fmt=pdf after the
        // server URL. An empty query gives acme/card?fmt=pdf.
        String separator = query.length() > 0 ? "&" : "";
        URL url = new URL(config.getImageServerURL() + source + "?" + query + separator + "fmt=pdf");
        HttpPullerResponse response = HttpPuller.httpPullerFactory(10000, config.getBatchJobTimeOutForAnAsset()).getProduct().pullIt(url);
        if (response.getResponseCode() == 200) {
            FileUtils.writeByteArrayToFile(new File(outputFile), response.getResponseBody());
        }
        return response;
    }

    private HttpPullerResponse Merge() throws Exception {
        String files = BatchJobStoreManager.GetParametersForAssetToBeMerged(jobID);
        // An empty parameter string means no asset was rendered. Throwing makes Render report the
        // failure and try again.
        if (files.length() == 0) {
            throw new IOException("No asset of the job was rendered");
        }
        // The output path is sent to the merge server, so its folder is made here first.
        new File(outputFile).getParentFile().mkdirs();
        AgmServerRequest agmServerRequest = AgmConnectionManager.getConnection(AGMRequest.FxgVersion.FXG_TWO, true);
        try {
            // Only the output path is URL-encoded; the file parameters are appended unchanged.
            URL url = new URL(agmServerRequest.getServerURL(QueryProcessor.AGMServerRequestType.MergeAndSave) + "?output=" + java.net.URLEncoder.encode(outputFile, "UTF-8") + files);
            return HttpPuller.httpPullerFactory(10000, config.getBatchJobTimeOutForMergeRequest()).getProduct().pullIt(url);
        } catch (IOException e) {
            AgmConnectionManager.invalidateConnection(agmServerRequest);
            // The finally block then returns null instead of the invalidated connection.
            agmServerRequest = null;
            throw e;
        } finally {
            AgmConnectionManager.returnConnection(agmServerRequest);
        }
    }
}
