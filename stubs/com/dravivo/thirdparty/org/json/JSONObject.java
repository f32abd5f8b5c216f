/*
 * Stub: stands in for the maker's bundled copy of org.json, which is not available here. Only what
 * this library calls; it hands storage and the JSON text on to the org.json package.
 */
package com.dravivo.thirdparty.org.json;

/**
 * A JSON object. optLong and optInt return the given boxed default, which may be null, when the key
 * is absent or not a number; get and getString throw JSONException for a missing key.
 */
public class JSONObject {
  private final org.json.JSONObject json = new org.json.JSONObject();

  public JSONObject put(String key, Object value) {
    try {
      json.put(key, value);
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage(), e);
    }
    return this;
  }

  public Object get(String key) {
    try {
      return json.get(key);
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage(), e);
    }
  }

  public Object opt(String key) {
    return json.opt(key);
  }

  public String getString(String key) {
    try {
      return json.getString(key);
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage(), e);
    }
  }

  public String optString(String key, String defaultValue) {
    return json.optString(key, defaultValue);
  }

  public Long optLong(String key, Long defaultValue) {
    Number number = json.optNumber(key);
    return number == null ? defaultValue : Long.valueOf(number.longValue());
  }

  public Integer optInt(String key, Integer defaultValue) {
    Number number = json.optNumber(key);
    return number == null ? defaultValue : Integer.valueOf(number.intValue());
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
