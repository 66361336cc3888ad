/*
 * Implements the image server over one IPP connection. getImageAccess runs SLENG code in an Engine
 * whose layers come from an IppLayerFactory bound to this server. Those layers and the
 * IppImageAccess objects call back here to open views, apply operations, read pixels and save.
 * Every request goes through the same connection, and operation replies update the state id and
 * size held by the IppImageAccess.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppImageAnchor;
import com.weldezo.is.ipp.messages.IppImageRectAddr;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqColorProfileProps;
import com.weldezo.is.ipp.messages.ReqImageContentBbox;
import com.weldezo.is.ipp.messages.ReqGetServerInfo;
import com.weldezo.is.ipp.messages.ReqGetServerRegistry;
import com.weldezo.is.ipp.messages.ReqImageNamedPathsBbox;
import com.weldezo.is.ipp.messages.ReqImageRect;
import com.weldezo.is.ipp.messages.ReqImageSaveCancel;
import com.weldezo.is.ipp.messages.ReqImageSaveInit;
import com.weldezo.is.ipp.messages.ReqImageSaveProgress;
import com.weldezo.is.ipp.messages.ReqImageVersionKey;
import com.weldezo.is.ipp.messages.ReqImageViewCopy;
import com.weldezo.is.ipp.messages.ReqImageViewCreate;
import com.weldezo.is.ipp.messages.ReqImageViewCreateSolid;
import com.weldezo.is.ipp.messages.ReqImageViewDispose;
import com.weldezo.is.ipp.messages.ReqImageViewProps;
import com.weldezo.is.ipp.messages.ResColorProfileProps;
import com.weldezo.is.ipp.messages.ResGetServerInfo;
import com.weldezo.is.ipp.messages.ResGetServerRegistry;
import com.weldezo.is.ipp.messages.ResImageNamedPathsBbox;
import com.weldezo.is.ipp.messages.ResImageOp;
import com.weldezo.is.ipp.messages.ResImageRect;
import com.weldezo.is.ipp.messages.ResImageSaveInit;
import com.weldezo.is.ipp.messages.ResImageSaveProgress;
import com.weldezo.is.ipp.messages.ResImageVersionKey;
import com.weldezo.is.ipp.messages.ResImageViewCreate;
import com.weldezo.is.ipp.messages.ResImageViewProps;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorProfileInfo;
import com.weldezo.is.sleng.Engine;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.LayerFactory;
import com.weldezo.is.sleng.LayerFactoryTypeEnum;
import com.weldezo.is.sleng.SlengCodeInterpreter;
import com.weldezo.is.sleng.ipp.operations.ImageOp;
import com.weldezo.is.sleng.ipp.operations.SlengOp;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.collections.CollectionUtil;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.BooleanUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The image server over IPP: SLENG code runs in an Engine whose layers are views of the image
 * server, and every exchange of the IPP layers and image accesses goes through one connection.
 */
public class IppImageServer implements ImageServer {

    /**
     * Shared by every request of this server and by the layer factories it creates; getConnection
     * exposes it.
     */
    @NotNull
    private final IppConnection connection;

    public IppImageServer(@NotNull IppConnection connection) {
        this.connection = connection;
    }

    /**
     * The code runs with the pixel layers of the image server.
     */
    @NotNull
    public ImageAccess getImageAccess(@NotNull FXGServer fxgServer, @NotNull CacheEnum cacheSetting, @NotNull byte[] code)
            throws ImageAccessException {
        // Layers made by this factory send their requests back through this server.
        final Engine engine = new Engine(getLayerFactory(LayerFactoryTypeEnum.LAYER), fxgServer, cacheSetting);
        try {
            new SlengCodeInterpreter(engine).run(new ByteArrayInputStream(code));
            return engine.createImageAccess();
        } catch (IOException e) {
            // the code is held in memory: only malformed code fails to read
            throw new ImageAccessException(17, "unreadable code", e);
        } finally {
            // The engine is disposed on every path, including success, after createImageAccess has
            // produced the result.
            engine.dispose();
        }
    }

    /**
     * LAYER makes layers of pixels; RECT and HOTSPOTS make layers that only follow the geometry,
     * for the output size and for the hot spots.
     */
    @NotNull
    public LayerFactory getLayerFactory(@NotNull LayerFactoryTypeEnum type) {
        // Each call makes a new factory, tied to this server.
        return new IppLayerFactory(this, type);
    }

    @NotNull
    IppImageAccess openImage(@NotNull IppImageAnchor anchor, @NotNull IppProp[] props) throws IppAccessException {
        return createImageAccess(connection.<ResImageViewCreate>send(new ReqImageViewCreate(0, anchor, props, 0)));
    }

