/*
 * Registers three request handlers that share a map of saves, keyed by ids counted up from 1. Each
 * save's status moves from queued to processing and then to done or failed on one daemon thread.
 * Cancel and that thread change the status only while holding the save's lock. A save canceled
 * before it starts is skipped, and one canceled while processing stays canceled after the write
 * ends.
 */
package com.weldezo.is.stubs;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.ReqImageSaveCancel;
import com.weldezo.is.ipp.messages.ReqImageSaveInit;
import com.weldezo.is.ipp.messages.ReqImageSaveProgress;
import com.weldezo.is.ipp.messages.ResImageSaveInit;
import com.weldezo.is.ipp.messages.ResImageSaveProgress;
import com.weldezo.is.stubs.ImageServerStandIn.Failure;
import com.weldezo.is.stubs.ImageServerStandIn.Handler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the saves of the image server (the frame is ImageServerStandIn): ReqImageSaveInit
 * takes the view's state as it is and queues its save; one thread at a time encodes it as the save
 * props say (as ImageServerRendering encodes rectangles) and writes it to the file at the path
 * under the save folder (ConfigSaveDirectory), making its folders; a path that leaves the folder
 * fails. ReqImageSaveProgress answers a save's state (queued, processing, done, failed with the
 * reason, canceled), ReqImageSaveCancel cancels one that has not ended. Saves are kept until the
 * stand-in stops.
 */
final class ImageServerSaving {

    private static final class Save {
        volatile String status = "queued";
        volatile String message = "";
        volatile Future<?> future;
    }

    private final ImageServerStandIn server;
    private final ImageServerRendering rendering;
    private final Map<String, Save> saves = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "image-server-stand-in saves");
            thread.setDaemon(true);
            return thread;
        }
    });

    static void register(ImageServerStandIn server, ImageServerRendering rendering) {
        new ImageServerSaving(server, rendering).registerHandlers();
    }

    private ImageServerSaving(ImageServerStandIn server, ImageServerRendering rendering) {
        this.server = server;
        this.rendering = rendering;
    }

    private void registerHandlers() {
        server.register(ReqImageSaveInit.class, new Handler<ReqImageSaveInit>() {
            @Override
            public InMessage handle(ReqImageSaveInit request) throws Failure {
                ImageServerRendering.View view = rendering.view(request.viewId());
                if (view.stateId != request.stateId()) {
                    throw new Failure(ErrMessage.StatusError, "State " + request.stateId() + " of view " + request.viewId() + " is gone");
                }
                String saveId = String.valueOf(ids.incrementAndGet());
                Save save = new Save();
                saves.put(saveId, save);
                save.future = executor.submit(task(save, view.image, request.fileName(), request.props()));
                return new ResImageSaveInit(0, saveId, 0);
            }
        });
        server.register(ReqImageSaveProgress.class, new Handler<ReqImageSaveProgress>() {
            @Override
            public InMessage handle(ReqImageSaveProgress request) throws Failure {
                Save save = save(request.saveId());
                return new ResImageSaveProgress(0, save.status, save.message, 0);
            }
        });
        server.register(ReqImageSaveCancel.class, new Handler<ReqImageSaveCancel>() {
            @Override
            public InMessage handle(ReqImageSaveCancel request) throws Failure {
                Save save = save(request.saveId());
                synchronized (save) {
                    if (save.status.equals("queued") || save.status.equals("processing")) {
                        save.future.cancel(true);
                        save.status = "canceled";
                    }
                }
                return new ResImageSaveProgress(0, save.status, save.message, 0);
            }
        });
    }

    private Save save(String saveId) throws Failure {
        Save save = saves.get(saveId);
        if (save == null) {
            throw new Failure(ErrMessage.StatusError, "No save " + saveId);
        }
        return save;
    }

    private Runnable task(final Save save, final BufferedImage image, final String fileName, final IppProp[] props) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (save) {
                    if (!save.status.equals("queued")) {
                        return;
                    }
                    save.status = "processing";
                }
                String status;
                try {
                    write(image, fileName, props);
                    status = "done";
                } catch (Exception e) {
                    save.message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    status = "failed";
                }
                synchronized (save) {
                    if (save.status.equals("processing")) {
                        save.status = status;
                    }
                }
            }
        };
    }

    private void write(BufferedImage image, String fileName, IppProp[] props) throws Failure, IOException {
        Path folder = server.getSaveFolder().toPath().toAbsolutePath().normalize();
        Path file = folder.resolve(fileName).normalize();
        if (!file.startsWith(folder) || file.equals(folder)) {
            throw new Failure(ErrMessage.StatusError, fileName + " is not a file in the save folder");
        }
        Files.createDirectories(file.getParent());
        Files.write(file, ImageServerRendering.encode(image, props));
    }
}
