/*
 * Maps one char to a string array through CharTable's shared instance.
 */
package app.text.lookup;

public class CharSplitter {


    private static String[] splitInternal(char c) {
        return CharTable.getInstance().lookup(c);
    }


    public static String[] split(char c) {
        return splitInternal(c);
    }
}
