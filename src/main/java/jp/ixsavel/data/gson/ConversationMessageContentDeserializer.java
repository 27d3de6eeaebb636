/*
 * Picks the concrete content class for a conversation message from its "type" field, then has Gson
 * fill that class from the same JSON object.
 */
package jp.ixsavel.data.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import jp.ixsavel.data.model.request.type.ConversationMessageType;
import jp.ixsavel.data.model.response.BaseContent;
import jp.ixsavel.data.model.response.PhotoContent;
import jp.ixsavel.data.model.response.StampContent;
import jp.ixsavel.data.model.response.TextContent;

public class ConversationMessageContentDeserializer implements JsonDeserializer<BaseContent> {
    @Override
    public BaseContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement typeElement = jsonObject.get("type");
        // If the "type" key is missing, get returns null, so getAsString throws a
        // NullPointerException here.
        final String bodyType = typeElement.getAsString();

        // Enum valueOf needs an exact, case-sensitive constant name, so "TEXT" matches while
        // "text" throws an IllegalArgumentException.
        switch (ConversationMessageType.valueOf(bodyType)) {
        case TEXT:
            return context.deserialize(json, TextContent.class);
        case PHOTO:
            return context.deserialize(json, PhotoContent.class);
        case STAMP:
            return context.deserialize(json, StampContent.class);
        }
        // This is reached only for a ConversationMessageType constant the switch does not list,
        // and the caller then receives null.
        return null;
    }
}
