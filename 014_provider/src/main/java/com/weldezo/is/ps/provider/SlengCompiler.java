package com.weldezo.is.ps.provider;

import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.FitModeEnum;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.ScaleEnum;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.SlengCodeInterpreter;
import com.weldezo.is.sleng.SlengDelegate;
import com.weldezo.is.sleng.SlengOptimizerFilter;
import com.weldezo.is.util.text.ParameterException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles a request into SLENG code with RequestProcessor: output settings, layers and, with
 * postProcess, the region, size and sharpening of the result (tiles are cut from the unscaled
 * result instead).
 */
public class SlengCompiler {
    private static final Logger LOGGER = Logger.getLogger(SlengCompiler.class.getName());

    @NotNull
    private final ImageServer imageServer;
    private final boolean postProcess;
    private final boolean doComments;
    private final boolean doHotSpots;

    public SlengCompiler(@NotNull ImageServer imageServer, boolean postProcess, boolean doComments, boolean doHotSpots) {
        this.imageServer = imageServer;
        this.postProcess = postProcess;
        this.doComments = doComments;
        this.doHotSpots = doHotSpots;
    }

    @NotNull
    public byte[] compileRequest(@NotNull Request request) throws ImageAccessException, ParameterException, IZoomException {
        final RequestProcessor processor = new RequestProcessor(request, doComments, doHotSpots);
        processor.preprocess();
        processor.processLayers();
        if (postProcess) {
            processor.postprocess();
        }
        return processor.getCode();
    }

    /**
     * The code with its scales folded into the opens of the layers they scale, so that images are
     * opened at the size they are used at.
     */
    @NotNull
    public byte[] compileOptimizedRequest(@NotNull FXGServer fxgServer, @NotNull Request request)
            throws ImageAccessException, ParameterException, IZoomException {
        return optimize(compileRequest(request));
    }

    /**
     * The optimizer reads the code last command first (so that a scale reaches it before the open
     * of the layer it scales) and gives it back in order. It rescales absolute coordinates only:
     * code that places layers by bases or normalized coordinates, or scales to fit, is given back
     * as it is.
     */
    @NotNull
    public byte[] optimize(@NotNull byte[] code) throws ImageAccessException {
        try {
            final SlengOptimizerFilter filter = new SlengOptimizerFilter(new SlengCodeGenerator(doComments, doHotSpots),
                                                                         imageServer, 1, 1);
            new SlengCodeInterpreter(new AbsoluteCoordinates(filter)).run(new ByteArrayInputStream(
                    SlengOptimizerFilter.reverseSleng(code, doComments, doHotSpots)));
            return SlengOptimizerFilter.reverseSleng(filter.getCode(), doComments, doHotSpots);
        } catch (UnsupportedOperationException e) {
            LOGGER.log(Level.FINE, "code kept unoptimized", e);
            return code;
        } catch (IOException e) {
            throw new ImageAccessException(17, "unreadable code", e);
        }
    }

    /**
     * Refuses the commands whose coordinates the optimizer cannot rescale.
     */
    private static class AbsoluteCoordinates extends SlengDelegate {

        AbsoluteCoordinates(@NotNull SlengOptimizerFilter filter) {
            super(filter);
        }

        @Override
        public void openBase() {
            throw new UnsupportedOperationException("openBase");
        }

        @Override
        public void dropBase() {
            throw new UnsupportedOperationException("dropBase");
        }

        @Override
        public void loadBase(int offset) {
            throw new UnsupportedOperationException("loadBase");
        }

        @Override
        public void storeBase(int offset) {
            throw new UnsupportedOperationException("storeBase");
        }

        @Override
        public void alignBase(int offset) {
            throw new UnsupportedOperationException("alignBase");
        }

        @Override
        public void createBase(int offset) {
            throw new UnsupportedOperationException("createBase");
        }

        @Override
        public void pushBase() {
            throw new UnsupportedOperationException("pushBase");
        }

        @Override
        public void popBase() {
            throw new UnsupportedOperationException("popBase");
        }

        @Override
        public void norm() {
            throw new UnsupportedOperationException("norm");
        }

        @Override
        public void aspectNorm() {
            throw new UnsupportedOperationException("aspectNorm");
        }

        @Override
        public void scale(double width, double height, FitModeEnum fitMode, ScaleEnum scaleMode) {
            throw new UnsupportedOperationException("scale to fit");
        }
    }
}
