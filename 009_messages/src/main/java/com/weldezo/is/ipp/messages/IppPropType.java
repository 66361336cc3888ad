/*
 * Maps property-type codes to their names and back. The `int` constants are the codes.
 * `stringStatic` and `valueStatic` convert between a code and the name spelled like its constant,
 * and `strings_` lists those names in declaration order. The instance methods only delegate to the
 * static ones to meet `EnumOps`. `Print` and `PrintArray` write one labelled line per code to a
 * `Writer`.
 */
package com.weldezo.is.ipp.messages;

import java.io.IOException;
import java.io.Writer;

//CLASSDEF (IppPropType) extends:EnumOps; used-as:IppPropType;
public class IppPropType
  implements EnumOps
{
  
  public IppPropType()
  {
    super();

    Ipp.Assert(false,"IppPropType ctor"); // don't call!!
  }


  //# static const 
  public static final int TypeNone     = 0x00000000;
  /**
   * Apart from `TypeNone`, each code has 0x0001 in its high 16 bits and a low half counting up
   * from 1, so `Uri` (0x00010008) is the largest.
   */
  public static final int Int          = 0x00010001;
  public static final int Double       = 0x00010002;
  public static final int Date         = 0x00010003;
  public static final int String       = 0x00010004;
  public static final int LongString   = 0x00010005;
  public static final int ByteArray    = 0x00010006;
  public static final int Pixel        = 0x00010007;
  public static final int Uri          = 0x00010008;
  //# end static const 

  //# static string
  public static String stringStatic(int e)
  {
    // A code with no case, such as 0x00010009, returns the placeholder text in `default` rather
    // than throwing.
    switch(e)
    {
      
        case TypeNone : return "TypeNone";

        case Int : return "Int";

        case Double : return "Double";

        case Date : return "Date";

        case String : return "String";

        case LongString : return "LongString";

        case ByteArray : return "ByteArray";

        case Pixel : return "Pixel";

        case Uri : return "Uri";

      default:
        return "??? Unknown IppPropType";
    }
  }

  //# static value
  public static int valueStatic(String s)
  {
      // Matching is exact and case-sensitive, so "int" matches nothing; a null `s` throws
      // NullPointerException at the first `equals` call.
      if (s.equals("TypeNone")) {
        return TypeNone;
      }

      if (s.equals("Int")) {
        return Int;
      }

      if (s.equals("Double")) {
        return Double;
      }

      if (s.equals("Date")) {
        return Date;
      }

      if (s.equals("String")) {
        return String;
      }

      if (s.equals("LongString")) {
        return LongString;
      }

      if (s.equals("ByteArray")) {
        return ByteArray;
      }

      if (s.equals("Pixel")) {
        return Pixel;
      }

      if (s.equals("Uri")) {
        return Uri;
      }

      Ipp.Assert(false,"IppPropType enum");
    // An unmatched name ends here with -1 (0xffffffff), which is below `minValueStatic()`.
    return 0xffffffff;
  }

  //# static min value, max value 
  public static int minValueStatic() { return 0x00000000; }
  /**
   * The range is not dense: codes 1 through 0x00010000 lie between min and max but name no type.
   */
  public static int maxValueStatic() { return 0x00010008; }

  //# implements EnumOps
  //# static strings
  public static String[] stringsStatic()
  {
    return strings_;
  }
  //# end static strings
  
  //# instance methods
  public int minValue() { return minValueStatic(); }
  public int maxValue() { return maxValueStatic(); }

  public int value(String s) { return valueStatic(s); }

  public String string(int e) { return stringStatic(e); }
  public String[] strings() { return stringsStatic(); }

  /**
   * The order follows the constants, but an index is not a code: only `TypeNone` has an index
   * equal to its value.
   */
  private static String[] strings_ = new String[] {
    
    "TypeNone",
    
    "Int",
    
    "Double",
    
    "Date",
    
    "String",
    
    "LongString",
    
    "ByteArray",
    
    "Pixel",
    
    "Uri",
  };


  //# static utility function
  public static void Print(Writer tf, String label, int it) throws IOException
  {
    tf.write(label + "IppPropType." + IppPropType.stringStatic(it) + "\n");
  }

  
  public static void PrintArray(Writer tf, String label, int[] it) throws IOException
  {
    String ll = label + "IppPropType Array, length: ";

    tf.write(ll);

    if ( it == null ) { 
      tf.write("NULL!!!\n");
      return;
    }
    
    tf.write(it.length + "\n");

    
    for(int i=0; i<it.length; i++) {
      // the int field String shadows the type here, so qualify it
      ll = label + "IppPropType[" + java.lang.String.valueOf(i) + "]: ";
      // For label "p" and element `Double` at index 2, the written line is "pIppPropType[2]:
      // IppPropType.Double".
      Print(tf, ll, it[i]);
    }
      
  }
  
  
}
