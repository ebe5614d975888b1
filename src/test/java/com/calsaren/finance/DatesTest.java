/*
 * Tests WorkforceDatePicker inside a MainActivity set up by Robolectric, with Phone typing,
 * choosing and tapping on its screen. The picker's last argument, 2024-03-20, is the day the third
 * test shows the calendar opening on. read(optional) returns an ISO Gregorian date or throws. Text
 * may be entered in the Solar Hijri calendar with Persian digits and still read back as Gregorian.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Phone;

@RunWith(RobolectricTestRunner.class)
public class DatesTest {
    private Phone phone;
    private WorkforceDatePicker date;

    @Before public void open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.shell("فرم", null);
        date = new WorkforceDatePicker(activity, "تاریخ", "", "2024-03-20");
        phone = new Phone(activity, null);
    }

    @Test public void solarTextInPersianDigitsReadsAsAGregorianIsoDate() throws Exception {
        // ۱۴۰۳/۱/۱ is 1 Farvardin 1403, which falls on 20 March 2024.
        phone.play("type تاریخ = ۱۴۰۳/۱/۱");
        assertEquals("2024-03-20", date.read(false));
        // Switching the field to Gregorian rewrites the shown text, but read returns the same
        // date.
        phone.play("choose تقویم تاریخ = میلادی");
        assertTrue(phone.show().contains("«2024-03-20»"));
        assertEquals("2024-03-20", date.read(false));
    }

    @Test public void aDayTheSolarMonthLacksIsRefusedAndBlankIsOnlyAllowedWhenOptional() throws Exception {
        // An empty field is allowed only when read is called with true.
        assertEquals("", date.read(true));
        // The seventh Solar Hijri month has 30 days, so day 31 is refused, and the field shows the
        // format hint.
        phone.play("type تاریخ = 1402-07-31");
        assertThrows(IllegalArgumentException.class, () -> date.read(false));
        assertTrue(phone.show().contains("! تاریخ را با قالب سال-ماه-روز وارد کنید."));
    }

    @Test public void theCalendarOpensAtTodayAndWritesThePickedDay() throws Exception {
        String month = phone.play("tap باز کردن تقویم تاریخ");
        assertTrue(month, month.contains("فروردین 1403"));
        phone.play("tap ماه بعد");
        // The month after Farvardin is Ordibehesht, and its day 2 falls on 21 April 2024.
        assertNotNull(phone.play("tap 2"));
        assertEquals("2024-04-21", date.read(false));
    }

    @Test public void bothAndReportDatesShowEachCalendar() {
        // both shows the Solar and Gregorian dates and keeps the time. The literal "null" gives a
        // dash.
        assertEquals("1403-01-01 شمسی / 2024-03-20 میلادی · 14:30", WorkforceDatePicker.both("2024-03-20 14:30"));
        assertEquals("—", WorkforceDatePicker.both("null"));
        assertEquals("ورود: ثبت نشده", WorkforceDatePicker.reportDates("ورود", ""));
        assertEquals("ورود شمسی: 1403-01-01\nورود میلادی: 2024-03-20", WorkforceDatePicker.reportDates("ورود", "2024-03-20"));
    }
}
