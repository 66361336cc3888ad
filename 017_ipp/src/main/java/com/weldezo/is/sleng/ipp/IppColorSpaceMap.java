/*
 * Translates in both directions between ColorSpaceEnum and integer pixel-type and color-model
 * codes. An unknown color space or code raises AssertionError. pixelTypeToSleng accepts two codes
 * per color space, while slengToPixelType returns only the first, so converting a code and back
 * can yield a different number. Color-model mapping is one code per space in each direction.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.sleng.ColorSpaceEnum;

import org.jetbrains.annotations.NotNull;

public class IppColorSpaceMap {
    public static int slengToPixelType(@NotNull ColorSpaceEnum colorSpace) {
        switch (colorSpace) {
            case CMYK:
                return 131075;
            case RGB:
                return 131074;
            case GRAY:
                return 131073;
            default:
                throw new AssertionError(colorSpace);
        }
    }

    /**
     * The property must be an IppPropInt; any other IppProp fails the cast. Its int value goes
     * through the int overload.
     */
    public static @NotNull ColorSpaceEnum pixelTypeToSleng(IppProp ippPixelType) {
        int ippColorSpace = ((IppPropInt) ippPixelType).value();
        return pixelTypeToSleng(ippColorSpace);
    }

    public static @NotNull ColorSpaceEnum pixelTypeToSleng(int ippPixelType) {
        // Each color space has two accepted codes here. For example, 131075 and 131331 both yield
        // CMYK.
        switch (ippPixelType) {
            case 131075:
            case 131331:
                return ColorSpaceEnum.CMYK;
            case 131074:
            case 131330:
                return ColorSpaceEnum.RGB;
            case 131073:
            case 131329:
                return ColorSpaceEnum.GRAY;
            default:
                throw new AssertionError(ippPixelType);
        }
    }

    public static @NotNull ColorSpaceEnum colorModelToSleng(int id) {
        // Only the three codes returned by slengToColorModel are accepted.
        switch (id) {
            case 131075:
                return ColorSpaceEnum.CMYK;
            case 131074:
                return ColorSpaceEnum.RGB;
            case 131073:
                return ColorSpaceEnum.GRAY;
            default:
                throw new AssertionError(id);
        }
    }

    public static int slengToColorModel(@NotNull ColorSpaceEnum colorModel) {
        switch (colorModel) {
            case CMYK:
                return 131075;
            case RGB:
                return 131074;
            case GRAY:
                return 131073;
            default:
                throw new AssertionError(colorModel);
        }
    }

    /**
     * Private so the static-only class cannot be instantiated.
     */
    private IppColorSpaceMap() {
        // nop
    }
}
