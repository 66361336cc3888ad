/*
 * Turns a path string into a Path2D in one pass over its tokens. Each mnemonic sets the current
 * segment type and resets a count of coordinates read. Each number fills the next slot of a
 * six-slot buffer, and the segment is appended once the type's count is reached. A zero-coordinate
 * segment closes the path at once. A cut-off segment or a number with no segment raises
 * ParsingException code 6, and a bad number raises code 7.
 */
package com.weldezo.is.util.geom;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.awt.Shape;
import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a clip path: segments of a PathSegment.Type mnemonic (M, L, Q, C, Z) followed by the
 * type's coordinates, separated by commas or blanks, e.g. "M10,10L100,10L100,50Z". The result is
 * a Path2D.
 */
public final class ClipPathParser implements Parser<Shape> {
  private static final ClipPathParser INSTANCE = new ClipPathParser();

  @NotNull
  public static ClipPathParser clipPathParser() {
    return INSTANCE;
  }

  private ClipPathParser() {
  }

  @NotNull
  public Shape parse(@NotNull String value) throws ParsingException {
    final Path2D.Double path = new Path2D.Double();
    // The split breaks before each letter and on runs of commas and blanks, so "M10,10L100" gives
    // "M10", "10" and "L100"; empty tokens are skipped below.
    final String[] tokens = value.trim().split("(?=[A-Za-z])|[,\\s]+");
    PathSegment.Type type = null;
    final double[] c = new double[6];
    int count = 0;
    for (String token : tokens) {
      if (token.isEmpty()) {
        continue;
      }
      if (Character.isLetter(token.charAt(0))) {
        if (type != null && count < type.numPoints) {
          throw new ParsingException(6, "Incomplete segment " + type.mnemonic + " in path " + value, null);
        }
        type = typeOf(token.charAt(0), value);
        count = 0;
        // What follows the letter, such as "10" in "M10", is the segment's first coordinate.
        token = token.substring(1);
        if (token.isEmpty()) {
          if (type.numPoints == 0) {
            path.closePath();
          }
          continue;
        }
      }
      // Refuses a number before any mnemonic, or a number beyond the current segment's count; for
      // example, a third number after L fails, because each segment needs its own mnemonic.
      if (type == null || count == type.numPoints) {
        throw new ParsingException(6, "Coordinate without a segment in path " + value, null);
      }
      try {
        c[count++] = Double.parseDouble(token);
      } catch (NumberFormatException e) {
        throw new ParsingException(7, "Invalid coordinate " + token + " in path " + value, e);
      }
      // The buffer is reused across segments; add reads only the first numPoints slots.
      if (count == type.numPoints) {
        add(path, type, c);
      }
    }
    // Catches a segment cut off at the end of the string, such as "M10" alone.
    if (type != null && count < type.numPoints) {
      throw new ParsingException(6, "Incomplete segment " + type.mnemonic + " in path " + value, null);
    }
    return path;
  }

  private static PathSegment.Type typeOf(char mnemonic, String value) throws ParsingException {
    for (PathSegment.Type type : PathSegment.Type.values()) {
      // Lower-case mnemonics are read as the upper-case type.
      if (type.mnemonic == Character.toUpperCase(mnemonic)) {
        return type;
      }
    }
    throw new ParsingException(6, "Unknown segment " + mnemonic + " in path " + value, null);
  }

  private static void add(Path2D path, PathSegment.Type type, double[] c) {
    switch (type) {
      case MOVETO:
        path.moveTo(c[0], c[1]);
        break;
      case LINETO:
        path.lineTo(c[0], c[1]);
        break;
      case QUADTO:
        path.quadTo(c[0], c[1], c[2], c[3]);
        break;
      // A zero-coordinate type never gets here, since count is at least 1 when add is called, so
      // the default handles the cubic segment.
      default:
        path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
    }
  }
}
