package jp.ixsavel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Counts (claps, watchers, members) are shown with thousands separators. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    @Test
    public void delimitsDigitsForEveryRemainder() {
        assertEquals("1,234,567", StringUtil.delimitDigits("1234567"));
        assertEquals("123,456", StringUtil.delimitDigits("123456"));
        assertEquals("999", StringUtil.delimitDigits("999"));
        assertEquals("", StringUtil.delimitDigits(null));
        assertEquals("12a4", StringUtil.delimitDigits("12a4"));
    }
}
