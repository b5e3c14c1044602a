package com.torravio.js;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

public class GeneradorJS {

  /**
   * Reads the text of a JSON object into a new bean of the given type.
   */
  public static Object toJava(String json, Class<?> type) {
    JsonConfig config = new JsonConfig();
    config.setRootClass(type);
    return JSONObject.toBean(JSONObject.fromObject(json), config);
  }
}
