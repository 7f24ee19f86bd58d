package b.a.a.c.z;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and may also mark other annotations; value names a PropertyNamingStrategy subclass.
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface c_2 {
	Class<? extends PropertyNamingStrategy> value() ;
}
