/*
 * Checks the pure amount helpers with fixed inputs: MoneyWords.spell, DocumentAmounts.preview,
 * CurrencyCalculator.convert, and DocumentPolicy's preview sizing and type detection. Each test
 * calls static methods directly, with no device, screen or shared state, so the tests can run in
 * any order.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AmountsTest {
    @Test public void moneyWordsSpellsGroupsAndFractions() {
        assertEquals("یک میلیون و پنج", MoneyWords.spell("1000005"));
        assertEquals("یک هزار و دویست و سی و چهار", MoneyWords.spell("۱۲۳۴"));
        assertEquals("دو و پنج دهم", MoneyWords.spell("2.50"));
        assertEquals("سه", MoneyWords.spell("3.00"));
        // A fifteen-digit amount and a negative one both give an empty string instead of words.
        assertEquals("", MoneyWords.spell("123456789012345"));
        assertEquals("", MoneyWords.spell("-5"));
    }

    @Test public void previewGivesTheDollarValueOnlyOnceARateIsKnown() {
        String waiting = DocumentAmounts.preview("1500000", "IQD", "");
        assertTrue(waiting.contains("پس از وارد کردن نرخ"));
        String known = DocumentAmounts.preview("1500000", "IQD", "1310");
        // 1,500,000 IQD at 1310 per dollar is 1145.038…, shown grouped and rounded to 1,145.04.
        assertTrue(known.contains("معادل دلاری: 1,145.04 USD"));
        assertTrue(DocumentAmounts.preview("12", "USD", "").contains("مبلغ سند: 12.00 USD"));
        // One rial at 900000 per dollar is about 0.0000011 USD, below two decimal places, so the
        // preview says it is less than 0.01.
        assertTrue(DocumentAmounts.preview("1", "IRR", "900000").contains("کمتر از 0.01 USD"));
    }

    @Test public void currencyConversionMultipliesExactlyAndRefusesBadInput() {
        assertEquals("1,980,000", CurrencyCalculator.convert("1500", "1320"));
        // "۲٫۵", in Persian digits with the Arabic decimal separator, reads as 2.5, and 2.5 ×
        // 0.333 is exactly 0.8325.
        assertEquals("0.8325", CurrencyCalculator.convert("۲٫۵", "0.333"));
        // 0.0000001 × 0.000001 is 1e-13, shown as a bound rather than as zero.
        assertEquals("< 0.000000000001", CurrencyCalculator.convert("0.0000001", "0.000001"));
        assertThrows(IllegalArgumentException.class, () -> CurrencyCalculator.convert("10", "0"));
        // A zero rate is refused, and so is an amount written with a grouping comma.
        assertThrows(IllegalArgumentException.class, () -> CurrencyCalculator.convert("1,500", "2"));
    }

    @Test public void documentPolicyBoundsPreviewsAndKnowsFileTypes() {
        // 1000×4000 shrinks to 866×3464, keeping the 1:4 ratio (866 × 4 = 3464).
        assertArrayEquals(new int[]{866, 3464}, DocumentPolicy.previewSize(1000, 4000, 2000));
        assertThrows(IllegalArgumentException.class, () -> DocumentPolicy.previewSize(0, 10, 500));
        assertEquals("application/pdf", DocumentPolicy.previewMime("%PDF-1.4".getBytes(), 8));
        assertEquals("image/jpeg", DocumentPolicy.previewMime(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff}, 3));
        // The same PDF bytes limited to a length of 4 are not recognised, so "%PDF" alone is not
        // enough.
        assertEquals("", DocumentPolicy.previewMime("%PDF-1.4".getBytes(), 4));
    }
}
