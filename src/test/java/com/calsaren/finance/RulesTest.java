/*
 * Checks three Rules helpers: digit normalization, the URL host check and bracketing of proxy
 * hosts.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test public void numberTurnsPersianAndArabicDigitsAndSeparatorsIntoAscii() {
        assertEquals("1403-01-05", Rules.number("۱۴۰۳-۰۱-۰۵"));
        // Arabic-Indic digits and the Arabic decimal separator become 12.5.
        assertEquals("12.5", Rules.number("١٢٫٥"));
        // The Persian thousands separator turns into a comma instead of being dropped.
        assertEquals("1,250", Rules.number("۱٬۲۵۰"));
        // Signs and letters stay, so the callers' patterns still refuse them.
        assertEquals("-3e5", Rules.number("-۳e۵"));
    }

    @Test public void trustedAcceptsOnlyHttpsOfTheAppsOwnHosts() {
        assertTrue(Rules.trusted("https://finance.example/android-api.php?action=login"));
        // Port 443 written out explicitly is still accepted.
        assertTrue(Rules.trusted("https://updates.example:443/updates/manifest.json"));
        assertFalse(Rules.trusted("http://finance.example/"));
        // A host that only begins with the app's host is refused, as are user info in the URL, any
        // other port and text that is not a URL.
        assertFalse(Rules.trusted("https://finance.example.evil.test/"));
        assertFalse(Rules.trusted("https://user@finance.example/"));
        assertFalse(Rules.trusted("https://finance.example:8443/"));
        assertFalse(Rules.trusted("not a url"));
    }

    @Test public void proxyHostBracketsOnlyIpv6() {
        // An IPv6 literal gets brackets, as a host with colons needs in a host:port form; IPv4
        // passes through unchanged.
        assertEquals("[::1]", Rules.proxyHost("::1"));
        assertEquals("10.0.0.2", Rules.proxyHost("10.0.0.2"));
    }
}
