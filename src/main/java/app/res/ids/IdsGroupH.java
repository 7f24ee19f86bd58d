/*
 * One resource id constant, inlined by the compiler wherever it is referenced.
 */
package app.res.ids;

/**
 * Resource id.
 */
public final class IdsGroupH {
    public static final int value = 2131492868;
}
