/*
 * Runs a save-to-file request synchronously. It checks that the request is a save and that the
 * catalog has a save path, validates the object name, compiles the request to code, and builds the
 * target path below the save path. Admission is controlled in two stages. A per-instance overlap
 * count rejects callers beyond maxThreads plus maxQueued, and a fair semaphore with maxThreads
 * permits queues the rest. Once a caller holds a permit, it starts the save on the image server
 * and polls its progress until the status is final or the timeout handling cancels it. The image
 * access, the permit and the overlap count are each released in finally blocks, in reverse order
 * of taking them. Two static counters, shared by every instance, report how many callers are
 * waiting for a permit and how many hold one.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.ipp.IppConnectionException;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.error.Scaffold;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.ParsingException;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class SaveToFileRequestHandler extends PropertiesHandler {
    private final ImageServer server;
    private final FXGServer fxgServer;
    private final Semaphore semaphore;
    /**
     * Number of callers currently inside saveInitSynchronous on this instance, counting both those
     * waiting for a permit and those saving.
     */
    private final AtomicInteger overlap = new AtomicInteger();
    private final int maxQueued; // maximum number of requests allowed to wait for resources
    private final int maxThreads; // maximum number of requests allowed to run concurrently
    private final long saveTimeout; // default time-out of a request
    private final long pollingInterval;
    /**
     * Static, so these counts cover every handler instance in the process. They are only read by
     * the static getters and do not limit anything.
     */
    private static AtomicInteger CURRENT_ACTIVE_THREADS = new AtomicInteger();
    private static AtomicInteger CURRENT_QUEUED_THREADS = new AtomicInteger();

    SaveToFileRequestHandler(@NotNull ImageServer server,
                             @NotNull FXGServer fxgServer,
                             long saveTimeout,
                             int maxQueued,
                             int maxThreads,
                             long pollingInterval) {
        assert maxQueued >= 0;
        assert maxThreads > 0;
        this.server = server;
        this.fxgServer = fxgServer;
        this.saveTimeout = saveTimeout;
        this.maxQueued = maxQueued;
        this.maxThreads = maxThreads;
        this.pollingInterval = pollingInterval;
        // Fairness makes waiting callers receive permits in arrival order, which is what makes the
        // queue first-in first-out.
        this.semaphore = new Semaphore(maxThreads, true /*fair*/);
    }

    /**
     * Perform a synchronous save to file
     */
    @Override
    public Map<String, Object> getProperties(Request request)
            throws ImageAccessException, IZoomException, CatalogException, ParsingException {

        ModifierSet attr = request.getGlobalAttributes();
        try {
            // The request type must already be SAVE_TO_FILE. getOrDie signals an absent REQ
            // through a ParameterException, which the catch below turns into INVALID_REQUEST.
            RequestTypeEnum requestType = attr.getOrDie(ModifierEnum.REQ).type;
            if (requestType != RequestTypeEnum.SAVE_TO_FILE) {
                throw Scaffold.error(requestType); // cannot happen
            }

            // save path configured for the catalog
            String savePath = request.getGlobalAttributes().get(ModifierEnum.I_SAVE_PATH, "");

            // without a save path, save to file is disabled
            if (savePath == null || savePath.isEmpty()) {
                // Covers both a missing save path and an empty one, because the default passed to
                // get is an empty string.
                throw new IZoomException(IZoomException.INVALID_SAVE_TO_FILE,
                        "Save to file is disabled for this catalog", null);
            }

            /*
             the name must not allow to access the paths outside of the enabled namespace
             */
            String name = attr.get(ModifierEnum.NAME);
            if (!isValidName(name)) {
                throw new IZoomException(IZoomException.ILLEGAL_PATH, name, null);
            }
            // Compiles either through the FXG-aware optimized path or the plain one, depending on
            // Util.doOptimize for this request. The resulting bytes are what the image server
            // later executes.
            SlengCompiler compiler = new SlengCompiler(server, true, false, false);
            byte[] code;
            if (Util.doOptimize(request)) {
                code = compiler.compileOptimizedRequest(fxgServer, request);
            } else {
                code = compiler.compileRequest(request);
            }
            // file name is <catalogPath>/<objectName>
            Catalog catalog = request.getRecord().getCatalog();
            // The file path is built from the record the catalog returns, using that record's own
            // catalog path and name, not the raw NAME string.
            ObjectRecord record = catalog.getRecord(name);
            AbstractPath catalogPath = record.getCatalog().getPath();
            String subPath = record.getName();
            String fileName = new AbstractPath(catalogPath, subPath).getPath(); // ib/folder/objname.png
            /*
            an absolute save path is made relative by prepending '.', for ex. /dir/sub/ becomes ./dir/sub/
            */
            if (savePath.startsWith("/")) {
                savePath = '.' + savePath;
            }
            // prepending savePath to filename
            String prependedFileName = prependPath(savePath, fileName);
            // The TIMEOUT modifier overrides the handler's default. The value is in milliseconds,
            // since it is later used with TimeUnit.MILLISECONDS and compared against
            // currentTimeMillis.
            long timeout = attr.get(ModifierEnum.TIMEOUT, saveTimeout);
            return saveInitSynchronous(code, prependedFileName, timeout);
        } catch (ParameterException e) {
            // Parameter errors raised while reading modifiers are reported as an invalid request.
            // The original message is kept as the "message" property.
            IZoomException wrapper = new IZoomException(IZoomException.INVALID_REQUEST, "save to file handler", e);
            wrapper.setProperty("message", e.getMessage());
            throw wrapper;
        }
    }

    private Map<String, Object> saveInitSynchronous(byte[] slengCode, String fileName, long timeout)
            throws ImageAccessException {
        // The count includes this caller. It is decremented in finally, so a throw anywhere below
        // still frees the slot.
        int currentOverlap = overlap.incrementAndGet();
        try {
            return synchronousSave(slengCode, fileName, timeout, currentOverlap);
        } finally {
            overlap.getAndDecrement();
        }
    }

    private Map<String, Object> synchronousSave(byte[] slengCode, String fileName, long timeout, int currentOverlap)
            throws ImageAccessException {
        // imageAccess must always be disposed
        ImageAccess imageAccess = server.getImageAccess(fxgServer, CacheEnum.ON, slengCode);
        try {
            // Example: with maxThreads 4 and maxQueued 2, a sixth concurrent caller passes (6 > 6
            // is false) and a seventh is rejected at once. The image access has already been
            // created at that point, so it is still disposed in the finally block.
            if (currentOverlap > (maxThreads + maxQueued)) {
                throw new IppConnectionException(8, null);
            }
            return saveInitSynchronousGuarded(imageAccess, fileName, timeout);
        } finally {
            imageAccess.dispose();
        }
    }

    private Map<String, Object> saveInitSynchronousGuarded(ImageAccess imageAccess, String fileName, long timeout)
            throws ImageAccessException {
        // Taken before waiting for a permit, so time spent in the queue counts against the same
        // timeout that the polling loop later checks.
        long startTime = System.currentTimeMillis();
        try {
            // Wait for other threads if needed (this is a FIFO queue)
            boolean result;
            CURRENT_QUEUED_THREADS.incrementAndGet();
            try {
                // Waits at most timeout milliseconds for a permit. The queued counter is raised
                // only for the length of this wait.
                result = semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } finally {
                CURRENT_QUEUED_THREADS.getAndDecrement();
            }

            // No permit was acquired here, so there is nothing to release and
            // handleSynchronousSave is not entered.
            if (!result) {
                throw new ImageAccessException(
                        12, "SaveToFile timed out while in queue waiting for permit", null);
            }

            Map<String, Object> statusProps;

            CURRENT_ACTIVE_THREADS.incrementAndGet();
            try {
                // The permit acquired above is released in handleSynchronousSave's finally block,
                // not here. Releasing it in this method as well would hand out an extra permit.
                statusProps = handleSynchronousSave(imageAccess, fileName, timeout, startTime);
            } finally {
                CURRENT_ACTIVE_THREADS.getAndDecrement();
            }

            return statusProps;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryAcquire cleared before reporting the failure.
            Thread.currentThread().interrupt();
            throw new ImageAccessException(
                    12, "Thread was interrupted while attempting to acquire semaphore", e);
        }


    }

    private Map<String, Object> handleSynchronousSave(ImageAccess imageAccess,
                                                      String fileName,
                                                      long timeout,
                                                      long startTime)
            throws ImageAccessException {

        try {
            long startTimeLocal = startTime;
            // Starts the save and reads its status once right away, so a save that finishes
            // immediately never enters the loop.
            String saveId = server.saveInit(imageAccess, fileName);
            Map<String, Object> statusProps = server.saveProgress(saveId);
            boolean timeoutReached = false; // a value used when 'processing' timeout reached
            // Polls every pollingInterval milliseconds while the server reports "queued" or
            // "processing". Any other status ends the loop and is returned as is.
            while (statusProps.get("status").equals("queued") ||
                    statusProps.get("status").equals("processing")) {
                Thread.sleep(pollingInterval);
                statusProps = server.saveProgress(saveId);
                long currentTime = System.currentTimeMillis(); // timestamp of state captured in statusProps
                // The time is measured from startTimeLocal, which is first the moment before the
                // semaphore wait. Example: with a 10000 ms timeout and 3000 ms spent waiting for a
                // permit, this first trips after about 7000 ms of polling.
                if (currentTime - startTimeLocal > timeout) { // check timeout on every poll
                    String currentStatus = (String) statusProps.get("status");
                    // A save still processing at the first expiry gets one more full interval
                    // counted from now, and it is cancelled only at the second expiry. With a
                    // 10000 ms timeout, a save can therefore run about 20000 ms after startTime,
                    // plus up to one polling interval.
                    if (currentStatus.equals("processing")) {
                        // processing too long, it gets another timeout interval to finish
                        if (timeoutReached) { // another timeout reached, start canceling
                            server.saveCancel(saveId);
                            throw new ImageAccessException(
                                    12, "SaveToFile timed out while processing", null);
                        }
                        startTimeLocal = System.currentTimeMillis(); // another time-out interval to finish
                        timeoutReached = true;
                    } else if (currentStatus.equals("queued")) {
                        // still queued in the image server, cancel the request
                        server.saveCancel(saveId);
                        throw new ImageAccessException(
                                12, "SaveToFile timed out while in image server queue", null);
                    } else { // ResultState is done, failed or canceled, exit while loop
                        // The status changed to a final state in the same poll that passed the
                        // timeout, so the result is returned rather than treated as a timeout.
                        assert currentStatus.equals("done") ||
                                currentStatus.equals("failed") ||
                                currentStatus.equals("canceled");
                        return statusProps;
                    }
                }
            }
            return statusProps;
        } catch (InterruptedException e) {
            throw new ImageAccessException(12, "Interrupted thread during synchronous save", e);
        } finally {
            // Runs on return and on every exception alike. This is the only place the permit taken
            // in saveInitSynchronousGuarded is given back.
            semaphore.release();
        }

    }

    /**
     * Prepends the value of <code>ModifierEnum.I_SAVE_PATH<code/>, savePath to the given filename.
     */
    private static String prependPath(String savePath, String fileName) {
        assert (savePath != null && !savePath.isEmpty());
        assert (fileName != null && !fileName.isEmpty());
        // Joins the two parts with exactly one '/'. Examples: "./d" and "ib/x.png" give
        // "./d/ib/x.png"; "./d/" and "/ib/x.png" drop one slash to give "./d/ib/x.png"; "./d/" and
        // "ib/x.png" are simply concatenated.
        boolean savePathEndsInSeparator = savePath.charAt(savePath.length() - 1) == '/';
        boolean fileNameBeginsWithSeparator = fileName.charAt(0) == '/';
        return !savePathEndsInSeparator && !fileNameBeginsWithSeparator ?
                savePath + '/' + fileName :
                (savePathEndsInSeparator && fileNameBeginsWithSeparator) ?
                        savePath.substring(0, savePath.length() - 1) + fileName :
                        savePath + fileName;
    }

    /**
     * Rejects an empty name, a bare "..", any ':', a leading "//" or "\\\\", and any ".." next to
     * a '/' or '\\'. Example: "a/../b" fails on "../", while "folder/x.png" and "a..b" pass. The
     * bare ".." needs its own check because it has no separator next to it.
     */
    public static boolean isValidName(@NotNull String name) {
        if (name.isEmpty()) {
            return false;
        }
        if (name.equals("..")) {
            return false;
        }
        if (name.contains(":")) {
            return false;
        }
        // for windows SMB tag
        if (name.startsWith("//")) {
            return false;
        }
        // for windows SMB tag
        if (name.startsWith("\\\\")) {
            return false;
        }
        // relative paths from current working dir
        if (name.contains("../")) {
            return false;
        }

        // relative paths from current working dir
        if (name.contains("/..")) {
            return false;
        }

        // relative, windows like
        if (name.contains("\\..")) {
            return false;
        }

        // relative, windows like
        if (name.contains("..\\")) {
            return false;
        }

        return true;
    }
    /*getter*/

    public long getSaveTimeout()  {
        return saveTimeout;
    }

    public int getMaxQueued() {
        return maxQueued;
    }
    public int getMaxThreads() {
        return maxThreads;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }
    /*getter*/

    public static int getCurrentActiveThreads() {
        return CURRENT_ACTIVE_THREADS.get();
    }

    public static int getCurrentQueuedThreads() {
        return CURRENT_QUEUED_THREADS.get();
    }
}
