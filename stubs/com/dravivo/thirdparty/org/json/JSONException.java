/*
 * Stub: stands in for the maker's bundled copy of org.json, which is not available here. Only what
 * this library calls.
 */
package com.dravivo.thirdparty.org.json;

/**
 * Thrown for a missing key or a value of the wrong kind.
 */
public class JSONException extends RuntimeException {

  public JSONException(String message) {
    super(message);
  }

  public JSONException(String message, Throwable cause) {
    super(message, cause);
  }
}
