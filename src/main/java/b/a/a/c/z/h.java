package b.a.a.c.z;

import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and may mark other annotations; value names a TypeIdResolver subclass.
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface h {
	Class<? extends TypeIdResolver> value() ;
}
