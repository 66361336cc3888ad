package com.weldezo.is.agm.batchJob;

import com.weldezo.is.agm.FXGDOMProcessingException;

import java.io.StringReader;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the jobData of a batch job submission, one job per batchJob element, each asset an FXG record
 * of the catalog and the query it is rendered with:
 * <pre>
 * &lt;batchJobs&gt;
 *   &lt;batchJob&gt;
 *     &lt;asset src="acme/card" query="$name=Ann"/&gt;
 *     &lt;asset src="acme/card" query="$name=Bob"/&gt;
 *   &lt;/batchJob&gt;
 * &lt;/batchJobs&gt;
 * </pre>
 * Each job gets a new job ID; a job that cannot run is reported with the reason and no ID.
 */
public class BatchJobXMLParser {

    public static Vector<BatchJobDetails> ParseXMLAndGenerateBatchJobIDs(String jobData) throws FXGDOMProcessingException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(jobData)));
        } catch (Exception e) {
            throw new FXGDOMProcessingException("Unable to parse jobData", e);
        }
        Vector<BatchJobDetails> jobs = new Vector<BatchJobDetails>();
        NodeList jobElements = document.getElementsByTagName("batchJob");
        for (int i = 0; i < jobElements.getLength(); i++) {
            NodeList assetElements = ((Element) jobElements.item(i)).getElementsByTagName("asset");
            Vector<BatchJobDetails.Asset> assets = new Vector<BatchJobDetails.Asset>();
            for (int j = 0; j < assetElements.getLength(); j++) {
                Element asset = (Element) assetElements.item(j);
                if (asset.getAttribute("src").length() > 0) {
                    assets.add(new BatchJobDetails.Asset(j + 1, asset.getAttribute("src"), asset.getAttribute("query")));
                }
            }
            if (assets.isEmpty() || assets.size() < assetElements.getLength()) {
                jobs.add(new BatchJobDetails("batchJob " + (i + 1) + " needs assets, each with a src"));
            } else {
                jobs.add(new BatchJobDetails(UUID.randomUUID().toString(), assets));
            }
        }
        if (jobs.isEmpty()) {
            jobs.add(new BatchJobDetails("jobData holds no batchJob"));
        }
        return jobs;
    }
}
