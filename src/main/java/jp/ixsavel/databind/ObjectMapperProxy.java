package jp.ixsavel.databind;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jacksonの{@link ObjectMapper}を提供する
 */
public class ObjectMapperProxy {

    /**
     * One shared instance, so a setting a caller changes on it stays for every later caller.
     * It leaves null fields out from the start: Jackson keeps the serializer it built for a class,
     * so an inclusion set later would not reach classes already written, and every caller that
     * writes asks for NON_NULL anyway.
     */
    private static final ObjectMapper sPropertyIgnoreInstance = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * 未知のプロパティを無視するObjectMapperを取得する
     *
     * @return {@link ObjectMapper}
     */
    public static ObjectMapper getPropertyIgnoreInstance() {
        return sPropertyIgnoreInstance;
    }
}
