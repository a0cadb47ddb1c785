/*
 * Checks TimesheetItem's defaults and totals: a new entry takes its times from two stored settings
 * or from the same day's last entry, and the hours recap turns hours and minutes into decimal
 * hours.
 */
package no.melnebex.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timesheet entries as TimesheetActivity adds and lists them. */
@RunWith(RobolectricTestRunner.class)
public class TimesheetItemTest {

    @Test
    public void newEntryStartsWhereTheDaysLastEntryEnded() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        // SETTING10 and SETTING11 hold minutes since midnight, as the checks below show: 960 comes
        // out as 16:00, so 420 is 07:00.
        sph.putInt(SharedPreferencesHelper.SETTING10, 420);
        sph.putInt(SharedPreferencesHelper.SETTING11, 960);
        sph.commit();

        TimesheetItem first = new TimesheetItem();
        // With no earlier entries, init takes both times from the settings.
        first.init(1, "no", context, null);
        assertEquals(Integer.valueOf(420), first.getStartingTime());
        assertEquals("16:00", first.getEndingTimeString());

        first.setEndingTime(600);
        TimesheetItem next = new TimesheetItem();
        // With a same-day entry ending at 600 (10:00), the next entry starts there and still ends
        // at the SETTING11 value.
        next.init(1, "no", context, Collections.singletonList(first));
        assertEquals(Integer.valueOf(600), next.getStartingTime());
        assertEquals(Integer.valueOf(960), next.getEndingTime());

        // an entry from another day: the day's defaults again
        first.setDate(Long.toString(new Date().getTime() - 2 * 24 * 3600 * 1000L));
        // Set two days back in milliseconds, the old entry no longer counts, so the start falls
        // back to 420.
        next.init(1, "no", context, Collections.singletonList(first));
        assertEquals(Integer.valueOf(420), next.getStartingTime());
    }

    @Test
    public void hoursRecapTotalsNormalAndOvertimeInHours() {
        TimesheetItem item = new TimesheetItem();
        item.setNormalWorkingHours(7);
        item.setNormalWorkingMinutes(30);
        item.setOvertime50WorkingHours(1);
        item.setOvertime50lWorkingMinutes(15);
        item.setOvertime100WorkingHours(0);
        item.setOvertime100WorkingMinutes(0);
        // Minutes become fractions of an hour: 7 h 30 gives 7.50, 1 h 15 gives 1.25 and zero gives
        // 0.00, joined as normal / 50% / 100%.
        assertEquals("7.50 / 1.25 / 0.00", item.getHoursRecap());
        assertEquals("1.25", item.getOvertime50HoursRecap());
    }
}
