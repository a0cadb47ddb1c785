/*
 * Edits one risk-assessment report, which is an SJA object flagged with setQRA. The report has
 * header text fields, a yes/no total-acceptance choice, two signature images and a reorderable
 * list of Risk rows read from the local database. saveSJA copies the form into the shared sja
 * object and persists it. It runs before leaving the screen, before any sub-screen that needs the
 * report id, and at the start of every send. Sending starts in sentEmail, which validates the form
 * and then calls selectSendType. sendReportToHseqreports then starts LoadThread or
 * LoadOfflineThread on a worker thread. That thread may build the PDF with generaterPDF and post
 * to the server with sendData, and it reports back to mHandler on the main thread with a message
 * code (1, 2 or 0) that decides the next step.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.RiskDragSortCursorAdapter;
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

import no.melnebex.BaseReportActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * Relies on the base activity for the sph preferences helper, the send-type constants and
 * getSendType/setSendType, setupLargeTextField and getImageStream.
 */
public class QRAActivity extends BaseReportActivity {

    private Button editButton, pushButton, sendButton;
    /**
     * True while the scrolling form section is visible. The push button flips it after it has
     * swapped the section's visibility and its own position.
     */
    private boolean isOpen = true;
    private ImageView fv1, fv2;
    private ImageButton removeSign1, removeSign2, addSign1, addSign2;
    private RadioGroup radioGroup;
    private RadioButton radioButtonYes, radioButtonNo;
    private ScrollView mainSection;
    /**
     * The report being edited. It comes from the "sja" extra, or onCreate creates it for a new
     * report, so it is non-null once onCreate has finished.
     */
    private SJA sja;

    private EditText editTextDate, editTextName, editTextParti, editTextProjectName, editTextConclusion,
            etComments;
    /**
     * Request codes for SignActivity. They share one int space with GET_LARGETEXT* (11 to 13) and
     * ADD_OR_UPDATE_SUBTASKLIST (3), so every value must stay distinct for onActivityResult to
     * route results.
     */
    public static final int SIGNATURE1 = 1, SIGNATURE2 = 2;

    /**
     * List edit mode. While true, MAdapter shows remove buttons and drag handles, and tapping a
     * row does not open the sub-task screen.
     */
    private boolean isEdit = false;
    private Spinner spinner_site, spinner_builder;
    private TextView tv_site, tv_building;

    /**
     * Request codes for the large-text editor set up by setupLargeTextField. The edited text comes
     * back in the "value" extra.
     */
    private final int GET_LARGETEXT1 = 11, GET_LARGETEXT2 = 12, GET_LARGETEXT_COMMENTS = 13;
    /**
     * Padding, in PDF points, applied to nearly every table cell that generaterPDF builds.
     */
    private static int CELL_PADDING_WIDTH = 9;
    /**
     * Set by any user interaction. It lets saveSJA store a new report even while its optional text
     * fields are still empty, and each saving pass clears it again.
     */
    private boolean needSave = false;
    /**
     * Both the adapter and the list view are rebuilt by updateRiskList on every call, so they stay
     * null until the report has a database id.
     */
    private RiskDragSortCursorAdapter adapter;
    private DragSortListView dslv;

    public static final int ADD_OR_UPDATE_SUBTASKLIST = 3;

