package com.library.controlcenter.weather.forecast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Helpers that reshape Gson trees in place before deserialization. Every move mutates both
 * objects.
 */
abstract class JsonHelper {

    /**
     * Renames a field in the given json object.
     *
     * @param jo      to rename
     * @param oldName old name
     * @param newName new name
     */
    static void renameField(JsonObject jo, String oldName, String newName) {
        final JsonElement field = jo.get(oldName);
        if (field != null) {
            // Remove then add. An existing newName is overwritten, and oldName equal to newName
            // leaves the object unchanged.
            jo.remove(oldName);
            jo.add(newName, field);
        }
    }

    /**
     * Moves multiple fields from jo to receiver.
     *
     * @param jo to move from
     * @param receiver to move to
     * @param names of fields to move
     * @return true if at least one field is found, false if none is
     */
    static boolean moveAnyFields(JsonObject jo, JsonObject receiver, String... names) {
        // Every name is tried even after a match. The result only tells whether any of them moved.
        boolean found = false;
        for (String fieldName : names) {
            if (moveField(jo, receiver, fieldName)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Moves a field from a jo to another jo
     *
     * @param jo to move from
     * @param receiver to move to
     * @param fieldName of the field to move
     * @return true if field is found
     */
    static boolean moveField(JsonObject jo, JsonObject receiver, String fieldName) {
        final JsonElement field = jo.get(fieldName);
        if (field != null) {
            // A field holding JSON null counts as found, because get returns JsonNull rather than
            // null.
            jo.remove(fieldName);
            // A field of the same name in receiver is replaced.
            receiver.add(fieldName, field);
            return true;
        }
        return false;
    }

    /**
     * Gets a primitive field as a string.
     *
     * @param jo containing the field
     * @param fieldName to find
     * @return the String value or null if not found
     */
    static String getStringField(JsonObject jo, String fieldName) {
        // A field holding an object, an array or JSON null throws ClassCastException instead of
        // returning null.
        final JsonPrimitive primitive = jo.getAsJsonPrimitive(fieldName);
        if (primitive != null) {
            return primitive.getAsString();
        }
        return null;
    }

    /**
     * Gets a primitive field as a long.
     *
     * @param jo containing the field
     * @param fieldName to find
     * @return the long value or 0 if not found
     */
    static long getLongField(JsonObject jo, String fieldName) {
        final JsonPrimitive primitive = jo.getAsJsonPrimitive(fieldName);
        if (primitive != null) {
            // Numeric strings are accepted. A real 0 looks the same as a missing field.
            return primitive.getAsLong();
        }
        return 0;
    }

    /**
     * Tries to extract a jo from the given field, if field isn't found than it's created.
     *
     * @param jo to extract from
     * @param name of the field to extract
     * @return extracted or created jo
     */
    static JsonObject getOrCreateObject(JsonObject jo, String name) {
        JsonElement element = jo.get(name);
        if (element == null) {
            element = new JsonObject();
            // The new object is attached to jo, so the input gains a "city"-style field even if
            // nothing is moved into it.
            jo.add(name, element);
        }
        // Throws if an existing field is not an object.
        return element.getAsJsonObject();
    }

}
