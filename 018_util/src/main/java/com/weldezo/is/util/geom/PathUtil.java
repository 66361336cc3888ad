/*
 * Converts java.awt.geom.Area outlines into other forms by walking their path iterators under an
 * identity transform. splitToContigues breaks an area into separate areas at each MOVETO or CLOSE,
 * and toPolygon flattens the outline into one Polygon with integer points.
 */
package com.weldezo.is.util.geom;

import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.collections.CollectionUtil;

import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PathUtil {
  /**
   * Default-constructed, so it is the identity transform and leaves coordinates unchanged.
   */
  private static final AffineTransform NT = new AffineTransform();

  @NotNull
  public static List<java.awt.geom.Area> splitToContigues(@NotNull java.awt.geom.Area area) {
    final List<java.awt.geom.Area> result = CollectionUtil.list();
    GeneralPath path = new GeneralPath();
    double[] coords = new double[6];
    PathIterator iterator = area.getPathIterator(NT);
    while (!iterator.isDone()) {
      int type = iterator.currentSegment(coords);
      switch (type) {

        case PathIterator.SEG_MOVETO:
        // Both segment kinds end the current piece: it is added if not empty, and a new path is
        // started. A CLOSE followed directly by a MOVETO flushes an empty path, which adds
        // nothing.
        case PathIterator.SEG_CLOSE:
          addIfNotEmpty(result, path);
          path = new GeneralPath();
          break;
        case PathIterator.SEG_LINETO:
          lineTo(path, coords);
          break;
        case PathIterator.SEG_QUADTO:
          quadTo(path, coords);
          break;
        case PathIterator.SEG_CUBICTO:
          curveTo(path, coords);
          break;
        default:
          throw new AssertionError(type);
      }
      iterator.next();
    }
    // Flushes the last piece, which has no closing segment after it.
    addIfNotEmpty(result, path);
    return result;
  }

  @NotNull
  public static Polygon toPolygon(@NotNull java.awt.geom.Area area, double flatness) {
    Polygon result = new Polygon();

    double[] coords = new double[6];
    // With a flatness, the iterator replaces curves with line segments, so only MOVETO, LINETO and
    // CLOSE are expected below.
    PathIterator iterator = area.getPathIterator(NT, flatness);
    int type = iterator.currentSegment(coords);
    if (type == PathIterator.SEG_MOVETO) {
      result.addPoint(ConversionUtil.roundToInt(coords[0]), ConversionUtil.roundToInt(coords[1]));
      iterator.next();
    } else {
      // Without an initial MOVETO, the polygon starts at the origin.
      result.addPoint(0, 0);
    }
    while (!iterator.isDone()) {
      type = iterator.currentSegment(coords);
      if (type == PathIterator.SEG_LINETO) {
        result.addPoint(ConversionUtil.roundToInt(coords[0]), ConversionUtil.roundToInt(coords[1]));
        iterator.next();
      } else if (type == PathIterator.SEG_CLOSE) {
        // Stops at the first CLOSE, and the assertion expects the area to hold a single closed
        // outline, so later subpaths are not read.
        iterator.next();
        assert iterator.isDone();
        return result;
      } else {
        throw new AssertionError(type);
      }
    }
    return result;
  }

  private static void addIfNotEmpty(List<java.awt.geom.Area> result, GeneralPath path) {
    // Bounds with zero width or height count as empty, so a piece whose points all lie on one
    // horizontal line is dropped.
    if (!path.getBounds2D().isEmpty()) {
      path.closePath();
      result.add(new java.awt.geom.Area(path));
    }
  }

  private static void lineTo(GeneralPath path, double[] coords) {
    path.lineTo(coords[0], coords[1]);
  }

  private static void quadTo(GeneralPath path, double[] coords) {
    path.quadTo(coords[0], coords[1], coords[2], coords[3]);
  }

  private static void curveTo(GeneralPath path, double[] coords) {
    path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
  }

  private PathUtil() {
  }
}
