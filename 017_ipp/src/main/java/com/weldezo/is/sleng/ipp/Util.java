package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppImageAnchor;
import com.weldezo.is.ipp.messages.IppImageAnchorUrl;
import com.weldezo.is.ipp.messages.IppPixel;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropByteArray;
import com.weldezo.is.ipp.messages.IppPropDouble;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppPropPixel;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.ipp.messages.IppRect;
import com.weldezo.is.sleng.Anchor;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.util.RectInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Static conversions between sleng types and IPP message types.
 */
public final class Util {

  /**
   * Lookup from numeric property id to enum, built once. If two constants shared an id, the later
   * one would replace the earlier.
   */
  private static final Map<Integer, IppPropEnum> PROP_ENUM_MAP = Collections.unmodifiableMap(new HashMap<Integer, IppPropEnum>() {{
    for(IppPropEnum value : IppPropEnum.values()) {
      put(value.id, value);
    }
  }});

  private Util() {
  }

  /**
   * Components in color-space order followed by alpha. Any other color space throws
   * AssertionError.
   */
  @NotNull
  public static IppPixel toIppPixel(Color color) {
    switch(color.getColorSpace()) {
      case GRAY:
        return new IppPixel(131073, new byte[]{toByte(color.getComp(0)), toByte(color.getAlpha())});
      case RGB:
        return new IppPixel(131074, new byte[]{toByte(color.getComp(0)), toByte(color.getComp(1)), toByte(color.getComp(2)), toByte(color.getAlpha())});
      case CMYK:
        return new IppPixel(131075, new byte[]{toByte(color.getComp(0)), toByte(color.getComp(1)), toByte(color.getComp(2)), toByte(color.getComp(3)), toByte(color.getAlpha())});
      default:
        throw new AssertionError(color);
    }
  }

  // scales a 0..1 component to a byte
  private static byte toByte(float value) {
    // Truncates rather than rounds: 0.5 gives 127. A value of 1.0 gives 255, stored as byte -1.
    // Inputs outside 0..1 wrap, so 1.2 gives 306, stored as 50.
    return (byte) (int) (value * 255.0F);
  }

  @NotNull
  public static IppRect toIppRect(@NotNull RectInt rect) {
    return new IppRect(rect.x, rect.y, rect.width, rect.height);
  }

  @NotNull
  public static IppImageAnchor toIppAnchor(@NotNull Anchor anchor) {
    switch(anchor.getType()) {
      // Plain and IR images share the non-vignette anchor; only IR_VIGNETTE passes true.
      case IR_IMAGE:
      case IMAGE:
        return ImageAnchorFactory.toIppImageAnchor(anchor.getValue(), false);
      case IR_VIGNETTE:
        return ImageAnchorFactory.toIppImageAnchor(anchor.getValue(), true);
      case URL:
        return new IppImageAnchorUrl(anchor.getValue(), anchor.isValidation(), anchor.getCacheMode());
      default:
        throw new AssertionError("Unknown anchor: " + anchor);
    }
  }

  @NotNull
  public static IppPropEnum toIppPropEnum(IppProp prop) {
    // An unknown id fails the assertion when assertions are enabled and returns null otherwise.
    final IppPropEnum value = PROP_ENUM_MAP.get(prop.id());
    assert value != null : prop.getName() + '[' + prop.id() + ']';
    return value;
  }

  /**
   * Merges properties <b>props</b> to a map keyed by property enum.
   * If a property appears multiple times in props array (which is
   * non-typical usage) then its values are collected in a list
   *
   * @param props a flat list of properties
   * @return a map, with keys from property enums and values from <b>props</b>
   */
  @NotNull
  public static Map<IppPropEnum, Object> propMap(IppProp[] props) {
    final Map<IppPropEnum, Object> result = new HashMap<IppPropEnum, Object>();
    for(IppProp prop : props) {
      final IppPropEnum ippProp = toIppPropEnum(prop);
      final Object oldValue = result.get(ippProp);
      if (oldValue == null) {
        result.put(ippProp, prop.getValue());
      } else if (oldValue instanceof List) {
        ((List<Object>) oldValue).add(prop.getValue());
      } else {
        final List<Object> list = new ArrayList<Object>();
        list.add(oldValue);
        list.add(prop.getValue());
        result.put(ippProp, list);
      }
    }
    return result;
  }

  /**
   * Converts map of properties to a flat IppProp list, skipping null values. Enum values
   * in mask define the order of IppProps in the result.
   *
   * @param props map of property values, indexed by property enum
   * @param mask  a set of property enums which defines order in result flat value list
   * @return a flat value list
   */
  @NotNull
  public static List<IppProp> remapNonNullValues(Map<IppPropEnum, Object> props, Set<IppPropEnum> mask) {
    final List<IppProp> result = new ArrayList<IppProp>(mask.size());
    // Output order follows the mask's iteration order, and null values produce no entry.
    for (IppPropEnum prop : mask) {
      final Object value = props.get(prop);
      if (value != null) {
        addIppProp(result, prop, value);
      }
    }
    return result;
  }

  /**
   * Converts map of properties to a flat IppProp list. Enum values
   * in mask define the order of IppProps in the result.
   *
   * @param props map of property values, indexed by property enum
   * @param mask  a set of property enums which defines order in result flat value list
   * @return a flat value list
   */
  @NotNull
  public static List<IppProp> remap(Map<IppPropEnum, Object> props, Set<IppPropEnum> mask) {
    final List<IppProp> result = new ArrayList<IppProp>(mask.size());
    for (IppPropEnum prop : mask) {
      final Object value = props.get(prop);
      addIppProp(result, prop, value);
    }
    return result;
  }

  @NotNull
  public static List<IppProp> remap(Map<IppPropEnum, Object> props) {
    // Order follows the map's key set order, which a HashMap such as propMap's does not define.
    return remap( props, props.keySet());
  }

  private static void addIppProp(List<IppProp> result, IppPropEnum prop, Object value) {
    // Booleans are sent as int 1 or 0. A List produces one property per element with the same id,
    // so values collected by propMap are flattened back out.
    if (value instanceof Integer) {
      result.add(new IppPropInt(prop.id, (Integer) value));
    } else if (value instanceof Boolean) {
      result.add(new IppPropInt(prop.id, ((Boolean) value) ? 1 : 0));
    } else if (value instanceof Double) {
      result.add(new IppPropDouble(prop.id, (Double) value));
    } else if (value instanceof Color) {
      result.add(new IppPropPixel(prop.id, toIppPixel((Color) value)));
    } else if (value instanceof String) {
        result.add(new IppPropString(prop.id, (String) value));
    } else if (value instanceof byte[]) {
      result.add(new IppPropByteArray(prop.id, (byte[]) value));
    } else if (value instanceof List) {
      for (Object v : (List<Object>) value) {
        addIppProp(result, prop, v);
      }
    } else {
      String message = "Unmapped property type: " + prop + '[' + value.getClass().getName() + ']';
      throw new AssertionError(message);
    }
  }

}