    @NotNull
    IppImageAccess openSolid(@NotNull SizeInt size, @NotNull Color color) throws IppAccessException {
        // Util.toIppPixel converts the colour to the server's pixel form, and the size is given in
        // whole pixels.
        return createImageAccess(connection.<ResImageViewCreate>send(
                new ReqImageViewCreateSolid(0, size.width, size.height, Util.toIppPixel(color), 0)));
    }

    @NotNull
    private IppImageAccess createImageAccess(@NotNull ResImageViewCreate view) throws IppAccessException {
        // The new access starts from the reply's view id, state id, size and dpi, with an empty
        // props map.
        return new IppImageAccess(this, view.viewId(), view.stateId(), SizeInt.sizeInt(view.width(), view.height()),
                view.xDpi(), view.yDpi(), CollectionUtil.<IppPropEnum, Object>hashMap());
    }

    @NotNull
    public String getVersionKey(@NotNull String path) throws IppAccessException {
        // The anchor marks the path as a plain image, not a vignette.
        final ResImageVersionKey response = connection.send(
                new ReqImageVersionKey(0, ImageAnchorFactory.toIppImageAnchor(path, false), 0));
        return response.versionKey();
    }

    @NotNull
    public Map<IppPropEnum, Object> getViewProps(int viewId) throws IppAccessException {
        final ResImageViewProps response = connection.send(new ReqImageViewProps(0, viewId, 0));
        // Util.propMap turns the reply's props into a map keyed by IppPropEnum.
        return Util.propMap(response.props());
    }

    /**
     * The colour model and ICC profile of a view's props.
     */
    @NotNull
    public ColorProfileInfo getProfileInfo(@NotNull Map<IppPropEnum, Object> props) {
        // A value of the wrong type throws ClassCastException. An absent key passes null on to
        // colorModelToSleng and to the constructor.
        return new ColorProfileInfo(IppColorSpaceMap.colorModelToSleng((Integer) props.get(IppPropEnum.COLOR_MODEL)),
                                    (String) props.get(IppPropEnum.COLOR_PROFILE_FILENAME));
    }

    /**
     * The colour model of an ICC profile file of the image server.
     */
    @NotNull
    public ColorProfileInfo getProfileInfo(@NotNull String profilePath) throws IppAccessException {
        final ResColorProfileProps response = connection.send(new ReqColorProfileProps(0, profilePath, 0));
        final Map<IppPropEnum, Object> props = Util.propMap(response.props());
        // Unlike the props overload, the profile name kept is the path that was asked for, not a
        // value read from the reply.
        return new ColorProfileInfo(IppColorSpaceMap.colorModelToSleng((Integer) props.get(IppPropEnum.COLOR_MODEL)), profilePath);
    }

    public boolean hasEmbeddedPhotoshopPaths(@NotNull Map<IppPropEnum, Object> props) {
        // BooleanUtils.toBoolean treats a null or zero Integer as false and any other value as
        // true, so an absent prop means no paths.
        return BooleanUtils.toBoolean((Integer) props.get(IppPropEnum.HAS_EMBEDDED_PHOTOSHOP_PATHS));
    }

    public boolean hasEmbeddedXmpData(@NotNull Map<IppPropEnum, Object> props) {
        return BooleanUtils.toBoolean((Integer) props.get(IppPropEnum.HAS_EMBEDDED_XMP_DATA));
    }

    /**
     * A new view of the image's current state, with its resolution and output props.
     */
    @NotNull
    public IppImageAccess copy(@NotNull IppImageAccess image) throws IppAccessException {
        // Only the view id comes from the source; the reply gives the copy its own view id, state
        // id and size.
        final ResImageViewCreate view = connection.send(new ReqImageViewCopy(0, image.getViewId(), 0));
        // Dpi, props and, just after, profile info are carried over from the source access rather
        // than read from the reply.
        final IppImageAccess copy = new IppImageAccess(this, view.viewId(), view.stateId(),
                SizeInt.sizeInt(view.width(), view.height()), image.getXDpi(), image.getYDpi(), image.getProps());
        copy.setProfileInfo(image.getProfileInfo());
        return copy;
    }

    /**
     * The part of the image in rect, in output pixels at scale source pixels each, encoded as the
     * image's view props say.
     */
    @NotNull
    public byte[] getPixels(@NotNull IppImageAccess image, @NotNull Rectangle rect, double scale) throws IppAccessException {
        // The request names both the view id and its current state id, along with the source dpi
        // and the view props that set the encoding.
        final IppImageRectAddr addr = new IppImageRectAddr(Util.toIppRect(RectInt.rectInt(rect)), scale);
        final ResImageRect response = connection.send(new ReqImageRect(0, image.getViewId(), image.getStateId(), addr,
                image.getXDpi(), image.getYDpi(), image.getViewProps(), false, 0));
        // Returns the raster's bytes as the reply holds them.
        return response.rect().raster().data();
    }

