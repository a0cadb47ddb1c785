/*
 * Lets a user fill in an inspection-and-audit report with three parts: a top block of form fields,
 * a list of checkpoints whose answers are cycled by tapping, and a bottom block with a text item
 * and signatures. onCreate either builds a fresh Report from the IAEditor definition or restores a
 * draft, including its two ReportItem lists, which are stored as JSON in the report's json and
 * projectName columns. initView then wires the buttons and renders everything, and saveReport
 * writes field values, the chosen mail recipient and every Checkpoint back to the database.
 * Sending runs LoadThread off the main thread to post the report and checkpoint images and, for
 * mail sends, to build a PDF; mHandler then finishes on the main thread. checkpointList,
 * topItemList and bottomItemList are shared by the adapter, saving, uploading, the mail body and
 * the PDF code.
 */
package com.melnebex.hseq.ianew;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.joanzapata.iconify.widget.IconTextView;
import com.lai.library.ButtonStyle;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.EditorReportActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IACheckpointType;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.ia.IAHelpDialog;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

/**
 * Relies on members it inherits from EditorReportActivity and does not declare here: report, sph,
 * editorMap, reportItemFieldMap, mailList, spinnerReceiverMail, listSign, mapSign,
 * mapLargeEditText, scrollView_Y, setFieldsUI and the SEND_TYPE constants.
 */
public class IANewActivity extends EditorReportActivity {
    /**
     * Request code for the CheckpointNewActivity screen. At 3 it sits below the 100 and 1000
     * ranges that onActivityResult uses for signatures and large text, so the three kinds of
     * result never overlap.
     */
    public static final int CHECKPOINTS = 3;
    private TextView titleTV;
    private ImageButton helpButton;
    private Button pushButton;
    private Button sendButton;
    private Button saveButton;
    private Button clearButton;
    /**
     * True while the top field section is shown. pushButton flips it after every collapse or
     * expand.
     */
    private boolean isOpen = true;

    private ListView listView;
    private SlowAdapter slowAdapter;
    private List<Checkpoint> checkpointList = new ArrayList<Checkpoint>();

    /**
     * Set when a checkpoint answer changes, when the list is cleared, or when the checkpoint
     * screen returns. The back button and the back key save only when this is true and the report
     * can still be edited.
     */
    private boolean needSave = false;
    /**
     * Padding in PDF points applied to almost every table cell. The image cells also subtract it
     * from their side padding.
     */
    private static int CELL_PADDING_WIDTH = 9;

    private ScrollView mainSection;
    private ScrollView sv_bottom;

    /**
     * Created by sendReportToHseqreports or loadOfflineProgress. Its title is updated from the
     * upload thread through the main looper, and mHandler dismisses it whatever the outcome.
     */
    private AlertDialog mProgressDialog;

    /**
     * Top form items. They come from DynamicIA for a new report, or are parsed from
     * report.getJson() for a draft, and saveReport serialises them back to the same place.
     */
    private List<ReportItem> topItemList = new ArrayList<ReportItem>();
    /**
     * Bottom items, which hold the text and signature fields. They are stored as a JSON array in
     * report.projectName rather than in a column of their own. generaterPDF reads element 0, so
     * the PDF path needs this list to be non-empty.
     */
    private List<ReportItem> bottomItemList = new ArrayList<ReportItem>();

    private LinearLayout ll_top_content;
    private LinearLayout ll_bottom_content;

