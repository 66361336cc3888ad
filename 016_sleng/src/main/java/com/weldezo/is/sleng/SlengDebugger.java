/*
 * A Swing window that pauses a running interpreter so a person can inspect its state between
 * instructions. The constructor prints the bytecode as text lines and builds the window. Each call
 * to step() bumps a counter that serves as the index of the current instruction line. When
 * single-stepping, or when that index is a breakpoint, step() posts a UI refresh and blocks on a
 * shared monitor until Continue, Step or closing the window wakes it. A refresh fits the union of
 * all layer rects into the view. It then relists layers and bases and repaints everything through
 * one image-to-screen mapping. Window bounds live in a static field, so the next debugger opens
 * where the last one was.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Location;
import com.weldezo.is.util.LocationInt;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.Size;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.util.ConversionUtil.roundToInt;
import static com.weldezo.is.util.Rect.emptyRect;
import static com.weldezo.is.util.Rect.rect;
import static com.weldezo.is.util.RectInt.rectInt;
import static com.weldezo.is.util.error.Scaffold.error;
import static java.lang.Math.min;

class SlengDebugger extends JFrame {
  /**
   * When true every step pauses; Continue sets it false so that only breakpoints pause.
   */
  private boolean singleStep = true;

  /**
   * Number of finished step() calls; it doubles as the index of the highlighted instruction line
   * and the key looked up in breakPoints.
   */
  private int stepCount = 0;
  private Image selectedImage;

  private Layer selectedLayer;
  /**
   * Mapping used everywhere: screen = xScreen + (image - xImage) * scale, and the same for y.
   * Example: composition x=10, width 100, view 500 wide (height not limiting): scale = 500/100 *
   * 0.8 = 4, xScreen = (500 - 400) / 2 = 50, so image x 10 lands at 50 and x 110 at 450.
   */
  private double scale;
  private double xImage;
  private double yImage;
  private int xScreen;
  private int yScreen;
  /**
   * Screen rect of the selected layer, outlined in magenta by LayerView.
   */
  private RectInt selectedRect;
  private RectInt paintedRect;

  /**
   * Holds the same mapping as the imageToScreen methods, but unrounded; used to transform hot spot
   * areas.
   */
  private final AffineTransform tm = new AffineTransform();

  private final LayerView layerView = new LayerView();
  /**
   * Touched from the Swing thread on double-click and read by the thread calling step(), hence the
   * synchronized wrapper; entries are instruction-line indices.
   */
  private final Set<Integer> breakPoints = Collections.synchronizedSet(new HashSet<Integer>());
  /**
   * step() waits on this monitor; Continue, Step and window closing notify it to let the stepping
   * thread go on.
   */
  private final Object breakMonitor = new Object();
  private final Engine engine;
  private final JList layerList = new JList();
  private final JList instrList = new JList();
  private final JList baseList = new JList();
  /**
   * Printed instruction lines, each with a two-character prefix: two spaces, or "x " when a
   * breakpoint is set.
   */
  private final Vector<String> instructions = new Vector<String>();

  /**
   * Static, so the bounds carry over from one debugger window to the next.
   */
  private static Rectangle lastBounds = new Rectangle(100, 100, 800, 600);

  SlengDebugger(byte[] slengCode, Engine engine) {
    this.engine = engine;
    // Fills the instruction list before the window is built and shown.
    decompileCode(slengCode);
    initGUI();
  }

  void setBreakPoint(int i) {
    breakPoints.add(i);
  }

  void clearBreakPoint(int i) {
    breakPoints.remove(new Integer(i));
  }

  void step() {
    // The refresh is handed to the event thread before blocking, because this thread then sleeps
    // until a button releases it.
    if (singleStep || breakPoints.contains(new Integer(stepCount))) {
      SwingUtilities.invokeLater(updater);
      try {
        synchronized (breakMonitor) {
          breakMonitor.wait();
        }
      } catch (InterruptedException e) {
        error(e);
      }
    }
    stepCount++;
    // Records bounds after each step so that a later debugger reopens at the same place.
    lastBounds = getBounds();
  }

  /**
   * Lets updateStatus run on the event dispatch thread via invokeLater.
   */
  private Runnable updater = new Runnable() {
    public void run() {
      updateStatus();
    }
  };

  private void initGUI() {

    JPanel panel = new JPanel();
    JButton b = new JButton("Continue");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Later steps now pause only at breakpoints; the notify releases the step() currently
        // waiting.
        singleStep = false;
        synchronized (breakMonitor) {
          breakMonitor.notify();
        }
      }
    }
    );
    panel.add(b);

    b = new JButton("Step");

    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Keeps pausing at every step after releasing the current one.
        singleStep = true;

        synchronized (breakMonitor) {
          breakMonitor.notify();
        }
      }
    }
    );
    panel.add(b);
    // The "South" and "Center" strings are BorderLayout constraints of the content pane.
    getContentPane().add("South", panel);
    layerList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateSelectedLayer();
      }
    }
    );
    instrList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double-click toggles a breakpoint by swapping the two-character prefix, e.g. "  push"
        // becomes "x push" and index is added to breakPoints.
        if (e.getClickCount() == 2) {
          int index = instrList.locationToIndex(e.getPoint());
          String instr = instructions.get(index);
          if (instr.startsWith("x")) {
            instructions.set(index, "  " + instr.substring(2));
            clearBreakPoint(index);
          } else {
            instructions.set(index, "x " + instr.substring(2));
            setBreakPoint(index);
          }

          // The vector was changed in place, so the list is given its data again and the clicked
          // row is reselected.
          instrList.setListData(instructions);
          instrList.setSelectedIndex(index);
          instrList.ensureIndexIsVisible(index);
        }
      }
    }
    );

    JSplitPane stackPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(layerList), new JScrollPane(
        baseList));
    JSplitPane statusPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(instrList), layerView);
    JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, statusPane, stackPane);
    getContentPane().add("Center", mainPane);
    // Closing clears breakpoints and single-stepping and wakes any waiting step(), so the run goes
    // on without pausing again.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        lastBounds = getBounds();
        singleStep = false;
        breakPoints.clear();
        synchronized (breakMonitor) {
          breakMonitor.notify();
        }
      }
    }
    );

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setBounds(lastBounds);
    setVisible(true);
    // Proportional divider positions depend on the pane's real size, so they are set after the
    // window is shown.
    mainPane.setDividerLocation(.8);
    stackPane.setDividerLocation(.5);
    statusPane.setDividerLocation(.3);
  }

  /**
   * The scale is updated first so that the layer selection and repaint below use the current
   * mapping.
   */
  private void updateStatus() {
    updateScale();
    refreshLayerList();
    // Highlights the line for the instruction about to run.
    instrList.setSelectedIndex(stepCount);
    instrList.ensureIndexIsVisible(stepCount);
    refreshBaseList();
    repaint();
  }

  /**
   * Lists every layer and marks the engine's current one with "==> ", then selects it, which also
   * refreshes the selected layer.
   */
  private void refreshLayerList() {
    int currentLayer = engine.getLayerIndex();
    String layerStr;
    Vector<String> v = new Vector<String>();
    int index = 0;
    for (Iterator i = engine.getLayers(); i.hasNext();) {
      Layer layer = (Layer) i.next();
      layerStr = layer.toString();
      // The index is compared before it is incremented, so the first layer matches index 0.
      if (currentLayer == index++) {
        layerStr = "==> " + layerStr;
      } else {
        layerStr = "    " + layerStr;
      }
      v.add(layerStr);
    }
    layerList.setListData(v);
    layerList.setSelectedIndex(currentLayer);
    updateSelectedLayer();
  }

  /**
   * Same marking scheme as the layer list, applied to the engine's bases.
   */
  private void refreshBaseList() {
    int currentBase = engine.getBaseIndex();
    int index = 0;
    String baseStr;
    Vector<String> v = new Vector<String>();
    for (Iterator<Rect> i = engine.getBases(); i.hasNext();) {
      Rect base = i.next();
      baseStr = base.toString();
      if (currentBase == index++) {
        baseStr = "==> " + baseStr;
      } else {
        baseStr = "    " + baseStr;
      }
      v.add(baseStr);
    }
    baseList.setListData(v);
    baseList.setSelectedIndex(engine.getBaseIndex());
  }

  private class LayerView extends JComponent {
    public void paint(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics;
      Dimension size = getSize();
      g.setColor(Color.white);
      g.fillRect(0, 0, size.width, size.height);
      g.setColor(Color.lightGray);
      // Since the offsets centre the scaled composition, this gray area is the composition bounds
      // on screen.
      g.fillRect(xScreen, yScreen, size.width - xScreen * 2, size.height - yScreen * 2);

      // scale stays 0 until updateScale has seen a non-empty composition; until then only hot
      // spots are drawn.
      if (scale != 0) {
        if (selectedImage != null) {
          Layer layer = selectedLayer;
          Location layerLocation = layer.getRect().location();

          Rect imageRect = layer.getImageRect();
          // The image rect is relative to the layer's location, so it is shifted into composition
          // coordinates before mapping.
          imageRect = imageRect.translate(Size.size(layerLocation));
          RectInt rect = imageToScreen(imageRect);
          g.setColor(Color.YELLOW);
          g.drawRect(rect.x, rect.y, rect.width, rect.height);
          // The yellow fill under the image shows through its transparent parts.
          g.fillRect(rect.x, rect.y, rect.width, rect.height);
          g.drawImage(selectedImage, rect.x, rect.y, rect.width, rect.height, this);
        }
        if (selectedRect != null) {
          g.setColor(Color.magenta);
          g.drawRect(selectedRect.x, selectedRect.y, selectedRect.width, selectedRect.height);
        }
        // Red lines cross at the screen position of image origin (0, 0).
        Point zero = imageToScreen(new Point2D.Double(0, 0));
        g.setColor(Color.red);
        g.drawLine(0, zero.y, size.width, zero.y);
        g.drawLine(zero.x, 0, zero.x, size.height);
        g.setColor(Color.green);
        // Green lines extend the four edges of the base selected in the base list across the whole
        // view.
        Rectangle baseRect = imageToScreen(engine.getBase(baseList.getSelectedIndex()));
        g.drawLine(baseRect.x, 0, baseRect.x, size.height);
        g.drawLine(baseRect.x + baseRect.width, 0, baseRect.x + baseRect.width, size.height);
        g.drawLine(0, baseRect.y, size.width, baseRect.y);
        g.drawLine(0, baseRect.y + baseRect.height, size.width, baseRect.y + baseRect.height);
        g.setColor(Color.black);
      }
      paintHotSpots(g);
    }

    public void paintHotSpots(Graphics2D g) {
      if (selectedLayer == null) {
        return;
      }

      List<HotSpot> hotSpots = selectedLayer.getHotSpots();
      HotSpot hotSpot;
      Shape shape;
      for (HotSpot hotSpot1 : hotSpots) {
        hotSpot = hotSpot1;
        try {
          // Each hot spot area is mapped to screen with tm before drawing.
          shape = hotSpot.getArea().createTransformedArea(tm);
          g.draw(shape);
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Any resize recomputes the mapping so drawing follows the view size.
     */
    public void setBounds(Rectangle r) {
      super.setBounds(r);
      updateScale();
    }
  }

  private void updateSelectedLayer() {
    // Cleared first so that nothing stale is drawn when no row is selected or scale is still 0.
    selectedImage = null;
    selectedLayer = null;

    int selectedIndex = layerList.getSelectedIndex();
    if (selectedIndex == -1) {
      return;
    }
    if (scale != 0) {
      int j = 0;

      for (Iterator i = engine.getLayers(); i.hasNext();) {
        Layer layer = (Layer) i.next();

        if (j++ != selectedIndex) {
          continue;
        }

        selectedLayer = layer;
        Rect layerRect = layer.getRect();
        selectedRect = imageToScreen(layer.getRect());
        paintedRect = imageToScreen(layer.getImageRect().translate(Size.size(layerRect.location())));
        // Layers with zero area get no image.
        if (layerRect.width * layerRect.height > 0) {
          selectedImage = getImage(layer, layerRect);
        }
        break;
      }
      repaint();
    }
  }

  /**
   * Asks for the whole image; when the view shrinks it, a scaled-down rect and the inverse factor
   * are passed instead. Example: size 800x600 at scale 0.5 gives rect 400x300 and invScale 2; at
   * scale 1 or more the full rect is read with factor 1.
   */
  @Nullable
  private Image getImage(Layer layer, Rect layerRect) {
    try {
      ImageAccess imaccess = layer.getImageAccess();
      Rect rect = rect(imaccess.getSize());
      if (scale < 1) {
        rect = rect.scale(scale);
        return getImage(imaccess, rect, 1.0 / scale);
      } else {
        return getImage(imaccess, rect, 1);
      }
    } catch (ImageAccessException e) {
      throw new AssertionError(e);
    }
  }

  @NotNull
  private RectInt imageToScreen(@NotNull Rect rect) {
    Location p1 = rect.location();
    Location p2 = p1.add(rect.size());

    LocationInt sp1 = imageToScreen(p1);
    LocationInt sp2 = imageToScreen(p2);
    return rectInt(new LocationInt[]{sp1, sp2});
  }

  @NotNull
  private LocationInt imageToScreen(@NotNull Location value) {
    int x = xScreen + roundToInt((value.x - xImage) * scale);
    int y = yScreen + roundToInt((value.y - yImage) * scale);

    return LocationInt.locationInt(x, y);
  }

  /**
   * Unlike the Rect overload, width and height are rounded on their own, so edges may differ by a
   * pixel from corner-based mapping.
   */
  private Rectangle imageToScreen(Rectangle2D.Double src) {
    Rectangle dst = new Rectangle();
    dst.x = xScreen + roundToInt((src.x - xImage) * scale);
    dst.y = yScreen + roundToInt((src.y - yImage) * scale);
    dst.width = roundToInt(src.width * scale);
    dst.height = roundToInt(src.height * scale);
    return dst;
  }

  private Rectangle scale(Rectangle2D.Double src) {
    Rectangle dst = new Rectangle();
    dst.x = roundToInt(src.x * scale);
    dst.y = roundToInt(src.y * scale);
    dst.width = roundToInt((src.x + src.width) * scale) - dst.x;
    dst.height = roundToInt((src.y + src.height) * scale) - dst.y;
    return dst;
  }

  private Point imageToScreen(Point2D.Double src) {
    Point dst = new Point();
    dst.x = xScreen + roundToInt((src.x - xImage) * scale);
    dst.y = yScreen + roundToInt((src.y - yImage) * scale);
    return dst;
  }

  @NotNull
  private Rect getCompositionBounds() {
    Rect compRect = emptyRect();
    for (Iterator<Layer> i = engine.getLayers(); i.hasNext();) {
      Layer layer = i.next();

      compRect = compRect.union(layer.getRect());
    }
    return compRect;
  }

  private void updateScale() {
    // A margin of 0.1 on each side leaves 80% of the limiting view dimension to the composition.
    double margin = .1;

    Rect compRect = getCompositionBounds();
    // For an empty composition the previous scale and offsets are kept.
    if (!compRect.isEmpty()) {
      Dimension size = layerView.getSize();
      scale = min(size.width / compRect.width, size.height / compRect.height) * (1 - margin * 2);

      xImage = compRect.x;
      yImage = compRect.y;
      xScreen = roundToInt((size.width - compRect.width * scale) / 2);
      yScreen = roundToInt((size.height - compRect.height * scale) / 2);
    }
    // Translate, scale, then translate gives x' = xScreen + scale * (x - xImage), the same as
    // imageToScreen before rounding.
    tm.setToTranslation(xScreen, yScreen);
    tm.scale(scale, scale);
    tm.translate(-xImage, -yImage);

    updateSelectedLayer();
  }

  /**
   * Runs the interpreter with a printer so the bytecode is written out as text, then stores each
   * line with a two-space marker column.
   */
  private void decompileCode(byte[] slengCode) {
    try {
      StringWriter buffer = new StringWriter();
      PrintWriter out = new PrintWriter(buffer);
      SlengPrinter printer = new SlengPrinter(out, false);
      SlengCodeInterpreter interp = new SlengCodeInterpreter(printer);
      interp.run(new ByteArrayInputStream(slengCode));
      out.close();
      LineNumberReader reader = new LineNumberReader(new StringReader(buffer.toString()));
      String line;
      while ((line = reader.readLine()) != null) {
        instructions.add("  " + line);
      }
      reader.close();
      instrList.setListData(instructions);
    } catch (IOException e) {
      throw error(e);
    } catch (ImageAccessException e) {
      throw error(e);
    }
  }

  @Nullable
  private static Image getImage(ImageAccess imageAccess, Rect rect, double invScale) throws ImageAccessException {
    // An empty rect yields null, which LayerView treats as no image.
    if (rect.isEmpty()) {
      return null;
    }

    byte[] buffer = imageAccess.getRaw(rect.roundToInt(), invScale);

    // The raw bytes are decoded by the AWT toolkit as an encoded image.
    return Toolkit.getDefaultToolkit().createImage(buffer);
  }

}
