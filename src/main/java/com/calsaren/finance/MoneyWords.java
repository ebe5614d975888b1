/*
 * Spells a decimal amount as Persian number words. spell checks the text returned by Rules.number,
 * then spells the whole part and any fractional part with integer. integer splits a value into
 * groups of three digits, belowThousand words each group, and join links the pieces with " و "
 * while skipping empty ones.
 */
package com.calsaren.finance;

final class MoneyWords {
    private static final String[] SMALL = {"صفر","یک","دو","سه","چهار","پنج","شش","هفت","هشت","نه","ده","یازده","دوازده","سیزده","چهارده","پانزده","شانزده","هفده","هجده","نوزده"};
    private static final String[] TENS = {"","","بیست","سی","چهل","پنجاه","شصت","هفتاد","هشتاد","نود"};
    private static final String[] HUNDREDS = {"","صد","دویست","سیصد","چهارصد","پانصد","ششصد","هفتصد","هشتصد","نهصد"};
    private static final String[] SCALES = {""," هزار"," میلیون"," میلیارد"," تریلیون"};
    private static final String[] FRACTIONS = {"","دهم","صدم","هزارم","ده‌هزارم","صد‌هزارم","میلیونیم","ده‌میلیونیم","صد‌میلیونیم"};
    private MoneyWords() {}

    static String spell(String value) {
        String number = Rules.number(value);
        // Up to 14 integer digits always fit in a long, and up to 8 fraction digits match the last
        // FRACTIONS index; text that does not fit gives an empty result.
        if (!number.matches("[0-9]{1,14}(\\.[0-9]{0,8})?")) return "";
        int point = number.indexOf('.');
        if (point < 0) return integer(Long.parseLong(number));
        long whole = Long.parseLong(number.substring(0, point));
        // Trailing zeros are dropped, so "2.50" is spelled as 2 and 5 tenths, and "3." or "3.00"
        // falls through to the whole number alone.
        String fraction = number.substring(point + 1).replaceFirst("0+$", "");
        if (fraction.isEmpty()) return integer(whole);
        // The fraction is spelled as a whole number, then named by its digit count: "1.25" gives
        // integer(1), then integer(25), then FRACTIONS[2].
        return integer(whole) + " و " + integer(Long.parseLong(fraction)) + " " + FRACTIONS[fraction.length()];
    }

    private static String integer(long value) {
        if (value == 0) return SMALL[0];
        String words = "";
        int scale = 0;
        while (value > 0) {
            // Groups are taken from the lowest digits up and put in front of the words built so
            // far, so 1234 gives the 234 words, then "1 هزار" is added before them; a zero group
            // such as the middle of 1000005 adds no word.
            int part = (int) (value % 1000);
            if (part > 0) words = join(belowThousand(part) + SCALES[scale], words);
            value /= 1000;
            scale++;
        }
        return words;
    }

    private static String belowThousand(int value) {
        String words = HUNDREDS[value / 100];
        value %= 100;
        if (value == 0) return words;
        if (value < 20) return join(words, SMALL[value]);
        // 45 gives TENS[4] joined to SMALL[5]; 40 skips the unit, and values under 20 use SMALL
        // directly because those words are not built from tens.
        return join(words, join(TENS[value / 10], value % 10 == 0 ? "" : SMALL[value % 10]));
    }

    private static String join(String first, String second) {
        if (first.isEmpty()) return second;
        return second.isEmpty() ? first : first + " و " + second;
    }
}
