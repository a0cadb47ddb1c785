/*
 * Checks the ordered field list DynamicReport builds for a form index, with the GDPR flag on or
 * off. The anonymous-report preference is set to 1 and committed before the lists are built.
 */
package com.melnebex.hseq.reports.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quick report form's field list as QuickReportActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class DynamicReportTest {

    /**
     * Compares forms by database id, keeping list order.
     */
    private static List<String> ids(List<ReportItem> items) {
        List<String> ids = new ArrayList<String>();
        for (ReportItem item : items) ids.add(item.getDbId());
        return ids;
    }

    @Test
    public void formSixWithGdprAndAnonymousReportsHasItsOwnFields() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        sph.putValue(SharedPreferencesHelper.REPORT_AS_ANONYMOUS, "1");
        sph.commit();

        // Form 6 with the flag true yields seventeen fields, with gdpr_sensitive, as_anonym and
        // receiver following t10.
        ArrayList<ReportItem> items = DynamicReport.getReportItemListByIndex(context, 6, true);
        assertEquals(Arrays.asList("t1", "t11", "t2", "t6", "t14", "t17", "t19", "t20", "t21", "t10",
                "gdpr_sensitive", "as_anonym", "receiver", "t22", "t23", "t24", "t25"), ids(items));
        // Index 10 is gdpr_sensitive, which stays out of the PDF; index 12 is receiver, shown as
        // the receiver spinner.
        assertEquals(false, items.get(10).isShowInPdf());
        assertEquals(ReportItem.SpinnerTypeEnum.receiver, items.get(12).getSpinnerType());

        // Form 7 with the flag false has neither GDPR nor anonymous fields and ends with receiver.
        assertEquals(Arrays.asList("t1", "t11", "t2", "t6", "t14", "t15", "t7", "t8", "t10", "receiver"),
                ids(DynamicReport.getReportItemListByIndex(context, 7, false)));
    }
}
