/*
 * Represents one immutable step of a geometric path, which is a move, a line, a quadratic or cubic
 * curve, or a close, holding its type and a copied array of float coordinates sized to that type.
 * Factory methods build segments, and every close made through the Type-based methods shares one
 * instance. appendTo replays a segment onto a GeneralPath. Both binary and XML conversion go
 * through the mutable Builder: the serializer writes the type and then the coordinates, and the
 * adapter maps between a segment and a Builder.
 */
package com.weldezo.is.util.geom;

import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.NullSafeMap;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.awt.geom.GeneralPath;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.collections.CollectionUtil.lookupTableOf;
import static com.weldezo.is.util.collections.CollectionUtil.mapEntry;
import static com.weldezo.is.util.geom.PathSegment.Type.*;
import static com.weldezo.is.util.serializers.BuildableSerializer.buildableSerializer;
import static com.weldezo.is.util.serializers.EnumSerializer.enumSerializer;
import static com.weldezo.is.util.serializers.FloatArraySerializer.floatArraySerializer;

@XmlJavaTypeAdapter(type = PathSegment.Builder.class, value = PathSegment.Adapter.class)
public class PathSegment implements Buildable<PathSegment, PathSegment.Builder> {
  /**
   * Maps the integer codes 0 to 4, which equal PathIterator's SEG_ constants, to types for the
   * int-based factory.
   */
  private static final NullSafeMap<Integer, Type> SEG_TYPES = lookupTableOf(
      mapEntry(0, MOVETO),
      mapEntry(1, LINETO),
      mapEntry(2, QUADTO),
      mapEntry(3, CUBICTO),
      mapEntry(4, CLOSE));

  /**
   * Shared by close() and by the Type-based factories, so CLOSE segments from those methods are
   * the same object; the int overload still creates new ones, which equal this one by value.
   */
  private static final PathSegment CLOSE_INSTANCE = new PathSegment(CLOSE, new float[0]);

  public static enum Type {
    MOVETO(0, 2, 'M'),
    LINETO(1, 2, 'L'),
    QUADTO(2, 4, 'Q'),
    CUBICTO(3, 6, 'C'),
    CLOSE(4, 0, 'Z');

    public char mnemonic;
    /**
     * Counts float coordinates, not points: each point takes two, so a cubic curve with three
     * points has six.
     */
    public int numPoints;
    public int segType;

    private Type(int segType, int numPoints, char mnemonic) {
      this.segType = segType;
      this.numPoints = numPoints;
      this.mnemonic = mnemonic;
    }
  }


  @XmlType(name = "pathSegment")
  public static final class Builder implements Factory<PathSegment> {
    @XmlAttribute(required = true)
    public Type type;
    @XmlAttribute(required = true)
    public float[] points;

    @NotNull
    @Override
    public PathSegment getProduct() {
      // Goes through the Type factory, so the Builder's array is copied and a CLOSE Builder yields
      // the shared instance.
      return pathSegment(type, points);
    }
  }

  private static final Serializer<Type> TYPE_SERIALIZER = enumSerializer(Type.class);
  private static final Serializer<float[]> POINTS_SERIALIZER = floatArraySerializer();

