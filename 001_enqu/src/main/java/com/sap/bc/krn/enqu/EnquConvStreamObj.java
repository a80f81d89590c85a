package com.sap.bc.krn.enqu;

/**
 * Integer subtypes equal the value's width in bytes: 1, 2, 4 or 8.
 */
public interface EnquConvStreamObj {
  //type values of modified Java object definition
  static final byte TYPE_OBJECT = 0x00;
  static final byte TYPE_ARRAY = 0x01;
  static final byte TYPE_INTEGER = 0x02;
  static final byte TYPE_STRING = 0x03;

  //subtype values of modified Java object definition
  static final byte SUBTYPE_NONE = 0x00;
  /**
   * String subtypes reuse the numbers 1 to 3 of the integer subtypes, so a subtype only has
   * meaning together with its type byte.
   */
  static final byte SUBTYPE_STR_NUC = 0x01;
  static final byte SUBTYPE_STR_UC = 0x02;
  static final byte SUBTYPE_STR_UTF8 = 0x03;
  static final byte SUBTYPE_INT_1 = 0x01;
  static final byte SUBTYPE_INT_2 = 0x02;
  static final byte SUBTYPE_INT_4 = 0x04;
  static final byte SUBTYPE_INT_8 = 0x08;

  //Object sizes of modified Java object definition
  static final int OBJ_ALIGNMENT = 3;

  //Mode for integrity and consistency checks
  static final boolean CHECK_MODE = false;
}
