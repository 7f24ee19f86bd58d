/*
 * Holds fixed int arrays grouped by name, kept as literal values rather than looked up from
 * resources at runtime.
 */
package app.resources;

// Attribute resource id arrays.
public final class ResourceIds {
	public final static int[] itemLayoutIds = new int[] {
		2130903182, 2130903198, 2130903201, 2130903250
	};

	public final static int[] progressBarViewAttrs = new int[] {
		2130903221, 2130903222
	};

	public final static int[] scaleViewAttrs = new int[] {
		2130903180, 2130903230
	};

	public final static int[] iconIds = new int[] {
		2130903234
	};

}
