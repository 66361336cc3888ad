/*
 * Checks how MediaSetRequest picks a set's type: each case converts a set string with
 * ImageSetConverter and passes it, with an optional asset type, to determineSetTypeFromImageSet.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.ps.provider.parsers.ImageSetConverter;
import com.weldezo.is.util.callbacks.Option;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MediaSetRequestTest {

  /**
   * The middle argument of determineSetTypeFromImageSet is null in every case here, so only the
   * converted set and the asset type can decide the result.
   */
  private static MediaSetSetType setType(String imageSet, Option<String> assetType) {
    return MediaSetRequest.determineSetTypeFromImageSet(ImageSetConverter.imageSetConverter().convert(imageSet), null,
                                                        assetType);
  }

  @Test
  public void aSetsTypeComesFromItsAssetTypeElseFromItsSeparators() {
    assertEquals(MediaSetSetType.SPIN, setType("a;b;img,c", Option.some("spinset")));
    assertEquals(MediaSetSetType.ECAT, setType("a:b,c;s;spin", Option.<String>none()));
    assertEquals(MediaSetSetType.MEDIA_SET, setType("a;s;img,b", Option.some("other")));
    assertEquals(MediaSetSetType.MEDIA_SET, setType("a;;spin,b;s", Option.<String>none()));
    assertEquals(MediaSetSetType.IMG_SET, setType("a;s,b", Option.<String>none()));
    // plain frames are a spin only with a braced set among them
    assertEquals(MediaSetSetType.SPIN, setType("{a,b;c},d", Option.<String>none()));
    // Two plain items with no asset type match none of the types above and give UNKNOWN.
    assertEquals(MediaSetSetType.UNKNOWN, setType("a,b", Option.<String>none()));
  }
}
