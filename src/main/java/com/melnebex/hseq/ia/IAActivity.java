/*
 * Edits and sends one inspection-and-audit report (ia) built from an editor template (iaEditor),
 * with header fields, a location spinner, an optional email receiver, two signature images and a
 * list of checkpoints shown through SlowAdapter. onCreate takes the report from the intent or
 * creates it from the template. initView wires the views and loads stored values, and saveIA
 * copies the form back into ia and stores it together with its checkpoints. Sending runs
 * sentEmail, which validates, then selectSendType; sendReportToHseqreports starts LoadThread
 * (upload through sendData, save, optional PDF) or LoadOfflineThread on a worker thread. Both
 * threads report back through mHandler on the main thread, which records the upload state and then
 * finishes, shows a message or opens a mail chooser with the PDF from generaterPDF. Checkpoint
 * states are the codes 0 to 4, and "$$$" appended to a stored file name marks a file that has been
 * uploaded.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

/**
 * The fields ia and checkpointList are shared between the UI thread and the LoadThread and
 * LoadOfflineThread workers, which call saveIA and generaterPDF off the main thread. The workers
 * report back to the UI only through mHandler messages.
 */
public class IAActivity extends BaseHSEQActivity {

    /**
     * Request code for CheckpointActivity; onActivityResult replaces checkpointList with the list
     * it returns. It differs from SIGNATURE1 (1), SIGNATURE2 (2), GET_LARGETEXT1 (11) and
     * GET_LARGETEXT2 (12), so each result reaches exactly one branch.
     */
    public static final int CHECKPOINTS = 3;
    /**
     * Request codes for SignActivity. On RESULT_OK, onActivityResult rebuilds the same file name
     * that was passed in the intent, "ai1" or "ai2" followed by the report id and ".jpg".
     */
    public static final int SIGNATURE1 = 1;
    public static final int SIGNATURE2 = 2;

    private ImageButton helpButton;
    private Button pushButton;
    private Button saveButton;
    private Button clearButton;
    private Button sendButton;
    private EditText editTextDate;
    private EditText editTextName;
    private EditText editTextParti;
    private EditText editTextCompany;
    private EditText editTextConclusion;
    private Spinner sp_location;
    private TextView tv_site;
    private Spinner spinner_site;
    private TextView tv_building;
    private Spinner spinner_builder;

    private ImageView fv1;
    private ImageView fv2;
    private ImageButton addSign1;
    private ImageButton addSign2;
    private ImageButton removeSign1;
    private ImageButton removeSign2;

    private TextView titleTV;
    private TextView dateTV;
    private TextView nameTV;
    private TextView companyTV;
    private TextView locationTV;
    private TextView partiTV;
    private TextView isTotalTV;
    private TextView conclusionTV;
    private TextView signatureTV;

    /**
     * Form section that pushButton hides and shows; isOpen tracks its state.
     */
    private ScrollView mainSection;

    /**
     * True while mainSection is visible. pushButton flips it after each toggle.
     */
    private boolean isOpen = true;

    private Spinner receiverOfEmailSpinner;

    /**
     * Raw receivers JSON from preferences. It is read and parsed into mailList only when automail
     * is enabled.
     */
    private String emailJson;

    /**
     * Padding in PDF points for every cell in generaterPDF. The image cells also subtract it from
     * their side padding, so an image keeps the middle half of the row.
     */
    private static int CELL_PADDING_WIDTH = 9;

    /**
     * Request codes for LargeTextActivity: 11 returns the participants text and 12 returns the
     * conclusion text. onActivityResult writes each result back into its EditText.
     */
    private final int GET_LARGETEXT1 = 11;

    private final int GET_LARGETEXT2 = 12;

    /**
     * Working checkpoint list read by the adapter, saveIA, sendData and generaterPDF.
     * updateCheckpointList and the CHECKPOINTS result replace it with a new object, so the adapter
     * is rebuilt and setListSize is rerun after each replacement.
     */
    private List<Checkpoint> checkpointList = new ArrayList<Checkpoint>();

    /**
     * Holds the list reference it was built with, so it goes stale as soon as checkpointList
     * points at a new list.
     */
    private SlowAdapter slowAdapter;

    /**
     * Report being edited. onCreate loads it from the intent or creates it from iaEditor, and
     * saveIA fills it from the views before each store.
     */
    private IA ia;

    /**
     * Template for the report. For a new report (id 0) it supplies the title, help comment,
     * version data and checkpoints, so the intent must carry it in that case.
     */
    private IAEditor iaEditor;

    /**
     * Dirty flag set by taps, dialog results and checkpoint changes, and cleared by saveIA. The
     * back button and back key save only when it is set and the report is editable.
     */
    private boolean needSave = false;

    /**
     * Receivers parsed from emailJson, with a blank entry at index 0 when any exist. saveIA
     * indexes it with the receiver spinner's position, so its order is expected to match that
     * spinner's list.
     */
    private List<Mails> mailList = new ArrayList<Mails>();

    /**
     * Created on the main thread, so handleMessage runs there even though the worker threads send
     * the messages. what 1 is the online path finishing, what 2 is the offline path, and what 0 is
     * a failure that only closes the progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed first, for every outcome, including failure (what 0).
            mProgressDialog.dismiss();
            if (msg.what == 1) {
                // The online path is done: upload is set to 1 and stored before choosing between
                // the success message and the email chooser.
                ia.setUpload(1);
                saveIA();
                sendMailOrBackToHome();
            } else if (msg.what == 2) {
                // Offline save: upload 0 records that the report was stored but not posted. The
                // activity then finishes unless a mail send type was chosen, in which case the PDF
                // built by LoadOfflineThread is mailed.
                ia.setUpload(0);
                saveIA();
                if (getSendType() != SEND_TYPE_MAIL && getSendType() != SEND_TYPE_WEBMAIL) {
                    finish();
                } else {
                    sendEmail();
                }
                // Resets the send type after the offline path so that the next send starts from
                // the web type.
                setSendType(SEND_TYPE_WEB);
            } else if (msg.what == 0) {
            }
        }

    };

    /**
     * Progress dialog shared with the send workers. sendData posts title changes to it through the
     * main looper, so it is created and shown before the worker thread starts.
     */
    private AlertDialog mProgressDialog;

    /**
     * Rebuilds mailList from a JSON array of receivers. Input that is not a JSON array makes
     * getAsJsonArray throw. An empty array leaves mailList empty with no placeholder.
     */
    private void parseJson(String jsonString) {
        mailList.clear();
        Gson gson = new Gson();
        JsonParser jp = new JsonParser();

        JsonArray jo = jp.parse(jsonString).getAsJsonArray();
        if (jo.size() > 0) {
            // Blank entry at index 0 that lines up with the "no receiver" position 0, which
            // sentEmail rejects when automail is on.
            Mails m = new Mails();
            m.setEmail("");
            m.setSetting_id("");
            m.setFull_name("");
            mailList.add(m);
            for (int i = 0; i < jo.size(); i++) {
                JsonElement je = jo.get(i);
                Mails mails = gson.fromJson(je, Mails.class);
                // Keeps only receivers whose modules string contains ",ia," with both commas. For
                // example ",sja,ia," is kept, while "ia" alone or a null modules value is dropped.
                if (mails.getModules() != null && mails.getModules().indexOf(",ia,") > -1) {
                    mailList.add(mails);
                }
            }

        }
    }

    /**
     * Builds the HTML shown in the version banner. For a versioned template it puts the revision
     * date and version number in bold first, then the comment, then the what's-new text. Without a
     * version number the result is just the comment.
     */
    private String getVersionCommentHTML() {
        StringBuffer stringBuffer = new StringBuffer();

        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {

            // A missing revision date prints as an empty value. For date null and version "2" this
            // gives "<b>label</b>: <br><b>label</b>: 2<br><br>".
            stringBuffer.append("<b>" + getResources().getString(R.string.ia_version_date) + "</b>: "
                    + (iaEditor.getRevision_date() != null ? iaEditor.getRevision_date() : "") + "<br>");
            stringBuffer.append("<b>" + getResources().getString(R.string.ia_version_number) + "</b>: "
                    + (iaEditor.getVersion_number() != null ? iaEditor.getVersion_number() : "") + "<br><br>");

        }
        stringBuffer.append(ia.getComment());

        if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
            stringBuffer.append("<br><br>");
            // The what's-new text comes from the language label that matches the app language; a
            // null value is turned into an empty string.
            String what_new = HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getWhat_new();
            if (what_new == null) {
                what_new = "";
            }
            stringBuffer.append("<b>" + getResources().getString(R.string.ia_version_desc) + "</b>: " + what_new + "<br>");

        }