    private ASImageButton addSubTaskButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout setup and title colouring must come before any findViewById call below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qra_activity);

        setTopColor();
        findViewById(R.id.CenterTitle).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));

        // Reopening an existing report happens when the caller supplies it under the "sja" extra.
        // Otherwise sja stays null here and the new-report branch further down creates it.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("sja") != null) {

            sja = (SJA) getIntent().getExtras().get("sja");
            sja.setTransient(false);

        }

        mainSection = (ScrollView) findViewById(R.id.scroll);

        // The back button stores the form before closing. saveSJA itself skips the write for an
        // untouched new report, so nothing empty gets stored.
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveSJA();

                finish();
            }
        });

        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // New layout params are built on every tap with full width and wrapped height.
                // Collapsing hides the form and pins the button below the Top view; expanding
                // shows the form and centres the button vertically again.
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    layoutParam.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(layoutParam);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(layoutParam);
                }

                isOpen = !isOpen;
            }
        });


        addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
        addSubTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting needSave makes saveSJA store even an empty new report, so the report is
                // persisted before its id is sent as "pid". The "sort" extra is the next 1-based
                // position: with 3 risks loaded it is 4, and it is 1 while riskList has not been
                // loaded yet.
                needSave = true;
                saveSJA();

                Intent intent = new Intent(QRAActivity.this, QRASubTaskActivity.class);
                intent.putExtra("pid", sja.getId());
                intent.putExtra("sort", riskList != null ? (riskList.size() + 1) : 1);
                intent.putExtra("date", editTextDate.getText().toString());
                intent.putExtra("processReference", editTextProjectName.getText().toString());

                startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);
            }
        });

        editButton = (Button) findViewById(R.id.buttonEdit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the button label and the edit flag change here. The redraw requested from
                // the adapter calls MAdapter.getView, which reads isEdit to choose which row
                // controls to show.
                if (isEdit) {
                    editButton.setText(R.string.Edit);
                } else {
                    editButton.setText(R.string.Done);
                }

                if (adapter != null) adapter.notifyDataSetChanged();

                isEdit = !isEdit;

            }
        });

        editTextDate = (EditText) findViewById(R.id.editTextDate);
        editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
        editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
        editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
        etComments = (EditText) findViewById(R.id.etComments);
        editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);




        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be changed through
        // the picker dialog opened on click.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDateDialog(editTextDate);
                needSave = true;

            }
        });

        // These click listeners only mark the form dirty so a later saveSJA does not skip storing
        // a new report.
        editTextName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                needSave = true;
            }
        });

        // Each of these fields opens a large-text editor with its own request code.
        // onActivityResult matches the code to write the returned "value" into the right field.
        setupLargeTextField(editTextParti, getString(R.string.QRA_partecipants), GET_LARGETEXT1);
        setupLargeTextField(etComments, getString(R.string.QRA_comments), GET_LARGETEXT_COMMENTS);
        setupLargeTextField(editTextConclusion, getString(R.string.QRA_conclusion), GET_LARGETEXT2);

        editTextProjectName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                needSave = true;
            }
        });





        radioGroup = (RadioGroup) findViewById(R.id.RadioGroupIsTotal);

        // The answer is stored as 1 for yes and 2 for no. The model's isTotal stays at 0 or below
        // until one is chosen, and sentEmail rejects the report in that state. This listener also
        // fires when onCreate checks a button programmatically, which sets needSave.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                needSave = true;
                switch (checkedId) {

                    case R.id.YesRadioButton:

                        sja.setIsTotal(1);

                        break;
                    case R.id.NoRadioButton:
                        sja.setIsTotal(2);
                        break;
                }
            }
        });

        radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
        radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

        fv1 = (ImageView) findViewById(R.id.signature1);
        fv1.setDrawingCacheEnabled(true);


        fv2 = (ImageView) findViewById(R.id.signature2);
        fv2.setDrawingCacheEnabled(true);

        // Sizes both signature views from the screen width. onConfigurationChanged repeats this
        // after a rotation.
        setSignsSize();
        removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
        removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);

        addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
        addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

        // Clearing a signature drops both the shown bitmap and the stored file name. Once
        // signature 1 is cleared, sentEmail refuses to send until a new one is added.
        removeSign1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                needSave = true;
                fv1.setImageBitmap(null);
                sja.setSignature1(null);
            }
        });
        removeSign2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                needSave = true;

                fv2.setImageBitmap(null);
                sja.setSignature2(null);
            }
        });

        // The report is saved first so its id can go into the file name. For id 42 the name is
        // "sja142.jpg". onActivityResult rebuilds the same name when SignActivity returns
        // RESULT_OK.
        addSign1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                needSave = true;

                saveSJA();

                Intent intent = new Intent(QRAActivity.this,
                        SignActivity.class);
                intent.putExtra("signatureName", "sja1" + sja.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE1);
            }
        });

        // Works like the first signature, with prefix "sja2". For id 42 the name is "sja242.jpg".
        addSign2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                needSave = true;
                saveSJA();
                Intent intent = new Intent(QRAActivity.this,
                        SignActivity.class);
                intent.putExtra("signatureName", "sja2" + sja.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE2);

            }
        });

        hideKeyboard();

        // A new report is marked as QRA. The person name is prefilled as SETTING1 + " " + SETTING2
        // from preferences, and the date is today in either MM/dd/yyyy or dd.MM.yyyy, chosen by
        // AppConfiguration.USA_DATEFORMAT.
        if (sja == null) {

            sja = new SJA();
            sja.setQRA();

            String setting1 = sph.getValue(SharedPreferencesHelper.SETTING1);
            String setting2 = sph.getValue(SharedPreferencesHelper.SETTING2);

            sja.setName(setting1 + " " + setting2);
            editTextName.setText(sja.getName());

            SimpleDateFormat dateFormat = AppConfiguration.USA_DATEFORMAT ? new SimpleDateFormat(
                    "MM/dd/yyyy") : new SimpleDateFormat("dd.MM.yyyy");

            editTextDate.setText(dateFormat.format(new Date()));
        } else {

            // An existing report fills the form from the model. An isTotal value other than 1 or 2
            // leaves both radio buttons unchecked.
            editTextDate.setText(sja.getDate());
            editTextName.setText(sja.getName());
            editTextParti.setText(sja.getParti());
            editTextProjectName.setText(sja.getProjectName());
            etComments.setText(sja.mainTask);
            editTextConclusion.setText(sja.getConclusion());

            if (sja.getIsTotal() == 1) {
                radioButtonYes.setChecked(true);
                radioButtonNo.setChecked(false);
            } else if (sja.getIsTotal() == 2) {
                radioButtonYes.setChecked(false);
                radioButtonNo.setChecked(true);
            }

            // The stored signature file name is appended directly to the files path. For the
            // second signature, path is rebuilt first because the first branch may already have
            // extended it.
            String path = CommonUtil.getFilesPath(this);

            if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
                path += sja.getSignature1();
                File imagePath = new File(path);
                try {
                    URL aURL = imagePath.toURL();
                    // Load failures are only logged, and the view then stays empty. The opened
                    // stream is passed straight to BitmapFactory.
                    InputStream is = aURL.openStream();

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    fv1.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

            if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
                path = CommonUtil.getFilesPath(this);

                path += sja.getSignature2();
                File imagePath = new File(path);
                try {
                    URL aURL = imagePath.toURL();
                    InputStream is = aURL.openStream();

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    fv2.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }

        }

        sendButton = (Button) findViewById(R.id.buttonSend);

        // Sending always goes through sentEmail's validation first.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                sentEmail();

            }
        });

    }

    @Override
    public void onResume() {
        // Reloads the list each time the screen becomes visible. That covers returning from a
        // sub-task opened by a row tap, which is started without a result code.
        super.onResume();

        updateRiskList();
    }

    /**
     * Holds whichever dialog is currently shown while work runs: a ProgressDialog or the one from
     * CommonUtil.loadProgressDialog. mHandler dismisses it for every message.
     */
    private AlertDialog mProgressDialog;

    /**
     * Does nothing until the report has a positive database id, and in that case riskList keeps
     * its previous value, possibly null. Otherwise it rebuilds the adapter, fills a MatrixCursor
     * from riskList and swaps it in.
     */
    private void updateRiskList() {
        if (sja.getId() <= 0) {
            return;
        }

        String[] projection = new String[]{
                "subtask",
                "desc",
                "whichActions",
                "riskValue",
                "newRiskValue"
        };

        int[] toViews = new int[]{
                R.id.title,
                R.id.subtitle,
                R.id.risk1,
                R.id.risk2
        };

        adapter = new MAdapter(this, R.layout.list_risk_item_click, null, projection, toViews, 0);

        dslv = (DragSortListView) findViewById(android.R.id.list);
        dslv.setAdapter(adapter);

        // The "_id" column is what Android cursor adapters expect as the row id. Rows are added in
        // riskList order, so list position i always matches riskList.get(i), which MAdapter relies
        // on.
        MatrixCursor values = new MatrixCursor(new String[]{"_id",
                "subtask",
                "desc",
                "whichActions",
                "riskValue",
                "newRiskValue"
        });

        // Replaces riskList with this report's Risk rows, queried by the report id through
        // executeOrderBySort.
        riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());

        for (Risk risk : riskList) {
            values.newRow()
                    .add(risk.getId())
                    .add(risk.getSubtask())
                    .add(risk.getDesc())
                    .add(risk.getWhichActions())
                    .add(risk.getRiskValue())
                    .add(risk.getNewRiskValue());
        }

        adapter.changeCursor(values);
    }


    private List<Risk> riskList;

    /**
     * Validates the form before sending, and every failed check shows the same empty_message
     * toast. It requires date, name, conclusion and process name; a chosen total answer; signature
     * 1 (signature 2 is optional); at least one risk; and every risk finished. Only then does it
     * call selectSendType.
     */
    private void sentEmail() {

        if (Utils.badReportField(editTextDate) || Utils.badReportField(editTextName)
                || Utils.badReportField(editTextConclusion) || Utils.badReportField(editTextProjectName)) {

            Toast.makeText(this, this.getResources()
                    .getString(R.string.empty_message), Toast.LENGTH_LONG).show();

            return;
        }

        if (sja.isTotal <= 0 || sja.getSignature1() == null
                || sja.getSignature1().equals("")) {

            Toast.makeText(this, this.getResources()
                    .getString(R.string.empty_message), Toast.LENGTH_LONG).show();

            return;
        }

        if (riskList == null || riskList.size() == 0) {

            Toast.makeText(this, this.getResources()
                    .getString(R.string.empty_message), Toast.LENGTH_LONG).show();

            return;
        }

        for (Risk risk : riskList) {
            if (!risk.isFinished()) {
                Toast.makeText(this, this.getResources()
                        .getString(R.string.empty_message), Toast.LENGTH_LONG).show();

                return;
            }
        }

        selectSendType();
    }

    @Override
    public void sendReportToHseqreports() {

        // With no connection while database sending and sync are both enabled, the user is offered
        // an offline store instead.
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
            offline();
            return;
        }

        // With no connection and database sending enabled but sync off, only an error dialog is
        // shown and nothing is saved or sent. When SEND_TO_DB is false the connection is never
        // checked, so the PDF path runs regardless.
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.failToDatabase)
                    .setMessage(R.string.noInternet)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    }).show();

            return;

        } else {

            // The progress text names database sending or plain sending depending on SEND_TO_DB.
            // LoadThread then does the slow work off the main thread.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog
                    .setMessage(getString(AppConfiguration.SEND_TO_DB ? no.melnebex.mellorautils.R.string.sentingToDatabase : R.string.send));
            mProgressDialog.show();

            Thread thread = new Thread(new LoadThread());
            thread.start();
        }
    }

    /**
     * Asks for confirmation before storing the report for later upload. Only OK continues, into
     * loadOfflineProgress; Cancel does nothing.
     */
    private void offline() {
        new AlertDialog.Builder(this)
                .setTitle(no.melnebex.mellorautils.R.string.offline_upload_title)
                .setMessage(
                        this.getResources()
                                .getString(no.melnebex.mellorautils.R.string.offline_upload_message))

                .setNegativeButton(this.getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        })
                .setPositiveButton(this.getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                loadOfflineProgress();

                            }
                        }).show();

    }

    private void loadOfflineProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();

        Thread thread = new Thread(new LoadOfflineThread());
        thread.start();
    }

    /**
     * Stores the report and builds the PDF for the mail send types off the main thread, without
     * any server call. It posts 2 on success and 0 on any exception, and mHandler only dismisses
     * the dialog for 0.
     */
    private class LoadOfflineThread implements Runnable {
        public void run() {
            Message message = new Message();
            try {
                saveSJA();
                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }

                message.what = 2;
            } catch (Exception e) {
                message.what = 0;
            }

            mHandler.sendMessage(message);

        }
    }

    private int pageNumberForPDF=1;
    /**
     * Created as a field of the activity, so it handles messages on the main thread and may touch
     * views and dialogs. Code 1 means sent online: upload is set to 1, then either the email is
     * sent or a success dialog closes the screen. Code 2 means stored offline: upload is set to 0,
     * then the screen closes or the email is sent, and the send type is reset to SEND_TYPE_WEB.
     * Code 0 only closes the dialog.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();

            if (msg.what == 1) {
                sja.setUpload(1);
                saveSJA();

                if (getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
                    sendEmail();
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(QRAActivity.this);

                    b.setTitle(R.string.successToDatabase)
                            .setCancelable(false)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    AlertDialog alert = b.create();
                    alert.show();
                }

            } else if (msg.what == 2) {
                sja.setUpload(0);
                saveSJA();
                if (getSendType() != SEND_TYPE_MAIL && getSendType() != SEND_TYPE_WEBMAIL) {
                    finish();
                } else {
                    sendEmail();
                }
                setSendType(SEND_TYPE_WEB);
            }
        }
    };

    /**
     * Opens an email chooser with the PDF attached and then closes this screen. The subject and
     * footer templates have the "«APP NAME»" placeholder replaced by AppConfiguration.APP_NAME.
     */
    private void sendEmail() {
        final Intent emailIntent = new Intent(
                Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");

        String subject = getResources().getString(
                R.string.subject_custom);
        subject = subject.replace("«APP NAME»",
                AppConfiguration.APP_NAME);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                subject);

        // Recipients come from the SETTING6 preference. Two addresses separated by a semicolon
        // become a two-element EXTRA_EMAIL array, and a single address becomes a one-element
        // array. An empty setting leaves the recipient list unset.
        String receiver = sph
                .getValue(SharedPreferencesHelper.SETTING6);
        if (receiver != null && receiver.length() > 0) {
            if (receiver.indexOf(";") > -1) {
                String[] sendTo = receiver.split(";");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, sendTo);
            } else {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
            }
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT,
                getEmailBody());

        // Attaches the file at the path getFileName builds from the current process-name text.
        // That is the path generaterPDF wrote, as long as that text has not changed in between.
        File file = new File(getFileName());

        Log.d("file", file.getAbsolutePath());

        ArrayList<Uri> uriList = new ArrayList<Uri>();

        Uri path = FileUtils.getUriForFile(this, file);

        uriList.add(path);

        if (uriList.size() > 0)
            emailIntent.putExtra(Intent.EXTRA_STREAM, uriList);
        startActivity(Intent.createChooser(emailIntent, "Email:"));

        finish();
    }

    /**
     * Posts the report as JSON and then uploads any signature images. It takes the new server id
     * from the reply text between the last ':' and the final character, so a reply {"id":57}
     * yields 57. A reply without "id" leaves the id at -1. Errors in the main post or in parsing
     * are rethrown, so LoadThread posts 0.
     */
    private void sendData() throws Exception {
        try {
            HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
            String json = HSEQReportsUtils.getSJAJson(sja, this);

            String data = helper.getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_qra",
                    json);

            Log.d("submit", data);
            int sja_id = -1;
            if (data != null && data.contains("id")) {
                sja_id = Integer.parseInt(data.substring(data.lastIndexOf(":") + 1, data.length() - 1));
            }

            if ((sja.getSignature1() != null && sja.getSignature1().length() > 0) ||
                    (sja.getSignature2() != null && sja.getSignature2().length() > 0)) {
                // Every signature upload sends the same form parameters: user id, server report
                // id, and the "sja" and "sign" report type values.
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"uid", AppConfiguration.getUserId(this)});
                params.add(new String[]{"id", "" + sja_id});
                params.add(new String[]{"report", "sja"});
                params.add(new String[]{"sub_report", "sign"});

                String root = CommonUtil.getFilesPath(this);
                // Signature files are read from the same files path used to display them, and each
                // is sent under a server name such as "qra_57_sign1.jpg". Upload failures are only
                // logged and do not fail the send.
                try {
                    if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
                        String filename = "qra_" + sja_id + "_sign1.jpg";
                        String path = root + sja.getSignature1();
                        byte[] fileData = CommonUtil.inputStream2Byte(new FileInputStream(
                                new File(path)));
                        data = helper.uploadFile(fileData, filename, params, "filename");
                        Log.d("submit", data);
                    }

                    if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
                        String filename = "qra_" + sja_id + "_sign2.jpg";
                        String path = root + sja.getSignature2();
                        byte[] fileData = CommonUtil.inputStream2Byte(new FileInputStream(
                                new File(path)));
                        data = helper.uploadFile(fileData, filename, params, "filename");
                        Log.d("submit", data);
                    }
                } catch (Exception e) {
                    Log.d("upload picture", e.getMessage());
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Builds a plain-text body of "label : value" lines. The date comes from the form field and
     * the rest from the model, which saveSJA has already updated in the send thread.
     */
    private String getEmailBody() {

        StringBuffer body = new StringBuffer();

        body.append(getString(R.string.mailHead)).append("\n").append("\n");
        body.append(getString(R.string.QRATitle)).append("\n");
        body.append(getString(R.string.QRA_date)).append(" : ")
                .append(editTextDate.getText().toString()).append("\n");
        body.append(getString(R.string.QRA_name)).append(" : ").append(sja.getName()).append("\n");

        body.append(getString(R.string.QRA_partecipants)).append(" : ")
                .append(sja.getParti()).append("\n");

        body.append(getString(R.string.QRA_process)).append(" : ")
                .append(sja.getProjectName()).append("\n");

        body.append(getString(R.string.QRA_comments)).append(" : ")
                .append(sja.getMainTask()).append("\n");

        // An isTotal of 2 prints No and any other value prints Yes. sentEmail only lets through
        // values above 0.
        body.append(getString(R.string.QRA_total_risk_acceptable)).append(" : ")
                .append(getString(sja.isTotal == 2 ? no.melnebex.mellorautils.R.string.No : R.string.Yes)).append("\n");

        body.append(getString(R.string.QRA_conclusion)).append(" : ")
                .append(sja.getConclusion()).append("\n")
                .append("\n");


        // The footer is a website line with a link, then the app name, then the bottomMail text
        // with the app name placeholder filled in.
        body.append(getString(R.string.website,
                "&nbsp;<a href=\"www.vendor.example\">" + getString(R.string.company_name) + "</a>&nbsp;"))
                .append("&nbsp;").append(getString(R.string.appname))
                .append("\n").append("\n")
                .append(getResources()
                        .getString(R.string.bottomMail)
                        .replace("«APP NAME»",
                                AppConfiguration.APP_NAME));


        return body.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three large-text results return early, so only the other request codes reach
        // super.onActivityResult. A cancelled result for any code changes nothing here.
        String root = CommonUtil.getFilesPath(this);
        if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
            editTextParti.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
            editTextConclusion.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == GET_LARGETEXT_COMMENTS && resultCode == RESULT_OK) {
            etComments.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == SIGNATURE1) {
            if (resultCode == RESULT_OK) {
                sja.setSignature1("sja1" + sja.getId() + ".jpg");
                String path = root + sja.getSignature1();
                File imagePath = new File(path);
                try {
                    URL aURL = imagePath.toURL();
                    InputStream is = aURL.openStream();

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    fv1.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }
        } else if (requestCode == SIGNATURE2) {
            if (resultCode == RESULT_OK) {
                sja.setSignature2("sja2" + sja.getId() + ".jpg");
                String path = root + sja.getSignature2();
                File imagePath = new File(path);
                try {
                    URL aURL = imagePath.toURL();
                    InputStream is = aURL.openStream();

                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    fv2.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.d("getBitmap", e.getMessage());
                }
            }
        } else if (requestCode == ADD_OR_UPDATE_SUBTASKLIST && resultCode == RESULT_OK) {
            updateRiskList();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The picker always opens on today's date, not on the date already in the field. The chosen
     * date is formatted with Utils.formatDate for the stored language, which falls back to "no"
     * when no language is set.
     */
    private void showDateDialog(final EditText editText) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int cmonth = c.get(Calendar.MONTH);
        int cyear = c.get(Calendar.YEAR);
        DatePickerDialog dialog = new DatePickerDialog(QRAActivity.this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year,
                                          int month, int day) {

                        String sLang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                        if (sLang == null || sLang.length() < 1) {
                            sLang = "no";
                        }

                        // Picker months are 0-based, as Calendar.MONTH is, so year, month and day
                        // are copied over unchanged.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);

                        Date date = cal.getTime();
                        editText.setText(Utils.formatDate(sLang, date));
                    }
                }, cyear, cmonth, c.get(Calendar.DATE));

        dialog.show();

    }

    /**
     * Each signature box is the screen width minus 16 pixels wide and a third of that high, using
     * integer division. A 1080-pixel screen gives 1064 by 354. Each box sits below its clear
     * button.
     */
    private void setSignsSize() {
        int width = getResources().getDisplayMetrics().widthPixels - 16;
        int height = width / 3;
        RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(width, height);
        layoutParam1.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
        fv1.setLayoutParams(layoutParam1);

        RelativeLayout.LayoutParams layoutParam2 = new RelativeLayout.LayoutParams(width, height);
        layoutParam2.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
        fv2.setLayoutParams(layoutParam2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setSignsSize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saves only on the first back key event, not on repeats while the key is held. The
        // default handling that follows then closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            saveSJA();
        }
        return super.onKeyDown(keyCode, event);

    }

    // Returns -2 without saving when nothing has been entered yet for a new report.
    private int saveSJA() {
        // The date and name are left out of this check because a new report has them prefilled.
        // Any other text, an existing id or a pending interaction forces a save.
        if (editTextParti.getText().toString().length() == 0
                && editTextProjectName.getText().toString().length() == 0
                && etComments.getText().toString().length() == 0
                && editTextConclusion.getText().toString().length() == 0
                && sja.getId() == 0 && !needSave) {
            return -2;
        }
        needSave=false;
        // Every form field is copied into the model on each save, so the model reflects the screen
        // at the moment of the call.
        sja.setDate(editTextDate.getText().toString());
        sja.setName(editTextName.getText().toString());
        sja.setParti(editTextParti.getText().toString());
        sja.setProjectName(editTextProjectName.getText().toString());
        sja.setMainTask(etComments.getText().toString());
        sja.setConclusion(editTextConclusion.getText().toString());

        // The completion flag is recomputed from the model's own state on every save, so it is
        // never set by hand.
        sja.setComplete(sja.isCompleted() ? 1 : 0);
        return sja.save();
    }

    /**
     * Fonts are shared statics built once from Times Roman 12. Each variant keeps the family and
     * changes only the size or the bold style.
     */
    private final static Font baseFont = FontFactory.getFont(BaseFont.TIMES_ROMAN, 12, Font.NORMAL);
    private final static Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

    /**
     * Writes an A4 PDF to getFileName, replacing any earlier file, with a Watermark page event
     * attached. DocumentException and IOException are only logged. Any other exception propagates
     * to the calling thread, which then posts 0.
     */
    private void generaterPDF() {

        Document document = new Document(PageSize.A4);
        PdfWriter writer = null;
        try {
            writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));
            writer.setPageEvent(new Watermark());
            pageNumberForPDF = 1;
            document.open();

            // Subtracts 72 points for iText's default 36-point side margins, giving the printable
            // width. For A4 that is about 595 - 72 = 523 points, and every table is locked to it.
            float width = document.getPageSize().getWidth() - 72;


            int smallWidth = 7;
            int bigWidth = 25;
            // The header row splits 25:7 between the title and the logo. On the 523-point width
            // that is about 409 and 114 points.
            PdfPTable top = new PdfPTable(new float[]{bigWidth, smallWidth});
            top.setTotalWidth(width);
            top.setLockedWidth(true);
            Phrase p = new Phrase(getResources().getString(R.string.QRATitle), boldFont22);

            PdfPCell c = new PdfPCell(p);
            c.setBorder(PdfPCell.NO_BORDER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            top.addCell(c);

            Image logo;
            // Uses the logo from the settings when it loads. Any failure falls back to the bundled
            // drawable.
            try {
                logo = Image.getInstance(sph.getSettingLogo());
            } catch (Exception e) {
                logo = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
            }
            c = new PdfPCell(logo, true);
            c.setPadding(CELL_PADDING_WIDTH);
            c.setBorder(PdfPCell.NO_BORDER);
            top.addCell(c);

            document.add(top);


            PdfPTable topInfo = null;

            // In this two-column table, date and company share the first row, while name,
            // participants, process and comments each span both columns.
            topInfo = new PdfPTable(2);
            topInfo.setTotalWidth(width);
            topInfo.setLockedWidth(true);
            Phrase p1 = new Phrase();

            p1.add(new Chunk(getString(R.string.QRA_date).toString() + " : ", boldFont10));
            p1.add(new Chunk(sja.getDate(), font10));

            c = new PdfPCell(p1);
            c.setPadding(CELL_PADDING_WIDTH);

            topInfo.addCell(c);


            p1 = new Phrase();

            p1.add(new Chunk(getString(R.string.Company).toString() + " : ", boldFont10));

            String company = sph.getValue(SharedPreferencesHelper.SETTING3);
            p1.add(new Chunk(company, font10));

            c = new PdfPCell(p1);
            c.setPadding(CELL_PADDING_WIDTH);

            topInfo.addCell(c);

            p1 = new Phrase();
            p1.add(new Chunk(getString(R.string.QRA_name).toString() + " : ", boldFont10));
            p1.add(new Chunk((sja.getName() != null ? sja.getName() : ""), font10));

            c = new PdfPCell(p1);
            c.setColspan(2);
            c.setPadding(CELL_PADDING_WIDTH);
            topInfo.addCell(c);


            p1 = new Phrase();
            p1.add(new Chunk(getString(R.string.QRA_partecipants).toString() + " : ", boldFont10));
            p1.add(new Chunk(sja.getParti() != null ? sja.getParti() : "", font10));
            c = new PdfPCell(p1);
            c.setColspan(2);
            c.setPadding(CELL_PADDING_WIDTH);

            topInfo.addCell(c);





            if (tv_site != null && AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {

                p1 = new Phrase();

                p1.add(new Chunk(tv_site.getText().toString()+ " : ", boldFont10));
                p1.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));

                c = new PdfPCell(p1);

                c.setPadding(CELL_PADDING_WIDTH);
                topInfo.addCell(c);

                p1 = new Phrase();

                p1.add(new Chunk(tv_building.getText().toString() + " : ", boldFont10));
                p1.add(new Chunk(spinner_builder.getSelectedItem().toString(), font10));

                c = new PdfPCell(p1);

                c.setPadding(CELL_PADDING_WIDTH);
                topInfo.addCell(c);

            }

            p1 = new Phrase();
            p1.add(new Chunk(getString(R.string.QRA_process).toString() + " : ", boldFont10));
            p1.add(new Chunk(sja.getProjectName(), font10));
            c = new PdfPCell(p1);
            c.setColspan(2);
            c.setPadding(CELL_PADDING_WIDTH);
            topInfo.addCell(c);


            p1 = new Phrase();
            p1.add(new Chunk(getString(R.string.QRA_comments).toString() + " : ", boldFont10));
            p1.add(new Chunk(sja.getMainTask() != null ? sja.getMainTask() : "", font10));
            c = new PdfPCell(p1);
            c.setColspan(2);
            c.setPadding(CELL_PADDING_WIDTH);
            topInfo.addCell(c);


            document.add(topInfo);
            document.add(new Paragraph("  "));


            // Each risk gets its own two-column table. The subtask name sits on the left, the risk
            // value on the right, and the description spans the full width below them.
            for (int i = 0; i < riskList.size(); i++) {
                Risk risk = riskList.get(i);

                topInfo = new PdfPTable(2);
                topInfo.setTotalWidth(width);
                topInfo.setLockedWidth(true);

                p1 = new Phrase();
                p1.add(new Chunk(getString(R.string.QRA_subtask_process_steps).toString() + " : ", boldFont10));
                p1.add(new Chunk(risk.getSubtask(), font10));

                c = new PdfPCell(p1);
                c.setPadding(CELL_PADDING_WIDTH);

                topInfo.addCell(c);

                // The nested risk-value table has 10 equal columns at half the page width: a
                // 5-column label, a 1-column icon and a 4-column blank. The spans add up to 10, so
                // the row is complete and renders.
                PdfPTable drawInfoTable = new PdfPTable(10);
                float halfWidth = width / 2;
                drawInfoTable.setTotalWidth(halfWidth);
                drawInfoTable.setLockedWidth(true);
                p1 = new Phrase();
                p1.add(new Chunk(getString(R.string.QRA_subtask_risk_value).toString() + " : ",
                        boldFont10));
                c = new PdfPCell(p1);
                c.setColspan(5);
                c.setPadding(CELL_PADDING_WIDTH);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setBorder(PdfPCell.NO_BORDER);
                drawInfoTable.addCell(c);

                // Risk values 1, 2 and 3 map to the green, yellow and red icons. Any other value
                // leaves the icon cell empty.
                switch (risk.getRiskValue()) {
                    case 1:
                        logo = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
                        c = new PdfPCell(logo, true);
                        break;
                    case 2:
                        logo = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
                        c = new PdfPCell(logo, true);
                        break;
                    case 3:
                        logo = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
                        c = new PdfPCell(logo, true);
                        break;
                    default:
                        c = new PdfPCell(new Phrase(""));
                        break;
                }
                c.setBorder(PdfPCell.NO_BORDER);
                drawInfoTable.addCell(c);


                c = new PdfPCell(new Phrase(""));
                c.setColspan(4);
                c.setBorder(PdfPCell.NO_BORDER);
                drawInfoTable.addCell(c);

                topInfo.addCell(drawInfoTable);

                p1 = new Phrase();
                p1.add(new Chunk(getString(R.string.QRA_subtask_describe_potential_risks).toString(), boldFont10));
                p1.add(new Chunk("\n\n"));
                p1.add(new Chunk(risk.getDesc(), font10));
                c = new PdfPCell(p1);

                c.setColspan(2);
                c.setPadding(CELL_PADDING_WIDTH);
                topInfo.addCell(c);

                // Only values 2 and 3 add the preventive actions, the responsible person, the
                // performed flag and the new risk value. The performed flag prints No for 2 and
                // Yes otherwise, and the new value uses the same icon mapping as above.
                if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {
                    p1 = new Phrase();
                    p1.add(new Chunk(getString(R.string.QRA_subtask_preventive_actions), boldFont10));
                    p1.add(new Chunk("\n\n"));

                    p1.add(new Chunk(risk.getWhichActions(), font10));
                    c = new PdfPCell(p1);

                    c.setColspan(2);
                    c.setPadding(CELL_PADDING_WIDTH);
                    topInfo.addCell(c);

                    p1 = new Phrase();
                    p1.add(new Chunk(getString(R.string.sja_subsection_responsible) + ": ", boldFont10));
                    p1.add(new Chunk(risk.attr1, font10));

                    c = new PdfPCell(p1);
                    c.setColspan(2);
                    c.setPadding(CELL_PADDING_WIDTH);
                    topInfo.addCell(c);

                    p1 = new Phrase();
                    p1.add(new Chunk(getString(R.string.QRA_subtask_actions_performed) + " : ",
                            boldFont10));

                    p1.add(new Chunk(risk.getActionPerformed() == 2 ? getString(no.melnebex.mellorautils.R.string.No) : getString(R.string.Yes), font10));

                    c = new PdfPCell(p1);
                    c.setPadding(CELL_PADDING_WIDTH);
                    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    topInfo.addCell(c);

                    drawInfoTable = new PdfPTable(10);
                    drawInfoTable.setTotalWidth(halfWidth);
                    drawInfoTable.setLockedWidth(true);

                    p1 = new Phrase();
                    p1.add(new Chunk(getString(R.string.QRA_subtask_new_risk_value) + " : ",
                            boldFont10));
                    c = new PdfPCell(p1);
                    c.setColspan(5);
                    c.setPadding(CELL_PADDING_WIDTH);
                    c.setBorder(PdfPCell.NO_BORDER);
                    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    drawInfoTable.addCell(c);


                    switch (risk.getNewRiskValue()) {
                        case 1:
                            logo = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
                            c = new PdfPCell(logo, true);
                            break;
                        case 2:
                            logo = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
                            c = new PdfPCell(logo, true);
                            break;
                        case 3:
                            logo = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
                            c = new PdfPCell(logo, true);
                            break;
                        default:
                            c = new PdfPCell(new Phrase(""));
                            break;
                    }
                    c.setBorder(PdfPCell.NO_BORDER);
                    drawInfoTable.addCell(c);


                    c = new PdfPCell(new Phrase(""));
                    c.setColspan(4);
                    c.setBorder(PdfPCell.NO_BORDER);
                    drawInfoTable.addCell(c);

                    topInfo.addCell(drawInfoTable);


                }


                document.add(topInfo);

                document.add(new Paragraph("  "));
            }


            // The closing summary is one column: the total answer (printed as the literal words No
            // for 2 and Yes otherwise) and the conclusion.
            document.add(new Paragraph("  "));

            topInfo = new PdfPTable(1);
            topInfo.setTotalWidth(width);
            topInfo.setLockedWidth(true);
            p1 = new Phrase();
            p1.add(new Chunk(getResources().getString(R.string.IsTotal).toString() + " : ", boldFont10));
            p1.add(new Chunk(sja.getIsTotal() == 2 ? "No" : "Yes", font10));

            c = new PdfPCell(p1);
            c.setPadding(CELL_PADDING_WIDTH);

            topInfo.addCell(c);

            p1 = new Phrase();
            p1.add(new Chunk(getResources().getString(R.string.Conclusion).toString() + " : ", boldFont10));
            p1.add(new Chunk("\n\n"));

            p1.add(new Chunk(sja.getConclusion(), font10));
            c = new PdfPCell(p1);

            c.setPadding(CELL_PADDING_WIDTH);
            topInfo.addCell(c);


            document.add(topInfo);


            // Two equal columns hold the caption row and then the signature row.
            topInfo = new PdfPTable(new float[]{15, 15});
            topInfo.setTotalWidth(width);
            topInfo.setLockedWidth(true);

            p1 = new Phrase();
            p1.add(new Chunk(getResources().getString(R.string.QRASignatrue).toString(), font10));

            c = new PdfPCell(p1);

            c.setPadding(CELL_PADDING_WIDTH);
            c.setHorizontalAlignment(Element.ALIGN_LEFT);
            c.setBorder(PdfPCell.NO_BORDER);
            topInfo.addCell(c);


            p1 = new Phrase();
            p1.add(new Chunk(getResources().getString(R.string.QRASignatrueOther).toString(), font10));

            c = new PdfPCell(p1);

            c.setPadding(CELL_PADDING_WIDTH);
            c.setHorizontalAlignment(Element.ALIGN_LEFT);
            c.setBorder(PdfPCell.NO_BORDER);
            topInfo.addCell(c);



            // Signature 1 is taken from the image view's current bitmap and re-encoded as PNG, not
            // read from its file.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            BitmapDrawable drawable = (BitmapDrawable) fv1.getDrawable();
            drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image logoImageStamp = Image.getInstance(stream.toByteArray());
            c = new PdfPCell(logoImageStamp, true);
            c.setPadding(CELL_PADDING_WIDTH);
            c.setHorizontalAlignment(Element.ALIGN_LEFT);
            c.setBorder(PdfPCell.NO_BORDER);
            topInfo.addCell(c);


            // Without a stored second signature a bundled empty image fills the second cell. That
            // keeps the row at two cells so the table renders it.
            if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {

                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                drawable = (BitmapDrawable) fv2.getDrawable();
                drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream1);
                logoImageStamp = Image.getInstance(stream1.toByteArray());
                c = new PdfPCell(logoImageStamp, true);
                c.setPadding(CELL_PADDING_WIDTH);
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setBorder(PdfPCell.NO_BORDER);
                topInfo.addCell(c);

            } else {
                logoImageStamp = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
                c = new PdfPCell(logoImageStamp, true);
                c.setPadding(CELL_PADDING_WIDTH);
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setBorder(PdfPCell.NO_BORDER);
                topInfo.addCell(c);
            }


            document.add(topInfo);

            document.add(new Paragraph("  "));

            document.add(new Paragraph("  "));

            // A 9-point bold closing paragraph ends the document.
            final Font appNameFont = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
            p1 = new Paragraph(getResources().getString(R.string.pdf9), appNameFont);

            document.add(p1);


        } catch (DocumentException de) {
            Log.d("PDF", de.getMessage());

        } catch (IOException e) {
            Log.d("PDF", e.getMessage());
        }

        document.close();

    }

    /**
     * Stores the report, builds the PDF for the mail send types, and posts to the server when
     * SEND_TO_DB is set. It posts 1 on success and 0 on any exception. The PDF is built before the
     * upload, so a server failure still leaves the file on disk, but code 0 sends no email.
     */
    private class LoadThread implements Runnable {
        public void run() {
            Message message = new Message();
            try {

                saveSJA();

                if (getSendType() == SEND_TYPE_MAIL
                        || getSendType() == SEND_TYPE_WEBMAIL) {
                    generaterPDF();
                }
                if (AppConfiguration.SEND_TO_DB) {
                    sendData();
                }

                message.what = 1;
            } catch (Exception e) {
                message.what = 0;
            }

            mHandler.sendMessage(message);
        }
    }

    /**
     * Binds cursor rows by position, which matches riskList indexes because updateRiskList builds
     * the cursor in list order.
     */
    private class MAdapter extends RiskDragSortCursorAdapter {

        public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);

            mContext = context;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);

            final View click_remove = v.findViewById(R.id.click_remove);
            final View drag_handle = v.findViewById(R.id.drag_handle);

            final View chevronView = v.findViewById(R.id.chevron);
            final View itemCountView = v.findViewById(R.id.itemCount);

            final TextView titleV = (TextView) v.findViewById(R.id.title);
            final TextView subtitleV = (TextView) v.findViewById(R.id.subtitle);


            // The risk is captured when the row is drawn, for styling. The click handler reads
            // riskList again when the tap happens.
            final Risk itemRisk = riskList.get(position);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Outside edit mode a tap opens the sub-task editor with this risk and the
                    // report id. It is started without a result, so onResume refreshes the list on
                    // return.
                    if (!isEdit) {
                        Risk risk = riskList.get(position);

                        Intent intent = new Intent(QRAActivity.this, QRASubTaskActivity.class);
                        intent.putExtra("risk", risk);
                        intent.putExtra("pid", sja.getId());
                        startActivity(intent);
                    }
                }

            });

            // Edit mode shows the remove and drag controls and hides the count badge and chevron.
            // Outside edit mode the badge shows only for unfinished risks.
            if (isEdit) {
                click_remove.setVisibility(View.VISIBLE);
                drag_handle.setVisibility(View.VISIBLE);
                itemCountView.setVisibility(View.GONE);
                chevronView.setVisibility(View.GONE);
                v.setClickable(false);
            } else {
                click_remove.setVisibility(View.GONE);
                drag_handle.setVisibility(View.GONE);
                itemCountView.setVisibility(itemRisk.isFinished() ? View.GONE : View.VISIBLE);
                chevronView.setVisibility(View.VISIBLE);
                v.setClickable(true);
            }

            // Unfinished risks use the app's main colour for title and subtitle, and finished ones
            // use black.
            if (!itemRisk.isFinished()) {
                titleV.setTextColor(Color.parseColor(AppConfiguration.getMainColor(QRAActivity.this)));
                subtitleV.setTextColor(Color.parseColor(AppConfiguration.getMainColor(QRAActivity.this)));
            } else {
                titleV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
                subtitleV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
            }

            click_remove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the negative button deletes and the positive button cancels.
                    new AlertDialog.Builder(QRAActivity.this)

                            .setNegativeButton(R.string.delete,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // isEdit is checked again at confirmation time.
                                            // Deletion removes the adapter row, then the database
                                            // record, then the riskList entry at the same
                                            // position, keeping the list and riskList aligned.
                                            if (isEdit) {
                                                adapter.remove(position);
                                                adapter.notifyDataSetChanged();
                                                Risk obj = riskList.get(position);
                                                obj.delete();

                                                riskList.remove(position);

                                            }
                                        }
                                    }).setPositiveButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();

                }
            });

            return v;
        }

        @Override
        public void drop(int from, int to) {
            super.drop(from, to);

            // Moves the row as the adapter does and rewrites the sort numbers of the rows in
            // between as 1-based indexes, the same scheme the add button uses with size + 1.
            riskList.add(to, riskList.remove(from));
            // Moving a row from index 0 to index 2 renumbers indexes 0, 1 and 2 to sort 1, 2 and 3
            // and saves each one. Rows outside that range keep their sort.
            for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                Risk obj = riskList.get(i);
                obj.setSort(i + 1);
                obj.save();
            }
        }
    }

    /**
     * Builds the PDF path inside the "HSEQ Report" folder under the files path, creating the
     * folder if it is missing. The name is the filtered process name plus " qra.pdf", so reports
     * with the same process name write to and attach the same file.
     */
    private String getFileName() {
        String filename = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
        File dir = new File(filename);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        filename += CommonUtil.filenameFilter(editTextProjectName.getText().toString()) + " qra" + ".pdf";

        return filename;
    }
}
