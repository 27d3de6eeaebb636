/*
 * Chooses between the two WebSocketMessage classes by whether the object has a "type" key, then
 * deserializes the whole object as the chosen class.
 */
package jp.ixsavel.data.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.DeleteMessage;
import jp.ixsavel.data.model.WebSocketMessage;

public class WebSocketMessageDeserializer implements JsonDeserializer<WebSocketMessage> {
    @Override
    public WebSocketMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement typeElement = jsonObject.get("type");
        final Class clazz;

        // Only a missing key gives null here; "type": null arrives as JsonNull and still selects
        // ConversationMessage, and the key's value is never read.
        if (typeElement == null) {
            clazz = DeleteMessage.class;
        } else {
            clazz = ConversationMessage.class;
        }

        return context.deserialize(json, clazz);
    }
}
