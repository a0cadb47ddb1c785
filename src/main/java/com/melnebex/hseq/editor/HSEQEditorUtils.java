package com.melnebex.hseq.editor;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.editor.TimesheetUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

/**
 * Reads the editor definitions the server sends and LoginActivity stores in the preferences:
 * "HSEQEditor" is an array of quick-report types in tile order (tile n is entry n - 1), each
 * {"id", "label", "gdpr", "fields"}; "HSEQIAEditor" is an object {"fields", "ia_types",
 * "categories"} holding the IA form fields, the IA templates and the templates grouped by
 * category. A field's titles are in "label", an option's in "text".
 */
public class HSEQEditorUtils {

    /**
     * The label in the app language, else the first one; an empty label when there is none, so
     * the result is never null.
     */
    public static HSEQLabel getLanguageLabelByLabels(Context context, List<? extends HSEQLabel> labels) {
        return getLanguageLabelByLabels(new SharedPreferencesHelper(context), labels);
    }

    public static HSEQLabel getLanguageLabelByLabels(SharedPreferencesHelper sph, List<? extends HSEQLabel> labels) {
        if (labels == null || labels.isEmpty()) {
            return new HSEQLabel();
        }
        String language = getDBLanguage(sph.getValue(SharedPreferencesHelper.LANGUAGE));
        for (HSEQLabel label : labels) {
            if (language.equals(label.getLanguage())) {
                return label;
            }
        }
        return labels.get(0);
    }

    /** App language key ("no") to the language of the labels ("nb_NO"). */
    public static String getDBLanguage(String language) {
        return TimesheetUtils.getDBLanguage(language);
    }

    /**
     * Column to field of the quick-report type of tile index; also sets the report's type_id to
     * that type. Empty when the type is missing.
     */
    public static Map<String, HSEQField> getHSEQFieldMap(Report report, String json, int index) {
        Map<String, HSEQField> map = new HashMap<String, HSEQField>();
        JSONObject type = getReportType(json, index);
        if (type != null) {
            report.type_id = type.getString("id");
            putFields(map, type.getJSONArray("fields"));
        }
        return map;
    }

    /** The title of the quick-report type of tile index, or "" when it has none. */
    public static String getReportTitleByIndex(Context context, int index) {
        JSONObject type = getReportType(new SharedPreferencesHelper(context).getValue("HSEQEditor"), index);
        if (type == null || type.getJSONArray("label") == null) {
            return "";
        }
        String title = getLanguageLabelByLabels(context, JSON.parseArray(type.getString("label"), HSEQLabel.class)).getValue();
        return title == null ? "" : title;
    }

    /** Whether the quick-report type of tile index handles personal data ("gdpr": "1"). */
    public static boolean getGDPR(Context context, int index) {
        JSONObject type = getReportType(new SharedPreferencesHelper(context).getValue("HSEQEditor"), index);
        return type != null && "1".equals(type.getString("gdpr"));
    }

    /** Column to field of the IA form; json null reads the stored "HSEQIAEditor". */
    public static Map<String, HSEQField> getIAEditorFieldsMap(SharedPreferencesHelper sph, String json) {
        if (json == null) {
            json = sph.getValue("HSEQIAEditor");
        }
        Map<String, HSEQField> map = new HashMap<String, HSEQField>();
        if (!StringUtils.isEmpty(json)) {
            putFields(map, JSON.parseObject(json).getJSONArray("fields"));
        }
        return map;
    }

    /** The IA templates, newly parsed on each call. */
    public static List<IAEditor> getIAEditorChecklists(String json) {
        List<IAEditor> list = new ArrayList<IAEditor>();
        if (!StringUtils.isEmpty(json)) {
            JSONArray types = JSON.parseObject(json).getJSONArray("ia_types");
            if (types != null) {
                list.addAll(JSON.parseArray(types.toJSONString(), IAEditor.class));
            }
        }
        return list;
    }

    public static List<IACategory> getIACategoryList(SharedPreferencesHelper sph) {
        return getIACategoryList(sph.getValue("HSEQIAEditor"));
    }

    /** The IA categories with their templates, newly parsed on each call. */
    public static List<IACategory> getIACategoryList(String json) {
        List<IACategory> list = new ArrayList<IACategory>();
        if (!StringUtils.isEmpty(json)) {
            JSONArray categories = JSON.parseObject(json).getJSONArray("categories");
            if (categories != null) {
                list.addAll(JSON.parseArray(categories.toJSONString(), IACategory.class));
            }
        }
        for (IACategory category : list) {
            if (category.getIaTypes() != null) {
                for (IAEditor iaEditor : category.getIaTypes()) {
                    iaEditor.setCategoryLabels(category.getLabels());
                }
            }
        }
        return list;
    }

    private static JSONObject getReportType(String json, int index) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        JSONArray types = JSON.parseArray(json);
        return index < 1 || index > types.size() ? null : types.getJSONObject(index - 1);
    }

    private static void putFields(Map<String, HSEQField> map, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (HSEQField field : JSON.parseArray(fields.toJSONString(), HSEQField.class)) {
            setOptionLabels(field.getOptions());
            map.put(field.getColumn(), field);
        }
    }

    // The screens read an option's titles through getLabels(), so they are taken from its "text".
    private static void setOptionLabels(List<HSEQOption> options) {
        if (options == null) {
            return;
        }
        for (HSEQOption option : options) {
            if (option.getText() != null) {
                option.setLabels(new ArrayList<HSEQLabel>(option.getText()));
            }
            setOptionLabels(option.getChildren());
        }
    }
}
