/*
 * Shows one checkpoint of an inspection at a time from a list passed in the launching intent, and
 * lets the user answer it, comment on it, pick a main cause and attach images, while stepping back
 * and forth through the list. onCreate reads the extras and wires the views. initUI then redraws
 * everything for the current checkpoint, and Pre/Next run it again after switching. Images are
 * held in imagePathList, an in-memory list that ends in an empty "add" tile while below the
 * maximum. saveReport joins that list into the checkpoint's image string, and onActivityResult
 * fills slots from the camera, gallery or photo editor and writes the bitmaps to disk. Leaving
 * through the back button or key saves the current checkpoint when the report is editable and
 * returns the whole list as the result.
 */
package com.melnebex.hseq.ianew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACheckpointType;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QRImageAdapter;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.LCGridView;

public class CheckpointNewActivity extends BaseHSEQActivity implements View.OnClickListener {
    /**
     * Main cause picker, bound to the "main_cause" option list. Position 0 means no cause and
     * clears the checkpoint's desc.
     */
    private Spinner spinner;

    private TextView titleTV;

    private TextView tvComments;

    private TextView tvDesc;

    private TextView checkpointTitleTV;

    /**
     * Position of current in checkpointList. It starts at Checkpoints.getIndex() from the intent
     * and only Pre/Next change it.
     */
    private int index;

    /**
     * List size captured in onCreate, used only for the "(n/total)" counter in the title.
     */
    private int total;

    private ImageButton buttonPre;

    private ImageButton buttonNext;

    private EditText commentET;

    private LCGridView gridView;

    private ImageButton buttonYes;

    private ImageButton buttonYesNo;

    private ImageButton buttonNo;

    private ImageButton buttonNa;

    private LinearLayout linearLayoutCause;

    private LinearLayout linearLayoutComments;

    /**
     * Checkpoints passed in by the caller. back() returns this same list, so edits made to its
     * elements reach the caller.
     */
    private List<Checkpoint> checkpointList;

    private Checkpoints checkpoints;

    /**
     * Checkpoint on screen. Every click, spinner and result handler reads or writes it, and initUI
     * redraws from it.
     */
    private Checkpoint current;

    private int aiType;

    private String iaTitle;

    private String iaDate;

    private Report ia;

    /**
     * Answer style from the editor. "thumb" shows four fixed answer buttons; any other value
     * builds a grid from getValue2(), and taps are mapped for "number" and "yesno".
     */
    private IACheckpointType checkpointType;

    private CheckpointAdapter checkpointAdapter;

    private LCGridView gv_images;

    private ImageButton buttonHelp;

    private Button quickReportsButton;

    private IAEditor iaEditor;

    /**
     * Request codes for startActivityForResult. Each must be distinct because onActivityResult
     * routes purely on these values.
     */
    private final int CAPTURE_IMAGE = 1;

    private final int SELECT_IMAGE = 2;

    private final int PHOTORESOULT = 5;

    private final int EDIT_PHOTO = 6;

    private final int GET_LARGETEXT1 = 11;

    /**
     * Backs gv_images. It is reloaded with imagePathList after every change so the tiles match the
     * list.
     */
    private QRImageAdapter qrImageAdapter;

