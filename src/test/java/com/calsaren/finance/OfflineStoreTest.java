/*
 * Exercises OfflineStore on the Robolectric application. It covers enrolling an offline profile
 * from a bootstrap and a grant, offline sign-in with its lockout and expiry rules, and wiping the
 * profile after a rejected online sign-in. It also covers the per-user document queue with its
 * progress counts and its repairs of refused entries. bootstrap and grant build the server answers
 * that enroll takes. now gives epoch seconds, the unit of the grant's expires field.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * User 7 with the given role, plus two groups: group 1 is active and carries an extra secret
     * field, group 2 is inactive, so enroll's filtering of groups and fields becomes visible.
     */
    private static JSONObject bootstrap(String role) throws Exception {
        return new JSONObject().put("me", new JSONObject().put("id", 7).put("role", role).put("full_name", "مدیر"))
                .put("groups", new JSONArray().put(new JSONObject().put("id", 1).put("active", 1).put("secret", "x"))
                        .put(new JSONObject().put("id", 2).put("active", 0)));
    }

    /**
     * Token t1 with the given expiry and cursor 4, which enroll stores as the user's starting
     * cursor.
     */
    private static JSONObject grant(long expires) throws Exception {
        return new JSONObject().put("token", "t1").put("expires", expires).put("cursor", 4);
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    @Test public void enrollKeepsOnlyAdminsWithALiveGrantAndTheirActiveGroups() throws Exception {
        // A member is refused with IllegalArgumentException even when the grant is live.
        assertThrows(IllegalArgumentException.class, () -> OfflineStore.enroll(app, "u", "p", bootstrap("member"), grant(now() + 60)));
        // A grant expiring at the current second already counts as expired; any exception type is
        // accepted here.
        assertThrows(Exception.class, () -> OfflineStore.enroll(app, "u", "p", bootstrap("admin"), grant(now())));
        // The login is matched in normalized form: " Admin" stored here is found later by "admin",
        // so a leading space and letter case do not matter.
        OfflineStore.enroll(app, " Admin", "pass", bootstrap("admin"), grant(now() + 60));
        assertEquals(4, OfflineStore.cursor(app, 7));
        JSONObject session = OfflineStore.login(app, "admin", "pass");
        JSONArray groups = session.getJSONArray("groups");
        // Only the active group survives, and it survives without its secret field.
        assertEquals(1, groups.length());
        assertFalse(groups.getJSONObject(0).has("secret"));
        // active exposes the stored grant's token.
        assertEquals("t1", OfflineStore.active(app).getString("token"));
    }

    @Test public void fiveWrongPasswordsLockTheProfileEvenForTheRightOne() throws Exception {
        OfflineStore.enroll(app, "admin", "pass", bootstrap("admin"), grant(now() + 600));
        // Each of the five wrong attempts is reported as a wrong password, not as a lockout.
        for (int attempt = 0; attempt < 5; attempt++) {
            IllegalArgumentException wrong = assertThrows(IllegalArgumentException.class, () -> OfflineStore.login(app, "admin", "nope"));
            assertTrue(wrong.getMessage().contains("درست نیست"));
        }
        // The sixth attempt is refused with the waiting message even though the password is right,
        // because the lock follows the count of failures.
        IllegalArgumentException locked = assertThrows(IllegalArgumentException.class, () -> OfflineStore.login(app, "admin", "pass"));
        assertTrue(locked.getMessage().contains("کمی صبر کنید"));
    }

    @Test public void anExpiredGrantOrAnUnknownLoginRefusesOfflineSignIn() throws Exception {
        OfflineStore.enroll(app, "admin", "pass", bootstrap("admin"), grant(now() + 1));
        // The grant expires one second ahead, and sleeping 1.1 s moves the clock past it, so the
        // right password meets the expiry message.
        Thread.sleep(1100);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> OfflineStore.login(app, "admin", "pass")).getMessage().contains("پایان یافته"));
        // A login that was never enrolled gets its own message, distinct from the expiry one.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> OfflineStore.login(app, "other", "pass")).getMessage().contains("یک‌بار"));
    }

    @Test public void aRejectedOnlineSignInWipesTheProfileOnlyWhenItsPasswordMatches() throws Exception {
        OfflineStore.enroll(app, "admin", "pass", bootstrap("admin"), grant(now() + 600));
        // A rejected online sign-in with a password that does not match the profile leaves the
        // profile in place, and active still reports uid 7.
        OfflineStore.rejectedLogin(app, "admin", "other");
        assertEquals(7, OfflineStore.active(app).optLong("uid"));
        // With the matching password the profile is wiped, so active has no uid and offline login
        // fails afterwards.
        OfflineStore.rejectedLogin(app, "admin", "pass");
        assertEquals(0, OfflineStore.active(app).optLong("uid"));
        assertThrows(IllegalArgumentException.class, () -> OfflineStore.login(app, "admin", "pass"));
    }

    @Test public void theQueueCountsItsBatchAndRepairsOnlyWhatTheSiteRefusedForThatReason() throws Exception {
        JSONObject income = new JSONObject().put("request_id", "a").put("kind", "income").put("data", new JSONObject());
        JSONObject expense = new JSONObject().put("request_id", "b").put("kind", "expense").put("data", new JSONObject());
        OfflineStore.add(app, 7, income);
        // A copy with the same request_id does not add an entry, so the queue holds two entries.
        OfflineStore.add(app, 7, new JSONObject(income.toString()));
        OfflineStore.add(app, 7, expense);
        assertEquals(2, OfflineStore.entries(app, 7).length());
        OfflineStore.confirmed(app, 7, "a");
        // After one of the two entries is confirmed, progress reports the counts 1, 2 and 1.
        assertArrayEquals(new int[]{1, 2, 1}, OfflineStore.progress(app, 7));
        OfflineStore.blocked(app, 7, "b", "«X» در فهرست این گروه نیست.");
        // blocked stores the site's refusal on entry b. With this first reason, switching to a
        // personal expense is refused; it succeeds only after the second reason is recorded.
        assertThrows(IllegalArgumentException.class, () -> OfflineStore.usePersonalExpense(app, 7, "b"));
        OfflineStore.blocked(app, 7, "b", "ثبت هزینه از وجه گروه فقط برای مدیر مجاز است.");
        OfflineStore.usePersonalExpense(app, 7, "b");
        JSONObject repaired = OfflineStore.entries(app, 7).getJSONObject(0);
        // The repair sets source_kind to personal inside the queued body's data and clears the
        // entry's error.
        assertEquals("personal", repaired.getJSONObject("body").getJSONObject("data").getString("source_kind"));
        assertFalse(repaired.has("error"));
        // Repairing a request_id that is not in the queue is refused.
        assertThrows(IllegalArgumentException.class, () -> OfflineStore.changeReceiptEmployer(app, 7, "gone", "Y"));
    }
}
