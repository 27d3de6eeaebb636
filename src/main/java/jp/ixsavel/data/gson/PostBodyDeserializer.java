/*
 * Turns a post-body JSON object into one of ten BasePostBody subclasses, chosen by its "bodyType"
 * field. PostBodyType.getBodyType maps the field's string to an enum value, and the switch maps
 * each listed value to its class. The context then deserializes the whole original object as that
 * class, so the subclass's own fields are read from the same object.
 */
package jp.ixsavel.data.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import jp.ixsavel.data.model.post.BasePostBody;
import jp.ixsavel.data.model.post.CommentPostBody;
import jp.ixsavel.data.model.post.MoviePostBody;
import jp.ixsavel.data.model.post.NewsPostBody;
import jp.ixsavel.data.model.post.PhotoPostBody;
import jp.ixsavel.data.model.post.PostBodyType;
import jp.ixsavel.data.model.post.RetalkPostBody;
import jp.ixsavel.data.model.post.StampPostBody;
import jp.ixsavel.data.model.post.TalkPostBody;
import jp.ixsavel.data.model.post.TextPostBody;
import jp.ixsavel.data.model.post.UrlPostBody;
import jp.ixsavel.data.model.post.UserPostBody;

public class PostBodyDeserializer implements JsonDeserializer<BasePostBody> {
    @Override
    public BasePostBody deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        // The key here is "bodyType", not "type" as in the other deserializers; if it is absent,
        // get returns null and the next line throws a NullPointerException.
        final JsonElement typeElement = jsonObject.get("bodyType");
        final String bodyType = typeElement.getAsString();

        // If getBodyType returns null, switching on it throws a NullPointerException instead of
        // reaching the final return.
        switch (PostBodyType.getBodyType(bodyType)) {
            case TEXT:
                return context.deserialize(json, TextPostBody.class);
            case STAMP:
                return context.deserialize(json, StampPostBody.class);
            case PHOTO:
                return context.deserialize(json, PhotoPostBody.class);
            case COMMENT:
                return context.deserialize(json, CommentPostBody.class);
            case TALK:
                return context.deserialize(json, TalkPostBody.class);
            case USER:
                return context.deserialize(json, UserPostBody.class);
            case RETALK:
                return context.deserialize(json, RetalkPostBody.class);
            case MOVIE:
                return context.deserialize(json, MoviePostBody.class);
            case NEWS:
                return context.deserialize(json, NewsPostBody.class);
            case URL:
                return context.deserialize(json, UrlPostBody.class);
        }
        // This is reached for any enum value without a case above, and the result is then null.
        return null;
    }
}
