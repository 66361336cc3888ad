package com.weldezo.is.agm.batchJob;

import com.weldezo.is.ps.j2ee.StandInSite;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.stubs.AgmServerStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Batch jobs and the bitmaps of FXG documents over HTTP: the web application with the image, cache and AGM
 * server stand-ins and a catalog "acme" of an FXG document (a green rectangle, a bitmap of the image path
 * on its right half) and the bitmap's image (red); a job whose node has been inactive for any time may be
 * taken over, 100 ms after a status request asked for it.
 */
public class BatchJobTest {
  private static StandInSite site;
  private static AgmServerStandIn agmServer;
  private static WebApplication app;

  @BeforeClass
  public static void start() throws Exception {
    site = new StandInSite("agm-batch", "errorDetail=DETAILED\n");
    // Fully red, so the bitmap's half of a render can be told apart from the green rectangle.
    final BufferedImage red = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 50; x++) {
      for (int y = 0; y < 50; y++) {
        red.setRGB(x, y, 0xff0000);
      }
    }
    ImageIO.write(red, "png", site.file("red.png"));
    site.write("catalogs/acme.ini", "rootId=acme\n");
    // Tab-separated with a header row: card is the FXG record, and photo is the image record that
    // its BitmapImage names.
    site.write("catalogs/acme.txt", "id\ttype\tpath\ncard\tFXG\tcard.fxg\nphoto\tIS\tred.png\n");
    site.write("card.fxg", "<Graphic version=\"2.0\" viewWidth=\"100\" viewHeight=\"50\"><Rect width=\"100\" height=\"50\"><fill>"
        + "<SolidColor color=\"#00FF00\"/></fill></Rect><BitmapImage source=\"photo\" x=\"50\" width=\"50\" height=\"50\"/></Graphic>");
    agmServer = new AgmServerStandIn(0, "");
    app = site.start("agm.command", "", "agm.startPort", String.valueOf(agmServer.getPort()), "agm.fxgFilesPath",
        site.folder.getPath(), "agm.batchJobBaseTempFolderPath", site.path("batch/temp"), "agm.batchJobBaseFinalOutputFolderPath",
        site.path("batch/final"), "agm.batchJobStatusFilesFolderPath", site.path("batch/status"),
        "agm.batchJobTimeAfterWhichRecoveryCanInitiate", "0", "agm.batchJobTimeBetweenRecoveryInitiateAndStart", "100");
  }

  @AfterClass
  public static void stop() throws Exception {
    site.close();
    agmServer.stop();
  }

  @Test
  public void aBatchJobRendersItsAssetsIntoOnePdfThatIsFetchedAndDeleted() throws Exception {
    // Two assets of the same record, the second with wid=50, so the totals below count 2.
    final String jobData = "<batchJobs><batchJob><asset src=\"acme/card\"/><asset src=\"acme/card\" query=\"wid=50\"/></batchJob>"
        + "</batchJobs>";
    final String submitted = app.get("/agm/acme?req=batchJobSubmit&jobData=" + URLEncoder.encode(jobData, "UTF-8"));
    // Submitted or InProgress, since the job may already have started when the submit answers.
    final Matcher id = Pattern.compile("batchJob id=\"([^\"]+)\" status=\"(Submitted|InProgress)\"").matcher(submitted);
    assertTrue(submitted, id.find());
    final String status = "/agm/acme?jobID=" + id.group(1) + "&req=";

    final String brief = completed(status);
    assertTrue(brief, brief.contains("status=\"CompletedWithSuccess\""));
    assertTrue(brief, brief.contains("<assets total=\"2\" waiting=\"0\" requested=\"0\" successful=\"2\" failed=\"0\"/>"));
    assertFalse(brief, brief.contains("<asset "));
    final String detailed = app.get(status + "batchJobDetailedStatus");
    // Serial 2 is the wid=50 asset; tries=1 means it needed no retry.
    assertTrue(detailed, detailed.contains("<asset serial=\"2\" src=\"acme/card\" status=\"Successful\" tries=\"1\"/>"));

    final HttpURLConnection output = app.open(status + "batchJobGetOutput");
    assertEquals("application/pdf", output.getContentType());
    // Read as ISO-8859-1 so every byte maps to one char; /Count 2 is the page tree's count, one
    // page per asset.
    assertTrue(new String(WebApplication.body(output), "ISO-8859-1").contains("/Count 2"));

    assertTrue(app.get(status + "batchJobDelete").contains("status=\"Deleted\""));
    assertFalse(new File(site.folder, "batch/final/acme_" + id.group(1) + "_final").exists());
    // Once deleted, the job ID is no longer known, so its status reads Invalid.
    assertTrue(app.get(status + "batchJobBriefStatus").contains("status=\"Invalid\""));
  }

  @Test
  public void aJobOfANodeThatCannotBeReachedIsTakenOverAndRun() throws Exception {
    final String jobID = "job-of-another-node";
    final BatchJobDetails job = new BatchJobDetails(jobID, new Vector<BatchJobDetails.Asset>(Arrays.asList(
        new BatchJobDetails.Asset(1, "acme/card", ""))));
    // No server is started on this port here, so the node the job names cannot answer.
    final String node = "http://127.0.0.1:" + WebApplication.freePort() + "/agm/acme";
    job.SetConfigurableItems(site.path("other/temp"), site.path("other/final"), node + "/final", node);
    final File files = new File(site.folder, "batch/status/StatusFiles");
    // The job is serialized under its ID into StatusFiles below the configured status folder, next
    // to the .info file written below.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(files, jobID)))) {
      out.writeObject(job);
    }
    site.write("batch/status/StatusFiles/" + jobID + ".info", node + "?req=batchJobInternalObjectRetreive&jobID=" + jobID + "\n"
        + node + "?req=batchJobDelete&jobID=" + jobID + "\n");

    assertTrue(completed("/agm/acme?jobID=" + jobID + "&req=").contains("status=\"CompletedWithSuccess\""));
    // The PDF is checked under this site's batch/final folder, where this app's configuration puts
    // final output.
    assertTrue(new File(site.folder, "batch/final/acme_" + jobID + "_final/" + jobID + ".pdf").isFile());
  }

  /**
   * The brief status of the job (status: its URL up to req=) once it is completed, or after 30 s.
   */
  private static String completed(String status) throws Exception {
    String brief = app.get(status + "batchJobBriefStatus");
    // Stops on any status containing Completed, success or not, or after 30 s; callers check
    // which.
    for (long end = System.currentTimeMillis() + 30000; !brief.contains("Completed") && System.currentTimeMillis() < end; ) {
      Thread.sleep(100);
      brief = app.get(status + "batchJobBriefStatus");
    }
    return brief;
  }

  @Test
  public void anFxgDocumentRendersWithItsBitmapFromTheImagePath() throws Exception {
    final BufferedImage image = app.image("/image/acme/card?fmt=png");
    assertEquals(100, image.getWidth());
    // green where the rectangle shows, red where the bitmap covers it
    assertEquals(0x008000, image.getRGB(25, 25) & 0x808080);
    // The 0x808080 mask keeps the top bit of each channel, so shades from scaling still match pure
    // red here and green above.
    assertEquals(0x800000, image.getRGB(75, 25) & 0x808080);
  }
}
