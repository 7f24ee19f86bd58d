package b.a.a.c.z;

@Deprecated
public final class i  {

	/**
	 * Private constructor: the class can never be instantiated.
	 */
	private i(){};

}
