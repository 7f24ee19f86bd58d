package b.a.a.c.z;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so it can be found by reflection on a type.
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE })
public @interface a_2 {

}
