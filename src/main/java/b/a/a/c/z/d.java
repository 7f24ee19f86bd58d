package b.a.a.c.z;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface d {
	// Name of the method called to finish building, "build" unless set.
	String buildMethodName() default "build";

	// Prefix for setter-style methods, "with" unless set.
	String withPrefix() default "with";

	// Holds the values read from a d annotation.
	public static class a_2 {
		public final String a;

		public final String b;

		/**
		 * Copies both settings once so callers read plain fields instead of the annotation.
		 */
		public a_2(d options) {
			this.a = options.buildMethodName();
			this.b = options.withPrefix();
		}
	}
}
