/*
 * Keeps small JSON records in the app's private storage, one preferences file per key, so that
 * clearing that file removes the record: the proxy setting ({host, port, socks, user, password,
 * enabled}) and the records of OfflineStore. A missing record reads as "{}".
 */
package com.calsaren.finance;

import android.content.Context;

import java.io.IOException;

final class ProxySecrets {
    private static final String PROXY = "proxy-settings-v1";

    private ProxySecrets() {}

    static String load(Context c) { return loadPayload(c, PROXY); }

    static void save(Context c, String json) throws IOException { savePayload(c, PROXY, json); }

    static String loadPayload(Context c, String key) {
        return c.getSharedPreferences(key, Context.MODE_PRIVATE).getString("payload", "{}");
    }

    /** commit is synchronous; a failed write throws so callers do not go on as if it were kept. */
    static void savePayload(Context c, String key, String value) throws IOException {
        if (!c.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString("payload", value).commit())
            throw new IOException("Local state could not be saved");
    }
}
