package com.weldezo.is.remoting;

/**
 * A test service (WSDL: drawing.wsdl): a bean with an optional enum, an optional string, a bean array and a float
 * array.
 */
public interface Drawing {

  Shape scale(Shape shape, float factor);

  enum Kind { LINE, POLYGON }

  class Point {
    public float x;
    public float y;
  }

  class Shape {
    public Kind kind;
    public String label;
    public Point[] points;
    public float[] weights;
  }

  /**
   * Scales the points; a shape without a label gets one that names its kind, a label is dropped.
   */
  class Scaler implements Drawing {
    public Shape scale(Shape shape, float factor) {
      final Shape result = new Shape();
      result.kind = shape.kind;
      result.label = shape.label == null ? shape.kind + " scaled by " + factor : null;
      result.points = new Point[shape.points.length];
      for (int i = 0; i < shape.points.length; i++) {
        result.points[i] = new Point();
        result.points[i].x = shape.points[i].x * factor;
        result.points[i].y = shape.points[i].y * factor;
      }
      result.weights = shape.weights;
      return result;
    }
  }
}
