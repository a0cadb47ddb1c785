/*
 * Builds the ordered list of form fields for the quick report type given by index. Every type
 * shares a date-time field, four spinner fields, three text fields and a GPS field. The index
 * picks one extra spinner and, for type 6, a different set of text fields plus trailing signature
 * pairs. The gdpr flag, a stored anonymity preference and AppConfiguration.AUTOMAIL_ENABLED each
 * add optional fields.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import java.util.ArrayList;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class DynamicReport {

    /**
     * Example: index 3 without gdpr or automail yields t1, t11, t2, t6, t14, t4, t15, t7, t8, t10,
     * which is ten items. Index 6 with gdpr, no anonymity setting and no automail yields fifteen,
     * ending with gdpr_sensitive, t22, t23, t24 and t25.
     */
    public static ArrayList<ReportItem> getReportItemListByIndex(Context c, int index, boolean gdpr) {
        ArrayList<ReportItem> itemsGroup1 = new ArrayList<ReportItem>();
        AppConfiguration.getUserId(c);
        itemsGroup1.add(new ReportItem("Date and time", ReportItem.FieldTypeEnum.textfield, ReportItem.TextFieldTypeEnum.datetime, "t1", true));

        itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t11", true, R.array.Empty));
        itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t2", true, R.array.Empty));
        itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.connected_spinner, ReportItem.TextFieldTypeEnum.normal, "t6", true, R.array.Empty));

        itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t14", true, R.array.Empty));

        // Index 4 and any lower value get t4, 5 gets t16, 6 gets t17 and 8 gets t18. Index 7 and
        // anything above 8 get no extra spinner.
        if (index <= 4)
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t4", true, R.array.Empty));
        else if (index == 5)
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t16", true, R.array.Empty));
        else if (index == 6)
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t17", true, R.array.Empty));
        else if (index == 8)
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t18", true, R.array.Empty));

        // Type 6 replaces the t15, t7 and t8 fields with t19, t20 and t21, keeping the same field
        // kinds.
        if (index != 6) {
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.textfield, "t15", false));
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.largetext, "t7", false));
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.largetext, "t8", false));
        } else {
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.textfield, "t19", false));
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.largetext, "t20", false));
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.largetext, "t21", false));
        }

        itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.gps, "t10", false));

        if (gdpr) {
            ReportItem gdprItem = new ReportItem(c.getResources().getString(R.string.gdpr_qr_field), ReportItem.FieldTypeEnum.radiobutton, ReportItem.TextFieldTypeEnum.normal, "gdpr_sensitive", true, R.array.Empty);
            // The GDPR field is excluded from the PDF.
            gdprItem.setShowInPdf(false);
            gdprItem.setIndex(1);
            itemsGroup1.add(gdprItem);


            SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(c);
            String reportAs = sharedPreferencesHelper.getValue(SharedPreferencesHelper.REPORT_AS_ANONYMOUS);
            // The anonymity choice is offered only inside the GDPR branch, and only when the
            // stored preference is exactly "1". An unset or empty value skips it.
            if (!StringUtils.isEmpty(reportAs) && reportAs.equals("1")) {
                ReportItem asAnonymous = new ReportItem(c.getResources().getString(R.string.report_as_anonymous), ReportItem.FieldTypeEnum.radiobutton, ReportItem.TextFieldTypeEnum.normal, "as_anonym", true, R.array.Empty);
                asAnonymous.setShowInPdf(true);
                asAnonymous.setShowInForm(true);
                asAnonymous.setIndex(1);
                itemsGroup1.add(asAnonymous);
            }
        }

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            ReportItem item = new ReportItem(c.getString(R.string.receiver_of_email), ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "receiver", true, R.array.Empty);
            // Only this spinner has its spinner type set, to receiver.
            item.setSpinnerType(ReportItem.SpinnerTypeEnum.receiver);
            itemsGroup1.add(item);
        }

        // Type 6 ends with two signature fields, each followed by a text field, placed after all
        // optional fields.
        if (index == 6) {

            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.sign, "t22", false));
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.textfield, "t23", false));
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.sign, "t24", false));
            itemsGroup1.add(new ReportItem("", ReportItem.FieldTypeEnum.textfield, "t25", false));

        }


        return itemsGroup1;
    }

}
