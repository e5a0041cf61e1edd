/*
 * Holds one log entry and renders it as a JSON object with date, type, source and message keys.
 * LogModule builds one for each native log line and emits its text. A JSONException while filling
 * the object is printed and the partly filled object is returned.
 */
package com.quavorio.evpa;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInfo {
  private String m_dateAndTime = "";
  private LogType m_type;
  private LogSource m_logSource;
  private String m_message;

  public LogInfo() {
  }

  public LogInfo(String dateAndTime, LogSource logSource, LogType type, String message) {
    this.m_dateAndTime = dateAndTime;
    this.m_type = type;
    this.m_logSource = logSource;
    this.m_message = message;
  }

  public JSONObject getJson() {
    JSONObject returnObject = new JSONObject();
    try {
      returnObject.put("date", this.m_dateAndTime);
      returnObject.put("type", this.m_type);
      returnObject.put("source", this.m_logSource);
      returnObject.put("message", this.m_message);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return returnObject;
  }
}
