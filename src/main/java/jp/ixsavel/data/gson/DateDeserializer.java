package jp.ixsavel.data.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The server sends dates as epoch seconds. The number is kept as it is, so getTime() returns
 * seconds and the views multiply it by 1000 before formatting; e.g. 1700000000 gives a Date whose
 * getTime() is 1700000000. JSON null gives null without reaching this class.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new Date(json.getAsLong());
    }
}
