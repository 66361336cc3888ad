package com.weldezo.is.catalog.service.replication;

import com.weldezo.is.catalog.CatalogAccessor1;
import com.weldezo.is.catalog.mongo.Update;

import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.mongodb.MongoInterruptedException;
import org.jetbrains.annotations.NotNull;

import scala.collection.JavaConverters;

/**
 * Follows the update log of the catalog database: hands each entry after startTime out once, in the
 * order of the log, to whichever of the threads sharing it asks first.
 */
public class MongoUpdateReader {

    private static final Logger LOGGER = Logger.getLogger(MongoUpdateReader.class.getName());

    /**
     * How long (ms) to wait before the log is read again when it had nothing new.
     */
    private static final long POLL_INTERVAL = 1000L;

    @NotNull
    private final CatalogAccessor1 catalogAccessor;
    @NotNull
    private final Queue<Update> pending = new LinkedList<Update>();
    private long lastTime;

    public MongoUpdateReader(@NotNull CatalogAccessor1 catalogAccessor, long startTime) {
        this.catalogAccessor = catalogAccessor;
        this.lastTime = startTime;
    }

    /**
     * The next entry of the log, waiting until there is one.
     */
    @NotNull
    public synchronized Update next() throws InterruptedException {
        while (pending.isEmpty()) {
            try {
                for (Update update : JavaConverters.seqAsJavaList(catalogAccessor.updatesSince(lastTime))) {
                    pending.add(update);
                    lastTime = update.time;
                }
            } catch (MongoInterruptedException e) {
                // the driver took the interrupt
                throw new InterruptedException(e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Failed to read the update log, check if mongodb is configured properly", e);
            }
            if (pending.isEmpty()) {
                wait(POLL_INTERVAL);
            }
        }
        return pending.remove();
    }
}
