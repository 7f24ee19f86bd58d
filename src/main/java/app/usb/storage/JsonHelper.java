package app.usb.storage;

import b.a.a.c.j;
import b.a.a.c.s;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonHelper implements Serializable {

    /**
     * One shared mapper serves every call.
     */
    private static final s mapper = new s();

    public static <T> List<T> fromJsonList(String json1, Class<T> dynamicType) {
        s mapper = JsonHelper.mapper;

        // Builds a List type of the given element type so that elements come back as T rather than
        // as generic maps.
        j type = mapper.n().x(List.class, dynamicType);
        try {
            return mapper.o(json1, type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Object to Json
     */
    public static String toJson(Object userInfo) {
        String result = null;
        try {
            result = mapper.p(userInfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when writing fails.
        return result;
    }

}
