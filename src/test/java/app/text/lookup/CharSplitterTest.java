package app.text.lookup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The pinyin readings the local player sorts its songs by. */
public class CharSplitterTest {

    @Test
    public void chineseCharacterGivesItsReadingsAndLatinLetterNone() {
        // '中' has two readings in the table. 'A' has no record, so it gives null.
        assertArrayEquals(new String[]{"zhong1", "zhong4"}, CharSplitter.split('中'));
        assertNull(CharSplitter.split('A'));
    }
}
