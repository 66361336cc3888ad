/*
 * Asks the server for the render properties of one named object within a given render state and
 * view, and folds the returned property list into an ObjectRenderProps. execute sends a single
 * request, then walks the returned properties by numeric id. Scalar values are stored as Option
 * values. Rectangle and location fields are assembled one coordinate at a time through the static
 * setter helpers. Ids that are not listed are ignored, so any field whose ids never arrive keeps
 * whatever the builder starts with.
 */
package com.weldezo.is.sleng.ipp.ir;

import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropDouble;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.ipp.messages.ReqRenderStateObjectPropsGet;
import com.weldezo.is.ipp.messages.ResRenderStateObjectPropsGet;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppConnection;
import com.weldezo.is.sleng.ipp.operations.ImageState;
import com.weldezo.is.sleng.ipp.operations.SlengOp;
import com.weldezo.is.sleng.ir.ObjectRenderProps;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * The fields are fixed at construction and execute does not change them, so execute can run more
 * than once, each call sending a fresh request.
 */
public class ReqObjectRenderProps implements SlengOp<ObjectRenderProps> {

    @NotNull
    private final ImageState imageState;

    @NotNull
    private final IppRenderState renderState;

    @NotNull
    private final String object;

    public ReqObjectRenderProps(@NotNull ImageState imageState, @NotNull IppRenderState renderState, @NotNull String object) {
        this.imageState = imageState;
        this.renderState = renderState;
        this.object = object;
    }

    @Override
    @NotNull
    public ObjectRenderProps execute(@NotNull IppConnection connection) throws IppAccessException {
        // The request carries the render state id, the view id taken from imageState, and the
        // object name; the first and last arguments are passed as 0.
        final ResRenderStateObjectPropsGet res = connection.send(new ReqRenderStateObjectPropsGet(0, renderState.getRenderStateId(), imageState.viewId, this.object, 0));
        final ObjectRenderProps.Builder builder = ObjectRenderProps.objectRenderPropsBuilder();

        // Properties are applied in the order they arrive, and every case overwrites its builder
        // field, so if an id appears twice the later value wins.
        for (final IppProp prop : res.props()) {
            switch (prop.id()) {
                case 5242913:
                    builder.ident = Option.some(propInt(prop));
                    break;

                case 5242914:
                    builder.zorder = Option.some(propInt(prop));
                    break;

                case 5242915:
                    builder.attributes = Option.some(propString(prop));
                    break;

                // The mask rectangle comes from four separate ids, each replacing one component
                // and keeping the others from the current value. For example, x=10 followed by
                // width=50 yields rectInt(10, y, 50, height), with y and height still from
                // RectInt.rectInt() until their own ids arrive.
                case 5242921:
                    builder.mask = setRectIntX(builder.mask, propInt(prop));
                    break;

                case 5242922:
                    builder.mask = setRectIntY(builder.mask, propInt(prop));
                    break;

                case 5242923:
                    builder.mask = setRectIntWidth(builder.mask, propInt(prop));
                    break;

                case 5242924:
                    builder.mask = setRectIntHeight(builder.mask, propInt(prop));
                    break;

                case 5242925:
                    builder.resolution = Option.some(propDouble(prop));
                    break;

                // Each two-component field takes its values from a pair of consecutive ids, the
                // even id setting x and the odd id setting y; the same pattern repeats for the
                // absolute position, angle and resolution pairs below.
                case 5243072:
                    builder.decalPosition = setLocationX(builder.decalPosition, propDouble(prop));
                    break;
                case 5243073:
                    builder.decalPosition = setLocationY(builder.decalPosition, propDouble(prop));
                    break;

                case 5243074:
                    builder.decalAbsPosition = setLocationX(builder.decalAbsPosition, propDouble(prop));
                    break;
                case 5243075:
                    builder.decalAbsPosition = setLocationY(builder.decalAbsPosition, propDouble(prop));
                    break;

                case 5243076:
                    builder.decalAngle = setLocationX(builder.decalAngle, propDouble(prop));
                    break;
                case 5243077:
                    builder.decalAngle = setLocationY(builder.decalAngle, propDouble(prop));
                    break;

                case 5243078:
                    builder.decalResolution = setLocationX(builder.decalResolution, propDouble(prop));
                    break;
                case 5243079:
                    builder.decalResolution = setLocationY(builder.decalResolution, propDouble(prop));
                    break;

                // Unrecognised ids are dropped silently rather than raising an error.
                default:
                    break;
            }
        }

        // Fields whose ids never appeared keep the builder's initial values.
        return builder.getProduct();
    }

    @NotNull
    private static Option<Location> setLocationX(@NotNull final Option<Location> v, final double x) {
        // When v is empty, Location.location() supplies the coordinate that is not being set, so
        // the result is always a non-empty Option.
        final Location l = v.getOrElse(Location.location());
        return Option.some(Location.location(x, l.y));
    }

    @NotNull
    private static Option<Location> setLocationY(@NotNull final Option<Location> v, final double y) {
        final Location l = v.getOrElse(Location.location());
        return Option.some(Location.location(l.x, y));
    }

    @NotNull
    private static Option<RectInt> setRectIntX(@NotNull final Option<RectInt> v, final int x) {
        // Same fill-from-default pattern as the location helpers; an empty Option starts from
        // RectInt.rectInt().
        final RectInt r = v.getOrElse(RectInt.rectInt());
        return Option.some(RectInt.rectInt(x, r.y, r.width, r.height));
    }

    @NotNull
    private static Option<RectInt> setRectIntY(@NotNull final Option<RectInt> v, final int y) {
        final RectInt r = v.getOrElse(RectInt.rectInt());
        return Option.some(RectInt.rectInt(r.x, y, r.width, r.height));
    }

    @NotNull
    private static Option<RectInt> setRectIntWidth(@NotNull final Option<RectInt> v, final int width) {
        final RectInt r = v.getOrElse(RectInt.rectInt());
        return Option.some(RectInt.rectInt(r.x, r.y, width, r.height));
    }

    @NotNull
    private static Option<RectInt> setRectIntHeight(@NotNull final Option<RectInt> v, final int height) {
        final RectInt r = v.getOrElse(RectInt.rectInt());
        return Option.some(RectInt.rectInt(r.x, r.y, r.width, height));
    }

    /**
     * If the property for this id is not an IppPropDouble, the cast throws ClassCastException,
     * which propagates out of execute; propInt and propString behave the same for their types.
     */
    private static double propDouble(@NotNull IppProp prop) {
        return ((IppPropDouble) prop).value();
    }

    private static int propInt(@NotNull IppProp prop) {
        return ((IppPropInt) prop).value();
    }

    private static String propString(@NotNull IppProp prop) {
        return ((IppPropString) prop).value();
    }
}