    public void disposeView(int viewId) throws IppAccessException {
        // Disposes the server-side view; the IppImageAccess itself is not changed here.
        connection.send(new ReqImageViewDispose(0, viewId, 0));
    }

    public void okToChangeConnection() {
        // Only passes the mark on to the connection, which decides whether to switch.
        connection.okToChangeConnection();
    }

    @NotNull
    public Rect getNamedPathsBbox(@NotNull IppImageAccess image, @NotNull String[] pathNames) throws IppAccessException {
        final ResImageNamedPathsBbox response = connection.send(new ReqImageNamedPathsBbox(0, image.getViewId(), pathNames, 0));
        return Rect.rect(response.x(), response.y(), response.width(), response.height());
    }

    /**
     * The bounds of the view's pixels that are not clear.
     */
    @NotNull
    public Rect getContentBbox(@NotNull IppImageAccess image) throws IppAccessException {
        final ResImageNamedPathsBbox response = connection.send(new ReqImageContentBbox(0, image.getViewId(), 0));
        return Rect.rect(response.x(), response.y(), response.width(), response.height());
    }

    /**
     * The op's reply gives the image its new state and size.
     */
    public void applyOp(@NotNull IppImageAccess image, @NotNull OutMessage op) throws IppAccessException {
        // A reply that is not a ResImageOp fails the cast here, before the image is touched.
        final ResImageOp response = connection.send(op);
        image.setStateId(response.stateId());
        image.setSize(response.width(), response.height());
    }

    public void applyOp(@NotNull IppImageAccess image, @NotNull ImageOp<?> op) throws IppAccessException {
        // Runs the op through the SlengOp overload below and stores the state it returns on the
        // image.
        image.setState(applyOp(op));
    }

    public <T> T applyOp(@NotNull SlengOp<T> op) throws IppAccessException {
        // Hands the op the shared connection and returns whatever it yields.
        return op.execute(connection);
    }

    @NotNull
    public IppConnection getConnection() {
        return connection;
    }

    /**
     * The image server's settings by name, with its version, buildDate and startTime.
     */
    @NotNull
    public Properties getServerProps() throws IppAccessException {
        final ResGetServerRegistry response = connection.send(new ReqGetServerRegistry(0, 0));
        final Properties properties = new Properties();
        // Each registry prop becomes a string entry: a null value becomes "null" through
        // String.valueOf, and a repeated name keeps its last value.
        for (IppProp prop : response.props()) {
            properties.setProperty(prop.getName(), String.valueOf(prop.getValue()));
        }
        // A second request adds the server info, and its three keys overwrite any registry entries
        // of the same name.
        final ResGetServerInfo info = connection.send(new ReqGetServerInfo(0, 0));
        properties.setProperty("version", info.version());
        properties.setProperty("buildDate", info.buildDate());
        properties.setProperty("startTime", info.startTime());
        return properties;
    }

    /**
     * The image's current state, encoded as its save props say, to the file at the path relative
     * to the image server's save folder.
     */
    @NotNull
    public String saveInit(@NotNull ImageAccess imageAccess, @NotNull String fileName) throws ImageAccessException {
        // An ImageAccess that is not an IppImageAccess fails this cast with ClassCastException.
        final IppImageAccess image = (IppImageAccess) imageAccess;
        // Sends the view id and state id with the access's save props. The save id in the reply is
        // what saveProgress and saveCancel take.
        final ResImageSaveInit response = connection.send(
                new ReqImageSaveInit(0, image.getViewId(), image.getStateId(), fileName, image.getSaveProps(), 0));
        return response.saveId();
    }

    /**
     * "status", and "message" when the save failed.
     */
    @NotNull
    public Map<String, Object> saveProgress(@NotNull String saveId) throws ImageAccessException {
        // The reply type is named here because the result goes straight into saveState rather than
        // into a typed variable.
        return saveState(connection.<ResImageSaveProgress>send(new ReqImageSaveProgress(0, saveId, 0)));
    }

    public void saveCancel(@NotNull String saveId) throws ImageAccessException {
        // The cancel reply is read like a progress reply, and its contents are dropped.
        saveState(connection.<ResImageSaveProgress>send(new ReqImageSaveCancel(0, saveId, 0)));
    }

    @NotNull
    private static Map<String, Object> saveState(@NotNull ResImageSaveProgress response) {
        final Map<String, Object> result = CollectionUtil.hashMap();
        result.put("status", response.status());
        // An empty message is left out, so callers can test for the key rather than for its text.
        if (!response.message().isEmpty()) {
            result.put("message", response.message());
        }
        return result;
    }
}
