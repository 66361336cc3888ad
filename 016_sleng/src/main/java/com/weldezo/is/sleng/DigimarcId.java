package com.weldezo.is.sleng;

import java.io.Serializable;

/**
 * Who embeds a Digimarc watermark: creator and distributor ids with their PINs, the durability and
 * whether chroma carries the mark.
 */
public class DigimarcId implements Serializable {

    /**
     * The creator id of an id that was never configured; no watermark is embedded for it.
     */
    public static final int UNSET_CREATOR_ID = 99;

    public final int creatorId;
    public final int creatorPin;
    public final int distributorId;
    public final int distributorPin;
    public final int durability;
    public final boolean useChroma;

    public DigimarcId() {
        this(UNSET_CREATOR_ID, 0, 0, 0, 0, false);
    }

    public DigimarcId(int creatorId, int creatorPin, int distributorId, int distributorPin, int durability,
                      boolean useChroma) {
        this.creatorId = creatorId;
        this.creatorPin = creatorPin;
        this.distributorId = distributorId;
        this.distributorPin = distributorPin;
        this.durability = durability;
        this.useChroma = useChroma;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DigimarcId)) {
            return false;
        }
        final DigimarcId that = (DigimarcId) obj;
        return creatorId == that.creatorId && creatorPin == that.creatorPin && distributorId == that.distributorId &&
               distributorPin == that.distributorPin && durability == that.durability && useChroma == that.useChroma;
    }

    @Override
    public int hashCode() {
        return ((creatorId * 31 + distributorId) * 31 + durability) * 2 + (useChroma ? 1 : 0);
    }

    /**
     * The PINs are left out.
     */
    @Override
    public String toString() {
        return creatorId + "," + distributorId + "," + durability + "," + useChroma;
    }
}
