package com.weldezo.is.ipp.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

//CLASSDEF (ReqRenderStateCommand) extends:OutMessage
/**
 * A command on a render state, answered by ResRenderStateCommand. Each command reads the operands
 * it names: a view (a vignette or texture view, 0 for none), a name, numbers and props.
 */
public class ReqRenderStateCommand extends OutMessage {

  //# static const
  public static final int SELECT_DEFAULT_OBJECT = 1;
  /** name: object; numbers: ObjectSelFailEnum ordinal */
  public static final int SELECT_OBJECT = 2;
  /** view: vignette; numbers: x, y, z depth, ObjectSelFailEnum ordinal */
  public static final int SELECT_OBJECT_XY = 3;
  /** replies the selected object's name, none when nothing is selected */
  public static final int GET_SELECTED_OBJECT = 4;
  /** replies the names of the vignette's objects */
  public static final int GET_OBJECTS = 5;
  /** name: material */
  public static final int CREATE_MATERIAL = 6;
  /** view: vignette; props: material */
  public static final int LOAD_TEMPLATE_DEFAULT = 7;
  /** view: vignette; name: template */
  public static final int LOAD_TEMPLATE_NAME = 8;
  /** view: vignette; numbers: template id */
  public static final int LOAD_TEMPLATE_ID = 9;
  /** view: vignette; name: material */
  public static final int LOAD_MATERIAL_NAME = 10;
  /** view: vignette; numbers: material id */
  public static final int LOAD_MATERIAL_ID = 11;
  /** props: material */
  public static final int SET_MATERIAL_PROPS = 12;
  /** numbers: instance id */
  public static final int APPLY_MATERIAL = 13;
  /** view: vignette; numbers: x, y, 1 for physical coordinates */
  public static final int MOVE_DECAL = 14;
  /** numbers: MapSlotEnum ordinals of the slot and its remap; props: MaterialColor, MaterialBgc */
  public static final int APPLY_MAP = 15;
  /** view: texture; name: texture */
  public static final int CREATE_TEXTURE = 16;
  /** replies the active texture's width and height, none without one */
  public static final int GET_ACTIVE_TEXTURE_SIZE = 17;
  /** numbers: x, y */
  public static final int SET_TEXTURE_ANCHOR = 18;
  /** numbers: width, height, dpi */
  public static final int SET_TEXTURE_MODEL_SIZE = 19;
  /** props: texture */
  public static final int SET_TEXTURE_PROPS = 20;
  /** numbers: MapSlotEnum ordinal */
  public static final int APPLY_TEXTURE = 21;
  public static final int SHOW_ALL_OBJECTS = 22;
  /** numbers: VisibilityEnum ordinal */
  public static final int CHANGE_OBJECT_VISIBILITY = 23;
  public static final int DISPOSE = 24;

  private int renderStateId_;
  private int command_;
  private int viewId_;
  private String name_;
  private double[] numbers_;
  private IppProp[] props_;

  ReqRenderStateCommand() {
  }

  public ReqRenderStateCommand(int clientId, int renderStateId, int command, int viewId, String name, double[] numbers,
                               IppProp[] props, int tag) {
    super(clientId, tag);
    renderStateId_ = renderStateId;
    command_ = command;
    viewId_ = viewId;
    name_ = name;
    numbers_ = numbers;
    props_ = props;
  }

  public int renderStateId() {
    return renderStateId_;
  }

  public int command() {
    return command_;
  }

  public int viewId() {
    return viewId_;
  }

  public String name() {
    return name_;
  }

  public double[] numbers() {
    return numbers_;
  }

  public IppProp[] props() {
    return props_;
  }

  @Override
  protected void stuff(DataOutput out) throws IOException {
    out.writeInt(renderStateId_);
    out.writeInt(command_);
    out.writeInt(viewId_);
    Ipp.StuffString(out, name_);
    out.writeInt(numbers_.length);
    for (double number : numbers_) {
      out.writeDouble(number);
    }
    Ipp.StuffObjects(out, props_);
  }

  @Override
  protected void unstuff(DataInput in) throws IOException {
    renderStateId_ = in.readInt();
    command_ = in.readInt();
    viewId_ = in.readInt();
    name_ = Ipp.UnstuffString(in);
    numbers_ = new double[in.readInt()];
    for (int i = 0; i < numbers_.length; i++) {
      numbers_[i] = in.readDouble();
    }
    props_ = Ipp.UnstuffObjects(in, IppProp.class);
  }
}
