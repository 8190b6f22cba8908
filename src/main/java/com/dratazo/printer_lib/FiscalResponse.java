/*
 * Parses one JSON reply from the fiscal service. The "ok" boolean decides validity, and an
 * optional "messages" array becomes a list of FiscalMessage. Accessors then read the "data" or
 * "status" fields. Any parse or lookup failure is recorded as an ERROR message with code 100
 * rather than thrown.
 */
package com.dratazo.printer_lib;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiscalResponse {

    private ArrayList<FiscalMessage> messages;
    private JSONObject json;
    /**
     * Stays false unless setResponse reads "ok" as true.
     */
    private boolean isValid = false;

    public FiscalResponse() {}

    public void setResponse(final String JSONString) {
        // The list exists only after this call, so addMessage and getMessagesString need
        // setResponse to run first. Each call starts a fresh list.
        messages = new ArrayList<>();
        try {
            this.json = new JSONObject(JSONString);
            this.isValid = json.getBoolean("ok");
            if (json.has("messages")) {
                JSONArray messagesArray = json.getJSONArray("messages");
                for (int i = 0; i < messagesArray.length(); i++) {
                    addMessage(FiscalMessage.fromJson(messagesArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // Parsing stops at the first failure, but what was read before it stays. Example:
            // {"ok":true,"messages":[{"type":"error"}]} sets isValid true, then fails on the
            // missing "text", so the response stays valid with one code-100 error.
            this.addMessage(new FiscalMessage(FiscalMessage.MessageType.ERROR, e.getMessage(), 100));
        }
    }

    /**
     * One line per message, each ending in a newline, so two messages give "ERROR: (1) A\nWARNING:
     * (2) B\n".
     */
    String getMessagesString() {
        StringBuilder str = new StringBuilder();
        for (FiscalMessage message : messages) {
            str.append(message.toString()).append("\n");
        }
        return str.toString();
    }

    /**
     * If "data" is missing or not an object, the failure is added to the messages and an empty
     * object is returned. These accessors need json to have been parsed by setResponse.
     */
    public JSONObject getDataObj() {
        try {
            return json.getJSONObject("data");
        } catch (JSONException e) {
            addMessage(new FiscalMessage(FiscalMessage.MessageType.ERROR, e.getMessage(), 100));
            return new JSONObject();
        }
    }

    public JSONObject getStatusDataObj() {
        try {
            return json.getJSONObject("status");
        } catch (JSONException e) {
            addMessage(new FiscalMessage(FiscalMessage.MessageType.ERROR, e.getMessage(), 100));
            return new JSONObject();
        }
    }

    public JSONArray getDataArray() {
        try {
            return json.getJSONArray("data");
        } catch (JSONException e) {
           addMessage(new FiscalMessage(FiscalMessage.MessageType.ERROR, e.getMessage(), 100));
            return new JSONArray();
        }
    }

    public String getDataString() {
        try {
            return json.getString("data");
        } catch (JSONException e) {
            addMessage(new FiscalMessage(FiscalMessage.MessageType.ERROR, e.getMessage(), 100));
            return "";
        }
    }

    public boolean isValid() {
        return isValid;
    }

    public void addMessage(FiscalMessage message) {
        messages.add(message);
    }

    /**
     * Returns the internal list itself, so changes by the caller show up in later
     * getMessagesString output.
     */
    public ArrayList<FiscalMessage> getMessages() {
        return messages;
    }

    /*
        Метод для получения json представления объекта
     */
    public JSONObject getJson() {
        return json;
    }
}
