package com.sap.bc.krn.enqu.test.exception;

/**
 * Der Name des Tests wurde nicht gefunden.
 */
public class InvalidTestnameException extends IllegalArgumentException {

  /**
   * Unchecked, since it extends IllegalArgumentException, so callers need not declare it.
   */
  private static final long serialVersionUID = -295418813950840282L;

  public InvalidTestnameException() {
    super();
  }

  public InvalidTestnameException(String message) {
    super(message);
  }
}
