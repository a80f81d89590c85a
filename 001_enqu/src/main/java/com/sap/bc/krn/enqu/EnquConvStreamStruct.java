/*
 * Byte tags identifying server structure types; createLockEntries checks TYPE_LOCK_ENTRIES and
 * EnquServerException checks TYPE_SRV_ERROR.
 */
package com.sap.bc.krn.enqu;

public interface EnquConvStreamStruct {
  //type values of uni server Structs
  static final byte TYPE_REQUEST = 0x10;
  static final byte TYPE_RESPONSE = 0x11;
  static final byte TYPE_QUERY = 0x12;
  static final byte TYPE_LOCK_ENTRIES = 0x13;
  static final byte TYPE_STATISTIC = 0x14;
  static final byte TYPE_SRV_ERROR = 0x15;
}
