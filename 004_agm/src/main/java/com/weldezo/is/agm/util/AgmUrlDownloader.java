package com.weldezo.is.agm.util;

import com.weldezo.is.agm.Exceptions.BitmapGraphicException;
import com.weldezo.is.agm.server.FXGConfig;
import com.weldezo.is.util.Factory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to provide a more granular accessor to the AGM server in order to determine unique URL requests.
 */
public class AgmUrlDownloader {

    private static final Logger LOGGER = Logger.getLogger(AgmUrlDownloader.class.getName());
    // keyed by the MD5 string of the server url
    private static ConcurrentHashMap<String, BitmapRequestThread> activeURLs = new ConcurrentHashMap<String, BitmapRequestThread>();
    private static Factory<HttpPuller> factory = HttpPuller.httpPullerFactory(10000L, 60000L);

    /**
     * Provides distinct info about any active download requests.
     *
     * @return Returns a string describing the active downloads.
     */
    public static String getActiveDownloadInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("#S7Z OK\n");
        sb.append("Total Active: ");
        sb.append(activeURLs.size());

        // The iterator is weakly consistent, so the listed entries may not match the total printed
        // above while downloads start or finish.
        Iterator<Map.Entry<String, BitmapRequestThread>> itr = activeURLs.entrySet().iterator();
        while (itr.hasNext()) {
            sb.append("\n");

            Map.Entry<String, BitmapRequestThread> entry = itr.next();
            sb.append("\nURL: ");
            sb.append(entry.getValue().serverURL());

            sb.append("\nThread ID: ");
            sb.append(entry.getValue().threadID());

            sb.append("\nNo of dependents: ");
            sb.append(entry.getValue().dependentThreads().size());

            sb.append("\nRequest Date: ");
            Date date = new Date(entry.getValue().requestedDate());
            // A new formatter is made per entry because SimpleDateFormat is not thread-safe. kk
            // prints hours 1-24.
            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy kk:mm:ss:SSS");
            sb.append(df2.format(date));
        }
        return sb.toString();
    }

    /**
     * Clears any requests that have been in existance for longer then 5 minutes (300000 milliseconds).  Regardless
     * of the host port timeout settings, any download reaching this upper limit is considered dead. and hanging
     * threads are interupted.
     *
     * @return Returns a string of details for how many URLs were cleared and what urls are currently active.
     */
    public static String clearBlockedDownloads() {
        //300000 milliseconds = 5 minutes
        int clearCount = 0;
        long now = new Date().getTime();
        Iterator<Map.Entry<String, BitmapRequestThread>> itr = activeURLs.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, BitmapRequestThread> entry = itr.next();
            // An entry expires once it is more than 300000 ms (5 minutes) old. Its waiters are
            // woken and will throw if the file is still missing.
            if (entry.getValue().requestedDate() + 300000L < now) {
                for (Thread thr : entry.getValue().dependentThreads()) {
                    try {
                        thr.interrupt();
                    } catch (SecurityException e) {
                        LOGGER.log(Level.WARNING, "Unable to interrupt dependent AGMURLDownloader thread.", e);
                    }
                }
                // Removing while iterating is allowed because the map is a ConcurrentHashMap with
                // weakly consistent iterators.
                activeURLs.remove(entry.getKey());
                clearCount++;
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("Cleared ");
        sb.append(clearCount);
        sb.append(" requests.\n");
        sb.append(getActiveDownloadInfo());
        return sb.toString();
    }

    /**
     * This method is used to request a JPEG or PNG URLS and WAIT until it has been received and written to a file
     * location on the server.  The file name is an MD5 hashed and legal file name.
     *
     * @param serverURL   Server URL of the jpeg or png request.
     * @param cacheToken  CacheToken of the FXG, used to build the file name of the jpeg or png.
     * @param rootPath    SessionID or some other path
     * @param parentThreadID Localhost thread with a solid Agm state stack. this is used to determine AGM state and data
     * @return Returns the path of the returned bitmap.
     * @throws BitmapGraphicException Exception is thrown when a bitmap cannot be generated from the given URL.
     */
    public static String requestURL(String serverURL, String cacheToken, String rootPath, long parentThreadID) throws BitmapGraphicException {
        //get the root raw file path
        String imageServerSaveDirectoryPath = FXGConfig.config.getImageServerSaveDirectory();
        File imageServerSaveDirectory = new File(imageServerSaveDirectoryPath, rootPath);
        if (!imageServerSaveDirectory.exists()) {
            // Re-checking exists() covers another thread creating the same directory between the
            // check and mkdirs.
            if (!imageServerSaveDirectory.mkdirs() && !imageServerSaveDirectory.exists()) {
                throw new BitmapGraphicException("Unable to create temp raw file directories");
            }
        }

        // build the bitmap filename
        byte[] urlBytes = serverURL.getBytes();
        // A null token adds no bytes, so the name depends on the URL alone. For example, "abc"
        // with token "t1" hashes 5 bytes.
        byte[] tokenBytes = cacheToken != null ? cacheToken.getBytes() : new byte[0];
        byte[] urlByte = new byte[urlBytes.length + tokenBytes.length];
        System.arraycopy(urlBytes, 0, urlByte, 0, urlBytes.length);
        if (cacheToken != null) {
            System.arraycopy(tokenBytes, 0, urlByte, urlBytes.length, tokenBytes.length);
        }
        // If MD5 is unavailable, the fallback timestamp name differs on every call, so the file is
        // never reused.
        String fileName = new Date().getTime() + "";
        try {
            fileName = FXGUtils.createMD5Filename(urlByte);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.log(Level.WARNING, "Unable to create raw filename", e);
        }

        File tempFile = new File(imageServerSaveDirectory, fileName);
        String urlKeyName;
        try {
            // The key hashes the URL together with the cache token, so only requests that build
            // the same file name share one in-flight entry.
            urlKeyName = FXGUtils.createMD5String(urlByte);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.log(Level.WARNING, "Unable to create AGM embedded bit server url key", e);
            // Unlike the file name, the key has no fallback because concurrent requests are
            // matched by it.
            throw new BitmapGraphicException("Unable to render fxg. Unable to resample <BitmapGraphic>");
        }

        //If this is the first thread to hit this server url request record it, so other threads can lock up if this is not done
        String fullURL = serverURL + fileName + "&.id=" + Long.toHexString(parentThreadID);
        BitmapRequestThread bit = new BitmapRequestThread(Thread.currentThread().getId(), fullURL);
        // An existing file is reused only when no request for this URL is in flight. Otherwise the
        // caller either claims the request or joins the one in flight and waits, so a file that is
        // still being written is not returned.
        if (tempFile.exists() && !activeURLs.containsKey(urlKeyName)) {
            LOGGER.log(Level.FINE, "Reused embedded bitmap raw file for url " + serverURL);
        } else if (activeURLs.putIfAbsent(urlKeyName, bit) != null) {
            // delay until the thread has finished making the temp raw file
            waitForRequestToFinish(urlKeyName, tempFile);

        } else {

            //if our thread is the first thread to and the url hasn't been resampled recently, perform the request
            if (bit.threadID() == Thread.currentThread().getId()) {

                String inputLine = "";

                try {
                    URL url = new URL(fullURL);
                    HttpPuller puller = factory.getProduct();
                    HttpPullerResponse response = puller.pullIt(url);
                    inputLine = new String(response.getResponseBody());
                    LOGGER.log(Level.FINER, "Requesting raw file from " + url.toString());

                } catch (IOException e) {
                    //This is only to suppress warning when there is an S7Z OK in the body of the response
                    if (!inputLine.contains("#S7Z OK")) {
                        LOGGER.log(Level.WARNING, "Exception while requesting raw file (" + fullURL + ")", e);
                    }
                }

                // Success is judged only by the file appearing on disk. This method never writes
                // the response body, so the remote server must have saved the file under this
                // name.
                if (!tempFile.exists()) {
                    // The entry must be released before throwing. Otherwise waiting threads sleep
                    // the full timeout and later callers for this URL keep joining a dead request.
                    releaseURLThread(urlKeyName);
                    LOGGER.log(Level.INFO, "Unable to generate raw file from " + fullURL);
                    throw new BitmapGraphicException("Unable to render fxg. Unable to resample <BitmapGraphic>");
                }

                releaseURLThread(urlKeyName);
            } else {
                // delay until the thread has finished making the temp raw file
                waitForRequestToFinish(urlKeyName, tempFile);
            }
        }

        //return the raw file path
        return tempFile.getAbsolutePath();
    }

    /**
     * Interrupts every waiter so they recheck the file at once. The key is removed only while it
     * still maps to the entry owned by the calling thread.
     */
    private static void releaseURLThread(String urlKeyName) {
        BitmapRequestThread bit = activeURLs.get(urlKeyName);
        // the entry may already have been cleared by clearBlockedDownloads or replaced by a newer request
        if (bit != null && bit.threadID() == Thread.currentThread().getId()) {
            try {
                for (Thread thr : bit.dependentThreads()) {
                    try {
                        thr.interrupt();
                    } catch (SecurityException e) {
                        LOGGER.log(Level.WARNING, "Unable to interrupt dependent AGMURLDownloader thread.", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to interrupt all threads for url " + bit.serverURL());
            }
            activeURLs.remove(urlKeyName, bit);
        }
    }

    /**
     * When no entry is found, the owning request already finished and released the key, so only
     * the file is checked.
     */
    private static void waitForRequestToFinish(String urlKeyName, File tempFile) throws BitmapGraphicException {
        BitmapRequestThread bit = activeURLs.get(urlKeyName);
        //Check to make sure the bitmap finished

        // If bit is null, then it has finished rending before we could lock it, so only the file is checked
        if (bit != null) {
            bit.addDependentThread(Thread.currentThread());
            try {
                // An interrupt from releaseURLThread or clearBlockedDownloads is the normal
                // wake-up. The timeout only bounds the wait when no interrupt arrives.
                Thread.sleep(FXGConfig.config.getResponseTimeout());
            } catch (InterruptedException e) {
                //Ignore the exception.  If the thread wants to wake up, than we wake up
            }
            if (!tempFile.exists()) {
                LOGGER.log(Level.INFO, "Exception while requesting raw file");
                throw new BitmapGraphicException("Raw file could not be created");
            } else {
                LOGGER.log(Level.FINE, "Reused embedded bitmap raw file for url " + bit.serverURL());
            }
        } else if (!tempFile.exists()) {
            LOGGER.log(Level.INFO, "Exception while requesting raw file");
            throw new BitmapGraphicException("Raw file could not be created");
        }
    }
}
