package com.weldezo.is.provider;

import java.io.Serializable;

/**
 * The opac= value: the layer's opacity and the opacity of its fill (under its effects), each from
 * 0 (transparent) to 1 (opaque).
 */
public class OpacitySpec implements Serializable {
  private static final OpacitySpec OPAQUE = opacitySpec(1, 1);

  public final double main;
  public final double fill;

  public static OpacitySpec opacitySpec() {
    return OPAQUE;
  }

  public static OpacitySpec opacitySpec(double main, double fill) {
    return new OpacitySpec(main, fill);
  }

  private OpacitySpec(double main, double fill) {
    this.main = main;
    this.fill = fill;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OpacitySpec && ((OpacitySpec) o).main == main && ((OpacitySpec) o).fill == fill;
  }

  @Override
  public int hashCode() {
    return 31 * Double.valueOf(main).hashCode() + Double.valueOf(fill).hashCode();
  }

  @Override
  public String toString() {
    return main + "," + fill;
  }
}
