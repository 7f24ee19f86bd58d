package b.a.a.c.z;

import b.a.a.c.v;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime and may also mark other annotations; value names a v subclass.
 */
@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface c_2 {
	Class<? extends v> value() ;
}
