/*
 * Converts between JSON text and objects through one shared Jackson ObjectMapper, turning failures
 * into fallback values.
 */
package app.usb.storage;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonHelper implements Serializable {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static <T> List<T> fromJsonList(String json, Class<T> dynamicType) {
        JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, dynamicType);
        try {
            // Any failure, malformed JSON included, is printed and becomes a new empty list, so
            // callers cannot tell bad input from an empty array.
            return mapper.readValue(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Object to Json
     */
    public static String toJson(Object value) {
        String result = null;
        try {
            // Returns null when serialization fails, so callers must check the result.
            result = mapper.writeValueAsString(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

}
