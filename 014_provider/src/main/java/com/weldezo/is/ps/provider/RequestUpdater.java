/*
 * Copies the modifiers parsed into a ModifierList onto a Request. Each modifier key is looked up
 * in one shared, unmodifiable table that is built once when the class loads. The table maps each
 * key to an updater: most updaters forward the value to Request.setModifier under a matching
 * ModifierEnum key, and a few discard it. After the modifiers, every substitution pair in the list
 * is copied onto the request, so the modifiers are always applied before the substitution pairs.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.util.NullablePair;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.MapEntry;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestUpdater {

  /**
   * Dispatch table from each PSModifierEnum key to the updater that handles it. Any key that can
   * appear in a ModifierList needs an entry here, because updateRequest looks keys up with no
   * fallback. Several keys are renamed on the way, for example OP_GROW to OP_DILATE, RES to
   * DST_RES and MAPA to I_HOT_SPOTS. TEXT, TEXTID and TEXTPS all write to ModifierEnum.TEXT, so a
   * list that holds more than one of them passes each value to that same key, in list order. EXT,
   * NANOS, I_MACRO and TEMPLATE map to NullUpdater, so their values never reach the request.
   */
  private static final Map<PSModifierEnum, ModifierUpdater> MODIFIER_MAP = Collections.unmodifiableMap(CollectionUtil.mapOf(
      mapEntry(PSModifierEnum.EXT, new NullUpdater()),
      mapEntry(PSModifierEnum.NANOS, new NullUpdater()), // nanos is dropped
      mapEntry(PSModifierEnum.DEBUG_INFO, new DefaultUpdater(ModifierEnum.DEBUG_INFO)),
      mapEntry(PSModifierEnum.DISABLERULES, new DefaultUpdater(ModifierEnum.DISABLERULES)),
      mapEntry(PSModifierEnum.CACHE, new DefaultUpdater(ModifierEnum.CACHE)),

      mapEntry(PSModifierEnum.PRINTRES, new DefaultUpdater(ModifierEnum.URL_PRINT_RES)),
      mapEntry(PSModifierEnum.CLI, new DefaultUpdater(ModifierEnum.CLI)),
      mapEntry(PSModifierEnum.REQ, new DefaultUpdater(ModifierEnum.REQ)),
      mapEntry(PSModifierEnum.LAYER, new DefaultUpdater(ModifierEnum.LAYER)),
      mapEntry(PSModifierEnum.EFFECT, new DefaultUpdater(ModifierEnum.EFFECT)),
      mapEntry(PSModifierEnum.NAME, new DefaultUpdater(ModifierEnum.NAME)),

      mapEntry(PSModifierEnum.MAP, new DefaultUpdater(ModifierEnum.URL_MAP)),
      mapEntry(PSModifierEnum.MAPA, new DefaultUpdater(ModifierEnum.I_HOT_SPOTS)),
      mapEntry(PSModifierEnum.TIMEOUT, new DefaultUpdater(ModifierEnum.TIMEOUT)),
      mapEntry(PSModifierEnum.MESSAGE, new DefaultUpdater(ModifierEnum.MESSAGE)),
      mapEntry(PSModifierEnum.ALIGN, new DefaultUpdater(ModifierEnum.ALIGN)),
      mapEntry(PSModifierEnum.BGC, new DefaultUpdater(ModifierEnum.BGC)),
      mapEntry(PSModifierEnum.FIT, new DefaultUpdater(ModifierEnum.FIT)),
      mapEntry(PSModifierEnum.FMT, new DefaultUpdater(ModifierEnum.FMT)),
      mapEntry(PSModifierEnum.LOCALE, new DefaultUpdater(ModifierEnum.LOCALE)),
      mapEntry(PSModifierEnum.HEI, new DefaultUpdater(ModifierEnum.HEI)),
      mapEntry(PSModifierEnum.ID, new DefaultUpdater(ModifierEnum.ID)),
      mapEntry(PSModifierEnum.HANDLER, new DefaultUpdater(ModifierEnum.HANDLER)),
      mapEntry(PSModifierEnum.OP_SHARPEN, new DefaultUpdater(ModifierEnum.OP_SHARPEN)),
      mapEntry(PSModifierEnum.QLT, new DefaultUpdater(ModifierEnum.QLT)),
      mapEntry(PSModifierEnum.JPEGSIZE, new DefaultUpdater(ModifierEnum.JPEGSIZE)),
      mapEntry(PSModifierEnum.RECT, new DefaultUpdater(ModifierEnum.RECT)),
      mapEntry(PSModifierEnum.RESMODE, new DefaultUpdater(ModifierEnum.RES_MODE)),
      mapEntry(PSModifierEnum.SCALEMODE, new DefaultUpdater(ModifierEnum.SCALE_MODE)),
      mapEntry(PSModifierEnum.RGN, new DefaultUpdater(ModifierEnum.RGN)),
      mapEntry(PSModifierEnum.SCL, new DefaultUpdater(ModifierEnum.SCL)),
      mapEntry(PSModifierEnum.WID, new DefaultUpdater(ModifierEnum.WID)),
      mapEntry(PSModifierEnum.VIEW, new DefaultUpdater(ModifierEnum.VIEW)),

      mapEntry(PSModifierEnum.ICC, new DefaultUpdater(ModifierEnum.ICC)),
      mapEntry(PSModifierEnum.ICCEMBED, new DefaultUpdater(ModifierEnum.ICC_EMBED)),
      mapEntry(PSModifierEnum.XMPEMBED, new DefaultUpdater(ModifierEnum.XMP_EMBED)),
      mapEntry(PSModifierEnum.PATHEMBED, new DefaultUpdater(ModifierEnum.PATH_EMBED)),

      mapEntry(PSModifierEnum.QUANTIZE, new DefaultUpdater(ModifierEnum.QUANTIZE)),
      mapEntry(PSModifierEnum.WATERMARK, new DefaultUpdater(ModifierEnum.WATERMARK)),
      mapEntry(PSModifierEnum.EFFECTMASK, new DefaultUpdater(ModifierEnum.EFFECTMASK)),
      mapEntry(PSModifierEnum.IPADDR, new DefaultUpdater(ModifierEnum.IPADDR)),
      mapEntry(PSModifierEnum.PSCAN, new DefaultUpdater(ModifierEnum.PSCAN)),
      mapEntry(PSModifierEnum.ANCHOR, new DefaultUpdater(ModifierEnum.ANCHOR)),
      mapEntry(PSModifierEnum.ANCHORN, new DefaultUpdater(ModifierEnum.ANCHORN)),
      mapEntry(PSModifierEnum.BLENDMODE, new DefaultUpdater(ModifierEnum.BLEND_MODE)),
      mapEntry(PSModifierEnum.MASKUSE, new DefaultUpdater(ModifierEnum.MASK_USE)),
      mapEntry(PSModifierEnum.OPAC, new DefaultUpdater(ModifierEnum.OPACITY)),
      mapEntry(PSModifierEnum.COLOR, new DefaultUpdater(ModifierEnum.COLOR)),
      mapEntry(PSModifierEnum.BGCOLOR, new DefaultUpdater(ModifierEnum.BG_COLOR)),
      mapEntry(PSModifierEnum.CROP, new DefaultUpdater(ModifierEnum.CROP)),
      mapEntry(PSModifierEnum.CROPN, new DefaultUpdater(ModifierEnum.CROPN)),
      mapEntry(PSModifierEnum.EXTEND, new DefaultUpdater(ModifierEnum.EXTEND)),
      mapEntry(PSModifierEnum.EXTENDN, new DefaultUpdater(ModifierEnum.EXTENDN)),
      mapEntry(PSModifierEnum.FLIP, new DefaultUpdater(ModifierEnum.FLIP)),
      mapEntry(PSModifierEnum.MASK, new DefaultUpdater(ModifierEnum.MASK)),
      mapEntry(PSModifierEnum.OP_BLUR, new DefaultUpdater(ModifierEnum.OP_BLUR)),
      mapEntry(PSModifierEnum.OP_NOISE, new DefaultUpdater(ModifierEnum.OP_NOISE)),
      mapEntry(PSModifierEnum.OP_GROW, new DefaultUpdater(ModifierEnum.OP_DILATE)),
      mapEntry(PSModifierEnum.OP_GROWMASK, new DefaultUpdater(ModifierEnum.OP_DILATE_MASK)),
      mapEntry(PSModifierEnum.OP_GROWMASKR, new DefaultUpdater(ModifierEnum.OP_DILATE_MASKR)),
      mapEntry(PSModifierEnum.OP_BRIGHTNESS, new DefaultUpdater(ModifierEnum.OP_BRIGHTNESS)),
      mapEntry(PSModifierEnum.OP_COLORBALANCE, new DefaultUpdater(ModifierEnum.OP_COLORBALANCE)),
      mapEntry(PSModifierEnum.OP_COLORIZE, new DefaultUpdater(ModifierEnum.OP_COLORIZE)),
      mapEntry(PSModifierEnum.OP_COLORIZE2, new DefaultUpdater(ModifierEnum.OP_COLORIZE2)),
      mapEntry(PSModifierEnum.OP_CONTRAST, new DefaultUpdater(ModifierEnum.OP_CONTRAST)),
      mapEntry(PSModifierEnum.OP_HUE, new DefaultUpdater(ModifierEnum.OP_HUE)),
      mapEntry(PSModifierEnum.OP_SATURATION, new DefaultUpdater(ModifierEnum.OP_SATURATION)),
      mapEntry(PSModifierEnum.OP_USM, new DefaultUpdater(ModifierEnum.OP_USM)),
      mapEntry(PSModifierEnum.OP_USMR, new DefaultUpdater(ModifierEnum.OP_USMR)),
      mapEntry(PSModifierEnum.OP_INVERT, new DefaultUpdater(ModifierEnum.OP_INVERT)),
      mapEntry(PSModifierEnum.ORIGIN, new DefaultUpdater(ModifierEnum.ORIGIN)),
      mapEntry(PSModifierEnum.ORIGINN, new DefaultUpdater(ModifierEnum.ORIGINN)),
      mapEntry(PSModifierEnum.POS, new DefaultUpdater(ModifierEnum.POS)),
      mapEntry(PSModifierEnum.POSN, new DefaultUpdater(ModifierEnum.POSN)),
      mapEntry(PSModifierEnum.RES, new DefaultUpdater(ModifierEnum.DST_RES)),
      mapEntry(PSModifierEnum.ROTATE, new DefaultUpdater(ModifierEnum.ROTATE)),
      mapEntry(PSModifierEnum.SCALE, new DefaultUpdater(ModifierEnum.SCALE)),
      mapEntry(PSModifierEnum.SIZE, new DefaultUpdater(ModifierEnum.SIZE)),
      mapEntry(PSModifierEnum.SIZEN, new DefaultUpdater(ModifierEnum.SIZEN)),
      mapEntry(PSModifierEnum.SRC, new DefaultUpdater(ModifierEnum.SRC)),
      mapEntry(PSModifierEnum.TEXT, new DefaultUpdater(ModifierEnum.TEXT)),
      mapEntry(PSModifierEnum.TEXTID, new DefaultUpdater(ModifierEnum.TEXT)),
      mapEntry(PSModifierEnum.TEXTPS, new DefaultUpdater(ModifierEnum.TEXT)),
      mapEntry(PSModifierEnum.TEXTANGLE, new DefaultUpdater(ModifierEnum.TEXTANGLE)),
      mapEntry(PSModifierEnum.TEXTATTR, new DefaultUpdater(ModifierEnum.TEXT_ATTR)),
      mapEntry(PSModifierEnum.PATHATTR, new DefaultUpdater(ModifierEnum.PATH_ATTR)),
      mapEntry(PSModifierEnum.TEXTFLOWPATH, new DefaultUpdater(ModifierEnum.TEXT_FLOW_PATH)),
      mapEntry(PSModifierEnum.TEXTFLOWXPATH, new DefaultUpdater(ModifierEnum.TEXT_FLOW_XPATH)),
      mapEntry(PSModifierEnum.TEXTPATH, new DefaultUpdater(ModifierEnum.TEXT_PATH)),
      mapEntry(PSModifierEnum.CLIPPATH, new DefaultUpdater(ModifierEnum.CLIP_PATH)),
      mapEntry(PSModifierEnum.CLIPXPATH, new DefaultUpdater(ModifierEnum.CLIP_XPATH)),
      mapEntry(PSModifierEnum.CLIPPATHE, new DefaultUpdater(ModifierEnum.CLIP_PATH_E)),
      mapEntry(PSModifierEnum.CLIPXPATHE, new DefaultUpdater(ModifierEnum.CLIP_XPATH_E)),
      mapEntry(PSModifierEnum.CROPPATHE, new DefaultUpdater(ModifierEnum.CROP_PATH_E)),

      mapEntry(PSModifierEnum.I_MACRO, new NullUpdater()),

      mapEntry(PSModifierEnum.DEFAULTIMAGE, new DefaultUpdater(ModifierEnum.DEFAULT_IMAGE)),
      mapEntry(PSModifierEnum.LABELKEY, new DefaultUpdater(ModifierEnum.LABELKEY)),
      mapEntry(PSModifierEnum.IMAGESET, new DefaultUpdater(ModifierEnum.IMAGESET)),

      mapEntry(PSModifierEnum.DIGIMARCID, new DefaultUpdater(ModifierEnum.DIGIMARC_ID)),
      mapEntry(PSModifierEnum.DIGIMARCINFO, new DefaultUpdater(ModifierEnum.DIGIMARC_INFO)),
      mapEntry(PSModifierEnum.HIDE, new DefaultUpdater(ModifierEnum.HIDE)),
      mapEntry(PSModifierEnum.PERSPECTIVE, new DefaultUpdater(ModifierEnum.PERSPECTIVE)),
      mapEntry(PSModifierEnum.PERSPECTIVEN, new DefaultUpdater(ModifierEnum.PERSPECTIVEN)),

      // Unused modifiers
      mapEntry(PSModifierEnum.TEMPLATE, new NullUpdater())

  ));

  /**
   * Declaring the second parameter as ModifierUpdater gives every entry the same type, whether it
   * holds a NullUpdater or a DefaultUpdater. That lets the mixed entries form a single
   * Map<PSModifierEnum, ModifierUpdater>.
   */
  private static MapEntry<PSModifierEnum, ModifierUpdater> mapEntry(PSModifierEnum modifierEnum, ModifierUpdater updater) {
    return MapEntry.mapEntry(modifierEnum, updater);
  }

  /**
   * Walks the modifiers in the order getModifiers returns them and hands each value to its
   * updater, then copies the substitution pairs. A modifier value may be null, since the pair is
   * nullable, and it is passed through unchanged.
   */
  public static void updateRequest(@NotNull Request request,
                                   @NotNull ModifierList<PSModifierEnum> modifiers) {
    for (NullablePair<PSModifierEnum, ?> entry : modifiers.getModifiers()) {
      PSModifierEnum key = entry.getKey();
      ModifierUpdater updater = MODIFIER_MAP.get(key);
      Object value = entry.getValue();
      // A key missing from MODIFIER_MAP gives a null updater. With assertions enabled, this fails
      // and reports the key. Without them, the next line throws a NullPointerException instead.
      assert updater != null : key;
      updater.update(request, value);
    }
    // Substitution pairs bypass the updater table entirely and go straight to setSubstPair, key by
    // key.
    for (Map.Entry<String, String> entry : modifiers.getSubstPairs().entrySet()) {
      String value = entry.getValue();
      String key = entry.getKey();
      request.setSubstPair(key, value);
    }
  }

  /**
   * Updater for modifiers the request must not receive: it ignores both the request and the value.
   */
  private static class NullUpdater implements ModifierUpdater {
    @Override
    public void update(@NotNull final Request request, final @Nullable Object value) {
    }
  }

  /**
   * Forwards a value to Request.setModifier under one fixed ModifierEnum key, chosen when the
   * table is built.
   */
  private static class DefaultUpdater implements ModifierUpdater {
    private final ModifierEnum<Object> modifier;

    /**
     * The table holds ModifierEnum keys with many different value types. Casting to
     * ModifierEnum<Object> lets update pass the untyped value along. The cast is unchecked, so
     * nothing here confirms that the value matches the type the key declares.
     */
    private DefaultUpdater(final ModifierEnum<?> modifier) {
      //noinspection unchecked
      this.modifier = (ModifierEnum<Object>) modifier;
    }

    @Override
    public void update(@NotNull final Request request, final @Nullable Object value) {
      request.setModifier(modifier, value);
    }
  }

  /**
   * Common shape of the table's handlers: each one receives the target request and the raw value
   * of one modifier.
   */
  private interface ModifierUpdater {
    void update(@NotNull Request request, @Nullable Object value);
  }
}
