package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppPropId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The image server could not open the image an anchor names; the path is the one the request gave.
 */
public class IppBadImageAnchorException extends LocalizedIppAccessException {

    public IppBadImageAnchorException(int status, @NotNull IppExceptionStackElement[] exceptionStack) {
        super(status, exceptionStack, null);
    }

    /**
     * The FilePath of the first error that names one.
     */
    @Nullable
    public String getOriginalPath() {
        for (IppExceptionStackElement element : getExceptionStack()) {
            Object path = element.getProperty(IppPropId.stringStatic(IppPropId.FilePath));
            if (path != null) {
                return path.toString();
            }
        }
        return null;
    }
}
