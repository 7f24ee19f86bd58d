/*
 * Two resource id constants, inlined by the compiler wherever they are referenced.
 */
package app.res.ids;

/**
 * Resource ids.
 */
public final class IdsGroupI {
    public static final int first = 2131558404;
    public static final int second = 2131558676;
}
