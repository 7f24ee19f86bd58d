package app.text.lookup;

import java.io.IOException;
import java.util.Properties;

/**
 * Hanyu pinyin readings by character, loaded once from the table that pinyin4j ships; a record
 * reads "4E2D (zhong1,zhong4)".
 */
class CharTable {
    /**
     * Built when the class loads, so the table file is read once and every caller shares it.
     */
    private static final CharTable instance = new CharTable();

    private final Properties table = new Properties();

    private CharTable() {
        try {
            table.load(ResourceStreams.openResource("/pinyindb/unicode_to_hanyu_pinyin.txt"));
        } catch (IOException e) {
            // A failed load only prints the trace, which leaves the table empty, and then every
            // lookup returns null.
            e.printStackTrace();
        }
    }

    static CharTable getInstance() {
        return instance;
    }

    /**
     * Returns null for a character the table does not hold or holds as "(none0)".
     */
    String[] lookup(char c) {
        // Keys are unpadded upper-case hex: '中' (0x4E2D) looks up "4E2D".
        String record = table.getProperty(Integer.toHexString(c).toUpperCase());
        if (record == null || record.equals("(none0)") || !record.startsWith("(") || !record.endsWith(")")) {
            return null;
        }
        // Strips the brackets and splits on commas, so "(zhong1,zhong4)" gives {"zhong1",
        // "zhong4"}.
        return record.substring(1, record.length() - 1).split(",");
    }
}