    /**
     * Form definition taken from the "iaEditor" intent extra. onCreate reads it without a null
     * check, so every caller must supply it.
     */
    private IAEditor iaEditor;
    /**
     * Its getValue() selects how checkpoints are answered and drawn: "thumb" uses icons, "number"
     * cycles through the comma list in getValue2(), and "yesno" cycles Yes, No and N/A.
     */
    private IACheckpointType checkpointType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_new_activity);
        setTopColor();
        // The version panel's header takes the same configurable main colour as the rest of the
        // screen.
        findViewById(R.id.rl_version_top).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));

        if (getIntent().getExtras() != null && getIntent().getExtras().get("ia") != null) {
            this.report = (Report) getIntent().getExtras().get("ia");
            //如果传过来的有report,则类似于草稿编辑,先设置transient为false
            this.report.setTransient(false);
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().get("iaEditor") != null) {
            this.iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
        }

        // This line runs before the report==null branch, so a draft opened without an editor fails
        // here just as a new report would.
        checkpointType = iaEditor.getCheckpointType();
        //初始化数据
        if (report == null) {
            // A new report starts in progress under module "ia", with the department set to the
            // checkpoint type value.
            report = new Report();
            report.setModule("ia");
            report.setInProgress();
            report.setDepartment(checkpointType.getValue());
            if(report.getId()!=-1){
                clearReport();
            }

            // Each label is resolved to the app's current language. The label value becomes the
            // type, which is shown as the title and used in the file name. The category label
            // becomes desc.
            report.setType(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue());
            report.setDesc(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getCategoryLabels()).getValue());

            report.setDbid(iaEditor.getId());
            // locationStr carries the tooltip HTML. The help button, the version panel and
            // WebActivity all show it from here.
            report.setLocationStr(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getComment()); //tooltip

            //初始化上方、下方的选项
            topItemList = DynamicIA.getTopReportItemsByTypeId(this, null);
            bottomItemList = DynamicIA.getBottomReportItemsByTypeId(this, null);

                // The version panel appears only when the editor has a version number and the user
                // has not chosen "never again" for that exact version. The preference key is the
                // IA_VERSION_NEVERSHOWAGAIN constant plus "_" plus the version, so moving from
                // version 2 to version 3 uses a new key and shows the panel again. Every branch
                // ends with exactly one IAHelpDialog.showIfNeeded call, either right away or when
                // the panel is dismissed.
                if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
                    boolean showMessage = sph.getBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), false);
                    if (!showMessage) {
                        final RelativeLayout rl_version = (RelativeLayout) findViewById(R.id.rl_version);
                        rl_version.setVisibility(View.VISIBLE);
                        TextView tv_version_title = (TextView) findViewById(R.id.tv_version_title);
                        tv_version_title.setText(report.getType() != null ? report.getType() : "");

                        WebView wv_version_comment = (WebView) findViewById(R.id.wv_version);
                        try {
                            // The charset is declared both as the default encoding and in the MIME
                            // type, so non-ASCII label text in the HTML is decoded as UTF-8.
                            wv_version_comment.getSettings().setDefaultTextEncodingName("utf-8");
                            wv_version_comment.loadData(getVersionCommentHTML(), "text/html; charset=utf-8", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Button buttonOk = (Button) findViewById(R.id.buttonOk);
                        buttonOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rl_version.setVisibility(View.GONE);
                                // The help dialog is held back until the version panel is
                                // dismissed, so only one of them is on screen at a time.
                                IAHelpDialog.showIfNeeded(IANewActivity.this, checkpointType); //ok 后就检查是否弹出
                            }
                        });
                        Button buttonAll = (Button) findViewById(R.id.buttonNeverAgain);
                        buttonAll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rl_version.setVisibility(View.GONE);
                                // 保存这一提示已经弹出
                                sph.putBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), true);
                                sph.apply();
                                IAHelpDialog.showIfNeeded(IANewActivity.this, checkpointType); // never again后就检查是否弹出
                            }
                        });
                    } else {
                        IAHelpDialog.showIfNeeded(this, checkpointType);
                    }
                } else {
                    IAHelpDialog.showIfNeeded(this, checkpointType);
                }

        } else {
            //ai时，IA报告以草稿形式回来
            //将草稿的IA value填入到相应的列表中
            if(!StringUtils.isEmpty(report.getJson())){
                Gson topGson = new Gson();
                JsonParser topParser = new JsonParser();

                JsonElement topEl = topParser.parse(report.getJson());
                if (topEl.isJsonArray()) {
                    JsonArray topJa = topEl.getAsJsonArray();
                    for (int i = 0; i < topJa.size(); i++) {
                        // Each array element becomes a ReportItem, kept in the saved order, which
                        // is also the order the fields are rendered in.
                        ReportItem item = topGson.fromJson(topJa.get(i), ReportItem.class);
                        topItemList.add(item);
                    }
                }

                Gson bottomGson = new Gson();
                JsonParser bottomParser = new JsonParser();

                JsonElement bottomEl = bottomParser.parse(report.getProjectName());
                if (bottomEl.isJsonArray()) {
                    JsonArray bottomJa = bottomEl.getAsJsonArray();
                    for (int i = 0; i < bottomJa.size(); i++) {
                        ReportItem item = bottomGson.fromJson(bottomJa.get(i), ReportItem.class);
                        bottomItemList.add(item);
                    }
                }
            }
        }
        // initView renders from topItemList, bottomItemList and report, so it must run after they
        // are set up above.
        initView();
        hideKeyboard();
    }

    /**
     * Persists the whole screen and returns the report's database id. Values shown in the widgets
     * are copied into both item lists by matching dbId, both lists are serialised to JSON, and the
     * report is saved so that it has an id. Each checkpoint is then saved with its list position
     * and that id, and the report is saved once more. It is called on the main thread by the
     * buttons and on worker threads by LoadThread and LoadOfflineThread.
     */
    @Override
    protected int saveReport() {
        //更新topItemList  bottomItemList
        saveItems(false);
        // Each key in reportItemFieldMap is matched by dbId against both lists, and its value and
        // index are copied over. An item whose dbId appears in both lists is updated in both. Keys
        // must have a non-null dbId, because equals is called on it.
        for (Map.Entry<ReportItem, View> item : reportItemFieldMap.entrySet()) {
            ReportItem key = item.getKey();
            for (int i = 0; i < topItemList.size(); i++) {
                ReportItem reportItem = topItemList.get(i);
                if (key.getDbId().equals(reportItem.getDbId())) {
                    reportItem.setValue(key.getValue());
                    reportItem.setIndex(key.getIndex());
                }
            }
            for (int i = 0; i < bottomItemList.size(); i++) {
                ReportItem reportItem = bottomItemList.get(i);
                if (key.getDbId().equals(reportItem.getDbId())) {
                    reportItem.setValue(key.getValue());
                    reportItem.setIndex(key.getIndex());
                }
            }
        }
        Gson topGson = new Gson();
        // The top and bottom lists are written to separate columns. onCreate's draft branch reads
        // them back from json and projectName respectively.
        String topJson = topGson.toJson(topItemList);
        report.setJson(topJson);

        Gson bottomGson = new Gson();
        String bottomJson = bottomGson.toJson(bottomItemList);
        report.setProjectName(bottomJson);

        report.setModule("ia");
        //更新收件人设置
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());
            if (mailList.size() > spinnerReceiverMail.getSelectedItemPosition()) {
                Mails m = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
                report.setReceiverMailSettingId(m.getSetting_id());
                report.setReceiverMailAddress(m.getEmail());
            }
        }

        // Saved before the checkpoint loop so that a new report has its id before the checkpoints
        // are linked to it through setAi_id.
        report.save();
        int ai_id=report.getId();
        int checkpoint = 1;
        // Each checkpoint's sort becomes its zero-based list position, so a later load ordered by
        // sort brings back this order.
        for (int i = checkpointList.size() - 1; i >= 0; i--) {
            Checkpoint c = checkpointList.get(i);
            if (c.getCheckpoint() == 0 && checkpoint != 0 && !c.isHeader()) {
                checkpoint = 0;
            }
            c.setSort(i);
            c.setAi_id(report.getId());
            if (c.getId() > 0) {//已经保存过的按更新处理
                c.setTransient(false);
            } else {
                System.out.print("");
            }
            c.save();
            checkpointList.remove(i);
            checkpointList.add(i, c);
        }

        // Marked non-transient and saved again, so this save updates the row written above. The id
        // returned is the one captured after the first save.
        report.setTransient(false);
        report.save();
        return ai_id;
    }

    /**
     * Builds the HTML for the version panel. With a version number it is: a bold date label and
     * the revision date, a bold version label and the version, two breaks, the tooltip HTML, two
     * breaks, then a bold "what's new" label and its text. Without a version number only the
     * tooltip HTML is returned. Missing dates and what's-new text become empty strings.
     */
    private String getVersionCommentHTML() {
        StringBuffer info = new StringBuffer();

        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {

            info.append("<b>").append(getResources().getString(R.string.ia_version_date)).append("</b>").append(": ").append(iaEditor.getRevision_date() != null ? iaEditor.getRevision_date() : "").append("<br>");
            info.append("<b>").append(getResources().getString(R.string.ia_version_number)).append("</b>").append(": ").append(iaEditor.getVersion_number() != null ? iaEditor.getVersion_number() : "").append("<br><br>");
        }
        info.append(report.getLocationStr());
        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            info.append("<br><br>");
            String what_new = HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getWhat_new();
            what_new = what_new == null ? "" : what_new;
            info.append("<b>" + getResources().getString(R.string.ia_version_desc) + "</b>").append(": ").append(what_new).append("<br>");
        }


        return info.toString();
    }

    /**
     * Builds the whole screen from report and the item lists. It runs again after a copy, so it
     * rebinds every listener and empties both field containers before calling setFieldsUI;
     * otherwise the fields would appear twice.
     */
    private void initView() {

        mainSection = (ScrollView) findViewById(R.id.scroll);
        sv_bottom = (ScrollView) findViewById(R.id.sv_bottom);

        //返回时按需保存
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves only when there are unsaved changes on an editable report. A sent report
                // is closed without touching the database.
                if(report.canEdit() && needSave){
                    saveReport();
                }
                finish();
            }
        });
        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        titleTV.setText(report.getType() != null ? report.getType() : "");
        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New layout params are built on every click, so the BELOW rule from the collapsed
                // state never mixes with CENTER_VERTICAL from the open state. When collapsed, the
                // button sits under R.id.Top. When open, it is centred vertically.
                RelativeLayout.LayoutParams pushBtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    pushBtParams.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(pushBtParams);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    pushBtParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(pushBtParams);
                }
                isOpen = !isOpen;
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves unconditionally, whatever needSave says, and then confirms with a toast.
                saveReport();
                Toast.makeText(IANewActivity.this, R.string.SaveSuccess, Toast.LENGTH_LONG).show();
            }
        });

        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks before clearing. Here "Yes" sits in the negative button slot and "No" in
                // the positive slot; only "Yes" does anything.
                new AlertDialog.Builder(IANewActivity.this)
                        .setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)

                        .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Resets each checkpoint's answer to 0 and clears its description,
                                // comment and image paths, in memory only. The database rows
                                // change at the next saveReport, which needSave=true triggers on
                                // back.
                                for (int j = 0; j < checkpointList.size(); j++) {
                                    Checkpoint c = checkpointList.get(j);
                                    c.setCheckpoint(0);
                                    c.setDesc(null);
                                    c.setComment(null);
                                    c.setImagePath(null);

                                    checkpointList.remove(j);
                                    checkpointList.add(j, c);
                                }
                                // A fresh adapter and a new measurement redraw every row in its
                                // unanswered state and resize the list.
                                listView.setAdapter(slowAdapter = new SlowAdapter(checkpointList));

                                setListSize();
                                needSave = true;
                            }
                        })
                        .setPositiveButton(no.melnebex.mellorautils.R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        });

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);
        // The help button is shown only when there is tooltip HTML. Otherwise its visibility stays
        // as the layout set it.
        if (report.getLocationStr() != null && report.getLocationStr().length() > 0) {
            helpButton.setVisibility(View.VISIBLE);
        }
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IANewActivity.this, WebActivity.class);
                intent.putExtra("html", report.getLocationStr());
                startActivity(intent);
            }
        });


        ll_top_content = (LinearLayout) findViewById(R.id.ll_top_content);
        ll_bottom_content = (LinearLayout) findViewById(R.id.ll_bottom_content);

        // Field definitions keyed by dbId. getEmailBody and generaterPDF look up connected-spinner
        // labels here, and also the signature labels stored under "t8" and "t9".
        editorMap = HSEQEditorUtils.getIAEditorFieldsMap(sph, null);
        ll_top_content.removeAllViews();
        ll_bottom_content.removeAllViews();

       //初始化上方的区域
        setFieldsUI(mainSection, ll_top_content, topItemList, 0, "ia");

        //初始化底部的签名页面
        setFieldsUI(sv_bottom, ll_bottom_content, bottomItemList, 1, "ia");
        hideKeyboard();

        sendButton = (Button) findViewById(R.id.buttonSend);
        // A report that can no longer be edited becomes read-only. The send button is relabelled
        // as copy, clear and save are hidden, and every field is disabled.
        if (!report.canEdit()) {
            //如果需要复制的话
            sendButton.setText(R.string.copy);
            clearButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            disableAllFields();
        } else {
            sendButton.setText(R.string.send);
            clearButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //判断数据是否正确
                //保存数据
                if (!report.canEdit()) {
                    // The copy runs after 500 ms on the main thread, behind a progress dialog.
                    // Setting id 0, upload 0 and transient true makes save() insert a new report
                    // row. Each checkpoint is then pointed at the new id and made transient, so it
                    // is inserted as a fresh row too, and initView rebuilds the screen around the
                    // copy.
                    final AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(IANewActivity.this, getResources().getString(R.string.copy) + "...");
                    mProgressDialog.show();
                    //post到主线程执行
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            report.setId(0);
                            report.setUpload(0);
                            report.setTransient(true);
                            report.save();

                            if (checkpointList != null) {
                                for (int i = 0; i < checkpointList.size(); i++) {
                                    Checkpoint ck = checkpointList.get(i);
                                    //产生新的checkpoint并保存的时候重新给新的ai_id
                                    ck.setAi_id(report.getId());
                                    if (!StringUtils.isEmpty(ck.getImagePath())) {
                                        ck.setImagePath(ck.getImagePath().replaceAll("$$$", ""));
                                    }
                                    ck.setTransient(true);
                                    ck.save();
                                }
                            }
                            initView();
                            mProgressDialog.dismiss();

                        }
                    }, 500);
                } else {//正常的发送流程，有签名等，需要后台发送
                    // Every checkpoint, headers included, must pass isV2Finished. The first one
                    // that fails shows the "empty" toast and stops the check, and saveItems(true)
                    // runs only when all of them pass.
                    boolean success = true;
                    for (Checkpoint checkpoint : checkpointList){
                        if(!checkpoint.isV2Finished()){
                            Toast.makeText(IANewActivity.this, getResources().getString(R.string.empty_ai_message), Toast.LENGTH_LONG).show();
                            success = false;
                            break;
                        }
                    }
                    if(success)
                        saveItems(true);
                }

            }
        });

        listView = (ListView) findViewById(R.id.ListView);
        updateCheckpointList();

        // A report that was already posted (upload 1) but had an image fail (attr2 "failed", set
        // by sendData) is resent as soon as the screen is built. Because upload is above 0,
        // sendData skips the report post and retries only the images.
        if(report.getUpload()==1
                && report.getAttr2()!=null
                && report.getAttr2().equals("failed")){
            sendReportToHseqreports();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A report with id 0 has never been saved. Its checkpoints are built from the editor
     * definitions, with attr1 holding the mandatory flag and sort numbered from 1. Otherwise the
     * saved rows for the report are loaded in sort order. The list field may be replaced by the
     * query result, so a new adapter is always built over whichever list is current.
     */
    private void updateCheckpointList() {
        checkpointList.clear();
        if (report.getId() == 0) {
            for (int j = 0; j < iaEditor.getCheckpoints().size(); j++) {
                IACheckpoint cp = iaEditor.getCheckpoints().get(j);
                Checkpoint c = new Checkpoint();
                c.setAi_id(report.getId());
                c.setKind(cp.getKind());
                c.setAttr1(cp.getIs_mandatory());
                c.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getValue());
                c.setDbId(cp.getId());
                c.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getTooltip());
                c.setSort(j + 1);
                checkpointList.add(c);
            }
        } else {
            //点击编辑草稿进来

            checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(report.getId());
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint c = checkpointList.get(i);
                c.setTransient(false);
                checkpointList.remove(i);
                if (c != null && c.getId() > 0)
                {//只保留已经保存过的
                    checkpointList.add(i, c);
                }

            }
            //IA报告以草稿形式回来的时候，需要为当前报告恢复transient属性
            report.setTransient(false);
        }
        slowAdapter = new SlowAdapter(checkpointList);
        listView.setAdapter(slowAdapter);
        setListSize();
    }

    //listview嵌套在scrollview中，需要手动计算出listview的高度来
    private void setListSize() {
        //计算listview的高度
        int totalHeight = 0;
        for (int i = 0; i < checkpointList.size(); i++) {
            View listItem = slowAdapter.getView(i, null, listView);
            //计算子项View 的宽高
            listItem.measure(0, 0);
            //统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight + (listView.getDividerHeight() * (checkpointList.size() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * getView ignores the convertView it is given and inflates a new row on every call.
     * setListSize can therefore measure throwaway rows without disturbing the ones on screen.
     */
    protected class SlowAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private List<Checkpoint> allList = new ArrayList<Checkpoint>();


        public SlowAdapter(List<Checkpoint> list) {
            super();
            // Keeps the list reference it is given, not a copy. When checkpointList is reassigned,
            // a new adapter has to be built, as updateCheckpointList, the clear action and
            // onActivityResult do.
            this.allList = list;
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return allList.size();
        }

        @Override
        public Object getItem(int i) {
            return allList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, since checkpoint rows have no stable id until
            // they are saved.
            return i;
        }

        private class ViewHolder {
            IconTextView title;
            ImageView chevron;
            ImageButton imageButton;
            ButtonStyle customerButton;
            LinearLayout ll_root;
        }


        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final Checkpoint checkpoint = allList.get(i);
            final ViewHolder holder;
            // Non-header rows of every type except "thumb" use the new layout, which has a
            // ButtonStyle answer button. Headers, and all rows of the "thumb" type, use the older
            // layout with an image button.
            view = mInflater.inflate(!checkpointType.getValue().equals("thumb") && !checkpoint.isHeader() ? R.layout.list_newcheckpoint_item_click : R.layout.list_checkpoint_item_click, viewGroup, false);
            holder = new ViewHolder();
            holder.title = (IconTextView) view.findViewById(R.id.title);
            holder.chevron = (ImageView) view.findViewById(R.id.chevron);
            holder.ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
            holder.imageButton = (ImageButton) view.findViewById(R.id.checkpoint);
            view.setTag(holder);

            // Every row starts with the help icon. Headers keep it as a tooltip button, and
            // "thumb" rows replace it below with an icon for their answer.
            holder.imageButton.setImageResource(R.drawable.help_button);
            holder.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On a header this button opens the tooltip HTML. On a checkpoint it cycles
                    // the "thumb" answer, and only while the report can be edited.
                    if (checkpoint.isHeader()) {
                        Intent intent = new Intent(IANewActivity.this, WebActivity.class);
                        intent.putExtra("html", checkpoint.tooltip);
                        startActivity(intent);
                    } else {
                        if (!report.canEdit()) {
                            return;
                        }

                        // The title colour is reset first, so only the step into the "no" state
                        // turns it red again.
                        holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));

                        // Tap cycle: 0 → 1 (yes) → 4 (yes/no) → 2 (no) → 3 (N/A) → 1. State 0
                        // appears only before the first tap. Any other stored value is left as it
                        // is, but it is still saved below.
                        if (checkpoint.getCheckpoint() == 0) {
                            holder.imageButton.setImageResource(R.drawable.yes_selected);
                            checkpoint.setCheckpoint(1);
                        } else if (checkpoint.getCheckpoint() == 1) {
                            holder.imageButton.setImageResource(R.drawable.yesno_selected);
                            checkpoint.setCheckpoint(4);
                        } else if (checkpoint.getCheckpoint() == 4) {
                            holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
                            holder.imageButton.setImageResource(R.drawable.no_selected);
                            checkpoint.setCheckpoint(2);

                        } else if (checkpoint.getCheckpoint() == 2) {
                            holder.imageButton.setImageResource(R.drawable.na_selected);
                            checkpoint.setCheckpoint(3);
                        } else if (checkpoint.getCheckpoint() == 3) {
                            holder.imageButton.setImageResource(R.drawable.yes_selected);
                            checkpoint.setCheckpoint(1);
                        }
                        // Each tap saves the checkpoint at once, with its current position and the
                        // report's current id, and marks the screen dirty so back also saves the
                        // report.
                        checkpoint.setSort(i);
                        checkpoint.setAi_id(report.getId());
                        if (checkpoint.getId() > 0) {//已经保存过的按更新处理
                            checkpoint.setTransient(false);
                        }
                        checkpoint.save();
                        checkpointList.remove(i);
                        checkpointList.add(i, checkpoint);
                        needSave = true;
                    }

                }
            });
            // A header shows its button only when it has a tooltip to open.
            if (checkpoint.isHeader()) {//Header
                if (checkpoint.getTooltip() != null && checkpoint.getTooltip().length() > 0) {
                    holder.imageButton.setVisibility(View.VISIBLE);
                } else {
                    holder.imageButton.setVisibility(View.GONE);
                }
            } else if (checkpointType.getValue().equals("thumb")) {
                // Draws the stored "thumb" answer. A value outside 0–4 draws the plain yes icon,
                // the same as unanswered. Only "no" (2) turns the title red.
                if (checkpoint.getCheckpoint() == 0) {
                    holder.imageButton.setImageResource(R.drawable.yes);
                } else if (checkpoint.getCheckpoint() == 1) { //yes
                    holder.imageButton.setImageResource(R.drawable.yes_selected);
                } else if (checkpoint.getCheckpoint() == 2) { //No
                    holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
                    holder.imageButton.setImageResource(R.drawable.no_selected);
                } else if (checkpoint.getCheckpoint() == 3) { //NA
                    holder.imageButton.setImageResource(R.drawable.na_selected);
                } else if (checkpoint.getCheckpoint() == 4) { //YES／NO
                    holder.imageButton.setImageResource(R.drawable.yesno_selected);
                } else {
                    holder.imageButton.setImageResource(R.drawable.yes);
                }
            } else {
                holder.customerButton = (ButtonStyle) view.findViewById(R.id.bs_checkpoint);
                if (checkpointType.getValue().equals("number")) {
                    updateNumberUI(holder, checkpoint);
                } else if (checkpointType.getValue().equals("yesno")) {
                    updateYesnoUI(holder, checkpoint);
                }
                holder.customerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(checkpoint.isHeader()){
                            Intent intent = new Intent(IANewActivity.this, WebActivity.class);
                            intent.putExtra("html", checkpoint.tooltip);
                            startActivity(intent);
                        } else {
                            if(!report.canEdit())
                                return;

                            holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));

                            if(checkpointType.getValue().equals("number")){
                                // "number" answers cycle through the comma list in getValue2().
                                // Example with "1,2,3,4,5": 0 → 1, 3 → 4, and 5 wraps back to 1. A
                                // stored value that is not in the list is left unchanged. Empty
                                // entries are skipped when they would become the next value.
                                String[] valuesArr = checkpointType.getValue2().split(",");
                                if(checkpoint.getCheckpoint() == 0){
                                    if (!StringUtils.isEmpty(valuesArr[0])){
                                        checkpoint.setCheckpoint(Integer.parseInt(valuesArr[0]));
                                    }

                                }else {
                                    for (int j=0; j<valuesArr.length; j++){
                                        if(checkpoint.getCheckpoint()==Integer.parseInt(valuesArr[j])){
                                            if(j==valuesArr.length-1){
                                                if (!StringUtils.isEmpty(valuesArr[0])){
                                                    checkpoint.setCheckpoint(Integer.parseInt(valuesArr[0]));
                                                }
                                            } else {
                                                if (!StringUtils.isEmpty(valuesArr[j+1])){
                                                    checkpoint.setCheckpoint(Integer.parseInt(valuesArr[j+1]));
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                updateNumberUI(holder, checkpoint);
                            }else if(checkpointType.getValue().equals("yesno")){
                                // "yesno" cycle: 0 → 1 (yes) → 2 (no) → 3 (N/A) → 1. State 0
                                // appears only before the first tap.
                                if(checkpoint.getCheckpoint()==0){
                                    checkpoint.setCheckpoint(1);
                                }else if(checkpoint.getCheckpoint()==1){
                                    checkpoint.setCheckpoint(2);
                                }else if(checkpoint.getCheckpoint()==2){
                                    checkpoint.setCheckpoint(3);
                                }else if(checkpoint.getCheckpoint()==3){
                                    checkpoint.setCheckpoint(1);
                                }
                                updateYesnoUI(holder, checkpoint);
                            }

                            // Saved and flagged in the same way as the "thumb" tap above, so the
                            // database and needSave stay in step whichever answer button is used.
                            checkpoint.setSort(i);
                            checkpoint.setAi_id(report.getId());
                            if(checkpoint.getId()>0){
                                checkpoint.setTransient(false);
                            }
                            checkpoint.save();
                            checkpointList.remove(i);
                            checkpointList.add(i, checkpoint);
                            needSave=true;
                        }
                    }
                });
            }

            // Builds the row title with Iconify tokens: an asterisk for mandatory non-header rows
            // (attr1 "1"), then the title, then a comments icon if a comment exists and an image
            // icon if image paths exist. Example: a mandatory row "Exits" with a comment gives "
            // {fa-asterisk} Exits {fa-comments-o} ".
            StringBuffer title = new StringBuffer();
            if (!checkpoint.isHeader() && checkpoint.getAttr1() != null && checkpoint.getAttr1().equals("1")) { //header不需要加*
                title.append(" {fa-asterisk} ");
            }
            title.append(checkpoint.getTitle());
            if (!StringUtils.isEmpty(checkpoint.getComment())) {
                title.append(" {fa-comments-o} ");
            }
            if (!StringUtils.isEmpty(checkpoint.getImagePath())) {
                title.append(" {fa-file-image-o} ");
            }
            holder.title.setText(title.toString());
            // Headers are styled as section bars: main colour background, white bold 16 sp text
            // over two lines, and no chevron.
            if (checkpoint.isHeader()) {
                holder.chevron.setVisibility(View.GONE);
                holder.title.setTextColor(getResources().getColor(R.color.white));
                holder.ll_root.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(IANewActivity.this)));
                holder.title.setTextSize(16);
                holder.title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.title.setLines(2);
            } else {
                holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            }

            // Tapping a non-header row saves first, so the report and its checkpoints have
            // database ids. It then opens the checkpoint screen with the full list and the tapped
            // position, and the result comes back under CHECKPOINTS.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkpoint.isHeader()) {
                        return;
                    }
                    saveReport();
                    Intent intent = new Intent(IANewActivity.this, CheckpointNewActivity.class);
                    intent.putExtra("checkpoints", new Checkpoints(checkpointList, i));
                    intent.putExtra("ai", report);
                    intent.putExtra("iaEditor", iaEditor);
                    intent.putExtra("title", titleTV.getText().toString());
                    intent.putExtra("date", report.getDate());
                    startActivityForResult(intent, CHECKPOINTS);
                }
            });


            return view;
        }

        /**
         * Draws a "number" answer. State 0 shows the first list value in grey. A state equal to a
         * list value shows that value in the main colour. Example with "1,2,3" and state 2: the
         * text is "2" on the main colour. A state that is neither 0 nor in the list leaves the
         * button as the layout drew it.
         */
        private void updateNumberUI(ViewHolder holder, Checkpoint checkpoint){
            String[] valuesArr = checkpointType.getValue2().split(",");
            if(checkpoint.getCheckpoint()==0){
                holder.customerButton.setNormalColor(no.melnebex.mellorautils.R.color.grey);
                holder.customerButton.setText(valuesArr[0]);
            }

            for(int j=0; j<valuesArr.length; j ++){
                if (!StringUtils.isEmpty(valuesArr[j])){
                    if(checkpoint.getCheckpoint()==Integer.parseInt(valuesArr[j])){
                        holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                        holder.customerButton.setText(valuesArr[j]);
                        break;
                    }
                }
            }
        }

        /**
         * Text size goes back to 18 each time, because the N/A branch may have shrunk it on an
         * earlier draw. A translated N/A label longer than five characters drops to size 10.
         */
        private void updateYesnoUI(ViewHolder holder, Checkpoint checkpoint){
            holder.customerButton.setTextSize(18);
            if(checkpoint.getCheckpoint()==0){
                holder.customerButton.setNormalColor(no.melnebex.mellorautils.R.color.grey);
                holder.customerButton.setText(getResources().getString(R.string.Yes));
            }else if(checkpoint.getCheckpoint()==1){
                holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                holder.customerButton.setText(getResources().getString(R.string.Yes));
            }else if(checkpoint.getCheckpoint()==2){
                holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                holder.customerButton.setText(getResources().getString(no.melnebex.mellorautils.R.string.No));
            }else if(checkpoint.getCheckpoint()==3){
                holder.customerButton.setNormalColor(AppConfiguration.getMainColor(IANewActivity.this));
                String naText = getResources().getString(R.string.NA);
                holder.customerButton.setText(naText);
                if(naText.length()>5){
                    holder.customerButton.setTextSize(10);
                }
            }
        }
    }


    /**
     * Runs on LoadThread. The report JSON, built from both item lists and all checkpoints, is
     * posted only while upload is 0 or below. A response that does not report success is rethrown,
     * which makes LoadThread report failure. On success the server id goes into attr1 and upload
     * becomes 1, so a retry skips the post. Images are uploaded afterwards, and any failure there
     * only marks attr2 "failed".
     */
    private void sendData() throws Exception {
        try {
            if (report.getUpload() <= 0) {
                List<ReportItem> allItemList = new ArrayList<>();
                allItemList.addAll(topItemList);
                allItemList.addAll(bottomItemList);
                String postData = HSEQReportsUtils.getIANewJson(report, checkpointList, this, allItemList);
                String serviceurl = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/iaAdd";
                HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
                String ret = helper.getPostData(serviceurl, postData);
                Log.d("submit", ret);
                Gson gson = new Gson();
                CheckReturn returnObj = gson.fromJson(ret, CheckReturn.class);
                if (returnObj.isSuccess()) {
                    report.setAttr1(returnObj.getId());
                    report.setUpload(1);
                    report.save();
                } else {
                    throw new Exception(ret);
                }
            }
            String subUid = new SharedPreferencesHelper(this).getValue(SharedPreferencesHelper.USER_SUBUID);
            String uid = AppConfiguration.getUserId(this);

            // attr2 is set to "success" in memory first. Any failed upload or exception below
            // overwrites it with "failed" and saves, which triggers a retry the next time initView
            // runs.
            report.setAttr2("success");
            try {
                // Every image upload carries the same form parameters: user id, sub-user id, the
                // server report id from attr1, and fixed report and sub_report names.
                List<String[]> postParameters = new ArrayList<>();
                postParameters.add(new String[]{"uid", uid});
                postParameters.add(new String[]{"subuid", subUid});
                postParameters.add(new String[]{"id", report.getAttr1() + ""});
                postParameters.add(new String[]{"report", "ia"});
                postParameters.add(new String[]{"sub_report", "checkpoint"});

                for (int i = 0; i < checkpointList.size(); i++) {
                    final Checkpoint c = checkpointList.get(i);

                    // A checkpoint can hold several image paths in one string, separated by "###".
                    // Each path is uploaded as its own file.
                    if (c.getImagePath() != null && c.getImagePath().length() > 0) {
                        final String[] ss = c.getImagePath().replaceAll("$$$", "").split("###");
                        for (int k = 0; k < ss.length; k++) {
                            String s = ss[k];
                            if (s != null && s.indexOf("$$$") == -1) {
                                final int index = k;
                                // The progress dialog belongs to the main thread, so this worker
                                // posts the title change to the main looper.
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.setTitle("\uD83C\uDF01 " + (index+1) + ">>" + c.getTitle());
                                    }
                                });

                                // File names are built from the server report id and the
                                // checkpoint's dbId, and the second and later images get a numeric
                                // suffix. Example: attr1 57, dbId 12 and the third image (k = 2)
                                // give ia_57_checkpoint_12_3.jpg.
                                String imageName = "ia_" + report.getAttr1() + "_checkpoint_" + c.getDbId() + ".jpg";
                                if (k > 0) {
                                    imageName = imageName.replace(".jpg", "_" + (k + 1) + ".jpg");
                                }

                                // The whole image file is read into memory before it is uploaded.
                                byte[] byt = CommonUtil.inputStream2Byte(new FileInputStream(new File(s)));
                                HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
                                String ret = helper.uploadFile(byt, imageName, postParameters, "filename");

                                Gson gson = new Gson();
                                CheckReturn returnObj = gson.fromJson(ret.trim(), CheckReturn.class);
                                if (returnObj != null && returnObj.getRet() != null && returnObj.getRet().equals("ok")) {
                                    c.getImagePath().replaceAll(s, Matcher.quoteReplacement(s + "$$$"));
                                    c.save();
                                } else {
                                    // One failed image marks the report as failed, but the loop
                                    // still goes on to the remaining images and checkpoints.
                                    report.setAttr2("failed");
                                    report.save();
                                }

                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Exceptions from the image phase are logged and recorded, not rethrown, so the
                // send still counts as a success and only the images are retried later.
                Log.d("upload picture", e.getMessage());
                report.setAttr2("failed");
                report.save();
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Connectivity is checked only for reports not yet posted. Offline with both SYNC and
     * SEND_TO_DB on, the user is offered a local save. Offline with only SEND_TO_DB on, an error
     * dialog is shown. In every other case a non-cancellable progress dialog is shown and
     * LoadThread starts.
     */
    @Override
    public void sendReportToHseqreports() {
        if (report.getUpload() < 1) {
            if (!CommonUtil.isConnecting(this) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
                offline();
                return;
            } else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.failToDatabase)
                        .setMessage(R.string.noInternet)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                return;
            }
        }

        mProgressDialog = CommonUtil.loadProgressDialog(this, getResources().getString(AppConfiguration.SEND_TO_DB ?
                no.melnebex.mellorautils.R.string.sentingToDatabase : R.string.send));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        new Thread(new LoadThread()).start();
    }

    /**
     * Built on the main thread, so handleMessage runs there and may touch views. Message 1 means
     * sent: upload becomes 1, the report is saved, then it mails or goes home. Message 2 means
     * saved offline: upload becomes 2, the report is saved, it mails for mail send types or
     * finishes, and the send type goes back to web. Message 0, a failure, only dismisses the
     * dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            if (msg.what == 1) {
                report.setUpload(1);
                saveReport();
                sendMailOrBackToHome();
            } else if (msg.what == 2) {
                report.setUpload(2);
                saveReport();
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    sendEmail();
                } else {
                    finish();
                }
                setSendType(SEND_TYPE_WEB);
            }
        }
    };

    /**
     * Posts to the server only when SEND_TO_DB is on, always saves, and builds the PDF only for
     * mail send types. Any exception turns the result into message 0.
     */
    private class LoadThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            try {
                if (AppConfiguration.SEND_TO_DB) {
                    sendData();
                }
                saveReport();
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }

                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
                e.printStackTrace();
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Cancel only closes the dialog. OK starts the offline save.
     */
    private void offline() {
        new AlertDialog.Builder(this)
                .setTitle(no.melnebex.mellorautils.R.string.offline_upload_title)
                .setMessage(getResources().getString(no.melnebex.mellorautils.R.string.offline_upload_message))
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadOfflineProgress();
                    }
                })
                .show();
    }

    private void loadOfflineProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();
        new Thread(new LoadOfflineThread()).start();
    }

    /**
     * Does the same save and PDF work as LoadThread without any network call, and reports message
     * 2 so mHandler records upload state 2.
     */
    private class LoadOfflineThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            try {
                saveReport();
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }
                msg.what = 2;
            } catch (Exception e) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Sends the PDF through whatever mail app the user picks. Recipients come from the SETTING5
     * preference, and a value with ";" becomes one recipient per part, so "a;b" gives two. The
     * attachment path comes from getFileName(), the same name generaterPDF wrote, so the title
     * must not change between the two calls. The activity finishes once the chooser is started.
     */
    private void sendEmail() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/plain");
        String title = getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title); // supply a subject
        String email = sph.getValue(SharedPreferencesHelper.SETTING5);
        if (email != null && email.length() > 0) {
            if (email.indexOf(";") > -1) {
                //send to multiple addresses
                String[] toArr = email.split(";");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, toArr); // supply recipients
            } else {
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email}); // supply recipients
            }
        }
        // supply a text body for the mail.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());
        File file = new File(getFileName());
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(FileUtils.getUriForFile(this, file));
        if (uris.size() > 0) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, uris);
        }

        startActivity(Intent.createChooser(sendIntent, "Email:"));
        finish();
    }

    /**
     * A web-only send shows the success message and goes back. Mail and web-mail sends attach the
     * PDF.
     */
    private void sendMailOrBackToHome() {
        if (getSendType() == SEND_TYPE_WEB) {
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
        } else {
            sendEmail();
        }
    }

    //邮件正文
    private String getEmailBody() {
        StringBuffer info = new StringBuffer();
        info.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        info.append("<HSEQ>\n");

        StringBuffer mailBody = new StringBuffer();
        // The body is a head text, a blank line, then "Inspections label - title - date", then one
        // "title : value" line for each top item, then the footer with the app name filled in.
        // Field types not handled below get the title with no value.
        mailBody.append(getResources().getString(R.string.mailHead));
        mailBody.append("\n");
        mailBody.append("\n");
        mailBody.append(getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString() + " - " + report.getDate());
        mailBody.append("\n");

        for (int i = 0; i < topItemList.size(); i++) {
            ReportItem item = topItemList.get(i);
            HSEQField hseqField = editorMap.get(item.getDbId());
            mailBody.append(item.getTitle());
            mailBody.append(" : ");

            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext || item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                // Example: a text field "Site" with the value "Dock 4" adds "Site : Dock 4" and a
                // newline.
                mailBody.append(item.getValue() != null ? item.getValue() : "");
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                mailBody.append(item.getCheckboxStrings());
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                // Spinner values are read from the live widget in reportItemFieldMap, with the
                // list item as key, so this needs the views that initView built. The extra newline
                // leaves a blank line after each spinner entry.
                Spinner sp = (Spinner) reportItemFieldMap.get(item);
                mailBody.append(sp.getSelectedItem() != null ? sp.getSelectedItem().toString() : "");
                mailBody.append("\n");
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                Spinner sp = (Spinner) reportItemFieldMap.get(item);
                mailBody.append(sp.getSelectedItem() != null ? sp.getSelectedItem().toString() : "");
                mailBody.append("\n");

                // A connected spinner adds a line for its second level, and a line for its third
                // level only when the field defines third-level labels.
                mailBody.append(HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField.getLabel2s()).getValue());
                mailBody.append(" : ");
                mailBody.append(item.getSecondValue(hseqField, this));
                mailBody.append("\n");
                if (hseqField.getLabel3s() != null && hseqField.getLabel3s().size() > 0) {
                    mailBody.append(HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField.getLabel3s()).getValue());
                    mailBody.append(" : ");
                    mailBody.append(item.getThirdValue(hseqField, this));
                    mailBody.append("\n");
                }

            }
            mailBody.append("\n");
        }

        mailBody.append("\n");
        mailBody.append("\n");
        mailBody.append(getResources().getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
        return mailBody.toString();
    }


    @Override
    public void onClick(View view) {
    }

    /**
     * Three kinds of result arrive here. CHECKPOINTS with OK replaces the whole list with the
     * edited one. Codes of 1000 and above with OK return text from the large-text editor. Codes
     * from 100 to 999 are signatures and are handled whatever the result code.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned list holds the edited checkpoints. A new adapter and a new measurement are
        // needed because checkpointList now points at a different object.
        if (requestCode == CHECKPOINTS && resultCode == RESULT_OK && data.getExtras() != null && data.getExtras().get("checkpoints") != null) {
            checkpointList = ((Checkpoints) data.getExtras().get("checkpoints")).getCheckpoints();
            listView.setAdapter(slowAdapter = new SlowAdapter(checkpointList));
            setListSize();
            needSave = true;
        } else if (requestCode >= 1000 && resultCode == RESULT_OK) {
            // Posted so the scroll happens after the returned text has been applied. Codes of 2000
            // and above belong to the bottom section, and 1000–1999 to the top section.
            mainSection.post(new Runnable() {
                @Override
                public void run() {
                    if (requestCode >= 2000) {
                        sv_bottom.scrollTo(0, scrollView_Y);
                    } else {
                        mainSection.scrollTo(0, scrollView_Y);
                    }
                }
            });
            EditText editText = mapLargeEditText.get(requestCode);
            if (editText != null) {
                // The text editor returns its text under "value", which goes into the EditText
                // registered under the same request code.
                editText.setText(data.getExtras().get("value").toString());
                editText.requestFocus();
            }
        } else if (requestCode >= 100 && requestCode < 1000) {
            //签名回来及时更新界面
            int position = requestCode - 100 - 100;
            if (bottomItemList.size() > position) {
                ReportItem item = bottomItemList.get(position);
                ImageView il = mapSign.get(requestCode);
                String path = CommonUtil.getFilesPath(IANewActivity.this);
                // The signature file name is built from the item position and the report id, and
                // that name also becomes the item's stored value. The image view registered under
                // the request code is then reloaded from that file, and a missing file only logs.
                item.setValue("ia_" + position + "_" + report.getId() + ".jpg");
                String filePath = path + item.getValue();
                File file = new File(filePath);

                try {
                    il.setImageBitmap(BitmapFactory.decodeStream(file.toURL().openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }
        }
    }

    /**
     * Opens a date picker on today's date. The chosen date is formatted by Utils.formatDate in the
     * language from preferences, which falls back to "no" when the preference is unset or empty,
     * and written into the given field.
     */
    private void showDateDialog(final EditText editText) {
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        final int month = calendar.get(Calendar.MONTH);
        final int year = calendar.get(Calendar.YEAR);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, final int dayOfMonth) {
                String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                lang = lang == null || lang.length() < 1 ? "no" : lang;
                String month_text = Utils.months[monthOfYear];
                month_text = month_text.substring(0, month_text.length() - 1);
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = cal.getTime();
                String dateString = Utils.formatDate(lang, date);
                editText.setText(dateString);
            }
        }, year, month, day).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) saves, and only when the report can be edited
        // and has changes. Default handling then closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //报告在编辑状态的情况下才保存
            if(report.canEdit() && needSave) {
                saveReport();
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes an A4 PDF to getFileName() in this order: a title row with a logo, the top fields,
     * one table per checkpoint, the first bottom item, the signatures, and the footer. Watermark
     * adds page numbers. Example: cellWidth is the 595-point A4 width minus 72, so 523. The title
     * table's 25:7 split gives about 409 points for the text and 114 for the logo.
     */
    private void generaterPDF() throws Exception {
        Document document = new Document(PageSize.A4);
        try {
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));
            writer.setPageEvent(new Watermark());
            // Reset before document.open(), so each PDF numbers its pages from 1 even though the
            // counter is an instance field.
            pageNumberForPDF = 1;

            document.open();
            float cellWidth = document.getPageSize().getWidth() - 72;
            // 标题
            PdfPTable tableTitle = new PdfPTable(new float[]{25, 7});
            tableTitle.setTotalWidth(cellWidth);
            tableTitle.setLockedWidth(true);
            Font fontTitle = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());

            Phrase phraseTitle = new Phrase(getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString(), fontTitle);
            PdfPCell cellTItleTitle = new PdfPCell(phraseTitle);
            cellTItleTitle.setBorder(PdfPCell.NO_BORDER);
            cellTItleTitle.setVerticalAlignment(Element.ALIGN_MIDDLE);
            tableTitle.addCell(cellTItleTitle);

            Image logoTitle = null;
            try {
                // The logo comes from the settings. If that fails, the bundled logo is used, so
                // the title row always has two cells.
                logoTitle = Image.getInstance(sph.getSettingLogo());
            } catch (Exception e) {
                logoTitle = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
            }
            PdfPCell cellTitleLogo = new PdfPCell(logoTitle, true);
            cellTitleLogo.setPadding(CELL_PADDING_WIDTH);
            cellTitleLogo.setBorder(PdfPCell.NO_BORDER);
            tableTitle.addCell(cellTitleLogo);

            document.add(tableTitle);
            // end 标题


            // 上方区域
            PdfPTable tableTop = new PdfPTable(2);
            tableTop.setTotalWidth(cellWidth);
            tableTop.setLockedWidth(true);
            for (int i = 0; i < topItemList.size(); i++) {
                ReportItem item = topItemList.get(i);
                HSEQField hseqField = editorMap.get(item.getDbId());

                Phrase phraseDate = new Phrase();
                phraseDate.add(new Chunk(item.getTitle() + " : ", boldFont10));

                String value = "";
                if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext || item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
                    value = item.getValue() != null ? item.getValue() : "";
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                    value = item.getCheckboxStrings();
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                    Spinner sp = (Spinner) reportItemFieldMap.get(item);
                    value = sp.getSelectedItem() != null ? sp.getSelectedItem().toString() : "";
                } else if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                    Spinner sp = (Spinner) reportItemFieldMap.get(item);
                    value = sp.getSelectedItem() != null ? sp.getSelectedItem().toString() : "";
                    String title2 = HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField.getLabel2s()).getValue();
                    if (hseqField.getLabel3s() != null && hseqField.getLabel3s().size() > 0) {
                        String title3 = HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField.getLabel3s()).getValue();
                    }
                }

                phraseDate.add(new Chunk(value, font10));
                PdfPCell cellCountString = new PdfPCell(phraseDate);
                cellCountString.setPadding(CELL_PADDING_WIDTH);
                if (item.getFieldType() == ReportItem.FieldTypeEnum.largetext || item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
                    cellCountString.setColspan(2);
                }
                tableTop.addCell(cellCountString);
            }

            if (AppConfiguration.AUTOMAIL_ENABLED) {
                Phrase phraseDate = new Phrase();
                phraseDate.add(new Chunk("", font10));
                PdfPCell cellCountString = new PdfPCell(phraseDate);
                cellCountString.setPadding(CELL_PADDING_WIDTH);
                tableTop.addCell(cellCountString);
            }

            document.add(tableTop);

            Paragraph paragraphTop = new Paragraph("  ");
            document.add(paragraphTop);
            // end 上方区域

            // 中间区域
            fontBlue.setColor(harmony.java.awt.Color.BLUE);

            // Headers become a single bold 15-point row. Each answered row becomes a two-column
            // table: the title, red when the answer is "no" (2), next to a half-width answer
            // table, followed by the description, comment and image rows when they apply.
            for (int i = 0; i < checkpointList.size(); i++) {

                Checkpoint c = checkpointList.get(i);
                if (c.isHeader()) {//header
                    PdfPTable tableHeader = new PdfPTable(1);
                    tableHeader.setTotalWidth(cellWidth);
                    tableHeader.setLockedWidth(true);
                    Phrase phraseHeaderTitle = new Phrase();
                    phraseHeaderTitle.add(new Chunk(c.getTitle(), boldFont15));

                    PdfPCell cellHeaderTitle = new PdfPCell(phraseHeaderTitle);
                    cellHeaderTitle.setPadding(CELL_PADDING_WIDTH);
                    tableHeader.addCell(cellHeaderTitle);
                    document.add(tableHeader);
                    Paragraph paragraphHeader = new Paragraph("  ");
                    document.add(paragraphHeader);
                } else {
                    int checkpoint = c.getCheckpoint();

                    PdfPTable tableCheckpoint = new PdfPTable(2);
                    tableCheckpoint.setTotalWidth(cellWidth);
                    tableCheckpoint.setLockedWidth(true);

                    Phrase phraseCheckpointTitle = new Phrase();
                    phraseCheckpointTitle.add(new Chunk(c.getTitle(), checkpoint == 2 ? boldRedFont10 : boldFont10));

                    PdfPCell cellCheckpointTitle = new PdfPCell(phraseCheckpointTitle);
                    cellCheckpointTitle.setPadding(CELL_PADDING_WIDTH);
                    tableCheckpoint.addCell(cellCheckpointTitle);

                    // The answer table always fills 8 columns. For "thumb" it is a 1-column
                    // spacer, a 1-column icon and a 6-column filler. For other types it is a
                    // 1-column spacer, 6 columns of answer text and a 1-column filler.
                    PdfPTable tableCheckpointOptions = new PdfPTable(8);
                    tableCheckpointOptions.setTotalWidth(cellWidth / 2);
                    tableCheckpointOptions.setLockedWidth(true);
                    Phrase phraseCheckpointOptionInner = new Phrase();
                    phraseCheckpointOptionInner.add(new Chunk(" ", boldFont10));

                    PdfPCell cellCheckpointOptionSpacer = new PdfPCell(phraseCheckpointOptionInner);
                    cellCheckpointOptionSpacer.setColspan(1);

                    cellCheckpointOptionSpacer.setPadding(CELL_PADDING_WIDTH);
                    cellCheckpointOptionSpacer.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cellCheckpointOptionSpacer.setBorder(PdfPCell.NO_BORDER);
                    tableCheckpointOptions.addCell(cellCheckpointOptionSpacer);

                    if (checkpointType.getValue().equals("thumb")) {
                        PdfPCell cellPhotoOptionInner;
                        if (checkpoint == 0) {
                            cellPhotoOptionInner = new PdfPCell(new Phrase(""));
                        } else if (checkpoint == 1) { //yes
                            Image imageOptionInner = Image.getInstance(getImageStream(getResources(), R.drawable.yes_selected).toByteArray());
                            cellPhotoOptionInner = new PdfPCell(imageOptionInner, true);
                        } else if (checkpoint == 2) {
                            Image imageOptionInner = Image.getInstance(getImageStream(getResources(), R.drawable.no_selected).toByteArray());
                            cellPhotoOptionInner = new PdfPCell(imageOptionInner, true);
                        } else if (checkpoint == 3) {
                            Image imageOptionInner = Image.getInstance(getImageStream(getResources(), R.drawable.na_selected).toByteArray());
                            cellPhotoOptionInner = new PdfPCell(imageOptionInner, true);
                        } else if (checkpoint == 4) {
                            Image imageOptionInner = Image.getInstance(getImageStream(getResources(), R.drawable.yesno_selected).toByteArray());
                            cellPhotoOptionInner = new PdfPCell(imageOptionInner, true);
                        } else {
                            cellPhotoOptionInner = new PdfPCell(new Phrase(""));
                        }
                        cellPhotoOptionInner.setBorder(PdfPCell.NO_BORDER);
                        tableCheckpointOptions.addCell(cellPhotoOptionInner);
                    } else { //options for other checkpoint type
                        Phrase phraseOptioinInner = new Phrase(c.getCheckpointAPPString(checkpointType, this));
                        phraseOptioinInner.setFont(boldFont12);
                        PdfPCell cellOptionalInner = new PdfPCell(phraseOptioinInner);
                        cellOptionalInner.setBorder(PdfPCell.NO_BORDER);
                        cellOptionalInner.setColspan(6);
                        tableCheckpointOptions.addCell(cellOptionalInner);
                    }
                    PdfPCell cellCheckpointOptionInner = new PdfPCell(new Phrase(""));
                    cellCheckpointOptionInner.setColspan(checkpointType.getValue().equals("thumb") ? 6 : 1);

                    cellCheckpointOptionInner.setBorder(PdfPCell.NO_BORDER);
                    tableCheckpointOptions.addCell(cellCheckpointOptionInner);
                    tableCheckpoint.addCell(tableCheckpointOptions);


                    // The cause description is printed only for "no" answers. The comment row is
                    // printed whenever there is a comment, and always for "no" answers, even when
                    // empty.
                    if (c.getDesc() != null && c.getDesc().length() > 0 && checkpoint == 2) { //desc
                        Phrase phraseCheckpointDescripiton = new Phrase();
                        phraseCheckpointDescripiton.add(new Chunk(getResources().getString(R.string.AI_Desc_Cause).toString(), checkpoint == 2 ? boldRedFont10 : boldFont10));
                        PdfPCell cellCheckpointDescripiton = new PdfPCell(phraseCheckpointDescripiton);
                        cellCheckpointDescripiton.setPadding(CELL_PADDING_WIDTH);
                        tableCheckpoint.addCell(cellCheckpointDescripiton);
                        Phrase phraseCheckpointDesc = new Phrase();
                        phraseCheckpointDesc.add(new Chunk(c.getDesc(), checkpoint == 2 ? fontRed : font10));
                        PdfPCell cellCheckpointVal = new PdfPCell(phraseCheckpointDesc);
                        cellCheckpointVal.setPadding(CELL_PADDING_WIDTH);
                        tableCheckpoint.addCell(cellCheckpointVal);
                    }
                    if ((c.getComment() != null && c.getComment().length() > 0) || checkpoint == 2) {  //comment
                        Phrase phraseCheckpointComment = new Phrase();
                        phraseCheckpointComment.add(new Chunk(getResources().getString(R.string.Comments).toString(), checkpoint == 2 ? boldRedFont10 : boldFont10));
                        PdfPCell cellCheckpointComment = new PdfPCell(phraseCheckpointComment);
                        cellCheckpointComment.setPadding(CELL_PADDING_WIDTH);
                        tableCheckpoint.addCell(cellCheckpointComment);
                        Phrase phraseCheckpointVal = new Phrase();
                        phraseCheckpointVal.add(new Chunk(c.getComment() == null ? "" : c.getComment(), checkpoint == 2 ? fontRed : font10));
                        PdfPCell cellCheckpointcomment = new PdfPCell(phraseCheckpointVal);
                        cellCheckpointcomment.setPadding(CELL_PADDING_WIDTH);
                        tableCheckpoint.addCell(cellCheckpointcomment);
                    }

                    if (c.getImagePath() != null && c.getImagePath().length() > 0) {
                        final String[] ss = c.getImagePath().replaceAll("$$$", "").split("###");
                        for (int k = 0; k < ss.length; k++) {

                            // Each image spans both columns. Its side padding is a quarter of the
                            // width minus the cell padding: 523 / 4 − 9 = 121.75 points on each
                            // side, so the image fills the middle half of the table.
                            Image imageCheckpointImage = Image.getInstance(ss[k]);
                            PdfPCell cellCheckpointImage = new PdfPCell(imageCheckpointImage, true);
                            cellCheckpointImage.setPadding(CELL_PADDING_WIDTH);
                            cellCheckpointImage.setColspan(2); //跨两列
                            cellCheckpointImage.setVerticalAlignment(Element.ALIGN_CENTER);
                            cellCheckpointImage.setPaddingLeft(cellWidth / 2 / 2 - CELL_PADDING_WIDTH);
                            cellCheckpointImage.setPaddingRight(cellWidth / 2 / 2 - CELL_PADDING_WIDTH);

                            tableCheckpoint.addCell(cellCheckpointImage);
                        }
                    }

                    document.add(tableCheckpoint);
                    Paragraph paragraphCheckpoint = new Paragraph("  ");
                    document.add(paragraphCheckpoint);
                }
            }
            //end 中间区域

            Paragraph paragraphCenter = new Paragraph("  ");
            document.add(paragraphCenter);

            PdfPTable tableCenter = new PdfPTable(1);
            tableCenter.setTotalWidth(cellWidth);
            tableCenter.setLockedWidth(true);
            //bottom
            ReportItem itemBottom = bottomItemList.get(0);
            HSEQField hseqFieldBottom = editorMap.get(itemBottom.getDbId());
            Phrase phraseDateTitle = new Phrase();
            phraseDateTitle.add(new Chunk(itemBottom.getTitle() + " : ", boldFont10));
            phraseDateTitle.add(new Chunk("\n\n"));
            phraseDateTitle.add(new Chunk((itemBottom.getValue() != null ? itemBottom.getValue() : ""), font10));
            PdfPCell cellCountStringNew = new PdfPCell(phraseDateTitle);
            cellCountStringNew.setPadding(CELL_PADDING_WIDTH);
            tableCenter.addCell(cellCountStringNew);
            document.add(tableCenter);
            //end bottom
            Paragraph paragraphReport = new Paragraph("  ");
            document.add(paragraphReport);

            // signature
            PdfPTable tableSign = new PdfPTable(new float[]{15, 15});
            tableSign.setTotalWidth(cellWidth);
            tableSign.setLockedWidth(true);

            // The two signature columns take their labels from the fields stored under "t8" and
            // "t9". A missing field or label leaves the label empty.
            HSEQField hseqField8 = editorMap.get("t8");
            String titileSupervisor = "";
            if (hseqField8 != null && hseqField8.getLabels() != null && hseqField8.getLabels().size() > 0) {
                titileSupervisor = HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField8.getLabels()).getValue();
            }

            Phrase phraseSupervisor = new Phrase();
            phraseSupervisor.add(new Chunk(titileSupervisor, font10));
            PdfPCell cell8Title = new PdfPCell(phraseSupervisor);
            cell8Title.setPadding(CELL_PADDING_WIDTH);
            cell8Title.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell8Title.setBorder(PdfPCell.NO_BORDER);
            tableSign.addCell(cell8Title);

            HSEQField hseqField9 = editorMap.get("t9");
            String titileContractor = "";
            if (hseqField9 != null && hseqField9.getLabels() != null && hseqField9.getLabels().size() > 0) {
                titileContractor = HSEQEditorUtils.getLanguageLabelByLabels(this, hseqField9.getLabels()).getValue();
            }

            Phrase phraseContractor = new Phrase();
            phraseContractor.add(new Chunk(titileContractor, font10));
            PdfPCell cell9Title = new PdfPCell(phraseContractor);
            cell9Title.setPadding(CELL_PADDING_WIDTH);
            cell9Title.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell9Title.setBorder(PdfPCell.NO_BORDER);
            tableSign.addCell(cell9Title);

            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
            ((BitmapDrawable) listSign.get(0).getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream1);
            Image imageSign1 = Image.getInstance(stream1.toByteArray());
            PdfPCell cellSign1 = new PdfPCell(imageSign1, true);
            cellSign1.setPadding(CELL_PADDING_WIDTH);
            cellSign1.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellSign1.setBorder(PdfPCell.NO_BORDER);
            tableSign.addCell(cellSign1);


            // When there is no second signature, the bundled empty image fills the cell, so the
            // two-column row is complete and gets rendered.
            if (listSign.size() == 2 && listSign.get(1).getDrawable() != null) {
                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                ((BitmapDrawable) listSign.get(1).getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream2);
                Image imageSign2 = Image.getInstance(stream2.toByteArray());
                PdfPCell cellSign2 = new PdfPCell(imageSign2, true);
                cellSign2.setPadding(CELL_PADDING_WIDTH);
                cellSign2.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellSign2.setBorder(PdfPCell.NO_BORDER);
                tableSign.addCell(cellSign2);
            } else {
                Image imageSign2 = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
                PdfPCell cellSign2 = new PdfPCell(imageSign2, true);
                cellSign2.setPadding(CELL_PADDING_WIDTH);
                cellSign2.setHorizontalAlignment(Element.ALIGN_LEFT);
                cellSign2.setBorder(PdfPCell.NO_BORDER);
                tableSign.addCell(cellSign2);
            }
            document.add(tableSign);

            // end signature
            Paragraph paragraphSign = new Paragraph("  ");
            document.add(paragraphSign);

            Paragraph paragraph = new Paragraph("  ");
            document.add(paragraph);
            Paragraph paragrapBottom = new Paragraph(getResources().getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME),
                    font8);

            document.add(paragrapBottom);

        } catch (DocumentException e) {
            Log.d("PDF", e.getMessage());
            throw e;
        } catch (IOException e) {
            Log.d("PDF", e.getMessage());
            throw e;
        }
        document.close();
    }

    /**
     * At the end of every page it draws the page counter in bold 12 point, centred at x 290 and y
     * 18 under the page content, then increments the counter.
     */
    class Watermark extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {

                ColumnText.showTextAligned(
                        writer.getDirectContentUnder(),
                        Element.ALIGN_CENTER,
                        new Phrase(pageNumberForPDF + "", boldFont12),
                        300 - 10,
                        18,
                        0);
                pageNumberForPDF = pageNumberForPDF + 1;
                Image imgWatermark1 = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());


                float imageWidth = imgWatermark1.getWidth();
                float pageWidth = document.getPageSize().getWidth();
                // The cast truncates the difference before halving it. Example: a 200-point-wide
                // image on a 595-point page gives (int) 395 / 2 = 197.
                float x = (int) (pageWidth - imageWidth) / 2;

                imgWatermark1.setAbsolutePosition(x, 500);
                imgWatermark1.setAlignment(Image.ALIGN_MIDDLE);


                Image imgWatermark2 = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark).toByteArray());

                imgWatermark2.setAbsolutePosition(x, 200);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The PDF fonts are all Times Roman at fixed sizes. The bold variants share the family and add
     * Font.BOLD. They are static, so every instance shares the same Font objects.
     */
    private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
    static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());

    static final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());

    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

    private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
    static final Font boldFont15 = new Font(baseBoldFont.getFamily(), 15, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    static final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());

    //print Page Number
    private int pageNumberForPDF = 1;

    /**
     * Returns "<files dir>/HSEQ Report/IA <filtered title>.pdf" and creates the folder if needed.
     * Example: if filterFileName leaves "Site check" unchanged, the result ends in "HSEQ Report/IA
     * Site check.pdf". The same title always gives the same path, so a new PDF overwrites the old
     * one.
     */
    private String getFileName() {
        String path = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        String title = "IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + ".pdf";//改名后产生新的文件名

        return path + title;
    }

    /**
     * Same folder and naming as getFileName, but with ".xml" and a space before the extension,
     * e.g. "IA Site check .xml".
     */
    private String getXMLFileName() {
        String path = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        String title = "IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + " .xml";//改名后产生新的文件名

        return path + title;
    }

    private void clearReport(){
    }
}
