/*
 * Models the typed elements of a post body: text, stamp, image, comment reference, RT references,
 * video, blog and Twitter link. Jackson reads each element's bodyType property and builds the
 * matching nested class. Ids 11 to 16 become map-backed placeholders that keep every property they
 * receive. Each concrete class sets its own bodyType in its constructor, so the number is present
 * even though Jackson uses that property to choose the class.
 */
package jp.ixsavel.model.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class BodyDto implements Serializable {

    /**
     * Type ids are the bodyType numbers written as strings, so an element whose bodyType is 3 is
     * read as BodyType3. With As.PROPERTY and default visibility, Jackson consumes this property
     * while choosing the class and does not bind it to the field. That is why every constructor
     * below assigns bodyType itself.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "bodyType",
            defaultImpl = Object.class)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = BodyType1.class, name = "1"),
            @JsonSubTypes.Type(value = BodyType2.class, name = "2"),
            @JsonSubTypes.Type(value = BodyType3.class, name = "3"),
            @JsonSubTypes.Type(value = BodyType4.class, name = "4"),
            @JsonSubTypes.Type(value = BodyType5.class, name = "5"),
            @JsonSubTypes.Type(value = BodyType6.class, name = "6"),
            @JsonSubTypes.Type(value = BodyType7.class, name = "7"),
            @JsonSubTypes.Type(value = BodyType8.class, name = "8"),
            @JsonSubTypes.Type(value = BodyType9.class, name = "9"),
            @JsonSubTypes.Type(value = BodyType10.class,name = "10"),
            @JsonSubTypes.Type(value = BodyTypeDummy11.class,name = "11"),
            @JsonSubTypes.Type(value = BodyTypeDummy12.class,name = "12"),
            @JsonSubTypes.Type(value = BodyTypeDummy13.class,name = "13"),
            @JsonSubTypes.Type(value = BodyTypeDummy14.class,name = "14"),
            @JsonSubTypes.Type(value = BodyTypeDummy15.class,name = "15"),
            @JsonSubTypes.Type(value = BodyTypeDummy16.class,name = "16")
    })
    public static class BaseBodyType implements Serializable {
        // Boxed, so it can be null. Each concrete subclass sets it in its constructor, because the
        // type property is consumed during subtype selection and never copied here from JSON.
        public Integer bodyType;
    }

    /**
     * Placeholder for body type 11. It extends LinkedHashMap, so Jackson stores every remaining
     * JSON property as a map entry. The constructor seeds the bodyType entry that Jackson consumed
     * during type selection. Types 12 to 16 below repeat the pattern with their own numbers.
     */
    public static class BodyTypeDummy11 extends LinkedHashMap<String, Object> {
        public BodyTypeDummy11() {
            put("bodyType", 11);
        }
    }

    public static class BodyTypeDummy12 extends LinkedHashMap<String, Object> {
        public BodyTypeDummy12() {
            put("bodyType", 12);
        }
    }

    public static class BodyTypeDummy13 extends LinkedHashMap<String, Object> {
        public BodyTypeDummy13() {
            put("bodyType", 13);
        }
    }

    public static class BodyTypeDummy14 extends LinkedHashMap<String, Object> {
        public BodyTypeDummy14() {
            put("bodyType", 14);
        }
    }

    public static class BodyTypeDummy15 extends LinkedHashMap<String, Object> {
        public BodyTypeDummy15() {
            put("bodyType", 15);
        }
    }

    public static class BodyTypeDummy16 extends LinkedHashMap<String, Object> {
        public BodyTypeDummy16() {
            put("bodyType", 16);
        }
    }

    /**
     * [テキスト]
     */
    public static class BodyType1 extends BodyDto.BaseBodyType {
        /**
         * Presets the type, so an instance built in code already reports 1 before its text is
         * filled. Every other concrete body class does the same with its own number.
         */
        public BodyType1() {
            bodyType = 1;
        }

        public String text;
    }

    /**
     * [スタンプ]
     */
    public static class BodyType2 extends BodyDto.BaseBodyType {
        public BodyType2() {
            bodyType = 2;
        }

        /**
         * The pack id and stamp id together point at one stamp, and image holds its image value.
         * The two ints stay 0 when the JSON omits them.
         */
        public int packId;
        public int stampId;
        public String image;
    }

    /**
     * [画像]
     */
    public static class BodyType3 extends BodyDto.BaseBodyType {
        public BodyType3() {
            bodyType = 3;
        }

        public String image;
        public String thumbnail;
    }


    /**
     * Body that refers to a comment only through its numeric commentId, which stays 0 if absent.
     */
    public static class BodyType4 extends BodyDto.BaseBodyType {
        public BodyType4() {
            bodyType = 4;
        }

        public int commentId;
    }

    /**
     * [(共)トークのRT]
     */
    public static class BodyType5 extends BodyDto.BaseBodyType {
        public BodyType5() {
            bodyType = 5;
        }

        /**
         * Holds only the id of the talk this RT body refers to.
         */
        public String talkId;
    }

    /**
     * [(共)CCRT]
     */
    public static class BodyType6 extends BodyDto.BaseBodyType {
        public BodyType6() {
            bodyType = 6;
        }

        /**
         * Holds only a user id, with no talk or post id alongside it.
         */
        public String userId;
    }

    /**
     * [(共)投稿のRT]
     */
    public static class BodyType7 extends BodyDto.BaseBodyType {
        public BodyType7() {
            bodyType = 7;
        }

        /**
         * The talk id and post id together locate one post. The localId is carried with them as an
         * extra identifier.
         */
        public String talkId;
        public int postId;
        public String localId;
    }

    /**
     * [動画（共通）]
     */
    public static class BodyType8 extends BodyDto.BaseBodyType {
        public BodyType8() {
            bodyType = 8;
        }

        /**
         * Three alternative movie URLs for the same clip, plus a thumbnail URL and the pixel size.
         * Width and height stay 0 when absent.
         */
        public String movieUrlNormal;
        public String movieUrlHls;
        public String movieUrlHq;
        public String thumbnailUrl;
        public int width;
        public int height;
    }

    /**
     * [共]ブログ
     */
    public static class BodyType9 extends BodyDto.BaseBodyType {

        /**
         * imageWidth, imageHeight and id are ints, so each stays 0 when the JSON omits it.
         */
        public String title;
        public String detail;
        public String url;
        public String image;
        public int imageWidth;
        public int imageHeight;
        public int id;

        public BodyType9() {
            bodyType = 9;
        }
    }

    /**
     * [共]Twitter
     */
    public static class BodyType10 extends BodyDto.BaseBodyType {

        public BodyType10() {
            bodyType = 10;
        }
        /**
         * Only a URL is carried for this body type.
         */
        public String url;
    }
}
