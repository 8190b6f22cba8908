/*
 * Represents one error or warning from the service, with a type, text and numeric code.
 * FiscalResponse builds these from the objects in a reply's "messages" array, and also creates
 * ERROR messages with code 100 when parsing fails. toString gives the line used in error dialogs.
 */
package com.dratazo.printer_lib;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FiscalMessage {

    private MessageType type;
    private String text;
    private int code;

    public FiscalMessage(MessageType type, String text, int code) {
        this.type = type;
        this.text = text;
        this.code = code;
    }

    /**
     * Throws JSONException if "type", "text" or "code" is missing or "code" is not an integer. An
     * unknown type string does not throw; it becomes a null type.
     */
    public static FiscalMessage fromJson(JSONObject jsonObject) throws JSONException {
        return new FiscalMessage(
                MessageType.fromValue(jsonObject.getString("type")),
                jsonObject.getString("text"),
                jsonObject.getInt("code")
        );
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public enum MessageType {
        ERROR("error"),
        WARNING("warning");

        /**
         * Cached once, because values() returns a new array copy on each call.
         */
        private static final MessageType[] allValues = values();
        private final String value;

        MessageType(String value) {
            this.value = value;
        }

        /**
         * Matches the wire value such as "error". Returns null when nothing matches, including for
         * null input.
         */
        public static MessageType fromValue(String value) {
            MessageType[] values = allValues;
            List<MessageType> list = Arrays.asList(values);
            // Linear scan for the first constant whose wire value equals the argument; -1 means no
            // match.
            int index = IntStream.range(0,list.size()).filter((i) -> list.get(i).getValue().equals(value)).findFirst().orElse(-1);
            return index < 0 ? null : values[index];
        }

        public String getValue() {
            return this.value;
        }
    }

    @Override
    public String toString() {
        // Example: "ERROR: (100) Paper out". A message of any other type has no prefix.
        return (type == null ? "" : type + ": ") + "("+ code + ") " + text;
    }
}
