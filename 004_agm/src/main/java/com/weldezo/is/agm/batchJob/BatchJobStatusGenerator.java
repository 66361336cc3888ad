/*
 * Builds the whole status answer as one string: an XML header and a batchJobs root with one
 * batchJob element per entry of the list, in list order. Each job is read only through its
 * getters; the per-job sections follow in a fixed order (message, output, asset counts, assets,
 * internal). An empty list gives just the empty root.
 */
package com.weldezo.is.agm.batchJob;

import com.weldezo.is.agm.server.FXGConfig;

import java.util.Vector;

import static org.apache.commons.lang.StringEscapeUtils.escapeXml;

/**
 * The status of batch jobs as XML: each job's ID, status and message or output URL; brief adds the count
 * of its assets by state, assetLevel each asset, internal (where batchJobAllowInternalCommands allows
 * it) the node and folders that hold the job.
 */
public class BatchJobStatusGenerator {

    public static String GenerateXMLStatus(Vector<BatchJobDetails> batchJobDetailsList, boolean brief, boolean assetLevel, boolean internal) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<batchJobs>\n");
        for (BatchJobDetails job : batchJobDetailsList) {
            // The status attribute is the enum constant's name, for example InProgress, which
            // needs no escaping.
            xml.append("  <batchJob id=\"").append(escapeXml(job.GetJobID())).append("\" status=\"").append(job.GetJobStatus()).append("\">\n");
            // Only the invalid-job constructor sets a message; submitted jobs carry null here and
            // get no message element.
            if (job.GetErrorMessage() != null) {
                xml.append("    <message>").append(escapeXml(job.GetErrorMessage())).append("</message>\n");
            }
            if (job.GetJobStatus() == BatchJobDetails.JobStatus.CompletedWithSuccess) {
                xml.append("    <output>").append(escapeXml(job.GetFinalFileURL())).append("</output>\n");
            }
            Vector<BatchJobDetails.Asset> assets = job.GetAssets();
            // Invalid jobs have no assets, so brief adds nothing for them.
            if (brief && !assets.isEmpty()) {
                // One counter per AssetStatus, indexed by ordinal. Example: two Successful assets
                // and one Waiting give total="3" waiting="1" requested="0" successful="2"
                // failed="0".
                int[] counts = new int[BatchJobDetails.AssetStatus.values().length];
                for (BatchJobDetails.Asset asset : assets) {
                    counts[asset.getStatus().ordinal()]++;
                }
                xml.append("    <assets total=\"").append(assets.size()).append('"');
                for (BatchJobDetails.AssetStatus status : BatchJobDetails.AssetStatus.values()) {
                    xml.append(' ').append(status.name().toLowerCase()).append("=\"").append(counts[status.ordinal()]).append('"');
                }
                xml.append("/>\n");
            }
            if (assetLevel) {
                for (BatchJobDetails.Asset asset : assets) {
                    xml.append("    <asset serial=\"").append(asset.getSerialNumber()).append("\" src=\"").append(escapeXml(asset.getSource()))
                            .append("\" status=\"").append(asset.getStatus()).append("\" tries=\"").append(asset.getTries()).append('"');
                    // An error message stays on the asset after a later success, so a successful
                    // asset can still be written with its last error.
                    if (asset.getErrorMessage() != null) {
                        xml.append(" errorCode=\"").append(asset.getErrorCode()).append("\">").append(escapeXml(asset.getErrorMessage())).append("</asset>\n");
                    } else {
                        xml.append("/>\n");
                    }
                }
            }
            // The caller's flag alone is not enough; the configuration value must also be
            // non-zero.
            if (internal && FXGConfig.config.getBatchJobAllowInternalCommands() != 0) {
                // lastActive and takeOverRequested are raw millisecond clock values;
                // takeOverRequested="0" means no take-over is pending.
                xml.append("    <internal url=\"").append(escapeXml(job.GetURL())).append("\" tempFolder=\"").append(escapeXml(job.GetTempFolderPath()))
                        .append("\" finalFile=\"").append(escapeXml(job.GetFinalFileLocation())).append("\" lastActive=\"").append(job.GetLastActiveTime())
                        .append("\" takeOverRequested=\"").append(job.GetTakeOverRequestTime()).append("\"/>\n");
            }
            xml.append("  </batchJob>\n");
        }
        return xml.append("</batchJobs>\n").toString();
    }
}