  /**
   * Loads and stores in the same order, type then coordinates, so data written by store reads back
   * through load; buildableSerializer turns this Builder serializer into one for segments.
   */
  private static final Serializer<PathSegment> SERIALIZER =
      buildableSerializer(new Serializer<Builder>() {
        @Override
        public Builder load(@NotNull DataInput in) throws IOException {
          Builder result = new Builder();
          result.type = TYPE_SERIALIZER.load(in);
          result.points = POINTS_SERIALIZER.load(in);
          return result;
        }

        @Override
        public void store(final Builder value, @NotNull DataOutput out) throws IOException {
          TYPE_SERIALIZER.store(value.type, out);
          POINTS_SERIALIZER.store(value.points, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
          throw new UnsupportedOperationException("dataLength");
        }
      });


  private final float[] points;
  private final Type type;

  @NotNull
  public static Serializer<PathSegment> pathSegmentSerializer() {
    return SERIALIZER;
  }

  @NotNull
  public static PathSegment moveTo(float x, float y) {
    return pathSegment(MOVETO, new float[]{x, y});
  }

  @NotNull
  public static PathSegment pathSegment(@NotNull Type type, @NotNull float... points) {
    return type == CLOSE ? CLOSE_INSTANCE : new PathSegment(type, points);
  }

  @NotNull
  public static PathSegment pathSegment(int type, @NotNull float... points) {
    return new PathSegment(type, points);
  }

  @NotNull
  public static PathSegment lineTo(float x, float y) {
    return pathSegment(LINETO, new float[]{x, y});
  }

  @NotNull
  public static PathSegment quadTo(float x1, float y1, float x2, float y2) {
    return pathSegment(QUADTO, new float[]{x1, y1, x2, y2});
  }

  @NotNull
  public static PathSegment cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    return pathSegment(CUBICTO, new float[]{x1, y1, x2, y2, x3, y3});
  }

  @NotNull
  public static PathSegment close() {
    return CLOSE_INSTANCE;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof PathSegment)) {
      return false;
    }

    PathSegment that = (PathSegment) obj;

    // Compares coordinates by content, so segments built separately with equal values are equal;
    // hashCode uses the same two fields.
    if (!Arrays.equals(points, that.points)) {
      return false;
    }
    //noinspection RedundantIfStatement
    if (type != that.type) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = points != null ? Arrays.hashCode(points) : 0;
    result = 31 * result + (type != null ? type.hashCode() : 0);
    return result;
  }

  @NotNull
  @Override
  public String toString() {
    // Writes the mnemonic, then each coordinate followed by a comma, and drops the last comma when
    // there are any coordinates: lineTo(1, 2) gives L1.0,2.0 and close gives Z.
    StringBuilder result = new StringBuilder();
    result.append(type.mnemonic);
    for (float point : points) {
      result.append(point).append(',');
    }
    if (type.numPoints > 0) {
      result.setLength(result.length() - 1);
    }
    return result.toString();
  }

  /**
   * Each case reads numPoints coordinates, and the constructors size the array to exactly that
   * many.
   */
  public void appendTo(@NotNull GeneralPath path) {
    switch (type) {
      case MOVETO: {
        path.moveTo(points[0], points[1]);
        break;
      }
      case LINETO: {
        path.lineTo(points[0], points[1]);
        break;
      }
      case QUADTO: {
        path.quadTo(points[0], points[1], points[2], points[3]);
        break;
      }
      case CUBICTO: {
        path.curveTo(points[0], points[1], points[2], points[3], points[4], points[5]);
        break;
      }
      case CLOSE: {
        path.closePath();
        break;
      }
      default:
        throw new AssertionError(type);
    }
  }


  public static class Adapter extends NullSafeXmlAdapter<Builder, PathSegment> {
    public Adapter() {
      super(Builder.class, PathSegment.class);
    }

    @NotNull
    protected Builder doMarshal(@NotNull PathSegment v) {
      return v.getBuilder();
    }

    @NotNull
    protected PathSegment doUnmarshal(@NotNull Builder v) {
      return v.getProduct();
    }
  }

  private PathSegment(@NotNull Builder src) {
    this.type = src.type;
    points = Arrays.copyOf(src.points, src.type.numPoints);
  }

  private PathSegment(int type, @NotNull float... points) {
    this.type = SEG_TYPES.get(type);
    this.points = Arrays.copyOf(points, this.type.numPoints);
  }

  private PathSegment(@NotNull Type type, @NotNull float... points) {
    this.type = type;
    this.points = Arrays.copyOf(points, type.numPoints);
  }

  @NotNull
  public Builder getBuilder() {
    // Copies the coordinates so that editing the Builder cannot change this segment.
    Builder result = new Builder();
    result.type = this.type;
    result.points = Arrays.copyOf(this.points, this.points.length);
    return result;
  }
}
