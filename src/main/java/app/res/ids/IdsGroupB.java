/*
 * Two resource id constants, inlined by the compiler wherever they are referenced.
 */
package app.res.ids;

/**
 * Resource ids.
 */
public final class IdsGroupB {
    public static final int first = 2130968576;
    public static final int second = 2130968580;
}
