/*
 * Converts between message bodies and JSON. postBodyMapper parses a JSON array with org.json into
 * BodyDto subtypes chosen by each element's "bodyType" number. The other methods turn a body list
 * or a TalkUiSetting into JSON, or JSON back into a TalkUiSetting, through one shared Jackson
 * ObjectMapper. The Jackson methods print the stack trace on failure and return "" or null instead
 * of throwing.
 */
package jp.ixsavel.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.data.model.TalkUiSetting;
import jp.ixsavel.databind.ObjectMapperProxy;
import jp.ixsavel.model.api.BodyDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * The one mapper used by all three Jackson-based methods, obtained once when the class loads.
     */
    static final ObjectMapper sObjectMapper = ObjectMapperProxy.getPropertyIgnoreInstance();

    /**
     * A null text gives an empty list. Text that is not a JSON array, or an element that is not an
     * object, makes org.json throw JSONException to the caller.
     */
    public static List<BodyDto.BaseBodyType> postBodyMapper(String text) throws JSONException {
        ArrayList<BodyDto.BaseBodyType> bodyTypes = new ArrayList<>();
        if (text == null)
            return bodyTypes;

        JSONArray jsonArray = new JSONArray(text);
        int listSize = jsonArray.length();
        for (int i = 0; i < listSize; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // A null element ends parsing early and returns the bodies collected so far, so any
            // later elements are dropped.
            if (jsonObject == null)
                return bodyTypes;

            // A missing "bodyType" stays 0, which no case handles, so that element is skipped
            // without error. The same happens for any value outside 1 to 10.
            int bodyType = 0;
            if (jsonObject.has("bodyType"))
                bodyType = jsonObject.getInt("bodyType");

            // Each case builds one subtype and fills its fields. An absent key becomes "" for
            // strings and 0 for numbers. For example, {"bodyType":4} yields a BodyType4 with
            // commentId 0.
            switch(bodyType) {
                case 1 :
                    BodyDto.BodyType1 bodyType1 = new BodyDto.BodyType1();
                    bodyType1.text = jsonObject.has("text") ? jsonObject.getString("text") : "";
                    bodyTypes.add(bodyType1);
                    break;
                case 2 :
                    BodyDto.BodyType2 bodyType2 = new BodyDto.BodyType2();
                    bodyType2.packId = jsonObject.has("packId") ? jsonObject.getInt("packId") : 0;
                    bodyType2.stampId = jsonObject.has("stampId") ? jsonObject.getInt("stampId") : 0;
                    // Unlike most string fields, image defaults to null here and in type 9. So
                    // {"bodyType":2,"packId":4} gives packId 4, stampId 0 and image null.
                    bodyType2.image = jsonObject.has("image") ? jsonObject.getString("image") : null;
                    bodyTypes.add(bodyType2);
                    break;
                case 3 :
                    BodyDto.BodyType3 bodyType3 = new BodyDto.BodyType3();
                    bodyType3.image = jsonObject.has("image") ? jsonObject.getString("image") : "";
                    bodyType3.thumbnail = jsonObject.has("thumbnail") ? jsonObject.getString("thumbnail") : "";
                    bodyTypes.add(bodyType3);
                    break;
                case 4 :
                    BodyDto.BodyType4 bodyType4 = new BodyDto.BodyType4();
                    bodyType4.commentId = jsonObject.has("commentId") ? jsonObject.getInt("commentId") : 0;
                    bodyTypes.add(bodyType4);
                    break;
                case 5 :
                    BodyDto.BodyType5 bodyType5 = new BodyDto.BodyType5();
                    bodyType5.talkId = jsonObject.has("talkId") ? jsonObject.getString("talkId") : "";
                    bodyTypes.add(bodyType5);
                    break;
                case 6 :
                    BodyDto.BodyType6 bodyType6 = new BodyDto.BodyType6();
                    bodyType6.userId = jsonObject.has("userId") ? jsonObject.getString("userId") : "";
                    bodyTypes.add(bodyType6);
                    break;
                case 7 :
                    BodyDto.BodyType7 bodyType7 = new BodyDto.BodyType7();
                    bodyType7.talkId = jsonObject.has("talkId") ? jsonObject.getString("talkId") : "";
                    bodyType7.postId = jsonObject.has("postId") ? jsonObject.getInt("postId") : 0;
                    bodyType7.localId = jsonObject.has("localId") ? jsonObject.getString("localId") : "";
                    bodyTypes.add(bodyType7);
                    break;
                case 8 :
                    BodyDto.BodyType8 bodyType8 = new BodyDto.BodyType8();
                    bodyType8.movieUrlHls = jsonObject.has("movieUrlHls") ? jsonObject.getString("movieUrlHls") : "";
                    bodyType8.movieUrlHq = jsonObject.has("movieUrlHq") ? jsonObject.getString("movieUrlHq") : "";
                    bodyType8.movieUrlNormal = jsonObject.has("movieUrlNormal") ? jsonObject.getString("movieUrlNormal") : "";
                    bodyType8.thumbnailUrl = jsonObject.has("thumbnailUrl") ? jsonObject.getString("thumbnailUrl") : "";
                    bodyType8.width = jsonObject.has("width") ? jsonObject.getInt("width") : 0;
                    bodyType8.height = jsonObject.has("height") ? jsonObject.getInt("height") : 0;
                    bodyTypes.add(bodyType8);
                    break;
                case 9 :
                    BodyDto.BodyType9 bodyType9 = new BodyDto.BodyType9();
                    bodyType9.id = jsonObject.has("id") ? jsonObject.getInt("id") : 0;
                    bodyType9.title = jsonObject.has("title") ? jsonObject.getString("title") : "";
                    bodyType9.detail = jsonObject.has("detail") ? jsonObject.getString("detail") : "";
                    bodyType9.url = jsonObject.has("url") ? jsonObject.getString("url") : "";
                    bodyType9.image = jsonObject.has("image") ? jsonObject.getString("image") : null;
                    bodyType9.imageWidth = jsonObject.has("imageWidth") ? jsonObject.getInt("imageWidth") : 0;
                    bodyType9.imageHeight = jsonObject.has("imageHeight") ? jsonObject.getInt("imageHeight") : 0;
                    bodyTypes.add(bodyType9);
                    break;
                case 10 :
                    BodyDto.BodyType10 bodyType10 = new BodyDto.BodyType10();
                    bodyType10.url = jsonObject.has("url") ? jsonObject.getString("url") : "";
                    bodyTypes.add(bodyType10);
                    break;

            }
        }

        return bodyTypes;
    }

    /**
     * Writes the list as a JSON array string. A Jackson failure returns "" instead of throwing.
     */
    public static String bodyListToString(List<BodyDto.BaseBodyType> lst) {

        try {
            return sObjectMapper.writeValueAsString(lst);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A null setting and a serialization failure both give "".
     */
    public static String talkUiSettingToString(TalkUiSetting setting) {
        if (setting == null) {
            return "";
        } else {
            try {
                return sObjectMapper.writeValueAsString(setting);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Null or empty input gives null, and so does a parse failure. This makes the pair round-trip
     * for the empty case: talkUiSettingToString(null) gives "", and that turns back into null
     * here.
     */
    public static TalkUiSetting stringToTalkUiSetting(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                return sObjectMapper.readValue(json, TalkUiSetting.class);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
