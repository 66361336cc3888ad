package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * Leaves out the sets nested deeper than the limit (the sets at the top of the response count 1),
 * with all they hold.
 */
public class FvctxNodeNestingLimiter extends FvctxNodeDelegate {
  private final int limit;
  private int depth;

  public FvctxNodeNestingLimiter(int limit, @NotNull FvctxNode next) {
    super(next);
    this.limit = limit;
  }

  @Override
  public void startSet(@NotNull String recordName, @NotNull MediaSetSetType setType) throws ApplicationException {
    if (!isDropping() && depth >= limit) {
      drop();
    } else {
      if (!isDropping()) {
        depth++;
      }
      super.startSet(recordName, setType);
    }
  }

  @Override
  public void endSet(MediaSetMetaData metaData) throws ApplicationException {
    final boolean handedOn = !isDropping();
    super.endSet(metaData);
    if (handedOn) {
      depth--;
    }
  }
}