    /**
     * Image slots of the current checkpoint. At most one "" entry exists, as the last item, and
     * only while the size is below QR_MAX_ENCLOSUREIMAGE_SIZE.
     */
    private List<String> imagePathList = new ArrayList<String>();
    /**
     * Slot tapped in editImage. The camera, gallery and editor results write into this slot, so it
     * must stay unchanged until onActivityResult runs.
     */
    private int currentImageIndex = 0;
    private LinearLayout ll_thumb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ai_checkpoint_activity);

        setTopColor();

        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().get("checkpoints") != null) {
            // Checkpoints carries both the list and the start index, and current is taken from the
            // list at that index, so the index must lie within 0..size-1.
            checkpoints = (Checkpoints) this.getIntent().getExtras().get("checkpoints");
            checkpointList = checkpoints.getCheckpoints();

            index = checkpoints.getIndex();
            total = checkpointList.size();
            current = checkpointList.get(index);
        }
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().get("ai") != null) {
            ia = (Report) this.getIntent().getExtras().get("ai");
        }
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().get("aiType") != null) {
            aiType = (Integer) this.getIntent().getExtras().get("aiType");
        }

        if (this.getIntent().getExtras() != null && this.getIntent().hasExtra("date")) {
            iaDate = this.getIntent().getStringExtra("date");
        }
        if (this.getIntent().getExtras() != null && this.getIntent().hasExtra("title")) {
            iaTitle = this.getIntent().getStringExtra("title");
        }

        if (this.getIntent().getExtras() != null && this.getIntent().hasExtra("iaEditor")) {
            iaEditor = (IAEditor) this.getIntent().getExtras().get("iaEditor");
        }

        // back() runs before finish() so the saved list is set as the result before the activity
        // closes.
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();

                finish();
            }
        });

        titleTV = (TextView) findViewById(R.id.TextViewTitle);
        checkpointTitleTV = (TextView) findViewById(R.id.tvCheckpointTitle);

        tvComments = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvComments);
        tvDesc = (TextView) findViewById(R.id.tvDesc);

        linearLayoutCause = (LinearLayout) findViewById(R.id.LinearLayoutCause);
        linearLayoutComments = (LinearLayout) findViewById(R.id.LinearLayoutComments);

        spinner = (Spinner) findViewById(R.id.spinnerCause);
        // Both lists come from the same "main_cause" key. The spinner shows titleList, but the
        // listener indexes mainCauseList by the same position, so the two must line up entry for
        // entry.
        final List<String> titleList = HSEQReportsUtils.getTitleList("main_cause", sph);
        final List<HSEQOption> mainCauseList = HSEQReportsUtils.getOptionList("main_cause", sph);
        ArrayAdapter<String> adpMainCause = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                titleList.toArray(new String[mainCauseList.size()]));
        adpMainCause.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adpMainCause);

        // Looks up the stored cause id in the option list. A result of -1 leaves the spinner at
        // its default, and initUI later overrides this selection with current.getCpIndex() anyway.
        int cpIndex = 0;
        if (current != null && current.getDesc() != null) {
            cpIndex = HSEQReportsUtils.getRefIndexByDbId(current.getDesc(), sph);
        }
        if (cpIndex > -1) {
            spinner.setSelection(cpIndex);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // Position 0 is the empty choice, so desc becomes null instead of an option id.
                if (position == 0) {
                    current.setDesc(null);
                } else {
                    current.setDesc(mainCauseList.get(position).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        commentET = (EditText) findViewById(R.id.editTextComments);
        // The comment box is edited in LargeTextActivity with the current text preloaded. The text
        // comes back through the GET_LARGETEXT1 branch of onActivityResult.
        commentET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CheckpointNewActivity.this, LargeTextActivity.class);
                intent.putExtra("title", getResources().getString(R.string.Comments));
                intent.putExtra("value", commentET.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT1);
            }
        });

        buttonPre = (ImageButton) findViewById(R.id.ImageButtonPre);
        buttonNext = (ImageButton) findViewById(R.id.ImageButtonNext);
        buttonHelp = (ImageButton) findViewById(R.id.buttonHelp);
        buttonPre.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        buttonHelp.setOnClickListener(this);

        gv_images = (LCGridView) findViewById(R.id.gv_images);
        gv_images.setSelector(new ColorDrawable(Color.TRANSPARENT));
        qrImageAdapter = new QRImageAdapter(this);
        gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editImage(position);
            }
        });
        gv_images.setAdapter(qrImageAdapter);

        quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
        // initUI applies the same flag again for non-header checkpoints after hiding the button
        // for headers.
        quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
        quickReportsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickreportDialog quickreportDialog = new QuickreportDialog(v.getContext());
                quickreportDialog.setListener(new QuickreportDialog.QuickreportListener() {

                    @Override
                    public void onQuickreportSelected(int quickreportType) {
                        // Builds the description as three lines: the inspection title, the
                        // checkpoint title and the comment. For example "Audit", "Exits" and
                        // "Blocked" give "Audit\nExits\nBlocked".
                        String describe = iaTitle + "\n";
                        describe += checkpointTitleTV.getText().toString() + "\n";
                        describe += commentET.getText().toString();

                        Intent quickReportIntent = new Intent(getApplicationContext(), QuickReportActivity.class);
                        quickReportIntent.putExtra("index", quickreportType);
                        quickReportIntent.putExtra("date", iaDate);
                        quickReportIntent.putExtra("describe", describe);
                        // Passes the image string last written by saveReport, which keeps the
                        // "###" separators and may end with an empty tile entry.
                        quickReportIntent.putExtra("images", current.getImagePath());
                        if (ia != null && !StringUtils.isEmpty(ia.getAttr1())) {
                            quickReportIntent.putExtra("ia_id", ia.getAttr1());
                        }
                        startActivity(quickReportIntent);
                    }
                });
                quickreportDialog.show();
            }
        });

        // checkpointType has to be set before initUI, because initUI picks the answer layout from
        // it.
        checkpointType = iaEditor.getCheckpointType();

        gridView = (LCGridView) findViewById(R.id.gridview);
        ll_thumb = (LinearLayout) findViewById(R.id.ll_thumb);
        buttonYes = (ImageButton) findViewById(R.id.checkpointYes);
        buttonYesNo = (ImageButton) findViewById(R.id.checkpointYesNo);
        buttonNo = (ImageButton) findViewById(R.id.checkpointNo);
        buttonNa = (ImageButton) findViewById(R.id.checkpointNa);
        buttonYes.setOnClickListener(this);
        buttonYesNo.setOnClickListener(this);
        buttonNo.setOnClickListener(this);
        buttonNa.setOnClickListener(this);

        // For a read-only report the inputs are disabled, but Pre/Next and help stay enabled.
        // back() then also skips saving.
        if (!ia.canEdit()) {
            commentET.setEnabled(false);
            this.spinner.setEnabled(false);
            this.buttonYes.setEnabled(false);
            this.buttonNo.setEnabled(false);
            this.buttonNa.setEnabled(false);
            this.buttonYesNo.setEnabled(false);
            gv_images.setEnabled(false);
        }

        initUI();

        hideKeyboard();
    }

    /**
     * Redraws every view for current and rebuilds the image list. onCreate and each successful
     * Pre/Next call it, so nothing here may depend on the previous checkpoint's views.
     */
    private void initUI() {
        // Header rows are section titles: only the bold italic title is shown, with no answers,
        // images, cause or comments.
        if (current.isHeader()) {
            ll_thumb.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            buttonYes.setVisibility(View.INVISIBLE);
            buttonYesNo.setVisibility(View.INVISIBLE);
            buttonNo.setVisibility(View.INVISIBLE);
            buttonNa.setVisibility(View.INVISIBLE);
            gv_images.setVisibility(View.GONE);
            linearLayoutCause.setVisibility(View.GONE);
            linearLayoutComments.setVisibility(View.GONE);
            quickReportsButton.setVisibility(View.GONE);
            checkpointTitleTV.setTextSize(18);
            checkpointTitleTV.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            gv_images.setVisibility(View.VISIBLE);
            // Cause starts hidden here. In thumb mode it is shown only when the stored answer is
            // 2.
            linearLayoutCause.setVisibility(View.GONE);
            linearLayoutComments.setVisibility(View.VISIBLE);
            quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
            checkpointTitleTV.setTextSize(15);
            checkpointTitleTV.setTypeface(null, Typeface.NORMAL);
            if (checkpointType.getValue().equals("thumb")) {
                ll_thumb.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                buttonYes.setVisibility(View.VISIBLE);
                buttonYesNo.setVisibility(View.VISIBLE);
                buttonNo.setVisibility(View.VISIBLE);
                buttonNa.setVisibility(View.VISIBLE);
                // Stored answers in thumb mode: 1 yes, 2 no, 3 not applicable, 4 the yes/no
                // button. Any other value, such as 0, shows no button selected. onClick uses the
                // same codes.
                if (current.getCheckpoint() == 1) {
                    buttonYes.setImageResource(R.drawable.yes_selected);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na);
                    linearLayoutCause.setVisibility(View.GONE);
                } else if (current.getCheckpoint() == 2) {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no_selected);
                    buttonNa.setImageResource(R.drawable.na);
                    linearLayoutCause.setVisibility(View.VISIBLE);
                } else if (current.getCheckpoint() == 3) {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na_selected);
                    linearLayoutCause.setVisibility(View.GONE);
                } else if (current.getCheckpoint() == 4) {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno_selected);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na);
                    linearLayoutCause.setVisibility(View.GONE);
                } else {
                    buttonYes.setImageResource(R.drawable.yes);
                    buttonYesNo.setImageResource(R.drawable.yesno);
                    buttonNo.setImageResource(R.drawable.no);
                    buttonNa.setImageResource(R.drawable.na);
                    linearLayoutCause.setVisibility(View.GONE);
                }
            } else {
                ll_thumb.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                // A new adapter is built for each checkpoint because it keeps its own reference to
                // the checkpoint it marks.
                checkpointAdapter = new CheckpointAdapter(this, checkpointType, current);
                gridView.setAdapter(checkpointAdapter);
                // getValue2() is a comma-separated list of tile labels. For example "1,2,3,4,5"
                // gives five tiles.
                checkpointAdapter.setData(Arrays.asList(checkpointType.getValue2().split(",")), true);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // For "number" the tile's label becomes the answer. Tapping position 2 of
                        // "1,2,3,4,5" sets 3, and an empty label leaves the answer as it was.
                        if (checkpointType.getValue().equals("number")) {
                            String[] values = checkpointType.getValue2().split(",");
                            if (!StringUtils.isEmpty(values[position])) {
                                current.setCheckpoint(Integer.parseInt(values[position]));
                            }
                        } else if (checkpointType.getValue().equals("yesno")) {
                            // For "yesno" positions 0 and 1 map to 1 and 2, and every later
                            // position maps to 3.
                            int checkpointNo = 1;
                            if (position == 0) {
                                checkpointNo = 1;
                            } else if (position == 1) {
                                checkpointNo = 2;
                            } else {
                                checkpointNo = 3;
                            }
                            current.setCheckpoint(checkpointNo);
                        }
                        // The adapter is handed the changed checkpoint and redrawn so the selected
                        // tile moves.
                        checkpointAdapter.setCheckpoint(current);
                        checkpointAdapter.notifyDataSetChanged();

                    }
                });
            }
        }

        // Help is offered only when the checkpoint has a non-empty tooltip, which the help click
        // shows as HTML.
        if (current.getTooltip() != null && current.getTooltip().length() > 0) {
            buttonHelp.setVisibility(View.VISIBLE);
        } else {
            buttonHelp.setVisibility(View.GONE);
        }

        checkpointTitleTV.setText(current.getTitle());
        commentET.setText(current.getComment());
        // Restores the cause from the position saved by saveEditView. This wins over the desc
        // lookup done in onCreate.
        spinner.setSelection(current.getCpIndex());

        setLabelsColor();

        // Title counter, for example type "Audit" at index 2 of 10 gives "Audit (3/10)".
        StringBuffer buffer = new StringBuffer().append(ia.type).append(" (").append(index + 1).append("/")
                .append(total).append(")");
        titleTV.setText(buffer.toString());

        checkPreNextButtons();

        imagePathList = new ArrayList<String>();
        if (current.getImagePath() != null && current.getImagePath().length() > 0) {
            // Java's split drops trailing empty strings, so a stored "a.jpg###" (written from
            // [a.jpg, ""]) yields just [a.jpg]. The tile is then added again below.
            String[] imagePathArrStr = current.getImagePath().replaceAll("$$$", "").split("###");
            List<String> imagePathArr = Arrays.asList(imagePathArrStr);
            imagePathList = new ArrayList<String>(imagePathArr);
        }
        // The "add" tile is appended only while there is room, so a full list shows no empty slot.
        if (imagePathList.size() < AppConfiguration.QR_MAX_ENCLOSUREIMAGE_SIZE) {
            imagePathList.add("");
        }
        qrImageAdapter.setData(imagePathList, true);

        // A checkpoint with a positive id is marked non-transient before any later save() call.
        if (current.getId() > 0) {
            current.setTransient(false);
        }
    }

    /**
     * Replaces current and reloads the grid tiles. checkpointAdapter is only created in the
     * non-thumb branch of initUI, so this must only be called in that mode.
     */
    public void clickedCheckpoint(Checkpoint checkpoint) {
        current = checkpoint;
        checkpointAdapter.setData(Arrays.asList(checkpointType.getValue2().split(",")), true);
    }

    private void setLabelsColor() {

        // Title, comment label and cause label turn red only for a "no" answer (2) in thumb mode.
        // Every other case uses the normal colours.
        if (current.getCheckpoint() == 2 && checkpointType.getValue().equals("thumb")) {
            checkpointTitleTV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
            tvComments.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
            tvDesc.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.red));
        } else {
            checkpointTitleTV.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.darkgrey));
            tvComments.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
            tvDesc.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.fields_color));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first key event, not on auto-repeats. The result is set before the
        // default handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back();

            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves only when the report is editable. The fields are copied from the views first, so the
     * saved checkpoint holds what is on screen. The result is set in every case and always carries
     * the whole list with index 0.
     */
    private void back() {
        if (ia.canEdit()) {
            if (current.getId() > 0) {
                current.setTransient(false);
            }
            saveEditView();
            current.save();
        }

        Intent intent = new Intent();
        intent.putExtra("checkpoints", new Checkpoints(checkpointList, 0));
        setResult(RESULT_OK, intent);
    }

    private void checkPreNextButtons() {
        // The first matching branch wins, so a list of one checkpoint enables only Next.
        if (index == 0) {
            buttonPre.setEnabled(false);
            buttonNext.setEnabled(true);
        } else if (index == checkpointList.size() - 1) {
            buttonPre.setEnabled(true);
            buttonNext.setEnabled(false);
        } else {
            buttonPre.setEnabled(true);
            buttonNext.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ImageButtonPre:
            // Copies the comment and cause into the checkpoint being left, before current is
            // replaced. That checkpoint is not saved here.
            saveEditView();

            // index is changed before the bounds check. The checkpoint moved to is saved, and the
            // remove/add puts the same object back at the same position.
            index = index - 1;
            if (index >= 0) {
                current = checkpointList.get(index);
                if (current.getId() > 0) {
                    current.setTransient(false);
                }
                current.save();
                checkpointList.remove(index);
                checkpointList.add(index, current);

                initUI();
            }
            break;
        case R.id.ImageButtonNext:
            // Same steps as Pre, moving forward. The bound is the live list size, not total.
            saveEditView();

            index = index + 1;
            if (index < checkpointList.size()) {
                current = checkpointList.get(index);
                if (current.getId() > 0) {
                    current.setTransient(false);
                }
                current.save();
                checkpointList.remove(index);
                checkpointList.add(index, current);
                initUI();
            }
            break;
        case R.id.buttonHelp:
            Intent intent = new Intent(this, WebActivity.class);
            // The tooltip is shown as HTML in WebActivity.
            intent.putExtra("html", current.tooltip);
            startActivity(intent);
            break;
        case R.id.checkpointYes:
            // Yes (1), yes/no (4) and not applicable (3) hide the cause and reset the spinner to
            // 0. When the selection changes, the spinner listener then clears desc. No (2) keeps
            // the chosen cause.
            current.setCheckpoint(1);
            buttonYes.setImageResource(R.drawable.yes_selected);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
            spinner.setSelection(0);
            break;
        case R.id.checkpointYesNo:
            current.setCheckpoint(4);
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno_selected);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.GONE);
            spinner.setSelection(0);
            break;
        case R.id.checkpointNo:
            current.setCheckpoint(2);
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no_selected);
            buttonNa.setImageResource(R.drawable.na);
            linearLayoutCause.setVisibility(View.VISIBLE);
            break;
        case R.id.checkpointNa:
            current.setCheckpoint(3);
            buttonYes.setImageResource(R.drawable.yes);
            buttonYesNo.setImageResource(R.drawable.yesno);
            buttonNo.setImageResource(R.drawable.no);
            buttonNa.setImageResource(R.drawable.na_selected);
            linearLayoutCause.setVisibility(View.GONE);
            spinner.setSelection(0);
            break;
        default:
            break;
        }

        // Refreshes the label colours after every click, because an answer change can switch them
        // between red and normal.
        setLabelsColor();
    }

    private void saveEditView() {
        // Stores the spinner position, not the option id. initUI restores the selection from this
        // value.
        current.setCpIndex(spinner.getSelectedItemPosition());
        current.setComment(commentET.getText().toString());
    }

    private void editImage(final int position) {
        // Ignores taps outside the list.
        if (position < 0 || position > imagePathList.size() - 1) {
            return;
        }
        currentImageIndex = position;
        final String imagePath = imagePathList.get(currentImageIndex);

        // Menu positions are fixed: 0 select, 1 take picture, 2 edit, 3 delete. The listener below
        // relies on this order, so edit and delete appear only for a real image, never for the
        // tile.
        List<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.select_picture));
        items.add(getResources().getString(R.string.take_picture));
        if (!StringUtils.isEmpty(imagePathList.get(currentImageIndex))) {
            items.add(getResources().getString(R.string.editImage));
            // Delete is offered only on the last real image, which sits just before the trailing
            // tile, or last when the list is full. Earlier images can only be replaced or edited.
            if (currentImageIndex == imagePathList.size() - (imagePathList.contains("") ? 2 : 1)) {
                items.add(getResources().getString(R.string.delete));
            }
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.item_poplist, items.toArray(new String[items.size()]));

        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialogPlus, Object item, View view, int position) {
                dialogPlus.dismiss();
                // Writes the current list to the checkpoint before any action, so the stored image
                // string is current even if the launched activity returns nothing.
                saveReport();
                if (position == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, SELECT_IMAGE);
                } else if (position == 1) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        File cacheDir = new File(FileUtils.getFileDir(CheckpointNewActivity.this));
                        // The camera writes to "<id>_Pic.jpg". The CAPTURE_IMAGE branch of
                        // onActivityResult reads the same name, so both must change together.
                        final File f = new File(cacheDir.getPath(), current.getId() + "_Pic.jpg");
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }
                        if (!f.exists()) {
                            try {
                                f.createNewFile();
                            } catch (IOException e) {
                                Log.d("", e.getMessage());
                            }
                        }
                        FileUtils.startActionCapture(CheckpointNewActivity.this, f, CAPTURE_IMAGE);
                    } else {
                        Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
                    }
                } else if (position == 2) {
                    // PhotoEditor gets the image path. The EDIT_PHOTO branch of onActivityResult
                    // then looks for a "_edit.jpg" sibling of that path.
                    Intent intent = new Intent(CheckpointNewActivity.this, PhotoEditor.class);
                    intent.putExtra("filepath", imagePath);
                    startActivityForResult(intent, EDIT_PHOTO);
                } else if (position == 3) {
                    // Removes the tile, if any, and the last image, then restores the tile and
                    // writes the list to the checkpoint. [a, b, ""] and [a, b, c] become [a, ""]
                    // and [a, b, ""]. The image file itself stays on disk.
                    if (imagePathList.size() > 1) {
                        imagePathList.remove("");
                        imagePathList.remove(imagePathList.size() - 1);
                        if (imagePathList.size() < AppConfiguration.QR_MAX_ENCLOSUREIMAGE_SIZE) {
                            imagePathList.add("");
                        }
                        saveReport();
                        qrImageAdapter.setData(imagePathList, true);
                    }
                }
            }
        };

        DialogPlus dialog = DialogPlus.newDialog(this).setAdapter(adapter).setOnItemClickListener(listener)
                .setExpanded(true).setMargin(10, 10, 10, 10) // set margin
                .setPadding(10, 10, 10, 10).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT).create();
        dialog.show();
    }

    private void addImage() {
        new AlertDialog.Builder(this).setNegativeButton(R.string.select_picture,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, SELECT_IMAGE);
                    }
                }).setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File cacheDir = new File(FileUtils.getFileDir(CheckpointNewActivity.this));
                    File f = new File(cacheDir.getPath(), current.getId() + "_Pic.jpg");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    if (!f.exists()) {
                        try {
                            f.createNewFile();
                        } catch (IOException e) {
                            Log.d("", e.getMessage());
                        }
                    }
                    FileUtils.startActionCapture(CheckpointNewActivity.this, f, CAPTURE_IMAGE);
                } else {
                    Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
                }
            }
        }).show();
    }

    /**
     * Starts a square crop of the given image into Temp.jpg. Both output sides are the screen
     * width minus 20, for example 1080 gives 1060 by 1060.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        File cacheDir = new File(CommonUtil.getFilesPath(this) + "/.hseq");
        File f = new File(cacheDir.getPath(), "Temp.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(this, f));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        int sw = getResources().getDisplayMetrics().widthPixels - 20;
        intent.putExtra("outputX", sw);
        intent.putExtra("outputY", sw);
        intent.putExtra("scale", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This branch runs whatever the result code is. It prefers the editor's "_edit.jpg"
        // sibling, e.g. "/f/ia_1_5.jpg" becomes "/f/ia_1_5_edit.jpg", and falls back to the
        // original when that cannot be decoded.
        if (requestCode == EDIT_PHOTO) {
            String filepath = imagePathList.get(currentImageIndex);

            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inPurgeable = true;
            bfOptions.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, which matters for full-size
            // photos.
            bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bfOptions.inInputShareable = true;
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(filepath.replace(".jpg", "_edit.jpg"), bfOptions);
                if (bitmap == null) { // use original
                    bitmap = BitmapFactory.decodeFile(filepath, bfOptions);
                }
                saveReport();
                // Writing back to the original path and deleting the "_edit.jpg" sibling leaves
                // only the edited result under the name the list already holds.
                saveBitmapForArchive(bitmap, filepath);
                qrImageAdapter.setData(imagePathList, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returning early keeps the large-text result out of the image branches.
        if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
            commentET.setText(data.getExtras().get("value").toString());
            return;
        }

        if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
            // Reads the same "<id>_Pic.jpg" file the camera was told to write. If it cannot be
            // decoded, the list and the checkpoint stay unchanged.
            File cacheDir = new File(FileUtils.getFileDir(CheckpointNewActivity.this));
            File f = new File(cacheDir.getPath(), current.getId() + "_Pic.jpg");
            Bitmap originBitmap = DisplayUtils.getInstance().getBitmapFromCameraFile(f);
            if (originBitmap != null) {
                // The name uses the tapped position. For [a.jpg, ""], the tile tapped and
                // checkpoint id 5 this gives "ia_2_5.jpg", which then takes the tile's place.
                String imageName = CommonUtil.getFilesPath(this) + "ia_" + (currentImageIndex + 1) + "_" + current.getId()
                        + ".jpg";

                // Replaces the tapped image or "add" tile with the new image, then appends a
                // fresh tile if the tile was used and there is still room.
                imagePathList.set(currentImageIndex, imageName);
                if (imagePathList.size() < AppConfiguration.QR_MAX_ENCLOSUREIMAGE_SIZE && !imagePathList.contains("")) {
                    imagePathList.add("");
                }
                saveReport();
                saveBitmapForArchive(originBitmap, imageName);
                qrImageAdapter.setData(imagePathList, true);
            }
        }

        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
            // A cancelled or empty pick changes nothing.
            if (data == null || data.getData() == null) {
                return;
            }
            // Same slot naming as the camera branch: slot 0 of checkpoint 5 gives "ia_1_5.jpg", so
            // a new pick for a slot overwrites that slot's earlier file.
            String imageName = CommonUtil.getFilesPath(this) + "ia_" + (currentImageIndex + 1) + "_" + current.getId()
                    + ".jpg";
            imagePathList.set(currentImageIndex, imageName);
            if (imagePathList.size() < AppConfiguration.QR_MAX_ENCLOSUREIMAGE_SIZE && !imagePathList.contains("")) {
                imagePathList.add("");
            }

            Bitmap originBitmap = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, data.getData());
            saveReport();
            saveBitmapForArchive(originBitmap, imageName);
            qrImageAdapter.setData(imagePathList, true);

        }

    }

    /**
     * Writes the in-memory image list back to the checkpoint as one "###"-joined string. [a.jpg,
     * ""] becomes "a.jpg###", and [""] becomes "". Returns 1 when the list had entries, else 0.
     */
    private int saveReport() {
        // An empty list leaves the checkpoint's image string as it was.
        if (imagePathList.size() > 0) {
            StringBuffer ia_images = new StringBuffer();

            for (int i = 0; i < imagePathList.size(); i++) {
                // The separator goes only between entries, so a trailing "" tile leaves the string
                // ending in "###".
                if (ia_images.length() > 0) {
                    ia_images.append("###");
                }
                ia_images.append(imagePathList.get(i));
            }
            current.setImagePath(ia_images.toString());
            return 1;
        } else {
            return 0;
        }
    }

	/**
	 * Writes the bitmap as a JPEG at quality 100 to filePath, replacing any file there. It first
	 * makes sure the files directory exists and removes the path's "_edit.jpg" sibling. Failures
	 * are only logged, so callers go on as if the write succeeded.
	 */
	private void saveBitmapForArchive(Bitmap originBitmap, String filePath) {
		 try {
			 File cacheDir = new File(CommonUtil.getFilesPath(this));
             if (!cacheDir.exists()) {
                 cacheDir.mkdirs();
             }

             // For "ia_2_5.jpg" this is "ia_2_5_edit.jpg". Removing it stops a later EDIT_PHOTO
             // result from picking up an outdated edit.
             File file = new File(filePath.replace(".jpg", "_edit.jpg"));
             if (file.exists()) {
                file.delete();
             }

             FileOutputStream fos = new FileOutputStream(new File(filePath));
             originBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
             fos.flush();
             fos.close();
         } catch (Exception e) {
             Log.e("Could not save", e.toString());
         }
	}
}
