/*
 * Text rules shared by the screens: number turns Persian and Arabic-Indic digits and separators
 * into the plain ASCII form that BigDecimal and the date patterns read, trusted accepts only the
 * app's own https hosts, and proxyHost writes a host the way a proxy URL needs it.
 */
package com.calsaren.finance;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

final class Rules {
    private static final List<String> HOSTS = Arrays.asList("finance.example", "ledger.example", "updates.example");

    private Rules() {}

    /**
     * Maps U+06F0–U+06F9 and U+0660–U+0669 to 0–9, the Arabic decimal separator to '.' and the
     * Arabic thousands separator to ','; every other character is kept, so callers still reject
     * signs, commas or letters.
     */
    static String number(String value) {
        StringBuilder output = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c >= '\u06f0' && c <= '\u06f9') output.append((char) ('0' + c - '\u06f0'));
            else if (c >= '\u0660' && c <= '\u0669') output.append((char) ('0' + c - '\u0660'));
            else if (c == '\u066b') output.append('.');
            else if (c == '\u066c') output.append(',');
            else output.append(c);
        }
        return output.toString();
    }

    /** https on the default port to one of the app's hosts, with no user info. */
    static boolean trusted(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) && HOSTS.contains(uri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /** An IPv6 literal goes in brackets; names and IPv4 addresses stay as they are. */
    static String proxyHost(String host) {
        return host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
    }
}