        return stringBuffer.toString();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_activity);

        setTopColor();

        // Paints the version banner's top bar in the configured main colour, like the other
        // coloured headers.
        findViewById(R.id.rl_version_top).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));

        // mailList is filled only here. When automail is off it stays empty, and saveIA then skips
        // the receiver fields.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
            if (emailJson != null && emailJson.length() > 0) {
                parseJson(emailJson);
            }
        }

        // An existing report arrives as the "ia" extra. setTransient(false) is the marker this
        // class uses for records already stored, while the copy path sets true before saving a new
        // record.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("ia") != null) {
            ia = (IA) getIntent().getExtras().get("ia");
            ia.setTransient(false);
        }

        // Read even for existing reports, because it is later passed on to CheckpointActivity.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("iaEditor") != null) {
            iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
        }

        // No report in the intent: a new one is created from the template's language label and id.
        // iaEditor is dereferenced here, so it must be present.
        if (ia == null) {
            ia = new IA();
            ia.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getValue());
            ia.setDbId(iaEditor.getId());
            ia.setComment(HSEQEditorUtils.getLanguageLabelByLabels(this, iaEditor.getLabels()).getComment());

            // The banner and the help dialog are handled only for new reports. An existing report
            // opens without either of them.
            if (iaEditor.getVersion_number() != null && iaEditor.getVersion_number().length() > 0) {
                // The "never show again" flag is stored per version number, for example
                // IA_VERSION_NEVERSHOWAGAIN + "_3", so a newer version number shows the banner
                // again.
                if (!sph.getBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), false)) {
                    final RelativeLayout rl_version = ((RelativeLayout) findViewById(R.id.rl_version));
                    rl_version.setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.tv_version_title)).setText(ia.getTitle() != null ? ia.getTitle() : "");
                    WebView wv = (WebView) findViewById(R.id.wv_version);

                    // A failure while loading the HTML is only printed; the banner stays visible
                    // with its buttons working.
                    try {
                        wv.getSettings().setDefaultTextEncodingName("utf-8");
                        wv.loadData(getVersionCommentHTML(), "text/html; charset=utf-8", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ((Button) findViewById(R.id.buttonOk)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The help dialog waits until the banner is dismissed, so the two are
                            // never shown together.
                            rl_version.setVisibility(View.GONE);
                            IAHelpDialog.showIfNeeded(IAActivity.this);
                        }
                    });

                    ((Button) findViewById(R.id.buttonNeverAgain)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rl_version.setVisibility(View.GONE);
                            // Storing the per-version key hides the banner for this version in
                            // later sessions; apply() writes it in the background.
                            sph.putBoolean(SharedPreferencesHelper.IA_VERSION_NEVERSHOWAGAIN + "_" + iaEditor.getVersion_number(), true);
                            sph.apply();
                            IAHelpDialog.showIfNeeded(IAActivity.this);
                        }
                    });
                } else {
                    // The banner was already suppressed for this version, so the help dialog is
                    // offered straight away.
                    IAHelpDialog.showIfNeeded(this);
                }

            } else {
                IAHelpDialog.showIfNeeded(this);
            }

        }

        // 初始化画面
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {

        // initView runs from onCreate and again after a copy is made. It therefore sets every
        // listener, adapter, field value and the read-only state from ia each time.
        mainSection = (ScrollView) findViewById(R.id.scroll);

        // Back saves only an editable report with unsaved changes, then closes.
        findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ia.canEdit() && needSave) {
                    saveIA();

                }
                IAActivity.this.finish();
            }
        });
        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        titleTV.setText(ia.getTitle() != null ? ia.getTitle() : "");

        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Collapsing moves the push button below the top bar. Expanding centres it
                // vertically again; a fresh LayoutParams is built each time so the rules do not
                // pile up.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    lp.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(lp);

                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(lp);

                }
                isOpen = !isOpen;
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSave);
        // Saves whether or not needSave is set. saveIA can still return -2 without storing an
        // untouched new report, and the success toast is shown in both cases.
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIA();
                Toast.makeText(IAActivity.this, R.string.SaveSuccess, Toast.LENGTH_LONG).show();

            }
        });

        clearButton = (Button) findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirming "Yes" action is attached to the negative button and "No" to the
                // positive one.
                new AlertDialog.Builder(IAActivity.this).setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)
                        .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each checkpoint's state, cause description, comment and images
                                // are blanked in memory. Nothing is stored until saveIA runs,
                                // which needSave makes happen on back.
                                for (int i = 0; i < checkpointList.size(); i++) {
                                    Checkpoint cp = checkpointList.get(i);
                                    cp.setCheckpoint(0);
                                    cp.setDesc(null);
                                    cp.setComment(null);
                                    cp.setImagePath(null);
                                    checkpointList.remove(i);
                                    checkpointList.add(i, cp);
                                }

                                // A new adapter and a new measured height are needed because row
                                // heights change once the comment and image icons disappear.
                                slowAdapter = new SlowAdapter(checkpointList);
                                listView.setAdapter(slowAdapter);
                                setListSize();
                                needSave = true;
                            }
                        })
                        .setPositiveButton(no.melnebex.mellorautils.R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

            }
        });

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);

        // The help button is made visible only when the report has a non-empty comment to show.
        if (ia.getComment() != null && ia.getComment().length() > 0) {
            helpButton.setVisibility(View.VISIBLE);
        }

        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // WebActivity renders the report comment as HTML, the same text that goes into the
                // version banner.
                Intent i = new Intent(IAActivity.this, WebActivity.class);
                i.putExtra("html", ia.getComment());
                startActivity(i);
            }
        });

        editTextDate = (EditText) findViewById(R.id.editTextDate);
        // TYPE_NULL keeps the soft keyboard away, so the date changes only through the picker
        // dialog.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog(editTextDate);

                // Marked dirty when the picker opens, even if it is then cancelled.
                needSave = true;
            }
        });

        editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
        editTextName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is marked dirty on tap; saveIA reads the current text when it runs.
                needSave = true;
            }
        });
        editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
        editTextParti.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
            }
        });

        // A View keeps a single click listener, so this one replaces the listener above. Tapping
        // the participants field opens LargeTextActivity, and the edited text returns under
        // GET_LARGETEXT1.
        editTextParti.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(IAActivity.this, LargeTextActivity.class);
                i.putExtra("title", getResources().getString(R.string.IA15));
                i.putExtra("value", editTextParti.getText().toString());
                startActivityForResult(i, GET_LARGETEXT1);
                needSave = true;
            }
        });

        this.receiverOfEmailSpinner = (Spinner) findViewById(R.id.spinner_receiver);
        // The receiver list and selection come from HSEQReportsUtils with list type 1. A stored
        // report selects its saved setting id, and a new one selects the receiver last kept in
        // PREFERENCE_RECEIVER_IA.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            HSEQReportsUtils.getReceiverList(sph, 1);
            List<String> list = HSEQReportsUtils.getReceiverFullNameList(sph, 1);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    list.toArray(new String[list.size()]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            receiverOfEmailSpinner.setAdapter(adapter);

            // The value stays -1 when no match is found, which leaves the spinner on its first
            // entry.
            int indexOfReceiver = -1;
            if (ia != null && ia.getId() > 0) {
                indexOfReceiver = HSEQReportsUtils.getReceiverIndexBySettingId(ia.getSettingIdReceiver(), sph, 1);
            } else {

                indexOfReceiver = HSEQReportsUtils.getReceiverIndexBySettingId(
                        sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA), sph, 1);
            }
            if (indexOfReceiver > -1) {
                receiverOfEmailSpinner.setSelection(indexOfReceiver);
            }

        } else {
            // With automail off, the receiver row is hidden. The spinner stays in the layout and
            // is still enabled or disabled below.
            findViewById(R.id.ll_receiver).setVisibility(View.GONE);
        }

        editTextCompany = (EditText) findViewById(R.id.editTextProjectName);
        editTextCompany.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
            }
        });
        // locationList and titleList come from the same LOCATION options, so spinner position n
        // maps to locationList entry n. Position 0 means "no location" and stores an empty id.
        final List<HSEQOption> locationList = HSEQReportsUtils.getOptionList(AppConfiguration.LOCATION, sph);
        sp_location = (Spinner) findViewById(R.id.sp_location);

        sp_location.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, choosing position 2 stores the id of locationList.get(2). Returning
                // to position 0 clears the location, which sentEmail then rejects.
                if (position > 0) {
                    ia.setLocation(locationList.get(position).getId());
                } else {
                    ia.setLocation("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The listener is attached before the adapter and selection, so restoring the selection
        // below also runs onItemSelected and writes the same id back into ia.
        List<String> titleList = HSEQReportsUtils.getTitleList(AppConfiguration.LOCATION, sph);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                titleList.toArray(new String[titleList.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_location.setAdapter(adapter);

        int index = -1;
        // A saved location is restored only for a stored report that has one; a new report starts
        // at position 0.
        if (ia != null && ia.getId() > 0 && StringUtils.isEmpty(ia.getLocation()) == false) {
            index = HSEQReportsUtils.getIndexByDbOptionId(AppConfiguration.LOCATION, ia.getLocation(), sph);
        }
        if (index > -1) {
            sp_location.setSelection(index);
        }
        editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
        // While a finger is down on the conclusion box, the cursor moves to the end and the parent
        // is told not to take the touch. This lets the multi-line field scroll its own text;
        // ACTION_UP hands scrolling back to the parent.
        editTextConclusion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.editTextConclusion) {
                    Selection.setSelection(editTextConclusion.getText(), editTextConclusion.getText().length());
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the EditText handle the touch normally, so the click
                // listener below still fires.
                return false;
            }
        });

        // The conclusion is edited full screen in LargeTextActivity and comes back under
        // GET_LARGETEXT2.
        editTextConclusion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(IAActivity.this, LargeTextActivity.class);
                i.putExtra("title", getResources().getString(R.string.Conclusion));
                i.putExtra("value", editTextConclusion.getText().toString());
                startActivityForResult(i, GET_LARGETEXT2);
                needSave = true;
            }
        });

        dateTV = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvDate);
        nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
        companyTV = (TextView) findViewById(R.id.tvProjectName);
        locationTV = (TextView) findViewById(R.id.tvLocation);
        partiTV = (TextView) findViewById(R.id.tvPartiSJA);
        isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
        conclusionTV = (TextView) findViewById(R.id.tvConclusion);
        signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);

        fv1 = (ImageView) findViewById(R.id.signature1);
        fv1.setDrawingCacheEnabled(true);
        fv2 = (ImageView) findViewById(R.id.signature2);
        fv2.setDrawingCacheEnabled(true);

        // Signature views get their screen-based size before any bitmap is loaded into them.
        setSignsSize();

        removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
        removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
        addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
        addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);
        // Removing a signature clears the view and the stored file name; the image file itself is
        // not deleted here.
        removeSign1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                fv1.setImageBitmap(null);
                ia.setSignature1(null);
            }
        });
        removeSign2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                fv2.setImageBitmap(null);
                ia.setSignature2(null);
            }
        });
        // needSave is set before saveIA so that saveIA passes its untouched-new-report check. The
        // report then gets a database id, and that id forms the signature file name.
        addSign1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                saveIA();
                Intent it = new Intent(IAActivity.this, SignActivity.class);
                // For report id 42 the file name is "ai142.jpg". onActivityResult rebuilds the
                // same name on RESULT_OK, so the id must not change while SignActivity is open.
                it.putExtra("signatureName", "ai1" + ia.getId() + ".jpg");
                startActivityForResult(it, SIGNATURE1);
            }
        });

        addSign2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                saveIA();
                Intent it = new Intent(IAActivity.this, SignActivity.class);
                it.putExtra("signatureName", "ai2" + ia.getId() + ".jpg");
                startActivityForResult(it, SIGNATURE2);
            }
        });

        hideKeyboard();

        // A new report (id 0) is prefilled from settings. The name is SETTING1 and SETTING2 joined
        // by a space, for example "A" and "B" give "A B"; the company is SETTING3; the date is
        // today's date.
        if (ia.getId() == 0) {
            String settingName1 = sph.getValue(SharedPreferencesHelper.SETTING1);
            String settingName2 = sph.getValue(SharedPreferencesHelper.SETTING2);
            ia.setName(settingName1 + " " + settingName2);
            editTextName.setText(ia.getName());

            String settingCompany = sph.getValue(SharedPreferencesHelper.SETTING3);
            ia.setCompany(settingCompany);
            editTextCompany.setText(settingCompany);

            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            SimpleDateFormat sdf_test;

            // The initial date uses MM/dd/yyyy or dd.MM.yyyy depending on the build flag. Dates
            // picked later are formatted by Utils.formatDate.
            if (AppConfiguration.USA_DATEFORMAT) {
                sdf_test = new SimpleDateFormat("MM/dd/yyyy");
            } else {
                sdf_test = new SimpleDateFormat("dd.MM.yyyy");
            }
            editTextDate.setText(sdf_test.format(new Date()));

        } else {
            // A stored report shows its saved values. The text fields are refilled from ia rather
            // than kept from earlier view state.
            editTextDate.setText(ia.getDate());
            editTextName.setText(ia.getName());
            editTextParti.setText(ia.getParti());
            editTextCompany.setText(ia.getCompany());
            editTextConclusion.setText(ia.getConclusion());
            if (AppConfiguration.AUTOMAIL_ENABLED) {
                try {

                    // The saved spinner index is applied only when it is within the adapter's
                    // count, and it overrides the selection by setting id made above.
                    if (this.receiverOfEmailSpinner.getAdapter().getCount() > ia.getIndexOfReceiver()) {

                        receiverOfEmailSpinner.setSelection(ia.getIndexOfReceiver());

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Signature names are stored relative to the app files path, so the full path is
            // rebuilt for each file.
            String picPath = CommonUtil.getFilesPath(this);

            if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {

                String file1 = picPath + ia.getSignature1();
                File f1 = new File(file1);
                try {

                    // File.toURL and openStream read the local file. A missing or unreadable file
                    // is only logged, and the view stays empty.
                    URL u1 = f1.toURL();
                    fv1.setImageBitmap(BitmapFactory.decodeStream(u1.openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

            if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                String file2 = picPath + ia.getSignature2();
                File f2 = new File(file2);

                try {

                    URL u = f2.toURL();
                    fv2.setImageBitmap(BitmapFactory.decodeStream(u.openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

        }
        sendButton = (Button) findViewById(R.id.buttonSend);
        // A report that cannot be edited turns Send into Copy, hides Save and Clear, and disables
        // every input. The editable branch sets each of these back, which matters when initView
        // runs again after a copy.
        if (!ia.canEdit()) {
            sendButton.setText(R.string.copy);
            clearButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editTextDate.setEnabled(false);
            editTextName.setEnabled(false);
            editTextParti.setEnabled(false);
            editTextCompany.setEnabled(false);
            sp_location.setEnabled(false);
            editTextConclusion.setEnabled(false);
            receiverOfEmailSpinner.setEnabled(false);
            removeSign1.setEnabled(false);
            removeSign2.setEnabled(false);
            addSign1.setEnabled(false);
            addSign2.setEnabled(false);
        } else {
            sendButton.setText(R.string.send);
            clearButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            editTextDate.setEnabled(true);
            editTextName.setEnabled(true);
            editTextParti.setEnabled(true);
            editTextCompany.setEnabled(true);
            sp_location.setEnabled(true);
            editTextConclusion.setEnabled(true);
            receiverOfEmailSpinner.setEnabled(true);
            removeSign1.setEnabled(true);
            removeSign2.setEnabled(true);
            addSign1.setEnabled(true);
            addSign2.setEnabled(true);
        }

        // In read-only mode Send makes an editable copy of the report; otherwise it validates the
        // form and starts sending.
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ia.canEdit()) {
                    // A local dialog, separate from the mProgressDialog field that the send
                    // threads use.
                    final AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(IAActivity.this,
                            getResources().getString(R.string.copy) + "...");
                    mProgressDialog.show();

                    // The copy work runs 500 ms later on the main thread, which gives the progress
                    // dialog time to appear first.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Id 0, upload -1 and complete 0 make the copy a new, unsent,
                            // unfinished report; upload -1 makes sendData post it as new the next
                            // time it is sent.
                            ia.setId(0);

                            ia.setUpload(-1);
                            ia.setComplete(0);
                            // strip the "$$$" upload marker so the copy is uploaded again
                            if (!StringUtils.isEmpty(ia.getSignature1())) {
                                ia.setSignature1(ia.getSignature1().replace("$$$", ""));
                            }
                            if (!StringUtils.isEmpty(ia.getSignature2())) {
                                ia.setSignature2(ia.getSignature2().replace("$$$", ""));
                            }

                            // Marked new before save, so a new record is stored and ia gets its
                            // new id.
                            ia.setTransient(true);
                            ia.save();
                            // Each checkpoint is pointed at the new report id and saved as a new
                            // record too, so the original report's checkpoints stay as they were.
                            if (checkpointList != null) {
                                for (int i = 0; i < checkpointList.size(); i++) {
                                    Checkpoint cp = checkpointList.get(i);
                                    cp.setAi_id(ia.getId());
                                    if (!StringUtils.isEmpty(cp.getImagePath())) {
                                        cp.setImagePath(cp.getImagePath().replace("$$$", ""));
                                    }
                                    cp.setTransient(true);
                                    cp.save();
                                }
                            }

                            // Rebuilds the screen from the copied report, including its editable
                            // state and the checkpoint list loaded under the new id.
                            initView();
                            mProgressDialog.dismiss();

                        }
                    }, 500);

                } else {

                    // Editable reports go through validation, which leads on to the send type
                    // choice.
                    sentEmail();
                }
            }

        });

        // Assigned before updateCheckpointList, which sets its adapter and height.
        listView = (ListView) findViewById(R.id.ListView);

        updateCheckpointList();

        // Reopening a report whose record was posted (upload 1) but whose file uploads failed
        // retries the upload straight away. sendData skips the record post because upload is not
        // below 0, and it skips any file already marked "$$$".
        if (ia.getUpload() == 1 && ia.getAttr2() != null) {
            if (ia.getAttr2().equals("failed")) {
                sendReportToHseqreports();
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fills checkpointList for the current report and rebuilds the adapter and list height.
     */
    private void updateCheckpointList() {
        checkpointList.clear();
        // A new report copies the template checkpoints in template order. Each copy gets a 1-based
        // sort value and ai_id 0 until saveIA assigns the real report id.
        if (ia.getId() == 0) {

            for (int i = 0; i < iaEditor.getCheckpoints().size(); i++) {
                IACheckpoint cp = iaEditor.getCheckpoints().get(i);
                Checkpoint cp1 = new Checkpoint();
                cp1.setAi_id(ia.getId());
                cp1.setKind(cp.getKind());
                cp1.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getValue());
                cp1.setDbId(cp.getId());
                cp1.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(this, cp.getTexts()).getTooltip());
                // The first template checkpoint gets sort 1. saveIA later rewrites sort as the
                // 0-based list index, so the same item then has sort 0.
                cp1.setSort(i + 1);
                checkpointList.add(cp1);
            }

        } else {

            // A stored report loads its checkpoints by report id in sort order, which replaces the
            // list object.
            checkpointList = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());

            // Each visited entry is marked as stored and put back at its index only when it has an
            // id above 0.
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint c = checkpointList.get(i);
                c.setTransient(false);
                checkpointList.remove(i);
                if (c != null && c.getId() > 0) {
                    checkpointList.add(i, c);
                }

            }
            ia.setTransient(false);
        }

        // A new adapter is required because checkpointList may now be a different object.
        slowAdapter = new SlowAdapter(checkpointList);
        listView.setAdapter(slowAdapter);

        setListSize();
    }

    /**
     * Sets the ListView height to the sum of every row's measured height plus the dividers, so all
     * rows are laid out at once. getView builds a fresh row for each call, which allows measuring
     * without a recycled view.
     */
    private void setListSize() {
        int totalHeight = 0;

        for (int i = 0; i < checkpointList.size(); i++) {
            View listItem = slowAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, three rows of 120 px with 2 px dividers give 360 + 2 × 2 = 364 px.
        params.height = totalHeight + (listView.getDividerHeight() * (checkpointList.size() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Assigned in initView and used by updateCheckpointList, setListSize and the result handler.
     */
    private ListView listView;

    /**
     * checks the required fields and checkpoints, then lets the user choose how to send
     */
    private void sentEmail() {

        // Date, name and conclusion must contain more than whitespace, a location must be chosen,
        // and with automail a receiver other than the blank position 0 must be chosen. Any miss
        // shows one generic toast and sends nothing.
        if (editTextDate.getText().toString() == null || editTextDate.getText().toString().trim().length() == 0
                || editTextName.getText().toString() == null || editTextName.getText().toString().trim().length() == 0
                || editTextConclusion.getText().toString() == null || editTextConclusion.getText().toString().trim().length() == 0

                || sp_location.getSelectedItemPosition() == 0

                || (AppConfiguration.AUTOMAIL_ENABLED && receiverOfEmailSpinner.getSelectedItemPosition() == 0)

        ) {
            Toast.makeText(IAActivity.this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
            return;
        }

        // Every checkpoint must report isFinished; the first unfinished one stops the send with
        // its own toast.
        for (Checkpoint cp : checkpointList) {
            if (!cp.isFinished()) {
                Toast.makeText(IAActivity.this, getResources().getString(R.string.empty_ai_message), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The inherited send type choice follows; the send type it records decides whether
        // LoadThread builds a PDF and how mHandler finishes.
        selectSendType();

    }

    /**
     * Runs on the LoadThread worker. It first posts the report record if it has never been posted,
     * then uploads signature and checkpoint images that are not yet marked "$$$". Failures in the
     * record post propagate; failures in file uploads only mark attr2 as "failed".
     */
    private void sendData() throws Exception {

        try {

            // upload below 0 means the record was never posted. saveIA runs first so that the JSON
            // reflects the current form.
            if (ia.getUpload() < 0) {
                saveIA();

                String json = HSEQReportsUtils.getIAJson(ia, checkpointList, this);
                String result = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_ia",
                        json);
                Log.d("submit", result);
                // Any response containing "id" counts as success; otherwise the response body
                // becomes the exception message, and LoadThread turns that into what 0.
                if (result != null && result.contains("id")) {
                    int startIndex = result.lastIndexOf(":");
                    // The server id is taken from after the last ':' up to the final character.
                    // For {"id":57} this yields "57", which is stored in attr1 and used in every
                    // file name below.
                    int id = Integer.parseInt(result.substring(startIndex + 1, result.length() - 1));
                    ia.setAttr1("" + id);
                    ia.setUpload(1);
                    ia.save();
                } else {
                    throw new Exception(result);
                }
            }

            // A local helper is created here rather than using the sph field, for the uid values
            // sent with each upload.
            SharedPreferencesHelper sph = new SharedPreferencesHelper(this);
            String subuid = sph.getValue(SharedPreferencesHelper.USER_SUBUID);
            String uid = AppConfiguration.getUserId(this);

            // Set optimistically and downgraded to "failed" by any upload error. It is stored by
            // the later saves, and the retry check in initView reads it on the next open.
            ia.setAttr2("success");
            if ((ia.getSignature1() != null && ia.getSignature1().length() > 0)
                    || (ia.getSignature2() != null && ia.getSignature2().length() > 0)) {

                // Form fields sent with each signature upload: user ids, the server id from attr1,
                // the report type and the "sign" sub-report.
                List<String[]> parameters = new ArrayList<String[]>();
                parameters.add(new String[] { "uid", uid });
                parameters.add(new String[] { "subuid", subuid });
                parameters.add(new String[] { "id", ia.getAttr1() });
                parameters.add(new String[] { "report", "ia" });
                parameters.add(new String[] { "sub_report", "sign" });
                String picPath = CommonUtil.getFilesPath(this);
                try {
                    // "$$$" marks files that are already uploaded
                    if (ia.getSignature1() != null && ia.getSignature1().length() > 0
                            && ia.getSignature1().indexOf("$$$") == -1) {

                        // The title change is posted to the main looper because the dialog belongs
                        // to the UI thread and this code runs on the worker.
                        new Handler(getMainLooper()).post(new Runnable() {
                            public void run() {
                                mProgressDialog.setTitle("\ud83c\udf01 " + getResources().getString(R.string.AI_Signature));
                            }
                        });

                        // With attr1 "57" the remote name is "ia_57_sign1.jpg"; the second
                        // signature becomes "ia_57_sign2.jpg".
                        String remoteName = "ia_" + ia.getAttr1() + "_sign1.jpg";
                        String localPath = picPath + ia.getSignature1();
                        File file = new File(localPath);
                        // The whole file is read into memory and sent as the "filename" form part.
                        InputStream fin = new FileInputStream(file);

                        byte[] data = CommonUtil.inputStream2Byte(fin);
                        String fileReturn = new HttpsURLConnectionHelper().uploadFile(data, remoteName, parameters, "filename");
                        Gson gson = new Gson();
                        // The reply is parsed as CheckReturn, and only ret "ok" counts. A null
                        // reply makes trim throw, which the catch below turns into "failed".
                        CheckReturn jsonReturn = gson.fromJson(fileReturn.trim(), CheckReturn.class);
                        if (jsonReturn != null && jsonReturn.getRet() != null && jsonReturn.getRet().equals("ok")) {
                            // Appending "$$$" and storing it means later retries skip this
                            // signature.
                            ia.setSignature1(ia.getSignature1() + "$$$");
                            ia.save();
                        } else {
                            // A failed signature leaves its name unmarked, so the next retry sends
                            // it again.
                            ia.setAttr2("failed");
                            ia.save();
                        }
                    }

                    if (ia.getSignature2() != null && ia.getSignature2().length() > 0
                            && ia.getSignature2().indexOf("$$$") == -1) {

                        new Handler(getMainLooper()).post(new Runnable() {
                            public void run() {
                                mProgressDialog.setTitle("\ud83c\udf01 " + getResources().getString(R.string.AI_SignatureOther));
                            }
                        });

                        String remoteName = "ia_" + ia.getAttr1() + "_sign2.jpg";
                        String localPath = picPath + ia.getSignature2();
                        File file = new File(localPath);
                        InputStream fin = new FileInputStream(file);

                        byte[] data = CommonUtil.inputStream2Byte(fin);
                        String fileReturn = new HttpsURLConnectionHelper().uploadFile(data, remoteName, parameters, "filename");
                        Gson gson = new Gson();
                        CheckReturn jsonReturn = gson.fromJson(fileReturn.trim(), CheckReturn.class);
                        if (jsonReturn != null && jsonReturn.getRet() != null && jsonReturn.getRet().equals("ok")) {

                            ia.setSignature2(ia.getSignature2() + "$$$");
                            ia.save();
                        } else {
                            ia.setAttr2("failed");
                            ia.save();
                        }
                    }

                    // Same form fields as for the signatures, but with sub-report "checkpoint".
                    List<String[]> parameters2 = new ArrayList<String[]>();
                    parameters2.add(new String[] { "uid", uid });
                    parameters2.add(new String[] { "subuid", subuid });
                    parameters2.add(new String[] { "id", "" + ia.getAttr1() });
                    parameters2.add(new String[] { "report", "ia" });
                    parameters2.add(new String[] { "sub_report", "checkpoint" });

                    // A checkpoint's images are kept in one string, with "###" between the local
                    // paths.
                    for (int i = 0; i < checkpointList.size(); i++) {
                        final Checkpoint cp = checkpointList.get(i);
                        if (cp.getImagePath() != null && cp.getImagePath().length() > 0) {
                            String[] images = cp.getImagePath().replaceAll("$$$", "").split("###");

                            for (int j = 0; j < images.length; j++) {
                                final String localImagePath = images[j];

                                if (localImagePath != null && localImagePath.indexOf("$$$") == -1) {

                                    final int index = j;
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            mProgressDialog.setTitle("\ud83c\udf01 " + (index + 1) + ">>" + cp.getTitle());
                                        }
                                    });

                                    // With attr1 "57" and checkpoint dbId 8, the first image is
                                    // "ia_57_checkpoint_8.jpg" and the third (j = 2) is
                                    // "ia_57_checkpoint_8_3.jpg".
                                    String remoteName = "ia_" + ia.getAttr1() + "_checkpoint_" + cp.getDbId() + ".jpg";
                                    if (j > 0) {
                                        remoteName = remoteName.replace(".jpg", "_" + (j + 1) + ".jpg");
                                    }

                                    // The path is used as an absolute file path, unlike the
                                    // signature names, which are joined to the files path.
                                    InputStream fin = new FileInputStream(new File(localImagePath));
                                    byte[] data = CommonUtil.inputStream2Byte(fin);

                                    String fileReturn = new HttpsURLConnectionHelper().uploadFile(data, remoteName, parameters2, "filename");

                                    Gson gson = new Gson();
                                    CheckReturn jsonReturn = gson.fromJson(fileReturn.trim(), CheckReturn.class);
                                    if (jsonReturn != null && jsonReturn.getRet() != null && jsonReturn.getRet().equals("ok")) {
                                        cp.getImagePath().replaceAll(localImagePath,
                                                Matcher.quoteReplacement(localImagePath + "$$$"));
                                        cp.save();
                                    } else {
                                        ia.setAttr2("failed");
                                        ia.save();
                                    }
                                }

                            }
                        }

                    }
                } catch (Exception e) {
                    // Any error among the file uploads, such as a missing file or an unreadable
                    // reply, is logged and marks the report "failed". It does not rethrow, so
                    // LoadThread still reports success.
                    Log.d("upload picture", e.getMessage());
                    ia.setAttr2("failed");
                    ia.save();
                }

            }

        } catch (Exception e) {
            // Wraps and rethrows anything else, such as a failed record post, so LoadThread sends
            // what 0.
            throw new Exception(e);
        }

    }

    /**
     * Starts a send. For a report not yet posted, a missing connection either offers the offline
     * save (when both sync and database sending are on) or shows a no-internet dialog.
     * Already-posted reports skip the connectivity check.
     */
    @Override
    public void sendReportToHseqreports() {
        if (ia.getUpload() < 0) {
            // Offline saving is offered only when both SYNC and SEND_TO_DB are on; the work then
            // runs in LoadOfflineThread instead.
            if (CommonUtil.isConnecting(IAActivity.this) == false && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB == true) {
                offline();
                return;
            }

            else if (CommonUtil.isConnecting(IAActivity.this) == false && AppConfiguration.SEND_TO_DB == true) {
                // Database sending is on but offline sync is not, so the user is told and nothing
                // is saved or sent.
                new AlertDialog.Builder(this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                return;

            }
        }

        // The dialog title depends on whether the report goes to the database, and the dialog
        // cannot be cancelled while the worker runs.
        mProgressDialog = CommonUtil.loadProgressDialog(IAActivity.this,
                getResources().getString(AppConfiguration.SEND_TO_DB ? no.melnebex.mellorautils.R.string.sentingToDatabase : R.string.send));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The upload work runs on a plain worker thread and reports back through mHandler.
        Thread loadThread = new Thread(new LoadThread());
        loadThread.start();
    }

    /**
     * Asks before saving offline; Cancel does nothing, and OK starts the offline worker.
     */
    private void offline() {
        new AlertDialog.Builder(this).setTitle(no.melnebex.mellorautils.R.string.offline_upload_title)
                .setMessage(getResources().getString(no.melnebex.mellorautils.R.string.offline_upload_message))
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadOfflineProgress();
                    }

                }).show();
    }

    /**
     * The offline save gets its own progress dialog with an empty title, stored in the shared
     * field so that mHandler dismisses it.
     */
    private void loadOfflineProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(IAActivity.this, "");
        mProgressDialog.show();

        Thread loadThread = new Thread(new LoadOfflineThread());
        loadThread.start();
    }

    /**
     * Opens a mail chooser with the subject, the plain-text body and the PDF attachment, then
     * closes the activity right after starting the chooser.
     */
    private void sendEmail() {

        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.subject_custom).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME));
        // SETTING5 may hold several addresses separated by ';'. For example "a@x;b@y" becomes two
        // recipients, and an empty setting leaves the recipient blank.
        String sendTo = sph.getValue(SharedPreferencesHelper.SETTING5);
        if (sendTo != null && sendTo.length() > 0) {
            if (sendTo.indexOf(";") > -1) {
                i.putExtra(Intent.EXTRA_EMAIL, sendTo.split(";"));
            } else {
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { sendTo });
            }
        }

        // The body reads values from ia, so it reflects the last saveIA, which both worker threads
        // run before this point.
        i.putExtra(Intent.EXTRA_TEXT, getEmailBody());

        // Points at the PDF that generaterPDF wrote for the mail send types; the file name comes
        // from the current title and date text.
        File file = new File(getFileName());
        ArrayList<Uri> uris = new ArrayList<Uri>();

        uris.add(FileUtils.getUriForFile(this, file));

        if (uris.size() > 0) {
            i.putExtra(Intent.EXTRA_STREAM, uris);
        }
        this.startActivity(Intent.createChooser(i, "Email:"));
        finish();

    }

    /**
     * The web-only send type ends with a success message and returns to the previous screen; every
     * other type goes on to email.
     */
    private void sendMailOrBackToHome() {
        if (getSendType() == SEND_TYPE_WEB) {
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
        } else {
            sendEmail();
        }
    }

    /**
     * Builds the plain-text mail body as "label : value" lines between the header and footer
     * strings. The «APP NAME» placeholder in the footer is replaced with the configured app name.
     */
    private String getEmailBody() {
        StringBuffer xmlData = new StringBuffer();
        xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlData.append("<HSEQ>\n");

        StringBuffer body = new StringBuffer();

        body.append(getResources().getString(R.string.mailHead));
        body.append("\n");

        body.append("\n");

        body.append(getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - "
                + titleTV.getText().toString() + " - " + editTextDate.getText().toString());
        body.append("\n");
        body.append(getResources().getString(R.string.Date));
        body.append(" : ");
        body.append(editTextDate.getText().toString());
        body.append("\n");
        body.append(getResources().getString(R.string.IA12));
        body.append(" : ");
        body.append(ia.getName());
        body.append("\n");
        body.append(getResources().getString(R.string.Company));
        body.append(" : ");
        body.append(ia.getCompany());
        body.append("\n");

        // The site and building lines appear only when both flags are set and the site label view
        // exists.
        if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN && tv_site != null) {
            body.append(tv_site.getText().toString());
            body.append(" : ");
            body.append(spinner_site.getSelectedItem().toString());
            body.append("\n");

            body.append(tv_building.getText().toString());
            body.append(" : ");
            body.append(spinner_builder.getSelectedItem().toString());
            body.append("\n");
        }
        body.append(getResources().getString(R.string.location));
        body.append(" : ");
        // The stored location is an option id, so it is turned back into its display title.
        body.append(HSEQReportsUtils.getValueByDbId(AppConfiguration.LOCATION, ia.getLocation(), sph));
        body.append("\n");
        body.append(getResources().getString(R.string.IA15));
        body.append(" : ");
        body.append(ia.getParti());
        body.append("\n");

        body.append(getResources().getString(R.string.Conclusion));
        body.append(" : ");
        body.append(ia.getConclusion());
        body.append("\n");

        body.append("\n");
        body.append(getResources().getString(R.string.bottomMail).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME));

        return body.toString();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String picPath = CommonUtil.getFilesPath(this);
        // Large text results only update the EditText; ia gets the text on the next saveIA.
        if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
            editTextParti.setText(data.getExtras().get("value").toString());
            return;
        }

        if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
            editTextConclusion.setText(data.getExtras().get("value").toString());
            return;
        }

        // The file name is rebuilt from the current report id exactly as it was passed to
        // SignActivity, and the bitmap is reloaded from disk for display and for the PDF.
        if (requestCode == SIGNATURE1) {
            if (resultCode == RESULT_OK) {
                ia.setSignature1("ai1" + ia.getId() + ".jpg");
                String file1 = picPath + ia.getSignature1();
                File f1 = new File(file1);
                try {

                    URL u1 = f1.toURL();
                    fv1.setImageBitmap(BitmapFactory.decodeStream(u1.openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == SIGNATURE2) {
            if (resultCode == RESULT_OK) {
                ia.setSignature2("ai2" + ia.getId() + ".jpg");
                String file2 = picPath + ia.getSignature2();
                File f2 = new File(file2);

                try {

                    URL u = f2.toURL();
                    fv2.setImageBitmap(BitmapFactory.decodeStream(u.openStream()));
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
                needSave = true;
            }
        } else if (requestCode == CHECKPOINTS) {
            // CheckpointActivity returns its edited copy of the list. It replaces checkpointList,
            // so the adapter and height are rebuilt and the form is marked dirty.
            if (resultCode == RESULT_OK && data.getExtras() != null) {
                if (data.getExtras().get("checkpoints") != null) {
                    checkpointList = ((Checkpoints) data.getExtras().get("checkpoints")).getCheckpoints();
                    slowAdapter = new SlowAdapter(checkpointList);
                    listView.setAdapter(slowAdapter);
                    setListSize();
                    needSave = true;
                }

            }
        }
        // The base class sees every result after the handling above, except the two large-text
        // results, which return early.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * show the popup date select dialog
     * 
     * @param editText
     */
    private void showDateDialog(final EditText editText) {
        // Opens a date picker that starts on today's date rather than the field's current value.
        // The chosen date is written back in the app language's format.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

                // When no language is set, "no" is used for formatting.
                if (language == null || language.length() < 1) {
                    language = "no";
                }

                String month = Utils.months[monthOfYear];
                String tmp = month.substring(0, month.length() - 1);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = calendar.getTime();
                // Utils.formatDate decides the text format, which may differ from the MM/dd/yyyy
                // or dd.MM.yyyy used to prefill new reports.
                editText.setText(Utils.formatDate(language, date));

            }
        }, year, month, day);
        dpd.show();

    }

    /**
     * Sizes both signature views to the screen width minus 16 px and one third of that width in
     * height. Each view is anchored below its own clear button.
     */
    private void setSignsSize() {
        // For example, a 1080 px wide screen gives 1064 × 354, because 1064 / 3 is truncated.
        int width = getResources().getDisplayMetrics().widthPixels - 16;
        int height = width / 3;
        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(width, height);
        lp4.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
        fv1.setLayoutParams(lp4);

        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(width, height);
        lp5.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
        fv2.setLayoutParams(lp5);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = this.getResources().getConfiguration().orientation;
        }
        // Recomputes the signature sizes on rotation, because the screen width changes; this runs
        // only when the activity handles configuration changes itself.
        setSignsSize();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press (repeat count 0) saves an editable, dirty report; default
        // handling then closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (ia.canEdit() && needSave) {
                saveIA();
            }

            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Copies the form into ia, stores it, then stores every checkpoint under the report id and
     * sets the complete flag. It returns the report id, or -2 when nothing is stored.
     */
    private int saveIA() {
        // A new, editable report that has not been touched, with empty participants, company and
        // conclusion, is not stored, so opening and leaving a template creates no record. Name and
        // date are not checked because they are prefilled.
        if (editTextParti.getText().toString().length() == 0 && editTextCompany.getText().toString().length() == 0
                && editTextConclusion.getText().toString().length() == 0 && ia.getId() == 0 && needSave == false && ia.canEdit()) {
            return -2;
        }
        // Cleared before the fields are copied, so a save counts as clean even if a later step
        // throws.
        needSave = false;
        ia.setDate(editTextDate.getText().toString());
        ia.setName(editTextName.getText().toString());
        ia.setParti(editTextParti.getText().toString());
        ia.setCompany(editTextCompany.getText().toString());
        ia.setConclusion(editTextConclusion.getText().toString());

        // The receiver is taken from mailList at the spinner position. Position 0 is the blank
        // placeholder, which stores empty setting id and address.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            if (mailList != null && mailList.size() > 0) {
                ia.setIndexOfReceiver(receiverOfEmailSpinner.getSelectedItemPosition());
                Mails mail = mailList.get(receiverOfEmailSpinner.getSelectedItemPosition());
                ia.setSettingIdReceiver(mail.getSetting_id());
                ia.setEmailAddressReceiver(mail.getEmail());
            }
        }

        // The report is stored first so that a new report has its id before the checkpoints are
        // linked to it.
        ia.save();

        // complete becomes 1 only when ia.isCompleted() is true and no non-header checkpoint is
        // still at state 0.
        boolean allcpSelected = ia.isCompleted();

        // The loop walks backwards and rewrites sort as the 0-based list index, so stored order
        // matches the list order on screen.
        for (int i = checkpointList.size() - 1; i >= 0; i--) {
            Checkpoint cp = checkpointList.get(i);

            if (cp.getCheckpoint() == 0 && allcpSelected && !cp.isHeader()) {
                allcpSelected = false;

            }
            cp.setSort(i);
            cp.setAi_id(ia.getId());
            if (cp.getId() > 0) {
                cp.setTransient(false);
            } else {
                System.out.print("");
            }

            cp.save();
            checkpointList.remove(i);
            checkpointList.add(i, cp);
        }
        // The complete flag is stored in the second save at the end of this method.
        if (allcpSelected) {
            ia.setComplete(1);
        } else {
            ia.setComplete(0);
        }
        ia.setTransient(false);
        ia.save();
        return ia.getId();
    }

    /**
     * Order matters here: sendData may change upload and attr fields, saveIA then stores the form,
     * and the PDF is built last so it reflects the saved values. SEND_TYPE_MAIL and SEND_TYPE_WEBMAIL
     * are the send types that go on to sendEmail, which needs the PDF.
     */
    private class LoadThread implements Runnable {

        @Override
        public void run() {
            Message m = new Message();
            try {
                // Without database sending nothing is posted; the thread only saves, builds the
                // PDF for mail types and still reports what 1.
                if (AppConfiguration.SEND_TO_DB) {
                    sendData();
                }
                saveIA();

                // The PDF is built after saveIA because it reads values from ia; the web-only type
                // needs no attachment.
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }
                m.what = 1;

            } catch (Exception e) {
                // what 0 only closes the progress dialog in mHandler; the report stays as saved so
                // far.
                m.what = 0;
                e.printStackTrace();
            }
            mHandler.sendMessage(m);
        }
    }

    private class LoadOfflineThread implements Runnable {

        @Override
        public void run() {
            // Offline variant: it saves and builds the PDF without any network call, then reports
            // what 2 so that mHandler stores upload 0.
            Message m = new Message();
            try {
                saveIA();

                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }
                m.what = 2;

            } catch (Exception e) {
                // Failures here are not printed; mHandler just closes the dialog.
                m.what = 0;
            }
            mHandler.sendMessage(m);
        }
    }

    /**
     * Writes the report as an A4 PDF to getFileName. The order is a header with title and logo,
     * the info table, one table per checkpoint, the conclusion, the two signatures and the footer.
     * PDF and I/O errors are only logged, and the document is closed afterwards.
     */
    private void generaterPDF() {
        Document document = new Document(PageSize.A4);
        try {
            // Writing to the same title and date path replaces an earlier PDF with that name.
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));

            // The page event stamps a page number at the end of each page.
            writer.setPageEvent(new Watermark());

            // The counter is reset before open so that each PDF numbers its pages from 1.
            pageNumberForPDF = 1;
            document.open();
            // The content width is the page width minus 72 points (36 per side); A4 at 595 points
            // wide gives 523.
            float width = document.getPageSize().getWidth() - 72;

            // Generate the header:
            PdfPTable table1 = new PdfPTable(new float[] { 25, 7 });
            // Header row with two columns in a 25:7 ratio: the title on the left and the logo on
            // the right.
            table1.setTotalWidth(width);
            // fix the absolute width of the table
            table1.setLockedWidth(true);
            Phrase titlePhrase = new Phrase(getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + " - "
                    + titleTV.getText().toString(), new Font(baseBoldFont.getFamily(), (float) 18, baseBoldFont.getStyle()));
            PdfPCell cellTitle = new PdfPCell(titlePhrase);
            cellTitle.setBorder(Rectangle.NO_BORDER);
            cellTitle.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table1.addCell(cellTitle);

            Image logo = null;
            // The logo set in the app settings is used when it loads; any failure falls back to
            // the bundled logo drawable.
            try {
                logo = Image.getInstance(sph.getSettingLogo());
            } catch (Exception e) {
                logo = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
            }

            // The true flag scales the logo to fit its cell.
            PdfPCell cellLogo = new PdfPCell(logo, true);
            cellLogo.setPadding(CELL_PADDING_WIDTH);
            cellLogo.setBorder(Rectangle.NO_BORDER);
            table1.addCell(cellLogo);
            document.add(table1);

            // Two-column info table. The name and participants cells span both columns, so each
            // takes a full row.
            PdfPTable table = new PdfPTable(2);
            table.setTotalWidth(width);
            table.setLockedWidth(true);
            // Header titles
            Phrase date = new Phrase();
            date.add(new Chunk(getResources().getString(R.string.Date).toString() + " : ", boldFont10));
            date.add(new Chunk(ia.getDate(), font10));
            PdfPCell cell1 = new PdfPCell(date);
            cell1.setPadding(CELL_PADDING_WIDTH);

            table.addCell(cell1);

            Phrase sja = new Phrase();
            sja.add(new Chunk(getResources().getString(R.string.IA12).toString() + " : ", boldFont10));
            sja.add(new Chunk(ia.getName(), font10));
            PdfPCell sjaCell = new PdfPCell(sja);
            sjaCell.setColspan(2);
            sjaCell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(sjaCell);

            Phrase company = new Phrase();
            company.add(new Chunk(getResources().getString(R.string.Company).toString() + " : ", boldFont10));
            company.add(new Chunk(ia.getCompany(), font10));
            PdfPCell companyCell = new PdfPCell(company);
            companyCell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(companyCell);

            // Site and building cells use the same condition as the mail body, so the PDF and the
            // mail show the same fields.
            if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN && tv_site != null) {

                Phrase tv_site1 = new Phrase();
                tv_site1.add(new Chunk(tv_site.getText().toString() + " : ", boldFont10));
                tv_site1.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));
                PdfPCell tvSite = new PdfPCell(tv_site1);
                tvSite.setPadding(CELL_PADDING_WIDTH);
                table.addCell(tvSite);

                Phrase spinner_builder1 = new Phrase();
                spinner_builder1.add(new Chunk(tv_building.getText().toString() + " : ", boldFont10));
                spinner_builder1.add(new Chunk(spinner_builder.getSelectedItem().toString(), font10));
                PdfPCell spinnerBilder = new PdfPCell(spinner_builder1);
                spinnerBilder.setPadding(CELL_PADDING_WIDTH);
                table.addCell(spinnerBilder);

            }

            Phrase location = new Phrase();
            location.add(new Chunk(getResources().getString(R.string.location).toString() + " : ", boldFont10));
            // The location id is turned into its option title, matching the mail body.
            String optionTitle = HSEQReportsUtils.getValueByDbId(AppConfiguration.LOCATION, ia.getLocation(), sph);
            location.add(new Chunk(optionTitle, font10));

            PdfPCell locationCell = new PdfPCell(location);
            locationCell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(locationCell);
            Phrase parti = new Phrase();
            parti.add(new Chunk(getResources().getString(R.string.IA15).toString() + " : ", boldFont10));
            parti.add(new Chunk(ia.getParti(), font10));
            PdfPCell partiCell = new PdfPCell(parti);
            partiCell.setColspan(2);
            partiCell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(partiCell);

            document.add(table);

            document.add(new Paragraph("  "));

            fontBlue.setColor(harmony.java.awt.Color.BLUE);

            // Walks the checkpoints in list order. Header items become a single bold cell, and
            // every other item becomes a two-column block with its title and chosen state.
            for (int i = 0; i < checkpointList.size(); i++) {
                Checkpoint cp = checkpointList.get(i);
                if (cp.isHeader()) {
                    PdfPTable tableh = new PdfPTable(1);
                    tableh.setTotalWidth(width);
                    tableh.setLockedWidth(true);
                    // Content

                    Phrase title = new Phrase();
                    title.add(new Chunk(cp.getTitle(), boldFont15));
                    PdfPCell cellh = new PdfPCell(title);

                    cellh.setPadding(CELL_PADDING_WIDTH);
                    tableh.addCell(cellh);
                    document.add(tableh);
                    document.add(new Paragraph("  "));
                } else {
                    // State 2 draws the title with boldRedFont10; states 1 to 4 each have their
                    // own selected image.
                    int checkpoint = cp.getCheckpoint();
                    PdfPTable tableCP = new PdfPTable(2);
                    tableCP.setTotalWidth(width);
                    tableCP.setLockedWidth(true);
                    // Content

                    Phrase title = new Phrase();
                    title.add(new Chunk(cp.getTitle(), checkpoint == 2 ? boldRedFont10 : boldFont10));
                    PdfPCell cell = new PdfPCell(title);

                    cell.setPadding(CELL_PADDING_WIDTH);

                    tableCP.addCell(cell);
                    // Nested eight-column table: a blank cell, the state image, then six spanned
                    // empty cells, so the image takes one eighth of the half-width column.
                    PdfPTable checkList = new PdfPTable(8);

                    checkList.setTotalWidth(width / 2);
                    checkList.setLockedWidth(true);

                    Phrase emptyTitle = new Phrase();
                    emptyTitle.add(new Chunk(" ", boldFont10));
                    PdfPCell cell4 = new PdfPCell(emptyTitle);
                    cell4.setColspan(1);
                    cell4.setPadding(CELL_PADDING_WIDTH);
                    cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell4.setBorder(Rectangle.NO_BORDER);
                    checkList.addCell(cell4);

                    PdfPCell cell5;
                    if (checkpoint == 1) {
                        Image yes = Image.getInstance(getImageStream(getResources(), R.drawable.yes_selected).toByteArray());
                        cell5 = new PdfPCell(yes, true);
                    } else if (checkpoint == 2) {
                        Image no = Image.getInstance(getImageStream(getResources(), R.drawable.no_selected).toByteArray());
                        cell5 = new PdfPCell(no, true);
                    } else if (checkpoint == 3) {
                        Image na = Image.getInstance(getImageStream(getResources(), R.drawable.na_selected).toByteArray());
                        cell5 = new PdfPCell(na, true);

                    } else if (checkpoint == 4) {
                        Image na = Image.getInstance(getImageStream(getResources(), R.drawable.yesno_selected).toByteArray());
                        cell5 = new PdfPCell(na, true);

                    } else {
                        // State 0, or any other value, shows no image.
                        cell5 = new PdfPCell(new Phrase(""));
                    }

                    cell5.setBorder(Rectangle.NO_BORDER);
                    checkList.addCell(cell5);
                    PdfPCell cell6 = new PdfPCell(new Phrase(""));
                    cell6.setColspan(6);
                    cell6.setBorder(Rectangle.NO_BORDER);
                    checkList.addCell(cell6);

                    tableCP.addCell(checkList);

                    // The cause description is printed only for state 2, and only when it is not
                    // empty.
                    if (cp.getDesc() != null && cp.getDesc().length() > 0 && checkpoint == 2) {
                        Phrase commentTitle = new Phrase();
                        commentTitle.add(new Chunk(getResources().getString(R.string.AI_Desc_Cause).toString(),
                                checkpoint == 2 ? boldRedFont10 : boldFont10));
                        PdfPCell commentCell = new PdfPCell(commentTitle);

                        commentCell.setPadding(CELL_PADDING_WIDTH);

                        tableCP.addCell(commentCell);
                        Phrase comment = new Phrase();
                        comment.add(new Chunk(cp.getDesc(), checkpoint == 2 ? fontRed : font10));

                        PdfPCell commntCell = new PdfPCell(comment);
                        commntCell.setPadding(CELL_PADDING_WIDTH);
                        tableCP.addCell(commntCell);
                    }
                    // The comment row is printed when a comment exists, and also for every state 2
                    // item, where an empty comment prints as a blank cell.
                    if ((cp.getComment() != null && cp.getComment().length() > 0) || checkpoint == 2) {
                        Phrase commentTitle = new Phrase();
                        commentTitle.add(new Chunk(getResources().getString(R.string.Comments).toString(),
                                checkpoint == 2 ? boldRedFont10 : boldFont10));
                        PdfPCell commentCell = new PdfPCell(commentTitle);

                        commentCell.setPadding(CELL_PADDING_WIDTH);
                        tableCP.addCell(commentCell);
                        Phrase comment = new Phrase();
                        comment.add(new Chunk(cp.getComment() == null ? "" : cp.getComment(), checkpoint == 2 ? fontRed : font10));
                        PdfPCell commntCell = new PdfPCell(comment);
                        commntCell.setPadding(CELL_PADDING_WIDTH);
                        tableCP.addCell(commntCell);
                    }
                    // Each stored image path gets its own row spanning both columns.
                    if (cp.getImagePath() != null && cp.getImagePath().length() > 0) {

                        String[] images = cp.getImagePath().replaceAll("$$$", "").split("###");

                        for (int j = 0; j < images.length; j++) {

                            Image image = Image.getInstance(images[j]);
                            PdfPCell commntCell = new PdfPCell(image, true);
                            commntCell.setPadding(CELL_PADDING_WIDTH);

                            commntCell.setColspan(2);
                            commntCell.setVerticalAlignment(Element.ALIGN_CENTER);
                            // Side padding of a quarter width minus the cell padding keeps each
                            // image to the middle half. With width 523, s is 130.75 and each side
                            // gets 121.75.
                            float s = width / 4;
                            commntCell.setPaddingLeft(s - CELL_PADDING_WIDTH);
                            commntCell.setPaddingRight(s - CELL_PADDING_WIDTH);

                            tableCP.addCell(commntCell);

                        }

                    }

                    document.add(tableCP);
                    document.add(new Paragraph("  "));
                }

            }

            document.add(new Paragraph("  "));

            // Single-cell conclusion table, with the label and text separated by a blank line.
            PdfPTable conclusionTable = new PdfPTable(1);
            conclusionTable.setTotalWidth(width);
            conclusionTable.setLockedWidth(true);
            // title
            Phrase conclusion = new Phrase();
            conclusion.add(new Chunk(getResources().getString(R.string.Conclusion).toString() + " : ", boldFont10));
            conclusion.add(new Chunk("\n\n"));
            conclusion.add(new Chunk(ia.getConclusion(), font10));
            PdfPCell conclusionCell = new PdfPCell(conclusion);
            conclusionCell.setPadding(CELL_PADDING_WIDTH);
            conclusionTable.addCell(conclusionCell);

            document.add(conclusionTable);

            // Two equal columns: a row of signature titles, then a row of signature images.
            PdfPTable tableFV = new PdfPTable(new float[] { 15, 15 });
            tableFV.setTotalWidth(width);
            tableFV.setLockedWidth(true);

            Phrase fv1Title = new Phrase();
            fv1Title.add(new Chunk(getResources().getString(R.string.AI_Signature).toString(), font10));
            PdfPCell fv1titleCell = new PdfPCell(fv1Title);
            fv1titleCell.setPadding(CELL_PADDING_WIDTH);
            fv1titleCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            fv1titleCell.setBorder(Rectangle.NO_BORDER);
            tableFV.addCell(fv1titleCell);

            Phrase fv2Title = new Phrase();
            fv2Title.add(new Chunk(getResources().getString(R.string.AI_SignatureOther).toString(), font10));
            PdfPCell fv2titleCell = new PdfPCell(fv2Title);
            fv2titleCell.setPadding(CELL_PADDING_WIDTH);
            fv2titleCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            fv2titleCell.setBorder(Rectangle.NO_BORDER);
            tableFV.addCell(fv2titleCell);

            ByteArrayOutputStream signature1 = new ByteArrayOutputStream();
            // The first signature is taken from the view's bitmap; an empty view falls back to the
            // blank drawable.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) fv1.getDrawable();
            Bitmap bitmap = bitmapDrawable != null && bitmapDrawable.getBitmap() != null ? bitmapDrawable.getBitmap()
                    : BitmapFactory.decodeResource(getResources(), R.drawable.empty);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, signature1);
            Image fv1Bmp = Image.getInstance(signature1.toByteArray());

            PdfPCell signature1Cell = new PdfPCell(fv1Bmp, true);
            signature1Cell.setPadding(CELL_PADDING_WIDTH);
            signature1Cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            signature1Cell.setBorder(Rectangle.NO_BORDER);
            tableFV.addCell(signature1Cell);

            // The second signature uses the view's bitmap when a file name is set; otherwise a
            // blank image fills the cell so the row keeps two cells.
            if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                ByteArrayOutputStream signature2 = new ByteArrayOutputStream();
                BitmapDrawable bitmapDrawable2 = (BitmapDrawable) fv2.getDrawable();
                Bitmap bitmap2 = bitmapDrawable2.getBitmap();
                bitmap2.compress(Bitmap.CompressFormat.PNG, 100, signature2);
                Image fv1Bmp2 = Image.getInstance(signature2.toByteArray());

                PdfPCell signature2Cell = new PdfPCell(fv1Bmp2, true);
                signature2Cell.setPadding(CELL_PADDING_WIDTH);
                signature2Cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                signature2Cell.setBorder(Rectangle.NO_BORDER);
                tableFV.addCell(signature2Cell);
            } else {
                Image fv1Bmp2 = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
                PdfPCell fv1IsCell = new PdfPCell(fv1Bmp2, true);
                fv1IsCell.setPadding(CELL_PADDING_WIDTH);
                fv1IsCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                fv1IsCell.setBorder(Rectangle.NO_BORDER);
                tableFV.addCell(fv1IsCell);
            }

            document.add(tableFV);
            document.add(new Paragraph("  "));
            document.add(new Paragraph("  "));

            // Footer text in 8-point type, with the «APP NAME» placeholder replaced.
            Paragraph bottom = new Paragraph(
                    getResources().getString(R.string.bottomPDF).replace("\u00abAPP NAME\u00bb", AppConfiguration.APP_NAME), font8);

            document.add(bottom);
        } catch (DocumentException de) {
            Log.d("PDF", de.getMessage());
        } catch (IOException e) {
            Log.d("PDF", e.getMessage());
        }

        // Closed after the catches, so the file is finished even when a PDF or I/O error stopped
        // the content early.
        document.close();
    }

    /**
     * Page event used by generaterPDF to stamp the page number.
     */
    class Watermark extends PdfPageEventHelper {

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {

                // Writes the page number under the page content, centred at x 290, y 18 points,
                // near the bottom of an A4 page.
                ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "",
                        boldFont12), 290, 18, 0);
                // Advances the shared counter that generaterPDF resets to 1 before each document.
                pageNumberForPDF += 1;

                Image watermarkImage = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark)
                        .toByteArray());
                float x = watermarkImage.getWidth();
                float left = (int) (document.getPageSize().getWidth() - x) / 2;

                watermarkImage.setAbsolutePosition(left, 500);
                watermarkImage.setAlignment(Image.ALIGN_CENTER);

                Image watermarkImage2 = Image.getInstance(getImageStream(getResources(), no.melnebex.mellorautils.R.drawable.logo_watermark)
                        .toByteArray());
                watermarkImage2.setAbsolutePosition(left, 200);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * All PDF fonts come from a 12-point Times-Roman base. The bold variants are 15, 12 and 10
     * points, and the plain ones are 10 and 8 points.
     */
    private static final Font baseFont = FontFactory.getFont("Times-Roman", 12, Font.NORMAL);

    private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);

    static final Font boldFont15 = new Font(baseBoldFont.getFamily(), 15, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());

    static final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font fontBlue = new Font(baseFont.getFamily(), 10, baseFont.getStyle());

    static final Font fontRed = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());

    /**
     * Decodes a drawable resource and re-encodes it as PNG, whose quality argument has no effect.
     * The PDF library then reads the bytes as an Image.
     */
    private static ByteArrayOutputStream getImageStream(Resources resources, int id) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos;
    }

    /**
     * Returns "<files path>/HSEQ Report/IA <filtered title> <date text>.pdf" and creates the
     * folder on first use. The same path is used for writing the PDF and for attaching it to the
     * mail.
     */
    private String getFileName() {
        String rootPath = CommonUtil.getFilesPath(this) + "/HSEQ Report/";

        File f = new File(rootPath);
        if (f.exists() == false) {
            f.mkdirs();
        }

        // Only the title goes through filterFileName; the date text is used as it appears in the
        // field.
        String fileName = "IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + " " + editTextDate.getText().toString()
                + ".pdf";

        return rootPath + fileName;
    }

    private String getXMLFileName() {
        String rootPath = CommonUtil.getFilesPath(this) + "/HSEQ Report/";

        File f = new File(rootPath);
        if (f.exists() == false) {
            f.mkdirs();
        }

        String fileName = "IA " + CommonUtil.filterFileName(titleTV.getText().toString()) + " " + editTextDate.getText().toString()
                + ".xml";

        return rootPath + fileName;
    }

    /**
     * Page counter shared by generaterPDF, which resets it, and Watermark, which prints and
     * advances it.
     */
    private int pageNumberForPDF = 1;

    /**
     * Adapter over the checkpoint list it was built with. A tap on the state button saves that
     * checkpoint at once, and a tap on a row opens CheckpointActivity for that position.
     */
    protected class SlowAdapter extends BaseAdapter {

        private List<Checkpoint> allList = new ArrayList<Checkpoint>();

        /**
         * Keeps the given list object rather than a copy, so edits made through checkpointList
         * show up here while both point at the same list.
         */
        public SlowAdapter(List<Checkpoint> list) {
            this.allList = list;
        }

        private final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return allList.size();
        }

        @Override
        public Object getItem(int position) {
            return allList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Checkpoint checkpoint = allList.get(position);

            // A new row is inflated on every call and convertView is ignored; setListSize depends
            // on this when it measures rows with a null convertView.
            View v = mInflater.inflate(R.layout.list_checkpoint_item_click, parent, false);
            final ViewHolder holder = new ViewHolder();

            holder.title = ((IconTextView) v.findViewById(R.id.title));
            holder.imageButton = (ImageButton) v.findViewById(R.id.checkpoint);
            holder.chevron = (ImageView) v.findViewById(R.id.chevron);
            holder.ll_root = (LinearLayout) v.findViewById(R.id.ll_root);
            v.setTag(holder);

            // Icon markers in braces are drawn as icons by IconTextView: one for a comment and one
            // for images, placed in front of the title.
            StringBuffer icon = new StringBuffer();
            if (!StringUtils.isEmpty(checkpoint.getComment())) {
                icon.append(" {fa-comments-o} ");
            }
            if (!StringUtils.isEmpty(checkpoint.getImagePath())) {
                icon.append(" {fa-file-image-o} ");
            }

            // title is the same buffer as icon, so the checkpoint title is appended after the icon
            // markers.
            StringBuffer title = icon;
            title.append(checkpoint.getTitle());

            holder.title.setText(title.toString());

            holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));

            // A header row shows the help button only when it has a tooltip; other rows show the
            // image for their state.
            if (checkpoint.isHeader()) {
                holder.imageButton.setImageResource(R.drawable.help_button);
                if (checkpoint.getTooltip() != null && checkpoint.getTooltip().length() > 0) {
                    holder.imageButton.setVisibility(View.VISIBLE);
                } else {
                    holder.imageButton.setVisibility(View.GONE);
                }
            } else {
                // State 0 and unknown values show the plain yes image; state 2 also turns the
                // title red.
                if (checkpoint.getCheckpoint() == 0) {
                    holder.imageButton.setImageResource(R.drawable.yes);
                } else if (checkpoint.getCheckpoint() == 1) {
                    holder.imageButton.setImageResource(R.drawable.yes_selected);
                } else if (checkpoint.getCheckpoint() == 2) {
                    holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
                    holder.imageButton.setImageResource(R.drawable.no_selected);
                } else if (checkpoint.getCheckpoint() == 3) {
                    holder.imageButton.setImageResource(R.drawable.na_selected);
                } else if (checkpoint.getCheckpoint() == 4) {
                    holder.imageButton.setImageResource(R.drawable.yesno_selected);
                } else {

                    holder.imageButton.setImageResource(R.drawable.yes);
                }
            }
            // Header rows get the main colour background and white bold 16-point text on two
            // lines, and have no chevron.
            if (checkpoint.isHeader()) {
                holder.chevron.setVisibility(View.GONE);
                holder.title.setTextColor(getResources().getColor(R.color.white));
                holder.ll_root.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(IAActivity.this)));
                holder.title.setTextSize(16);
                holder.title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                holder.title.setLines(2);
            } else {
                holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            }
            holder.imageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // On a header the button opens the tooltip as HTML instead of changing a
                    // state.
                    if (checkpoint.isHeader()) {
                        Intent i = new Intent(IAActivity.this, WebActivity.class);
                        i.putExtra("html", checkpoint.tooltip);
                        startActivity(i);
                        return;
                    }
                    // Read-only reports ignore state taps.
                    if (!ia.canEdit()) {
                        return;
                    }

                    // cycle: unset -> yes -> yes/no -> no -> n/a -> yes
                    holder.title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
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

                    // Each tap stores the checkpoint straight away, with sort set to its row
                    // position and ai_id set to the current report id, and marks the form dirty.
                    checkpoint.setSort(position);
                    checkpoint.setAi_id(ia.getId());
                    if (checkpoint.getId() > 0) {
                        checkpoint.setTransient(false);
                    }
                    checkpoint.save();
                    checkpointList.remove(position);
                    checkpointList.add(position, checkpoint);
                    needSave = true;
                }
            });

            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkpoint.isHeader()) {
                        return;
                    }
                    // saveIA runs first so that the report has an id before the checkpoint screen
                    // opens. CheckpointActivity receives the whole list with the tapped position,
                    // the report, the template, the date and the title.
                    saveIA();
                    Intent it = new Intent(IAActivity.this, CheckpointActivity.class);
                    it.putExtra("checkpoints", new Checkpoints(checkpointList, position));
                    it.putExtra("ai", ia);
                    it.putExtra("iaEditor", iaEditor);
                    it.putExtra("date", editTextDate.getText().toString());
                    it.putExtra("title", titleTV.getText().toString());
                    startActivityForResult(it, CHECKPOINTS);

                }
            });

            return v;
        }

        private class ViewHolder {
            IconTextView title;
            ImageButton imageButton;
            ImageView chevron;
            LinearLayout ll_root;
        }

    }

}
