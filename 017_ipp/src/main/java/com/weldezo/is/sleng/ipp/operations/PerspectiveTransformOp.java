/*
 * Flattens the target points into a coordinate array and sends one perspective request for the
 * state's view. It returns the view in the state and size the server answers.
 */
package com.weldezo.is.sleng.ipp.operations;

import com.weldezo.is.ipp.messages.ReqImageOpPerspective;
import com.weldezo.is.ipp.messages.ResImageOp;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppConnection;
import com.weldezo.is.util.Location;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Maps a whole view onto a quad whose points are in the view's pixels.
 */
public class PerspectiveTransformOp implements SlengOp<ImageState> {

    @NotNull
    private final ImageState state;
    @NotNull
    private final List<Location> points;
    @NotNull
    private final String renderSettings;
    private final boolean allowPrescaling;

    public PerspectiveTransformOp(@NotNull ImageState state, @NotNull List<Location> points, @NotNull String renderSettings,
                                  boolean allowPrescaling) {
        this.state = state;
        this.points = points;
        this.renderSettings = renderSettings;
        this.allowPrescaling = allowPrescaling;
    }

    @NotNull
    @Override
    public ImageState execute(@NotNull IppConnection connection) throws IppAccessException {
        // Coordinates are interleaved, x then y for each point. For example, points (0,0), (90,5),
        // (80,60), (10,70) give {0,0,90,5,80,60,10,70}. The number of points is not checked here.
        final double[] coordinates = new double[2 * points.size()];
        for (int i = 0; i < points.size(); i++) {
            coordinates[2 * i] = points.get(i).x;
            coordinates[2 * i + 1] = points.get(i).y;
        }
        final ResImageOp response = connection.send(new ReqImageOpPerspective(0, state.viewId, coordinates, renderSettings,
                allowPrescaling, 0));
        // Width and height come from the server's answer, so they can differ from the view's
        // previous size.
        return state.withState(response.stateId(), response.width(), response.height());
    }
}
