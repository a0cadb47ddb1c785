/*
 * Builds an editable report form at run time from a list of ReportItem entries, merged with
 * HSEQField definitions looked up by database id in editorMap, and feeds the entered values back
 * into those items and into the shared Report. setFieldsUI inflates one layout per item type,
 * wires listeners that write choices straight into the item, and records each item with its input
 * view in reportItemFieldMap. saveItems later walks that map to copy text, spinner positions and
 * dates into the items, checks mandatory fields and, only if all pass, calls selectSendType. The
 * receiver spinner is filled by parseAutomailJson from an e-mail JSON array that a background
 * thread downloads in onCreate, caches in preferences and hands to automailHandler. A gps item
 * adds a map fragment, detects the device location, reverse-geocodes it and keeps an 800×800 map
 * snapshot, and Watermark stamps running page numbers on generated PDF pages.
 */
package com.melnebex.hseq;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ihidea.multilinechooselib.MultiLineChooseLayout;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.melnebex.hseq.util.ReverseGeocodingTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

public abstract class EditorReportActivity extends BaseHSEQActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Times Roman 12 point is the base; every font below copies family and style from this or its
     * bold twin and changes only the size, so changing the base changes all of them.
     */
    protected static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
    protected static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);

    /**
     * Each subclass instance gets its own sized fonts; none of them sets a colour in this class.
     */
    protected final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    protected final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
    protected final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    protected final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    protected final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    protected final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    protected final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());
    protected final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    protected final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    protected final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());

    /**
     * Bases for activity request codes: a signature uses SIGN_INDEX * (m_id + 1) + index, so m_id
     * 0 and index 3 give 103, and a large text field uses LARGE_TEXTFIELD_INDEX * (m_id + 1) +
     * index, giving 1003; codes for different m_id values stay apart only while the field index is
     * below 100 or 1000 respectively.
     */
    protected static final int SIGN_INDEX = 100;
    protected static final int LARGE_TEXTFIELD_INDEX = 1000;

    /**
     * Running page counter for Watermark; it starts at 1 and is only ever incremented in this
     * class, so numbering continues from its last value unless a subclass resets it.
     */
    protected int pageNumberForPDF = 1;

    /**
     * Set only when a receiver spinner is built; until then parseAutomailJson returns at once, so
     * receiver filtering has nothing to fill.
     */
    protected Spinner spinnerReceiverMail;
    /**
     * Maps the request code that a sign button starts SignActivity with to the ImageView showing
     * that signature, so a returned result can find the view to update.
     */
    protected Map<Integer, ImageView> mapSign = new HashMap<Integer, ImageView>();
    protected List<ImageView> listSign = new ArrayList<ImageView>();
    /**
     * Holds the row built for the "as_anonym" radio item.
     */
    private LinearLayout ll_anonym;
    /**
     * After a parse, entry 0 is always a blank Mails with an empty full name, so spinner position
     * i corresponds to mailList.get(i) and position 0 means no receiver.
     */
    protected List<Mails> mailList = new ArrayList<Mails>();
    /**
     * Only when both gdprQRType and gdprField are true does parseAutomailJson keep just the
     * receivers flagged as GDPR-sensitive "1"; gdprField follows the "gdpr_sensitive" radio item,
     * index 0 meaning yes.
     */
    protected boolean gdprQRType = false;
    protected boolean gdprField = false;
    /**
     * Request code of a large text field to the EditText that should receive the edited text when
     * LargeTextActivity returns.
     */
    protected Map<Integer, EditText> mapLargeEditText = new HashMap<Integer, EditText>();
    /**
     * Every built input view keyed by its item; saveItems and disableAllFields iterate it, and
     * because it is a HashMap the iteration order is not the form order, so which empty mandatory
     * field is reported first is not tied to its position on screen.
     */
    protected Map<ReportItem, View> reportItemFieldMap = new HashMap<ReportItem, View>();
    /**
     * Vertical scroll offset captured just before a large text editor is opened.
     */
    protected int scrollView_Y;
    /**
     * Written by LoadEmailsThread on a background thread and read on the UI thread when the
     * handler, a radio listener or a spinner listener re-parses it.
     */
    private String emailJson;
    /**
     * Field definitions keyed by database id; a missing entry leaves an item's own mandatory flag,
     * hint and title in place.
     */
    protected Map<String, HSEQField> editorMap = new HashMap<String, HSEQField>();
    protected Report report;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super runs first so the base activity is set up before any e-mail loading starts.
        super.onCreate(savedInstanceState);

        // The download runs off the UI thread; its result comes back through automailHandler,
        // which re-parses once a receiver spinner exists.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            new Thread(new LoadEmailsThread()).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any pending location listener so it does not keep delivering fixes to a destroyed
        // activity, then removes the progress overlay the GPS button may have left up.
        stopLocationUpdates();
        SVProgressHUD.dismiss(this);
        super.onDestroy();
    }

    /**
     * With AUTO_MAIL_BY_MODULES on, a module of "qr" gives 0 and "ia" gives 1; any other or empty
     * module, or the setting being off, gives -1. report must already be set when the setting is
     * on.
     */
    protected int getAutoMailModuleType() {
        if (AppConfiguration.AUTO_MAIL_BY_MODULES) {
            if (StringUtils.isEmpty(report.getModule())) {
                return -1;
            }

            if (report.getModule().equals("qr")) {
                return 0;
            }
            if (report.getModule().equals("ia")) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Decodes a drawable resource and re-encodes it as PNG into memory; PNG is lossless so the
     * quality 100 has no effect. If the resource cannot be decoded, decodeResource returns null
     * and the compress call throws NullPointerException.
     */
    protected static ByteArrayOutputStream getImageStream(Resources res, int resourceId) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Bitmap image = BitmapFactory.decodeResource(res, resourceId);
        image.compress(Bitmap.CompressFormat.PNG, 100, output);

        return output;
    }

    /**
     * Shorthand for module "quickreport" with m_id 0, which also selects the "quickreport"
     * preference defaults for the t3 text field.
     */
    protected void setFieldsUI(ScrollView scrollView, LinearLayout ll_editor, List<ReportItem> items) {
        setFieldsUI(scrollView, ll_editor, items, 0, "quickreport");
    }

    /**
     * Builds one row per visible item in list order and appends it to ll_editor; m_id spreads
     * request codes apart when more than one form is on screen. The whole loop sits in one try
     * block, so an exception in any row only prints a stack trace and leaves all later rows
     * unbuilt.
     */
    protected void setFieldsUI(ScrollView scrollView, LinearLayout ll_editor, List<ReportItem> items, int m_id, String modulename) {
        try {
            for (int i = 0; i < items.size(); i++) {
                final int indexOfField = i;
                final ReportItem item = items.get(i);

                // Hidden items get no view and no map entry, so saveItems neither reads nor
                // validates them.
                if (!item.isShowInForm()) {
                    continue;
                }

                final HSEQField field = editorMap.get(item.getDbId());
                // An editor definition overrides the item's mandatory flag only with "1" or "0";
                // any other value keeps the flag the item already had.
                if (field != null && "1".equals(field.getIs_mandatory())) {
                    item.setMandatory(true);
                } else if (field != null && "0".equals(field.getIs_mandatory())) {
                    item.setMandatory(false);
                }

                if (field != null && field.getLabelHelps() != null) {
                    // A missing translated label becomes an empty hint, and an empty hint means no
                    // help button is shown further down.
                    String label = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabelHelps()).getValue();
                    if (label == null) {
                        label = "";
                    }
                    item.setHint(label);
                }

                LinearLayout editorView;
                if (item.getFieldType() == ReportItem.FieldTypeEnum.sign) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_sign, ll_editor, false);
                    final ImageView iv_signature = (ImageView) editorView.findViewById(R.id.signature);

                    // The request code is fixed when the row is built; for example m_id 1 and
                    // field index 4 give 204, which both the map and the add button use.
                    item.setLargeEditFieldId(SIGN_INDEX * (m_id + 1) + i);
                    mapSign.put(item.getLargeEditFieldId(), iv_signature);
                    listSign.add(iv_signature);

                    // A stored value is a file name relative to the app files path; decoding
                    // failures are only logged and leave the signature view blank.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        String fname = CommonUtil.getFilesPath(EditorReportActivity.this) + item.getValue();
                        File f = new File(fname);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(f.toURL().openStream());
                            iv_signature.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            Log.d("getBitmap", e.getMessage());
                        }
                    }

                    ImageButton buttonAdd = (ImageButton) editorView.findViewById(R.id.buttonAdd);
                    buttonAdd.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(EditorReportActivity.this, SignActivity.class);
                            // saveReport runs before the file name is built, so current values are
                            // stored first and the name uses the report id read afterwards; module
                            // "quickreport", index 2 and id 15 give "quickreport_2_15.jpg".
                            saveReport();
                            i.putExtra("signatureName", modulename + "_" + indexOfField + "_" + report.getId() + ".jpg");
                            i.putExtra("fromQuickReport", true);
                            startActivityForResult(i, item.getLargeEditFieldId());
                        }
                    });

                    ImageButton buttonClear = (ImageButton) editorView.findViewById(R.id.buttonClear);
                    buttonClear.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clearing only empties the view and the item's value; it deletes no
                            // signature file.
                            iv_signature.setImageBitmap(null);
                            item.setValue(null);
                        }
                    });

                    // The image view is registered for disabling, but saveItems has no branch for
                    // signatures, so a sign item's value changes only through clearing or code
                    // outside this method.
                    reportItemFieldMap.put(item, iv_signature);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.label) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_label, ll_editor, false);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_editor, false);
                    final EditText editText = (EditText) editorView.findViewById(R.id.EditText);
                    // Initial text is chosen in priority order: an existing value, then the "date"
                    // intent extra for the field titled "Date and time", then today for date or
                    // datetime fields, then preference defaults for t3 and t2 by module.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getTitle().equals("Date and time") && getIntent().hasExtra("date")) {
                        editText.setText(getIntent().getStringExtra("date"));
                    } else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
                        SimpleDateFormat formatter;
                        // With USA_DATEFORMAT the patterns are month first with slashes, otherwise
                        // day first with dots; datetime fields append hours and minutes in 24-hour
                        // form.
                        if (AppConfiguration.USA_DATEFORMAT) {
                            formatter = new SimpleDateFormat(item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date ? "MM/dd/yyyy" : "MM/dd/yyyy HH:mm");
                        } else {
                            formatter = new SimpleDateFormat(item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm");
                        }

                        // initially open with current date
                        Date dt = new Date();
                        String text = formatter.format(dt);
                        editText.setText(text);
                    } else if (item.getDbId().equals("t3") && modulename.equals("quickreport")) {
                        // t3 takes SETTING9 in the "quickreport" module and SETTING3 in "ia"; t2
                        // in "ia" joins SETTING1 and SETTING2 with one space.
                        editText.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
                    } else if (item.getDbId().equals("t3") && modulename.equals("ia")) {
                        editText.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
                    } else if (item.getDbId().equals("t2") && modulename.equals("ia")) {
                        editText.setText(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
                    }

                    // Set the hint which can be shown
                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(editorView, item, field);
                    }

                    if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.number) { //number
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
                        // TYPE_NULL stops the soft keyboard from editing the text directly, so the
                        // only way to change a date is the click that opens the picker dialog.
                        editText.setInputType(InputType.TYPE_NULL);
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDateDialog(editText, item.getTextfieldType());
                            }
                        });
                    } else if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.phone) { //phone
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else {
                        // Every other text field type falls through to free text with sentence
                        // capitalisation.
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }

                    reportItemFieldMap.put(item, editText);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_largetext, ll_editor, false);
                    final EditText editText = (EditText) editorView.findViewById(R.id.EditText);

                    // Large text starts from the item's own value, else from the "describe" extra
                    // for t7 or the "actions" extra for t8.
                    if (item.getValue() != null && item.getValue().length() > 0) {
                        editText.setText(item.getValue());
                    } else if (item.getDbId().equals("t7") && getIntent().hasExtra("describe")) {
                        editText.setText(getIntent().getStringExtra("describe"));
                    } else if (item.getDbId().equals("t8") && getIntent().hasExtra("actions")) {
                        editText.setText(getIntent().getStringExtra("actions"));
                    }

                    // Set the hint which can be shown
                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(editorView, item, field);
                    }

                    // Input is blocked inline so a tap always opens LargeTextActivity, whose
                    // result is routed back by request code through mapLargeEditText.
                    editText.setInputType(InputType.TYPE_NULL);
                    editText.setSingleLine(false);
                    OnClickListener onClickLargeEditText = new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            scrollView_Y = scrollView.getScrollY(); // for verticalScrollView
                            Intent i;
                            i = new Intent(EditorReportActivity.this, LargeTextActivity.class);

                            // The editor title prefers the translated field label when the
                            // definition has labels, falling back to the item title.
                            i.putExtra("title", (field != null && field.getLabels() != null && field.getLabels().size() > 0) ? HSEQEditorUtils.getLanguageLabelByLabels(EditorReportActivity.this, field.getLabels()).getValue() : item.getTitle());
                            i.putExtra("value", editText.getText().toString());
                            // The large text request code is computed at click time; m_id 0 and
                            // field index 5 give 1005, and registering it here lets the result
                            // find this EditText.
                            item.setLargeEditFieldId(LARGE_TEXTFIELD_INDEX * (m_id + 1) + indexOfField);
                            mapLargeEditText.put(item.getLargeEditFieldId(), editText);
                            startActivityForResult(i, item.getLargeEditFieldId());
                        }
                    };

                    editText.setOnClickListener(onClickLargeEditText);

                    reportItemFieldMap.put(item, editText);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_radiobutton, ll_editor, false);
                    RadioGroup rg = (RadioGroup) editorView.findViewById(R.id.RadioGroup);
                    final RadioButton rbtn_yes = (RadioButton) editorView.findViewById(R.id.rb_yes);
                    final RadioButton rbtn_no = (RadioButton) editorView.findViewById(R.id.rb_no);

                    // Yes sets index 0 and no sets index 1, and the value becomes the button's
                    // displayed text rather than a fixed code.
                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.rb_yes:
                                    item.setIndex(0);
                                    item.setValue(rbtn_yes.getText().toString());
                                    break;
                                case R.id.rb_no:
                                    item.setIndex(1);
                                    item.setValue(rbtn_no.getText().toString());
                                    break;
                            }
                            // Changing the GDPR answer re-parses the cached e-mail JSON so the
                            // receiver list is refiltered at once; changing "as_anonym" stores 1
                            // for yes and 0 for no on the report and copies the other fields'
                            // current values without any mandatory check.
                            if (item.getDbId().equals("gdpr_sensitive")) {
                                gdprField = item.getIndex() == 0 ? true : false;

                                emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                                if (emailJson != null && emailJson.length() > 0) {
                                    parseAutomailJson(emailJson);
                                }
                            } else if (item.getDbId().equals("as_anonym")) {
                                report.setAs_anonym(item.getIndex() == 0 ? 1 : 0);
                                saveItems(false);
                            }
                        }
                    });

                    // The group's listener is already attached, so these setChecked calls also run
                    // it and apply the index, value and side effects; an item with an index other
                    // than 0 or 1 and a non-empty value ends up with neither button checked.
                    if (item.getIndex() == 0) {
                        rbtn_yes.setChecked(true);
                        rbtn_no.setChecked(false);
                        item.setValue(rbtn_yes.getText().toString());
                    } else if (item.getIndex() == 1 || StringUtils.isEmpty(item.getValue())) {
                        rbtn_yes.setChecked(false);
                        rbtn_no.setChecked(true);
                        item.setValue(rbtn_no.getText().toString());
                    }

                    // parseAutomailJson returns at once until the receiver spinner exists, so this
                    // initial refilter only takes effect when the receiver item comes earlier in
                    // the list.
                    if (item.getDbId().equals("gdpr_sensitive")) {
                        gdprField = item.getIndex() == 0 ? true : false;

                        emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                        if (emailJson != null && emailJson.length() > 0) {
                            parseAutomailJson(emailJson);
                        }
                    } else if (item.getDbId().equals("as_anonym")) {
                        // saveItems(false) here copies values only from rows already registered,
                        // because later rows have not been built yet.
                        ll_anonym = editorView;
                        saveItems(false);
                    }

                    reportItemFieldMap.put(item, rg);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_spinner, ll_editor, false);
                    final Spinner spinner = (Spinner) editorView.findViewById(R.id.spinner);

                    if (item.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver) {
                        // The spinner field must be set before parsing, because parseAutomailJson
                        // does nothing while it is null.
                        spinnerReceiverMail = spinner;
                        emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                        if (emailJson != null && emailJson.length() > 0) {
                            parseAutomailJson(emailJson);
                        }

                        int receiverMailIndex;
                        // A new report (id 0) still at index 0 preselects the receiver stored as
                        // the user's preference; otherwise the receiver setting id saved with the
                        // report decides, and -1 leaves the selection alone.
                        if (item.getIndex() == 0 && report.getId() == 0) {
                            receiverMailIndex = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
                        } else {
                            receiverMailIndex = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
                        }
                        if (receiverMailIndex > -1) {
                            spinnerReceiverMail.setSelection(receiverMailIndex);
                        }
                    } else {
                        initSpinner(field, spinner);

                        // initSpinner puts a blank entry at position 0, so a stored index of 0
                        // means nothing chosen; an index past the option count is ignored.
                        if (item.getIndex() < spinner.getCount()) {
                            spinner.setSelection(item.getIndex());
                        }

                        // For t4 the report's incident type is set from the option matching the
                        // stored value, which later filters receivers by incident type.
                        if (item.getDbId().equals("t4")) {
                            report.setType_incident(field.getSelectedDBValue(EditorReportActivity.this, item.getValue()));
                        } else if (item.getDbId().equals("t11")) {
                            int mainIndex;
                            // For the t11 region a report that is not yet saved (id 0 or less) and
                            // still at index 0 starts on the region saved in preferences;
                            // otherwise the stored value picks the position.
                            if (item.getIndex() == 0 && report.getId() <= 0) {
                                mainIndex = HSEQReportsUtils.getIndexByDbOptionId("t11", sph.getValue(SharedPreferencesHelper.SETTINGREGION), sph);
                            } else {
                                mainIndex = HSEQReportsUtils.getIndexByDbOptionId("t11", item.getValue(), sph);
                            }
                            if (mainIndex > -1) {
                                spinner.setSelection(mainIndex);
                            }
                        }
                    }

                    // Set the hint which can be shown
                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(editorView, item, field);
                    }

                    reportItemFieldMap.put(item, spinner);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_connected_spinner, ll_editor, false);
                    final Spinner spinner = (Spinner) editorView.findViewById(R.id.spinner);

                    // The first level gets a blank entry at position 0 followed by the top-level
                    // options.
                    initSpinner(field, spinner);

                    int mainIndex;
                    // A new report still at index 0 preselects the preference project id, with
                    // commas removed, only for user group "3" or the "ia" module; everyone else
                    // starts on the blank entry.
                    if (item.getIndex() == 0 && report.getId() == 0) {
                        String ugroup = sph.getValue(SharedPreferencesHelper.UGROUP);
                        if ((!StringUtils.isEmpty(ugroup) && ugroup.equals("3")) ||
                                report.getModule().equals("ia")) {
                            mainIndex = HSEQReportsUtils.getIndexByDbOptionId("t6", sph.getValue(SharedPreferencesHelper.SETTINGPROJECTID).replaceAll(",", ""), sph);
                        } else {
                            mainIndex = -1;
                        }
                    } else {
                        mainIndex = item.getIndex();
                    }

                    // The bound check keeps a stale stored index from selecting past the adapter's
                    // end.
                    if (mainIndex > -1 && mainIndex < spinner.getCount()) {
                        spinner.setSelection(mainIndex);
                    }

                    final Spinner spinner2 = (Spinner) editorView.findViewById(R.id.spinner2);
                    TextView tv_title2 = (TextView) editorView.findViewById(R.id.tv_title2);
                    // The second-level title uses the translated second label when available, else
                    // the item title.
                    if (tv_title2 != null && field != null && field.getLabel2s() != null && field.getLabels().size() > 0) {
                        tv_title2.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel2s()).getValue());
                    } else {
                        tv_title2.setText(item.getTitle());
                    }

                    final HSEQField dropdownField = field;
                    // Spinner fires this once after layout and again on every user pick;
                    // item.getIndex() is only updated by saveItems, so it compares against the
                    // last saved first-level position.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                            // 1. fill the second spinner with the children of the selection
                            if (position == 0) {
                                String[] sps = new String[1];
                                sps[0] = "";
                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(EditorReportActivity.this, android.R.layout.simple_spinner_item, sps);
                                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner2.setAdapter(spinnerArrayAdapter);
                            } else {
                                // Position is shifted by one because of the leading blank;
                                // position 3 reads the children of option 2.
                                ArrayList<HSEQOption> options = dropdownField.getOptions().get(position - 1).getChildren();
                                String[] sps = new String[options.size() + 1];
                                sps[0] = "";
                                for (int i = 1; i < sps.length; i++) {
                                    sps[i] = HSEQEditorUtils.getLanguageLabelByLabels(EditorReportActivity.this, options.get(i - 1).getLabels()).getValue();
                                }

                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(EditorReportActivity.this, android.R.layout.simple_spinner_item, sps);
                                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner2.setAdapter(spinnerArrayAdapter);
                            }

                            // 2. set second spinner: the saved choice while the saved first level is shown,
                            // else the first entry
                            if (position == item.getIndex() && item.getIndex_second() < spinner2.getAdapter().getCount()) {
                                spinner2.setSelection(item.getIndex_second());
                            } else if (spinner2.getAdapter().getCount() > 1) {
                                spinner2.setSelection(1);
                                item.setIndex_second(1);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    final Spinner spinner3 = (Spinner) editorView.findViewById(R.id.spinner3);
                    // Every pick on the second level is stored immediately, including 0 for the
                    // blank entry, which the mandatory check treats as empty.
                    spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                            item.setIndex_second(position);

                            if (dropdownField.getType().equals("dropdown3")) {
                                // 1. fill the third spinner with the children of the selection
                                if (position == 0) {
                                    String[] sps = new String[1];
                                    sps[0] = "";
                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(EditorReportActivity.this, android.R.layout.simple_spinner_item, sps);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner3.setAdapter(spinnerArrayAdapter);
                                } else {
                                    // The third level is looked up through the first spinner's
                                    // current choice and this position, each shifted by one for
                                    // the leading blank.
                                    ArrayList<HSEQOption> options = dropdownField
                                            .getOptions()
                                            .get(spinner.getSelectedItemPosition() - 1)
                                            .getChildren()
                                            .get(position - 1)
                                            .getChildren();

                                    String[] sps = new String[options.size() + 1];
                                    sps[0] = "";
                                    for (int i = 1; i < sps.length; i++) {
                                        sps[i] = HSEQEditorUtils.getLanguageLabelByLabels(EditorReportActivity.this, options.get(i - 1).getLabels()).getValue();
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(EditorReportActivity.this, android.R.layout.simple_spinner_item, sps);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner3.setAdapter(spinnerArrayAdapter);
                                }

                                // 2. set third spinner
                                if (item.getIndex_third() < spinner3.getCount()) {
                                    spinner3.setSelection(item.getIndex_third());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });

                    // Selects the saved second-level position now; the first spinner's listener
                    // reapplies or replaces it once it has refilled the adapter.
                    if (item.getIndex_second() > -1) {
                        spinner2.setSelection(item.getIndex_second());
                    }

                    // Only the "dropdown3" type gets a third level; for other types the third
                    // spinner stays hidden and its index is never written.
                    if (field.getType().equals("dropdown3")) {
                        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                item.setIndex_third(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        if (item.getIndex_third() > -1) {
                            spinner3.setSelection(item.getIndex_third());
                        }

                        // The third row is revealed only here, so every other connected spinner
                        // shows two levels.
                        editorView.findViewById(R.id.ll_spinner3).setVisibility(View.VISIBLE);

                        TextView tv_title3 = (TextView) editorView.findViewById(R.id.tv_title3);
                        if (tv_title3 != null && field != null && field.getLabel3s() != null && field.getLabels().size() > 0) {
                            tv_title3.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue());
                        } else {
                            tv_title3.setText(item.getTitle());
                        }
                    }

                    // Set the hint which can be shown
                    if (item.getHint() != null && item.getHint().length() > 0) {
                        setHint(editorView, item, field);
                    }

                    reportItemFieldMap.put(item, spinner);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_checkbox, ll_editor, false);
                    final MultiLineChooseLayout ftl = (MultiLineChooseLayout) editorView.findViewById(R.id.ftl_checkbox);

                    // Names and ids are parallel lists, so a selected index from the chooser maps
                    // to the same position in both.
                    final List<String> listName = new ArrayList<String>();
                    final List<String> listId = new ArrayList<String>();
                    if (field != null && field.getOptions() != null) {
                        ArrayList<HSEQOption> options = field.getOptions();
                        for (int j = 0; j < options.size(); j++) {
                            HSEQOption opt = options.get(j);
                            listName.add(HSEQEditorUtils.getLanguageLabelByLabels(this, opt.getLabels()).getValue());
                            listId.add(opt.getId());
                        }
                    }

                    ftl.setList(listName);

                    if (field != null && field.getOptions() != null) {
                        ArrayList<HSEQOption> options = field.getOptions();
                        String selectedValues = item.getValue();

                        for (int j = 0; j < options.size(); j++) {
                            HSEQOption opt = options.get(j);
                            // The value stores ids as "##id##id##", and matching looks for the id
                            // enclosed in "##"; with "##4##12##", option 12 matches but option 2
                            // does not.
                            boolean add = selectedValues != null && selectedValues.indexOf("##" + opt.getId() + "##") > -1 ? true : false;
                            if (add) {
                                ftl.setIndexItemSelected(j);
                            }
                        }
                    }

                    // Builds the printable checklist, one line per option with a tick or an empty
                    // box; options A and B with only B chosen give "□  A" then "√︎  B".
                    StringBuilder checkedSb = new StringBuilder();
                    for (int j = 0; j < listName.size(); j++) {
                        final String name = listName.get(j);
                        if (checkedSb.length() > 0) {
                            checkedSb.append("\n");
                        }
                        checkedSb.append(ftl.getAllItemSelectedIndex().contains(j) ? "√︎  " : "□  ").append(name);
                    }

                    // The printable list is stored at build time so it exists even if the user
                    // never touches the options.
                    item.setCheckboxStrings(checkedSb.toString());
                    ftl.setOnItemClickListener(new MultiLineChooseLayout.onItemClickListener() {
                        @Override
                        public void onItemClick(int index, String string) {
                            if (ftl.getAllItemSelectedIndex() != null && ftl.getAllItemSelectedIndex().size() > 0) {
                                final StringBuilder sb = new StringBuilder();
                                // Ids are joined in the order the chooser reports selected
                                // indices; ids 4 and 12 give "##4##12##", and an empty selection
                                // stores the empty string.
                                for (int i : ftl.getAllItemSelectedIndex()) {
                                    String id = listId.get(i);
                                    sb.append("##").append(id);
                                }

                                if (sb.length() > 2) {
                                    sb.append("##");
                                }

                                item.setValue(sb.toString());
                            } else {
                                item.setValue("");
                            }

                            // The printable list is rebuilt after every click so it always matches
                            // the stored value.
                            StringBuilder checkedSb = new StringBuilder();
                            for (int i = 0; i < listName.size(); i++) {
                                final String name = listName.get(i);
                                if (checkedSb.length() > 0) {
                                    checkedSb.append("\n");
                                }
                                checkedSb.append(ftl.getAllItemSelectedIndex().contains(i) ? "√︎  " : "□  ").append(name);
                            }

                            item.setCheckboxStrings(checkedSb.toString());
                        }
                    });

                    reportItemFieldMap.put(item, ftl);
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_gps, ll_editor, false);

                    // These views go into single activity fields, so with more than one gps item
                    // the last one built owns the address field, buttons and map container.
                    editTextAddress = (EditText) editorView.findViewById(R.id.editTextGPS);

                    buttonGPSDetect = (ImageButton) editorView.findViewById(R.id.buttonGPSDetect);
                    buttonGPSClear = (ImageButton) editorView.findViewById(R.id.buttonGPSClear);
                    overlayMap = editorView.findViewById(R.id.overlayMap);
                    frameLayoutMap = (FrameLayout) editorView.findViewById(R.id.mapContainer);

                    reportItemFieldMap.put(item, editTextAddress);

                    // A missing or already sent report keeps the address read-only and leaves the
                    // detect and clear buttons without listeners.
                    if (report == null || report.isSent()) {
                        editTextAddress.setInputType(InputType.TYPE_NULL);
                    } else {
                        buttonGPSDetect.setOnClickListener(gpsDetectListener);
                        buttonGPSClear.setOnClickListener(gpsClearListener);
                    }
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_radiobutton_largetext, ll_editor, false);
                    final LinearLayout ll_largetext = (LinearLayout) editorView.findViewById(R.id.ll_largetext);
                    final EditText editText = (EditText) editorView.findViewById(R.id.EditText);
                    ReportItem subitem = item.getRadiobutton_largetext();
                    editText.setText(subitem.getValue());
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                    // The comment text is registered under the sub-item, which is how saveItems
                    // finds this EditText when it handles the parent.
                    reportItemFieldMap.put(subitem, editText);

                    RadioGroup rb = (RadioGroup) editorView.findViewById(R.id.RadioGroup);
                    // Good (index 0) hides the comment box; Poor (index 1) shows it and empties
                    // its text.
                    rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.rb_yes:
                                    item.setIndex(0);
                                    ll_largetext.setVisibility(View.GONE);
                                    break;
                                case R.id.rb_no:
                                    item.setIndex(1);
                                    ll_largetext.setVisibility(View.VISIBLE);
                                    editText.setText("");
                                    break;
                            }
                        }
                    });

                    RadioButton rbtn_yes = (RadioButton) editorView.findViewById(R.id.rb_yes);
                    // The labels are set in code and replace whatever text the shared radio layout
                    // carries.
                    rbtn_yes.setText("Good");
                    RadioButton rbtn_no = (RadioButton) editorView.findViewById(R.id.rb_no);
                    rbtn_no.setText("Poor");
                    if (item.getIndex() == 0) {
                        rbtn_yes.setChecked(true);
                        rbtn_no.setChecked(false);
                        ll_largetext.setVisibility(View.GONE);
                    } else if (item.getIndex() == 1) {
                        rbtn_yes.setChecked(false);
                        rbtn_no.setChecked(true);
                        ll_largetext.setVisibility(View.VISIBLE);
                    }

                    reportItemFieldMap.put(item, rb);
                } else {
                    editorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_editor, false);
                }

                // The star is expected in every layout; second and third stars exist only in the
                // multi-level spinner layouts, hence the null checks.
                if (item.isMandatory()) {
                    TextView tv_star = (TextView) editorView.findViewById(R.id.tv_star);
                    tv_star.setVisibility(View.VISIBLE);
                    TextView tv_star2 = (TextView) editorView.findViewById(R.id.tv_star2);
                    if (tv_star2 != null) {
                        tv_star2.setVisibility(View.VISIBLE);
                    }
                    TextView tv_star3 = (TextView) editorView.findViewById(R.id.tv_star3);
                    if (tv_star3 != null) {
                        tv_star3.setVisibility(View.VISIBLE);
                    }
                }

                // The translated field label wins when the definition has any labels; otherwise
                // the item's own title is shown.
                TextView tv_title = (TextView) editorView.findViewById(R.id.tv_title);
                if (tv_title != null && field != null && field.getLabels() != null && field.getLabels().size() > 0) {
                    tv_title.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue());
                } else {
                    tv_title.setText(item.getTitle());
                }

                // The row must be attached before the map fragment is added, because the fragment
                // transaction looks up the container by id in the activity's view hierarchy.
                ll_editor.addView(editorView);

                if (item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                    // The map fragment goes through the platform fragment manager, and getMapAsync
                    // later calls onMapReady on this activity with the map.
                    mapFragment = MapFragment.newInstance();
                    FragmentTransaction fragmentTransaction =
                            ((FragmentActivity) editorView.getContext()).getFragmentManager().beginTransaction();
                    fragmentTransaction.add(frameLayoutMap.getId(), mapFragment);
                    fragmentTransaction.commit();
                    mapFragment.getMapAsync(this);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the spinner with a blank first entry followed by translated option labels; for example
     * three options give four entries, and position 2 is option index 1. Nothing is set when the
     * field or its options are missing.
     */
    private void initSpinner(HSEQField field, Spinner spinner) {
        if (field != null && field.getOptions() != null) {
            final ArrayList<HSEQOption> options = field.getOptions();
            String[] sps = new String[options.size() + 1];
            sps[0] = "";
            for (int j = 1; j < sps.length; j++) {
                sps[j] = HSEQEditorUtils.getLanguageLabelByLabels(this, options.get(j - 1).getLabels()).getValue();
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sps);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);

            // For the t4 column a real choice updates the report's incident type with the option
            // id and refilters the receiver list; picking the blank entry leaves the previous
            // incident type in place.
            if (field.getColumn().equals("t4")) {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if (position > 0) {
                            report.setType_incident(options.get(position - 1).getId());

                            emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
                            if (emailJson != null && emailJson.length() > 0) {
                                parseAutomailJson(emailJson);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
        }
    }

    /**
     * Only layouts that contain a help button show it; the click opens WebActivity with the hint
     * as HTML and the translated field label as title.
     */
    private void setHint(LinearLayout editorView, final ReportItem item, final HSEQField field) {
        final ImageButton bt_help = (ImageButton) editorView.findViewById(R.id.bt_help);
        if (bt_help != null) {
            bt_help.setVisibility(View.VISIBLE);
            bt_help.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent i = new Intent(EditorReportActivity.this, WebActivity.class);
                    i.putExtra("html", item.getHint());
                    i.putExtra("title", HSEQEditorUtils.getLanguageLabelByLabels(EditorReportActivity.this, field.getLabels()).getValue());
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Implemented by each report screen to store the current report; the sign button calls it
     * before starting the signature screen.
     */
    protected abstract int saveReport();

    /**
     * Disables every registered input; hidden items and rows without a registered view stay as
     * they are.
     */
    protected void disableAllFields() {
        for (Map.Entry<ReportItem, View> entry : reportItemFieldMap.entrySet()) {
            View view = entry.getValue();
            view.setEnabled(false);
        }
    }

    /**
     * Copies view state into the items in map order; with checkMandatory true it stops at the
     * first empty mandatory item with a toast and only calls selectSendType when none is empty.
     */
    protected void saveItems(boolean checkMandatory) {
        for (Map.Entry<ReportItem, View> entry : reportItemFieldMap.entrySet()) {
            ReportItem item = entry.getKey();
            View view = entry.getValue();

            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield ||
                    item.getFieldType() == ReportItem.FieldTypeEnum.largetext ||
                    item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                EditText editText = (EditText) view;
                item.setValue(editText.getText().toString());

                // A date or datetime field with id t1 also becomes the report's date, as the raw
                // displayed text.
                if ((item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date || item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) && item.getDbId().equals("t1")) {
                    report.setDate(editText.getText().toString());
                }
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton || item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                // values are already stored by the listeners
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
                ReportItem subitem = item.getRadiobutton_largetext();
                EditText editText = (EditText) reportItemFieldMap.get(subitem);
                subitem.setValue(editText.getText().toString());
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                // Spinner value is the displayed label text, while the index is its position
                // including the leading blank.
                Spinner spinner = (Spinner) view;
                if (spinner == null) {
                    continue;
                }
                if (spinner.getSelectedItem() != null) {
                    item.setValue(spinner.getSelectedItem().toString());
                }
                item.setIndex(spinner.getSelectedItemPosition());

                // The receiver's name and spinner position are also copied onto the report.
                if (item.getSpinnerType() == ReportItem.SpinnerTypeEnum.receiver && spinner.getSelectedItem() != null) {
                    report.setReceiverMail(spinner.getSelectedItem().toString());
                    report.setReceiverMailIndex(spinner.getSelectedItemPosition());
                }
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                Spinner spinner = (Spinner) view;
                if (spinner == null) {
                    continue;
                }
                item.setIndex(spinner.getSelectedItemPosition());
                if (spinner.getSelectedItem() != null) {
                    item.setValue(spinner.getSelectedItem().toString());
                }
            }

            // A mandatory spinner left on the blank entry at position 0 fails even though its
            // value is an empty label.
            if (checkMandatory && item.isMandatory() && item.getFieldType() == ReportItem.FieldTypeEnum.spinner && item.getIndex() == 0) {
                //Process with empty field
                Toast.makeText(EditorReportActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
                return;
            }

            // A mandatory connected spinner needs both levels chosen; for example index 2 with
            // second index 0 fails.
            if (checkMandatory && item.isMandatory() && item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner && (item.getIndex() == 0 || item.getIndex_second() == 0)) {
                //Process with empty field
                Toast.makeText(EditorReportActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
                return;
            }

            // Catches every other mandatory item with a null or empty value, including sign items
            // with no signature and checkboxes with nothing ticked.
            if (checkMandatory && item.isMandatory() && (item.getValue() == null || item.getValue().length() == 0)) {
                //Process with empty field
                Toast.makeText(EditorReportActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (checkMandatory) {
            selectSendType();
        }
    }

    /**
     * Created on the UI thread, so the background result is handled there and the receiver spinner
     * can be changed; message 3 means the download finished, and any other code, such as the
     * failure code 12, is ignored.
     */
    Handler automailHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    parseAutomailJson(emailJson);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Rebuilds the receiver list and adapter from a JSON array of Mails. Nothing happens without a
     * receiver spinner or with an empty array; malformed JSON is only printed, while valid JSON
     * that is not an array makes getAsJsonArray throw IllegalStateException, which is not caught
     * here.
     */
    private void parseAutomailJson(String automailJson) {
        if (spinnerReceiverMail == null) {
            return;
        }
        try {
            final Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(automailJson).getAsJsonArray();

            if (array.size() > 0) {
                Mails blank = new Mails();
                blank.setFull_name("");
                mailList = new ArrayList<Mails>();
                mailList.add(blank);
                // GDPR filtering applies only when the report type supports it and the sensitive
                // answer is yes; then only receivers with gdpr_sensitive "1" pass.
                boolean gdpr = gdprQRType && gdprField ? true : false;

                for (int i = 0; i < array.size(); i++) {
                    JsonElement obj = array.get(i);
                    Mails mail = gson.fromJson(obj, Mails.class);

                    // The module list is matched with commas on both sides, so modules
                    // ",quick,ia," passes for both "ia" and "quick" reports.
                    if (AppConfiguration.AUTO_MAIL_BY_MODULES) {
                        if (report.getModule().equals("ia")) {
                            if (!gdpr || (gdpr && mail.getGdpr_sensitive() != null && mail.getGdpr_sensitive().equals("1"))) {
                                if (mail.getModules() != null && mail.getModules().contains(",ia,")) {
                                    mailList.add(mail);
                                }
                            }
                        } else {
                            if (!gdpr || (gdpr && mail.getGdpr_sensitive() != null && mail.getGdpr_sensitive().equals("1"))) {
                                if (mail.getModules() != null && mail.getModules().contains(",quick,")) {
                                    // A receiver without a setting id always passes; otherwise its
                                    // report type list must contain the report's type, so type 3
                                    // passes against ",1,3,".
                                    if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
                                        if (mail.getSetting_id() == null || (mail.getReport_type() != null && mail.getReport_type().indexOf("," + report.getType_id() + ",") > -1)) {
                                            // Reports with an index above 4 skip incident
                                            // filtering; otherwise an empty incident type on the
                                            // report lets every receiver through, and a set one
                                            // such as "7" must appear in the receiver's list, for
                                            // example ",7,9,".
                                            if (report.getIndexOfReport() > 4) {
                                                mailList.add(mail);
                                            } else {
                                                if (StringUtils.isEmpty(report.getType_incident()) ||
                                                        (!StringUtils.isEmpty(report.getType_incident()) && !StringUtils.isEmpty(mail.getType_incident())
                                                                && mail.getType_incident().indexOf("," + report.getType_incident() + ",") > -1)) {
                                                    mailList.add(mail);
                                                }
                                            }
                                        }
                                    } else {
                                        mailList.add(mail);
                                    }
                                }
                            }
                        }
                    } else {
                        if (!gdpr || (gdpr && mail.getGdpr_sensitive() != null && mail.getGdpr_sensitive().equals("1"))) {
                            if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
                                if (mail.getSetting_id() == null || (mail.getReport_type() != null && mail.getReport_type().indexOf("," + report.getType_id() + ",") > -1)) {
                                    if (report.getIndexOfReport() > 4) {
                                        mailList.add(mail);
                                    } else {
                                        if (StringUtils.isEmpty(report.getType_incident()) ||
                                                (!StringUtils.isEmpty(report.getType_incident()) && !StringUtils.isEmpty(mail.getType_incident())
                                                        && mail.getType_incident().indexOf("," + report.getType_incident() + ",") > -1)) {
                                            mailList.add(mail);
                                        }
                                    }
                                }
                            } else {
                                mailList.add(mail);
                            }
                        }
                    }
                }

                // Spinner labels follow mailList order, so the blank entry stays at position 0.
                String[] sps = new String[mailList.size()];
                for (int i = 0; i < mailList.size(); i++) {
                    sps[i] = mailList.get(i).getFull_name();
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sps);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerReceiverMail.setAdapter(spinnerArrayAdapter);

                int receiverMailIndex;
                // A saved report keeps its stored receiver; a new one falls back to the preferred
                // receiver, and an index outside the list is ignored.
                if (report != null && report.getId() > 0) {
                    receiverMailIndex = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, report.getReceiverMailSettingId(), sph);
                } else {
                    receiverMailIndex = HSEQReportsUtils.getReceiverIndexBySettingId(mailList, sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
                }
                if (receiverMailIndex > -1 && receiverMailIndex < mailList.size()) {
                    spinnerReceiverMail.setSelection(receiverMailIndex);
                }
            }
        } catch (JsonSyntaxException jexp) {
            jexp.printStackTrace();
        }
    }

    /**
     * Downloads the receivers for the current user, caches the JSON in preferences for later
     * re-parsing and posts 3 on success; any exception posts 12 and leaves the cached value
     * untouched.
     */
    private class LoadEmailsThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            try {
                HttpsURLConnectionHelper hu = new HttpsURLConnectionHelper();
                String url = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.getUserId(EditorReportActivity.this);

                emailJson = hu.getPostData(url, "");
                sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                sph.commit();
                msg.what = 3;
            } catch (Exception ex) {
                msg.what = 12;
            }
            automailHandler.sendMessage(msg);
        }
    }

    /**
     * Only passes the result to the base class; request codes are handled by subclasses.
     */
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Opens a date picker on today; the chosen date is written through Utils.formatDate with "no",
     * independent of the pattern used for the initial text, and datetime fields then ask for a
     * time.
     */
    private void showDateDialog(final EditText editText, final ReportItem.TextFieldTypeEnum type) {
        hideKeyboard();
        // open the Date Picker
        Calendar newCalendar = Calendar.getInstance(Locale.getDefault());
        int initialMonth = newCalendar.get(Calendar.MONTH);
        int initialYear = newCalendar.get(Calendar.YEAR);
        int initialDay = newCalendar.get(Calendar.DAY_OF_MONTH);

        // The time picker starts from the time captured when the date dialog opened, not when the
        // date was chosen.
        final int curHour = newCalendar.get(Calendar.HOUR_OF_DAY);
        final int curMin = newCalendar.get(Calendar.MINUTE);

        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker view, int year, int month, int day) {
                String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                if (lang != null && lang.length() > 0) {
                }

                String m = Utils.months[month];
                m.substring(0, m.length() - 1);

                // Only year, month and day are replaced, so the calendar keeps the current time of
                // day, which date formatting ignores.
                final Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                newDate.set(Calendar.MONTH, month);
                newDate.set(Calendar.DAY_OF_MONTH, day);
                //noinspection ResourceType
                Date date = newDate.getTime();
                editText.setText(Utils.formatDate("no", date));

                if (type == ReportItem.TextFieldTypeEnum.datetime) {
                    final String dateOnlyString = Utils.formatDate("no", date);

                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int min) {
                            // Hours and minutes are padded to two digits, so 9 and 5 become
                            // "09:05" after the date.
                            String hourStr = Integer.toString(hour);
                            if (hourStr.length() == 1) {
                                hourStr = "0" + hourStr;
                            }

                            String minStr = Integer.toString(min);
                            if (minStr.length() == 1) {
                                minStr = "0" + minStr;
                            }

                            String time = dateOnlyString + " " + hourStr + ":" + minStr;
                            editText.setText(time);
                        }
                    };

                    TimePickerDialog timePickerDialog = new FixTimePickerDialog(view.getContext(), timeListener, curHour, curMin, true);
                    timePickerDialog.show();
                }
            }
        };

        Dialog dialog = new FixDatePickerDialog(this, mDateSetListener, initialYear, initialMonth, initialDay);
        dialog.show();
    }

    View.OnClickListener gpsDetectListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The progress overlay stays up until reverse geocoding completes or an error occurs;
            // declining permission dismisses it at once.
            SVProgressHUD.showInView(EditorReportActivity.this, SVProgressHUD.Style.PROGRESS, null);

            // The location service is fetched lazily on the first tap and reused afterwards.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }

            Criteria criteria = new Criteria();
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);

            try {
                String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

                // Without coarse permission the permissions are requested with code 1 and nothing
                // is detected on this tap.
                if (ActivityCompat.checkSelfPermission(EditorReportActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(EditorReportActivity.this, perms, 1);
                    SVProgressHUD.dismiss(EditorReportActivity.this);
                } else {
                    // The network provider's last fix is tried first, then GPS, which needs the fine
                    // permission; without it the network provider is used again.
                    String provider = ActivityCompat.checkSelfPermission(EditorReportActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(provider);
                    }

                    // A stored fix with latitude or longitude exactly 0 is treated as no fix and
                    // live updates are requested instead.
                    if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                        detectedLocation(location.getLatitude(), location.getLongitude());
                    } else {
                        // Any earlier listener is removed first, so repeated taps do not stack
                        // listeners.
                        stopLocationUpdates();
                        locationListener = new LocationListener() {
                            public void onLocationChanged(Location location) {
                                // The first usable fix updates the report and stops listening, so
                                // at most one address lookup runs per wait.
                                if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                                    detectedLocation(location.getLatitude(), location.getLongitude());
                                    stopLocationUpdates();
                                }
                            }

                            @Override
                            public void onStatusChanged(String s, int i, Bundle bundle) {
                            }

                            @Override
                            public void onProviderEnabled(String s) {
                            }

                            @Override
                            public void onProviderDisabled(String s) {
                            }
                        };
                        // Updates are requested with no minimum interval and a one-metre minimum
                        // distance.
                        locationManager.requestLocationUpdates(provider, 0, 1, locationListener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                SVProgressHUD.dismiss(EditorReportActivity.this);
            }
        }
    };

    View.OnClickListener gpsClearListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing resets the stored coordinates, address, map markers, snapshot and visible
            // address together.
            report.lat = null;
            report.lon = null;
            report.address = null;
            if (map != null) {
                map.clear();
            }
            mapSnapshot = null;
            editTextAddress.setText(null);
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map becomes available only here, so detection before this call has no map to draw
        // on.
        this.map = googleMap;
        overlayMap.setVisibility(View.VISIBLE);
        // A saved position is parsed from the report's strings; a value that is not a number is
        // only printed and leaves the map without a marker.
        if (report.lat != null && report.lon != null) {
            try {
                double lat = Double.parseDouble(report.lat);
                double lon = Double.parseDouble(report.lon);
                LatLng latLng = new LatLng(lat, lon);
                this.map.addMarker(new MarkerOptions().position(latLng).title(""));
                moveCameraToPosition(latLng);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Animates to zoom level 14, centred on the given point.
     */
    private void moveCameraToPosition(LatLng latLng) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void detectedLocation(double latitude, double longitude) {
        // Coordinates are stored as decimal strings, the same form onMapReady parses back.
        report.lat = Double.toString(latitude);
        report.lon = Double.toString(longitude);

        LatLng latLng = new LatLng(latitude, longitude);
        map.clear();
        map.addMarker(new MarkerOptions().position(latLng).title(""));
        moveCameraToPosition(latLng);
        // Reverse geocoding runs on the shared thread pool; its completion dismisses the progress
        // overlay and fills both the address field and the report.
        new ReverseGeocodingTask(EditorReportActivity.this, new ReverseGeocodingTask.ReverseGeocodingListener() {
            @Override
            public void onCompletion(String address) {
                SVProgressHUD.dismiss(EditorReportActivity.this);
                editTextAddress.setText(address);
                report.address = address;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);

        // The snapshot is taken 3000 ms after the camera move is requested, then scaled and
        // centre-cropped to 800×800 into mapSnapshot.
        if (map != null && report.lat != null && report.lon != null) {
            // take a snapshot of the map
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            mapSnapshot = Utils.scaleCenterCrop(bitmap, 800, 800);
                        }
                    });
                }
            }, 3000);
        }
    }

    /**
     * Draws the current page number centred at x 290, y 18 on the layer beneath the page content,
     * in bold 12 point, as each page ends, then advances the counter.
     */
    public class Watermark extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {
                ColumnText.showTextAligned(writer.getDirectContentUnder(),
                        Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "", boldFont12),
                        290, 18, 0);

                pageNumberForPDF++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Leaves the listener reference in place, so calling it again simply repeats the removal; any
     * exception is only printed.
     */
    private void stopLocationUpdates() {
        try {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The GPS views are assigned when a gps row is built and stay null otherwise; map stays null
     * until onMapReady.
     */
    private EditText editTextAddress;
    private ImageButton buttonGPSDetect;
    private ImageButton buttonGPSClear;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private GoogleMap map;
    private MapFragment mapFragment;
    private FrameLayout frameLayoutMap;
    private View overlayMap;

    /**
     * Null until a snapshot completes after a detection, and reset to null by the clear button.
     */
    protected Bitmap mapSnapshot;
}
