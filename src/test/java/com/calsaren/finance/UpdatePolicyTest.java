/*
 * Checks UpdatePolicy in three parts: validate on one good manager release and on rows that each
 * break one field, newer as a strict comparison, and hex and digestMatches on a 32-byte digest.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    /**
     * Sixty-four hex characters, the length of a 32-byte digest written as hex.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String URL = "https://updates.example/updates/PFK-manager-1.1.0.apk";

    @Test public void validateAcceptsAManagerReleaseAndRefusesEachBrokenField() {
        // The good call passes the digest in upper case, so validate accepts it in either case.
        UpdatePolicy.validate("com.calsaren.finance.manager", 2, "1.1.0", 30, 2048, SHA.toUpperCase(), URL, true);
        // Each row changes one field of the good call: package, a zero version code, a two-part
        // version name, 29 in place of 30, one byte over MAX_APK_BYTES, a 63-character digest, a
        // query on the URL, a partner file name, and plain http.
        Object[][] broken = {
                {"com.calsaren.finance.partner", 2L, "1.1.0", 30, 2048L, SHA, URL},
                {"com.calsaren.finance.manager", 0L, "1.1.0", 30, 2048L, SHA, URL},
                {"com.calsaren.finance.manager", 2L, "1.1", 30, 2048L, SHA, URL},
                {"com.calsaren.finance.manager", 2L, "1.1.0", 29, 2048L, SHA, URL},
                {"com.calsaren.finance.manager", 2L, "1.1.0", 30, UpdatePolicy.MAX_APK_BYTES + 1, SHA, URL},
                {"com.calsaren.finance.manager", 2L, "1.1.0", 30, 2048L, SHA.substring(1), URL},
                {"com.calsaren.finance.manager", 2L, "1.1.0", 30, 2048L, SHA, URL + "?x=1"},
                {"com.calsaren.finance.manager", 2L, "1.1.0", 30, 2048L, SHA, "https://updates.example/updates/PFK-partner-1.1.0.apk"},
                {"com.calsaren.finance.manager", 2L, "1.1.0", 30, 2048L, SHA, "http://updates.example/updates/PFK-manager-1.1.0.apk"},
        };
        // The casts match the boxed literals in each row, and every row must throw
        // IllegalArgumentException.
        for (Object[] row : broken) assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.validate((String) row[0],
                (Long) row[1], (String) row[2], (Integer) row[3], (Long) row[4], (String) row[5], (String) row[6], true));
    }

    @Test public void newerIsStrictAndDigestsCompareInAnyCase() {
        // Equal version codes are not newer.
        assertFalse(UpdatePolicy.newer(2, 2));
        assertTrue(UpdatePolicy.newer(2, 3));
        byte[] digest = new byte[32];
        digest[0] = (byte) 0xff;
        String hex = UpdatePolicy.hex(digest);
        // hex writes each byte as two lowercase digits, so 0xff followed by a zero byte gives
        // ff00.
        assertTrue(hex.startsWith("ff00"));
        assertTrue(UpdatePolicy.digestMatches(hex.toUpperCase(), digest));
        // Dropping the first two characters leaves a shorter hex string, which must not match.
        assertFalse(UpdatePolicy.digestMatches(hex.substring(2), digest));
    }
}
