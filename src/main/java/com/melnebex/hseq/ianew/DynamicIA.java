package com.melnebex.hseq.ianew;

import android.content.Context;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.reports.models.ReportItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Builds the field lists of an IA v2 form: the top fields above the checkpoints and the bottom
 * fields (conclusion and the two signatures) below them. Titles come from the IA editor's fields.
 */
public class DynamicIA {

    /** The top fields; typeId null uses the editor's common fields. */
    public static List<ReportItem> getTopReportItemsByTypeId(Context c, String typeId) {
        Map<String, HSEQField> fields = HSEQEditorUtils.getIAEditorFieldsMap(new SharedPreferencesHelper(c), null);
        List<ReportItem> items = new ArrayList<ReportItem>();
        items.add(new ReportItem(title(c, fields, "t1"), ReportItem.FieldTypeEnum.textfield, ReportItem.TextFieldTypeEnum.date, "t1", true));
        items.add(new ReportItem(title(c, fields, "t2"), ReportItem.FieldTypeEnum.textfield, "t2", true));
        items.add(new ReportItem(title(c, fields, "t3"), ReportItem.FieldTypeEnum.textfield, "t3", true));
        items.add(new ReportItem(title(c, fields, "t4"), ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "t4", true, R.array.Empty));
        items.add(new ReportItem(title(c, fields, "t5"), ReportItem.FieldTypeEnum.largetext, "t5", false));
        // The receiver spinner is added when automatic mail is enabled, as on the quick report.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            ReportItem item = new ReportItem(c.getString(R.string.receiver_of_email), ReportItem.FieldTypeEnum.spinner, ReportItem.TextFieldTypeEnum.normal, "receiver", true, R.array.Empty);
            item.setSpinnerType(ReportItem.SpinnerTypeEnum.receiver);
            items.add(item);
        }
        return items;
    }

    /** The bottom fields: the conclusion first (printed as text in the PDF), then the signatures t8 and t9. */
    public static List<ReportItem> getBottomReportItemsByTypeId(Context c, String typeId) {
        Map<String, HSEQField> fields = HSEQEditorUtils.getIAEditorFieldsMap(new SharedPreferencesHelper(c), null);
        List<ReportItem> items = new ArrayList<ReportItem>();
        items.add(new ReportItem(title(c, fields, "t7"), ReportItem.FieldTypeEnum.largetext, "t7", false));
        items.add(new ReportItem(title(c, fields, "t8"), ReportItem.FieldTypeEnum.sign, "t8", false));
        items.add(new ReportItem(title(c, fields, "t9"), ReportItem.FieldTypeEnum.sign, "t9", false));
        return items;
    }

    private static String title(Context c, Map<String, HSEQField> fields, String column) {
        HSEQField field = fields.get(column);
        if (field == null || field.getLabels() == null || field.getLabels().isEmpty()) {
            return "";
        }
        String title = HSEQEditorUtils.getLanguageLabelByLabels(c, field.getLabels()).getValue();
        return title == null ? "" : title;
    }
}
