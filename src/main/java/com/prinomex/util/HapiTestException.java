/*
 * Unchecked wrapper that lets the helpers rethrow HL7 library failures without throws clauses.
 */
package com.prinomex.util;

public class HapiTestException extends RuntimeException {
  public HapiTestException(String message) {
    super(message);
  }

  public HapiTestException(String message, Throwable cause) {
    super(message, cause);
  }
}
