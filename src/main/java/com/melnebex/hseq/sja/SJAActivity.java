/*
 * Drives the editing screen for one SJA record and its list of Risk sub-tasks, from form entry
 * through saving, uploading, PDF export and email. onCreate wires each form field to the sja
 * instance, which is either taken from the launching Intent or created with defaults. saveSJA
 * copies the text fields back and persists the entity through ormdroid; it runs before any screen
 * that needs the record's database id. Risks are read in sort order into riskList and a
 * MatrixCursor that feed the drag-sort list, and reorders and deletions in that list are written
 * back to the database. Sending first validates the form, then a background thread saves,
 * optionally posts JSON and signature images, and builds an iText PDF; a main-thread Handler then
 * shows a dialog, opens an email chooser or finishes.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.lowagie.text.RectangleReadOnly;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.model.HSEQOption;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * Holds the form views and the sja entity they edit. Location and the yes/no answer are written to
 * sja as soon as they change, signatures are written when SignActivity returns, and the text
 * fields are copied over only in saveSJA.
 */
public class SJAActivity extends BaseReportActivity {
	private ScrollView mainSection;
	private Button pushButton;
	private Button sendButton; 
	private Button editButton;
	ASImageButton addSubTaskButton;
	private EditText editTextDate;
	private EditText editTextName;
	private EditText editTextParti;
	private EditText editTextProjectName;
	
	private EditText editTextMaintask;
	private EditText editTextConclusion;
	private RadioGroup radioGroup;
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	private TextView dateTV;
	private TextView nameTV;
	private TextView projectNameTV;
	private TextView locationTV;
	private TextView mainTaskTV;
	private TextView isTotalTV;
	private TextView conclusionTV;
	private TextView signatureTV;

	private ImageButton removeSign1;
	private ImageButton removeSign2;

	private ImageButton addSign1;
	private ImageButton addSign2;

	private ImageView fv1;
	private ImageView fv2;

	/**
	 * Shown before each worker thread starts and dismissed by mHandler when that thread posts its
	 * result message.
	 */
	private AlertDialog mProgressDialog;

	/**
	 * True while the scroll section is visible; the push button flips it after each collapse or
	 * expand.
	 */
	private boolean isOpen = true;
	/**
	 * Switches list rows between edit mode (remove and drag handles) and navigation mode;
	 * MAdapter.getView and the delete confirmation both read it.
	 */
	private boolean isEdit = false;

	/**
	 * Request codes 11 and 12 for LargeTextActivity, kept apart from 1, 2 and 3 so
	 * onActivityResult can tell all five results apart.
	 */
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	public static final int SIGNATURE1 = 1;
	public static final int SIGNATURE2 = 2;
	/**
	 * An OK result with this code makes onActivityResult reload the risk list after a sub-task is
	 * added.
	 */
	public static final int ADD_OR_UPDATE_SUBTASKLIST=3;
	private SJA sja;
	/**
	 * Filled by updateRiskList in the same order as the cursor rows, so getView, the delete
	 * handler and drop can all index it by list position.
	 */
	private List<Risk> riskList;
	private Spinner sp_location;
	private Spinner spinner_builder;
	private Spinner spinner_site;
	private TextView tv_building;
	private TextView tv_site;
	/**
	 * ListView
	 */
	private DragSortListView dslv;

	/**
	 * Adapter of the ListView
	 */
	private RiskDragSortCursorAdapter adapter;
	
	/**
	 * Set whenever the user touches a field, so saveSJA persists a new record even when its text
	 * fields are still empty; each real save clears it.
	 */
	private boolean needSave = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sja_activity);
		setTopColor();
		findViewById(R.id.CenterTitle).setBackgroundColor(
				Color.parseColor(AppConfiguration.getMainColor(this)));
		// An existing record arrives in the "sja" extra. Otherwise sja stays null until near the
		// end of onCreate, which is safe only because the listeners below fire after onCreate
		// returns.
		if (this.getIntent().getExtras() != null
				&& this.getIntent().getExtras().get("sja") != null) {
			sja = (SJA) this.getIntent().getExtras().get("sja");
			sja.setTransient(false);
		}

		mainSection = (ScrollView) findViewById(R.id.scroll);

		// Saving before finish keeps edits that have not been persisted yet.
		findViewById(R.id.buttonBack).setOnClickListener(
				new View.OnClickListener() {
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
				// Fresh layout params are built on each click, so the old BELOW or CENTER_VERTICAL
				// rule is dropped rather than combined with the new one.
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

		addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
		addSubTaskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forcing needSave makes saveSJA persist even a blank new record, so it has a
				// database id to pass as "pid".
				needSave = true;
				saveSJA();

				Intent intent = new Intent(SJAActivity.this,
						SJASubTaskActivity.class);
				intent.putExtra("pid", sja.getId());
				// Places the new sub-task after the existing ones: with 3 risks loaded it gets
				// sort 4, and 1 when the list has never been loaded.
				intent.putExtra("sort", riskList != null ? riskList.size() + 1
						: 1);
				intent.putExtra("date", editTextDate.getText().toString());
				intent.putExtra("mainTask",
						editTextMaintask.getText().toString());

				startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);
			}
		});

		editButton = (Button) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEdit) {
					editButton.setText(R.string.Edit);
				} else {
					editButton.setText(R.string.Done);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				isEdit = !isEdit;
			}
		});

		editTextDate = (EditText) findViewById(R.id.editTextDate);
		// TYPE_NULL keeps the soft keyboard closed, so the date can change only through the picker
		// dialog.
		editTextDate.setInputType(InputType.TYPE_NULL);
		editTextDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(editTextDate);
				needSave = true;
			}
		});
		editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
		editTextName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});
		editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
		// Moves the cursor to the end and stops the ScrollView from taking touches until the
		// finger lifts, so this multi-line field can scroll itself. Returning false lets the click
		// listener below still fire.
		editTextParti.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.editTextPartiSJA) {
					Selection.setSelection(editTextParti.getText(),
							editTextParti.getText().length());
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});
		// Opens LargeTextActivity with the current text; onActivityResult writes the returned
		// "value" back under GET_LARGETEXT1.
		editTextParti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(SJAActivity.this,
						LargeTextActivity.class);
				myIntent.putExtra("title", getResources().getString(
						R.string.PartiSJA));
				myIntent.putExtra("value", editTextParti.getText().toString());
				startActivityForResult(myIntent, GET_LARGETEXT1);
				needSave = true;
			}
		});
		editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
		editTextProjectName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});
		// The option list and the title list below come from the same LOCATION key and must stay
		// index-aligned, since a spinner position is used to index locationList.
		final List<HSEQOption> locationList = HSEQReportsUtils.getOptionList(
				AppConfiguration.LOCATION, sph);
		sp_location = (Spinner) findViewById(R.id.sp_location);
		sp_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				// Position 0 counts as no selection and clears the location; position 2, for
				// example, stores the id of locationList.get(2).
				if (pos > 0) {
					sja.setLocation(locationList.get(pos).getId());
				} else {
					sja.setLocation("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		List<String> options = HSEQReportsUtils.getTitleList(
				AppConfiguration.LOCATION, sph);
		// This local adapter shadows the adapter field, which belongs to the risk list and is set
		// in updateRiskList.
		ArrayAdapter<String> adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item,
				options.toArray(new String[options.size()]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_location.setAdapter(adapter);
		// Stays -1 for a new record or an empty location, so the spinner keeps its default first
		// entry.
		int position = -1;
		if (sja != null && sja.getId() > 0) {
			if (!StringUtils.isEmpty(sja.getLocation())) {
				position = HSEQReportsUtils.getIndexByDbOptionId(
						AppConfiguration.LOCATION, sja.getLocation(), sph);
			}

		}
		if (position > -1) {
			sp_location.setSelection(position);
		}

		editTextMaintask = (EditText) findViewById(R.id.editTextMainTask);
		editTextMaintask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});
		editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
		editTextConclusion.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.editTextConclusion) {
					Selection.setSelection(editTextConclusion.getText(),
							editTextConclusion.getText().length());
					v.getParent().requestDisallowInterceptTouchEvent(true);
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});
		editTextConclusion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(SJAActivity.this,
						LargeTextActivity.class);
				myIntent.putExtra("title", getResources().getString(
						R.string.Conclusion));
				myIntent.putExtra("value", editTextConclusion.getText()
						.toString());
				startActivityForResult(myIntent, GET_LARGETEXT2);
				needSave = true;
			}
		});
		// Stores 1 for yes and 2 for no; the initial 0 means unanswered, and sentEmail rejects it.
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupIsTotal);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						needSave = true;
						if (checkedId == R.id.YesRadioButton) {
							sja.setIsTotal(1);
						} else if (checkedId == R.id.NoRadioButton) {
							sja.setIsTotal(2);
						}
					}
				});
		radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
		radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

		dateTV = (TextView) findViewById(R.id.tvDate);
		nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
		projectNameTV = (TextView) findViewById(R.id.tvProjectName);
		locationTV = (TextView) findViewById(R.id.tvLocation);

		mainTaskTV = (TextView) findViewById(R.id.tvMainTask);
		isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
		conclusionTV = (TextView) findViewById(R.id.tvConclusion);

		signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);
		fv1 = (ImageView) findViewById(R.id.signature1);
		fv1.setDrawingCacheEnabled(true);
		fv2 = (ImageView) findViewById(R.id.signature2);
		fv2.setDrawingCacheEnabled(true);
		setSignsSize();
		removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
		removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);

		addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
		addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

		// Only the view and the stored file name are cleared; nothing here deletes the image file.
		removeSign1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				fv1.setImageBitmap(null);
				sja.setSignature1(null);
			}
		});
		removeSign2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				fv2.setImageBitmap(null);
				sja.setSignature2(null);
			}
		});
		// Saving first gives sja its id, which goes into the file name, e.g. id 42 gives
		// "sja1_42.jpg". onActivityResult rebuilds the same name when the signature comes back.
		addSign1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this,
						SignActivity.class);
				intent.putExtra("signatureName","sja1_" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE1);
			}
		});
		addSign2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needSave = true;
				saveSJA();
				Intent intent = new Intent(SJAActivity.this,
						SignActivity.class);
				intent.putExtra("signatureName","sja2_" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE2);
			}
		});
		hideKeyboard();

		// A new record gets the name built from SETTING1 and SETTING2 joined by a space, and
		// today's date, month first or day first depending on USA_DATEFORMAT.
		if (sja == null) {
			sja = new SJA();
			String setting1 = sph.getValue(SharedPreferencesHelper.SETTING1);
			String setting2 = sph.getValue(SharedPreferencesHelper.SETTING2);
			sja.setName(setting1 + " " + setting2);
			editTextName.setText(sja.getName());
			SimpleDateFormat sdf = null;
			if(AppConfiguration.USA_DATEFORMAT) {
				sdf = new SimpleDateFormat("MM/dd/yyyy");
			} else {
				sdf = new SimpleDateFormat("dd.MM.yyyy");
			}
			Date d = new Date();
			editTextDate.setText(sdf.format(d));
		} else {
			editTextDate.setText(sja.getDate());
			editTextName.setText(sja.getName());
			editTextParti.setText(sja.getParti());
			editTextProjectName.setText(sja.getProjectName());
			editTextMaintask.setText(sja.getMainTask());
			editTextConclusion.setText(sja.getConclusion());
			// Any isTotal other than 1 or 2 leaves both radio buttons unchecked.
			if (sja.getIsTotal() == 1) {
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
			} else if (sja.getIsTotal() == 2) {
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
			}
			File file;
			// Signature images are read from the files directory plus the stored name; a decode
			// failure is only logged and leaves the view empty.
			String filePath = CommonUtil.getFilesPath(this);
			if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
				file = new File(filePath + sja.getSignature1());
				try {
					fv1.setImageBitmap(BitmapFactory
							.decodeStream(file.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
			if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
				file = new File(filePath + sja.getSignature2());
				try {
					fv2.setImageBitmap(BitmapFactory
							.decodeStream(file.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}

		}
		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sentEmail();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateRiskList();
	}
	/**
	 * Skipped until the record has a database id. Each call builds a new MAdapter and a new cursor
	 * and re-queries riskList by parent id in sort order.
	 */
	private void updateRiskList() {
		if (sja.getId() <= 0) {
			return;
		}
		// Risk data
		String[] from = new String[] { "subtask", "desc", "whichActions",
				"riskValue", "newRiskValue" };
		int[] to = new int[] { R.id.title, R.id.subtitle, R.id.risk1, R.id.risk2 };

		adapter = new MAdapter(SJAActivity.this, R.layout.list_risk_item_click, null,
				from, to, 0);
		dslv = (DragSortListView) findViewById(android.R.id.list);
		dslv.setAdapter(adapter);

		// The "_id" column is what cursor adapters use for row ids; it carries each risk's
		// database id.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id",
				"subtask", "desc", "whichActions", "riskValue", "newRiskValue" });
		// riskList is replaced before changeCursor so the list and the cursor rows stay in the
		// same order.
		riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
		for (Risk risk : riskList) {
			matrixCursor.newRow().add(risk.getId()).add(risk.getSubtask())
					.add(risk.getDesc()).add(risk.getWhichActions())
					.add(risk.getRiskValue()).add(risk.getNewRiskValue());
		}
		adapter.changeCursor(matrixCursor);
	}

	/**
	 * offline upload.
	 */
	private void offline() {
		// Asks for confirmation first. OK starts the offline save and PDF build, and Cancel does
		// nothing.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(no.melnebex.mellorautils.R.string.offline_upload_title).setMessage(
				getResources().getString(no.melnebex.mellorautils.R.string.offline_upload_message));
		alert.setNegativeButton(getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alert.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadOfflineProgress();
					}
				});
		alert.show();

	}

	/**
	 * check offline thread progress.
	 */
	private void loadOfflineProgress() {
		// The dialog is dismissed by mHandler once LoadOfflineThread posts its message.
		mProgressDialog = CommonUtil.loadProgressDialog(SJAActivity.this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}

	/**
	 * offline thread progress class.
	 */
	private class LoadOfflineThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			try {
				// save data.
				saveSJA();
				// generate pdf.
				if (getSendType() == SEND_TYPE_MAIL
						|| getSendType() == SEND_TYPE_WEBMAIL) {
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
	 * Every failed check shows the same toast and returns. The text fields must be non-blank, a
	 * location other than the first entry chosen, the yes/no answered, signature 1 present, at
	 * least one risk listed, and every risk finished; only then is selectSendType called.
	 * Signature 2 is optional.
	 */
	private void sentEmail() {
		if (editTextDate.getText().toString() == null
				|| editTextDate.getText().toString().trim().length() == 0
				|| editTextName.getText().toString() == null
				|| editTextName.getText().toString().trim().length() == 0
				|| editTextMaintask.getText().toString() == null
				|| editTextMaintask.getText().toString().trim().length() == 0
				|| editTextConclusion.getText().toString() == null
				|| editTextConclusion.getText().toString().trim().length() == 0
				|| editTextProjectName.getText().toString() == null
				|| editTextProjectName.getText().toString().trim().length() == 0
				|| sp_location.getSelectedItemPosition() == 0) {
			Toast.makeText(SJAActivity.this,
					getResources().getString(R.string.empty_message),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (sja.isTotal <= 0
				|| sja.getSignature1() == null || sja.getSignature1().equals(
						"")) {
			Toast.makeText(SJAActivity.this,
					getResources().getString(R.string.empty_message),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (riskList == null || riskList.size() == 0) {
			Toast.makeText(SJAActivity.this,
					getResources().getString(R.string.empty_message),
					Toast.LENGTH_LONG).show();
			return;
		}

		for (Risk risk : riskList) {
			if (!risk.isFinished()) {
				Toast.makeText(SJAActivity.this,
						getResources().getString(R.string.empty_message),
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		selectSendType();
	}

	@Override
	public void sendReportToHseqreports() {
		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB
				&& AppConfiguration.SYNC) {
			offline();
		} else if (!CommonUtil.isConnecting(this)
				&& AppConfiguration.SEND_TO_DB) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.failToDatabase)
					.setMessage(R.string.noInternet);
			alert.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alert.show();
		} else {
			mProgressDialog = CommonUtil.loadProgressDialog(
					this,
					getResources().getString(
							AppConfiguration.SEND_TO_DB ? no.melnebex.mellorautils.R.string.sentingToDatabase
									: R.string.send));
			mProgressDialog.show();
			new Thread(new LoadThread()).start();
		}
	}

	/**
	 * Progress Thread
	 * 
	 */
	private class LoadThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				// save data.
				saveSJA();
				// send data to Hseqreports server.
				if (AppConfiguration.SEND_TO_DB) {
					sendData();
				}

				// generate pdf.
				if (getSendType() == SEND_TYPE_MAIL
						|| getSendType() == SEND_TYPE_WEBMAIL) {
					generaterPDF();
				}
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and can show dialogs. Message what 0
	 * only dismisses the progress dialog.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();

			// Sent online: the SJA is marked uploaded and saved again. Without email, or for a send
			// type that built no PDF, the success dialog finishes the activity; else the mail path does.
			if (msg.what == 1) {
				sja.setUpload(1);
				saveSJA();
				if (!AppConfiguration.EMAIL_ENABLED || (getSendType() != SEND_TYPE_MAIL && getSendType() != SEND_TYPE_WEBMAIL)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							SJAActivity.this);
					alert.setTitle(R.string.successToDatabase)
							.setCancelable(false)
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											SJAActivity.this.finish();
										}
									});
					alert.create().show();
				} else {
					sendMail();
				}
			} else if (msg.what == 2) {
				sja.setUpload(0);
				saveSJA();
				// get email type.
				if (getSendType() == SEND_TYPE_MAIL
						|| getSendType() == SEND_TYPE_WEBMAIL) {
					sendMail();
				} else {
					SJAActivity.this.finish();
				}
				setSendType(SEND_TYPE_WEB);
			}

		}

	};

	private void sendMail() {
		// Builds a multi-attachment send intent with a subject whose «APP NAME» placeholder is
		// replaced by the app name.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
				R.string.subject_custom).replace("«APP NAME»",
				AppConfiguration.APP_NAME));
		// from setting.
		String recipient = sph.getValue(SharedPreferencesHelper.SETTING6);
		if (recipient != null && recipient.length() > 0) {
			// Several recipients are stored separated by ";", so "a;b" becomes two addresses, and
			// a single address becomes a one-element array.
			if (recipient.indexOf(";") > -1) {
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						recipient.split(";"));
			} else {
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { recipient });
			}
		}
		emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailBody());

		// add attach.
		File file = new File(getFileName());
		Log.d("file", file.getAbsolutePath());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(FileUtils.getUriForFile(this, file));
		if (uris.size() > 0) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
		}
		startActivity(Intent.createChooser(emailIntent, "Email:"));
		// The activity finishes right after the chooser starts; the chooser runs as its own
		// activity.
		SJAActivity.this.finish();
	}

	/**
	 * Posts the record as JSON to the add_sja endpoint, then uploads each stored signature against
	 * the server id it returns. A failure in the post or in reading the id is rethrown wrapped;
	 * signature upload failures are only logged.
	 */
	private void sendData() throws Exception {
		try {
			String resultData = new HttpsURLConnectionHelper().getPostData(
					AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_sja",
					HSEQReportsUtils.getSJAJson(sja, SJAActivity.this));
			Log.d("submit", resultData);
			int id = -1;
			// The id is the text after the last ':' minus the final character: a response of
			// {"id":57} gives "57", so 57. Without "id" in the response, id stays -1 and
			// signatures are sent with -1.
			if (resultData != null && resultData.contains("id")) {
				id = Integer.parseInt(resultData
						.substring(resultData.lastIndexOf(":") + 1,
								resultData.length() - 1));
			}
			// The same field list (user id, record id, report and sub-report) is sent with each
			// signature upload.
			if ((sja.getSignature1() != null && sja.getSignature1().length() > 0)
					|| (sja.getSignature2() != null && sja.getSignature2()
							.length() > 0)) {
				List<String[]> values = new ArrayList<String[]>();
				values.add(new String[] { "uid", AppConfiguration.getUserId(SJAActivity.this) });
				values.add(new String[] { "id", id + "" });
				values.add(new String[] { "report", "sja" });
				values.add(new String[] { "sub_report", "sign" });
				String filePath = CommonUtil.getFilesPath(this);
				String filename = null;
				String signaturePath = null;
				byte[] fileBytes = null;
				try {
					if (sja.getSignature1() != null
							&& sja.getSignature1().length() > 0) {
						// With server id 57 this uploads as "sja_57_sign1.jpg".
						filename = "sja_" + id + "_sign1.jpg";
						signaturePath = filePath + sja.getSignature1();
						fileBytes = CommonUtil.inputStream2Byte(new FileInputStream(
								new File(signaturePath)));
						String resultPicture = new HttpsURLConnectionHelper()
						.uploadFile(fileBytes, filename, values,
								"filename");
						Log.d("submit", resultPicture);
					}
					if (sja.getSignature2() != null
							&& sja.getSignature2().length() > 0) {
						filename = "sja_" + id + "_sign2.jpg";
						signaturePath = filePath + sja.getSignature2();
						fileBytes = CommonUtil.inputStream2Byte(new FileInputStream(
								new File(signaturePath)));
						String resultPicture = new HttpsURLConnectionHelper()
						.uploadFile(fileBytes, filename, values,
								"filename");
						Log.d("submit", resultPicture);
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
	 * Builds the plain-text email body. The date comes from its field and the rest from sja, which
	 * saveSJA updated before the send started.
	 */
	private String getEmailBody() {
		StringBuffer mail = new StringBuffer();
		mail.append(getResources().getString(R.string.mailHead) + "\n" + "\n");
		mail.append(getResources().getString(R.string.SJATitle) + "\n");
		mail.append(getResources().getString(R.string.Date) + " : "
				+ editTextDate.getText().toString() + "\n");

		mail.append(getResources().getString(R.string.NameOfPerson) + " : "
				+ sja.getName() + "\n");
		mail.append(getResources().getString(R.string.ProjectName) + " : "
				+ sja.getProjectName() + "\n");
		// isTotal 2 gives No; any other value, including 0, gives Yes.
		mail.append(getResources().getString(R.string.IsTotal)
				+ " : "
				+ (sja.isTotal == 2 ? getResources().getString(no.melnebex.mellorautils.R.string.No)
						: getResources().getString(R.string.Yes)) + "\n");
		mail.append(getResources().getString(R.string.Conclusion) + " : "
				+ sja.getConclusion() + "\n");
		mail.append("\n");

		mail.append(getResources().getString(R.string.bottomMail).replace(
				"«APP NAME»", AppConfiguration.APP_NAME));
		return mail.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filePath = CommonUtil.getFilesPath(this);
		if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
			editTextParti.setText(data.getExtras().get("value").toString());
			return;
		} else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
			editTextConclusion.setText(data.getExtras().get("value").toString());
			return;
		}
		// A returned signature name is kept only in memory until the next saveSJA.
		if (requestCode == SIGNATURE1) {
			if (resultCode == RESULT_OK) {

				sja.setSignature1("sja1_" + sja.getId() + ".jpg");

				File file;
				file = new File(filePath + sja.getSignature1());
				try {
					fv1.setImageBitmap(BitmapFactory
							.decodeStream(file.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

			}
		} else if (requestCode == SIGNATURE2) {
			if (resultCode == RESULT_OK) {

				sja.setSignature2("sja2_" + sja.getId() + ".jpg");
				File file;
				file = new File(filePath + sja.getSignature2());
				try {
					fv2.setImageBitmap(BitmapFactory
							.decodeStream(file.toURL().openStream()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

			}
		}else if (requestCode == ADD_OR_UPDATE_SUBTASKLIST) {
			if (resultCode == RESULT_OK) {
				updateRiskList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The picker opens on today's date, not on the field's current value. The chosen date is
	 * formatted by Utils.formatDate using the language preference, which defaults to "no" when
	 * unset.
	 */
	private void showDateDialog(final EditText editText) {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		int m = c.get(Calendar.MONTH);
		int y = c.get(Calendar.YEAR);
		int d = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePicker = new DatePickerDialog(SJAActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						if (language == null || language.length() < 1) {
							language = "no";
						}

						// Calendar.getInstance starts from the current time, and only year, month
						// and day are replaced.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						Date date = cal.getTime();
						editText.setText(Utils.formatDate(language, date));
					}
				}, y, m, d);
		datePicker.show();
	}

	/**
	 * Both signature views get the screen width minus 16 pixels and a third of that as height:
	 * 1080 pixels gives 1064 by 354. Each view is anchored below its own clear button.
	 */
	private void setSignsSize() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels - 16;
        int height = screenWidth / 3;
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(screenWidth, height);
        llp.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
        fv1.setLayoutParams(llp);
        RelativeLayout.LayoutParams llp1 = new RelativeLayout.LayoutParams(screenWidth, height);
        llp1.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
        fv2.setLayoutParams(llp1);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the signature sizes when the width changes, for example after rotation.
		setSignsSize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated back press saves; both branches then use the default key
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveSJA();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns -2 without saving when the record is new (id 0), the four free-text fields are empty
	 * and needSave is false, so an untouched new form creates no row. Date and name are not
	 * checked because they are prefilled. Otherwise it copies the text fields into sja, sets the
	 * complete flag, and returns the result of save.
	 */
	private int saveSJA() {
		if (editTextParti.getText().toString().length() == 0
				&& editTextProjectName.getText().toString().length() == 0
				&& editTextMaintask.getText().toString().length() == 0
				&& editTextConclusion.getText().toString().length() == 0
				&& sja.getId() ==0 && !needSave) {
			return -2;
		}
		needSave = false;
		sja.setDate(editTextDate.getText().toString());
		sja.setName(editTextName.getText().toString());
		sja.setParti(editTextParti.getText().toString());
		sja.setProjectName(editTextProjectName.getText().toString());
		sja.setMainTask(editTextMaintask.getText().toString());
		sja.setConclusion(editTextConclusion.getText().toString());
		// Stores 1 or 0 from isCompleted, so the flag reflects the values just copied in.
		sja.setComplete(sja.isCompleted() ? 1 : 0);
		return sja.save();
	}

	/**
	 * Font struct.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	/**
	 * Base Times Roman 12 normal. The bold and smaller variants below copy its family and change
	 * only size or style, and all of them are shared across every PDF this class builds.
	 */
	private static final Font baseFont = FontFactory.getFont(
			FontFactory.TIMES_ROMAN, 12, Font.NORMAL);

	private static final Font baseBoldFont = new Font(baseFont.getFamily(),
			baseFont.getSize(), Font.BOLD);
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22,
			baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16,
			baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12,
			baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10,
			baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8,
			baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5,
			baseFont.getStyle());

	/**
	 * Writes the PDF to getFileName in this order: title and logo, header fields, risks, yes/no
	 * answer and conclusion, signatures, footer. Pages are A4 portrait, or 842 by 595 points (A4
	 * turned sideways) when SJA_PRINT_LANDVIEW is set. DocumentException and IOException are
	 * logged; other exceptions reach the calling thread, which posts what 0.
	 */
	private void generaterPDF() {
		Document document = new Document(PageSize.A4);
		if (AppConfiguration.SJA_PRINT_LANDVIEW) {
			document = new Document(new RectangleReadOnly(842, 595));
		}

		try {
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(getFileName()));
			// Watermark prints page numbers, and the counter is reset before open so each new PDF
			// starts at page 1.
			writer.setPageEvent(new Watermark());
			pageNumberForPDF = 1;
			document.open();

			// Relative column widths: the title takes 25/32 of the row and the logo 7/32. With
			// A4's 595-point width and 36-point margins that is about 408.6 and 114.4 of 523.
			float[] reportWidth = { 25f, 7f };

			PdfPTable table = null;
			PdfPCell cell = null;
			Phrase p = null;

			float writeWidth = document.getPageSize().getWidth()
					- document.leftMargin() - document.rightMargin();
			/**
			 * title and logo.
			 */
			table = new PdfPTable(reportWidth);
			table.setTotalWidth(writeWidth);
			table.setLockedWidth(true);
			p = new Phrase(getResources().getString(R.string.SJATitle),
					boldFont22);
			cell = new PdfPCell(p);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(cell);
			Image logo;
			// Uses the logo from settings and falls back to the bundled drawable if it cannot be
			// loaded.
			try {
				logo = Image.getInstance(sph.getSettingLogo());
			} catch (Exception e) {
				logo = Image
						.getInstance(getImageStream(getResources(),
								R.drawable.logo300_normal).toByteArray());
			}
			// The true flag scales the logo to fit its cell.
			cell = new PdfPCell(logo, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setBorder(PdfPCell.NO_BORDER);
			table.addCell(cell);
			document.add(table);

			/**
			 * content.
			 */
			table = new PdfPTable(2);
			table.setTotalWidth(writeWidth);
			table.setLockedWidth(true);
			p = new Phrase();
			p.add(new Chunk(
					getResources().getString(R.string.Date).toString() + " : ",
					boldFont10));
			p.add(new Chunk(sja.getDate(), font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.Company)
					.toString() + " : ", boldFont10));

			String company = sph.getValue(SharedPreferencesHelper.SETTING3);
			p.add(new Chunk(company, font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.NameOfPerson)
					.toString() + " : ", boldFont10));
			p.add(new Chunk(sja.getName(), font10));
			cell = new PdfPCell(p);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.PartiSJA)
					.toString() + " : ", boldFont10));
			p.add(new Chunk(sja.getParti() != null ? sja.getParti() : "",
					font10));
			cell = new PdfPCell(p);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			// The site and building row appears only when those views exist and both dropdown
			// flags are set.
			if (tv_site != null && AppConfiguration.CHECK_SJAIA_ENABLED
					&& AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
				p = new Phrase();
				p.add(new Chunk(tv_site.getText().toString() + " : ",
						boldFont10));
				p.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));
				cell = new PdfPCell(p);
				cell.setPadding(CELL_PADDING_WIDTH);
				table.addCell(cell);

				p = new Phrase();
				p.add(new Chunk(tv_building.getText().toString() + " : ",
						boldFont10));
				p.add(new Chunk(spinner_builder.getSelectedItem().toString(),
						font10));
				cell = new PdfPCell(p);
				cell.setPadding(CELL_PADDING_WIDTH);
				table.addCell(cell);
			}

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.ProjectName)
					.toString() + " : ", boldFont10));
			p.add(new Chunk(sja.getProjectName(), font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.Location)
					.toString() + " : ", boldFont10));
			// The location is stored as an option id and shown here as its title.
			p.add(new Chunk(HSEQReportsUtils.getValueByDbId(
					AppConfiguration.LOCATION, sja.getLocation(), sph), font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.MainTask)
					.toString() + " : ", boldFont10));
			p.add(new Chunk(sja.getMainTask(), font10));
			cell = new PdfPCell(p);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			document.add(table);

			// A blank paragraph serves as vertical spacing between tables.
			document.add(new Paragraph("  "));

			if (AppConfiguration.SJA_PRINT_LANDVIEW) {
				// Landscape layout: one seven-column table with a header row and then one row per
				// risk, in riskList order.
				table = new PdfPTable(7);
				table.setTotalWidth(writeWidth);
				table.setLockedWidth(true);

				String[] labels = {
						getResources().getString(R.string.Subtask).toString(),
						getResources().getString(R.string.SubtaskDesc)
								.toString(),
						getResources().getString(R.string.RiskVale).toString(),
						getResources().getString(R.string.whichActions)
								.toString(),
						getResources()
								.getString(R.string.sja_subsection_responsible)
										.toString(),
						getResources().getString(R.string.ActionsPerformed)
								.toString(),
						getResources().getString(R.string.NewRiskVale)
								.toString() };
				for (int i = 0; i < labels.length; i++) {
					p = new Phrase();
					p.add(new Chunk(labels[i], boldFont10));
					cell = new PdfPCell(p);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(0);
					table.addCell(cell);
				}

				for (int i = 0; i < riskList.size(); i++) {
					Risk risk = riskList.get(i);
					String actionPerformed = "";
					// Actions-performed text is filled only for risk values 2 and 3, where 2
					// prints No and anything else Yes; a risk value of 1 leaves the cell empty.
					if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {
						actionPerformed = risk.getActionPerformed() == 2 ? getResources()
								.getString(no.melnebex.mellorautils.R.string.No) : getResources()
								.getString(R.string.Yes);
					}

					// The order here must match the labels array, because column j takes
					// cellValues[j].
					Object[] cellValues = { risk.getSubtask(), risk.getDesc(),
							risk.getRiskValue(), risk.getWhichActions(), risk.getAttr1(),
							actionPerformed,
							risk.getNewRiskValue() };
					for (int j = 0; j < cellValues.length; j++) {
						p = new Phrase();
						// Indexes 2 and 6 of cellValues hold the risk value and new risk value; 1, 2
						// and 3 map to the green, yellow and red icons, and anything else leaves
						// the cell blank.
						if (j == 2 || j == 6) { // risk value and new risk value as coloured icons
							// The integer values are boxed in the array, so toString followed by
							// parseInt recovers them.
							int type = Integer.parseInt(cellValues[j].toString());
							if (type == 1) {
								Image image = Image.getInstance(getImageStream(
										getResources(),
										R.drawable.green_selected)
										.toByteArray());
								// Icons are fixed at 18 by 18 points, and the false flag keeps
								// that size instead of fitting the cell.
								image.scaleAbsolute(18, 18);
								cell = new PdfPCell(image, false);
							} else if (type == 2) {
								Image image = Image.getInstance(getImageStream(
										getResources(),
										R.drawable.yellow_selected)
										.toByteArray());
								image.scaleAbsolute(18, 18);
								cell = new PdfPCell(image, false);
							} else if (type == 3) {
								Image image = Image.getInstance(getImageStream(
										getResources(),
										R.drawable.red_selected).toByteArray());
								image.scaleAbsolute(18, 18);
								cell = new PdfPCell(image, false);
							} else {
								cell = new PdfPCell(new Phrase(""));
							}
							cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
							cell.setHorizontalAlignment(Element.ALIGN_MIDDLE);
							cell.setPadding(CELL_PADDING_WIDTH);
							table.addCell(cell);
						} else {
							p.add(new Chunk(cellValues[j].toString(), font10));
							cell = new PdfPCell(p);
							cell.setPadding(CELL_PADDING_WIDTH);
							cell.setVerticalAlignment(0);
							table.addCell(cell);
						}
					}
				}
				document.add(table);

			} else {

				// Portrait layout: one two-column table per risk, each followed by a spacer.
				for (int i = 0; i < riskList.size(); i++) {
					Risk risk = riskList.get(i);

					table = new PdfPTable(2);
					table.setTotalWidth(writeWidth);
					table.setLockedWidth(true);

					p = new Phrase();
					p.add(new Chunk(getResources().getString(R.string.Subtask)
							.toString() + " : ", boldFont10));
					p.add(new Chunk(risk.getSubtask(), font10));
					cell = new PdfPCell(p);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table.addCell(cell);

					// Ten columns: the label spans 5, the icon takes 1 and an empty filler spans
					// 4, which completes the row of 10 so iText renders it.
					PdfPTable subTable = new PdfPTable(10);
					subTable.setTotalWidth(writeWidth / 2);
					subTable.setLockedWidth(true);
					p = new Phrase();
					p.add(new Chunk(getResources().getString(R.string.RiskVale)
							.toString() + " : ", boldFont10));
					cell = new PdfPCell(p);
					cell.setColspan(5);
					cell.setPadding(CELL_PADDING_WIDTH);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorder(PdfPCell.NO_BORDER);
					subTable.addCell(cell);

					int type = risk.getRiskValue();
					if (type == 1) {
						Image image = Image.getInstance(getImageStream(
								getResources(), R.drawable.green_selected)
								.toByteArray());
						cell = new PdfPCell(image, true);
					} else if (type == 2) {
						Image image = Image.getInstance(getImageStream(
								getResources(), R.drawable.yellow_selected)
								.toByteArray());
						cell = new PdfPCell(image, true);
					} else if (type == 3) {
						Image image = Image.getInstance(getImageStream(
								getResources(), R.drawable.red_selected)
								.toByteArray());
						cell = new PdfPCell(image, true);
					} else {
						cell = new PdfPCell(new Phrase(""));
					}
					cell.setBorder(PdfPCell.NO_BORDER);
					subTable.addCell(cell);

					cell = new PdfPCell(new Phrase(""));
					cell.setColspan(4);
					cell.setBorder(PdfPCell.NO_BORDER);
					subTable.addCell(cell);
					table.addCell(subTable);

					p = new Phrase();
					p.add(new Chunk(getResources().getString(
							R.string.SubtaskDesc).toString(), boldFont10));
					p.add(new Chunk("\n\n"));
					p.add(new Chunk(risk.getDesc(), font10));
					cell = new PdfPCell(p);
					cell.setColspan(2);
					cell.setPadding(CELL_PADDING_WIDTH);
					table.addCell(cell);

					// Follow-up details (actions, responsible person, whether performed and new
					// risk value) are printed only for risk values 2 and 3.
					if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {

						p = new Phrase();
						p.add(new Chunk(getResources().getString(
								R.string.whichActions), boldFont10));
						p.add(new Chunk("\n\n"));
						p.add(new Chunk(risk.getWhichActions(), font10));
						cell = new PdfPCell(p);
						cell.setColspan(2);
						cell.setPadding(CELL_PADDING_WIDTH);
						table.addCell(cell);

						p = new Phrase();
						p.add(new Chunk(getString(R.string.sja_subsection_responsible)
								+ ": ", boldFont10));
						p.add(new Chunk(risk.attr1, font10));
						cell = new PdfPCell(p);
						cell.setColspan(2);
						cell.setPadding(CELL_PADDING_WIDTH);
						table.addCell(cell);

						p = new Phrase();
						p.add(new Chunk(getResources().getString(
								R.string.ActionsPerformed)
								+ " : ", boldFont10));
						p.add(new Chunk(risk.getActionPerformed() == 2 ? getResources()
								.getString(no.melnebex.mellorautils.R.string.No) : getResources()
								.getString(R.string.Yes), font10));
						cell = new PdfPCell(p);
						cell.setPadding(CELL_PADDING_WIDTH);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						table.addCell(cell);

						// Same 5 + 1 + 4 layout as the risk-value table, here for the new risk
						// value.
						PdfPTable newRiskTable = new PdfPTable(10);
						subTable.setTotalWidth(writeWidth / 2);
						subTable.setLockedWidth(true);
						p = new Phrase();
						p.add(new Chunk(getResources().getString(
								R.string.NewRiskVale)
								+ " : ", boldFont10));
						cell = new PdfPCell(p);
						cell.setColspan(5);
						cell.setPadding(CELL_PADDING_WIDTH);
						cell.setBorder(PdfPCell.NO_BORDER);
						cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						newRiskTable.addCell(cell);

						type = risk.getNewRiskValue();
						if (type == 1) {
							Image image = Image.getInstance(getImageStream(
									getResources(), R.drawable.green_selected)
									.toByteArray());
							cell = new PdfPCell(image, true);
						} else if (type == 2) {
							Image image = Image.getInstance(getImageStream(
									getResources(), R.drawable.yellow_selected)
									.toByteArray());
							cell = new PdfPCell(image, true);
						} else if (type == 3) {
							Image image = Image.getInstance(getImageStream(
									getResources(), R.drawable.red_selected)
									.toByteArray());
							cell = new PdfPCell(image, true);
						} else {
							cell = new PdfPCell(new Phrase(""));
						}
						cell.setBorder(PdfPCell.NO_BORDER);
						newRiskTable.addCell(cell);

						cell = new PdfPCell(new Phrase(""));
						cell.setColspan(4);
						cell.setBorder(PdfPCell.NO_BORDER);
						newRiskTable.addCell(cell);

						table.addCell(newRiskTable);
					}

					document.add(table);
					document.add(new Paragraph("  "));
				}
			}
			document.add(new Paragraph("  "));
			/**
			 * is total and conclusion.
			 */
			table = new PdfPTable(1);
			table.setTotalWidth(writeWidth);
			table.setLockedWidth(true);
			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.IsTotal)
					.toString() + " : ", boldFont10));
			// Here isTotal 2 prints the literal "No" and any other value "Yes", not the localized
			// strings used in the email body.
			p.add(new Chunk(sja.getIsTotal() == 2 ? "No" : "Yes", font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.Conclusion)
					.toString() + " : ", boldFont10));
			p.add(new Chunk("\n\n"));
			p.add(new Chunk(sja.getConclusion() != null ? sja.getConclusion()
					: "", font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			document.add(table);

			/*
			 * signatures.
			 */
			float[] signatureFloats = { 15f, 15f };
			table = new PdfPTable(signatureFloats);
			table.setTotalWidth(writeWidth);
			table.setLockedWidth(true);
			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.SJASignatrue)
					.toString(), font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(PdfPCell.NO_BORDER);
			table.addCell(cell);

			p = new Phrase();
			p.add(new Chunk(getResources().getString(R.string.SJASignatrueOther)
					.toString(), font10));
			cell = new PdfPCell(p);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(PdfPCell.NO_BORDER);
			table.addCell(cell);

			// Signature 1 is taken from the bitmap currently in its view and re-encoded as PNG.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			((BitmapDrawable) fv1.getDrawable()).getBitmap().compress(
					Bitmap.CompressFormat.PNG, 100, stream);
			Image v1Image = Image.getInstance(stream.toByteArray());
			cell = new PdfPCell(v1Image, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(PdfPCell.NO_BORDER);
			table.addCell(cell);

			// Without a second signature, the bundled empty image fills its cell so the row is
			// still complete.
			if (sja.getSignature2() == null
					|| sja.getSignature2().length() == 0) {
				Image image = Image.getInstance(getImageStream(getResources(),
						R.drawable.empty).toByteArray());
				cell = new PdfPCell(image, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(PdfPCell.NO_BORDER);
				table.addCell(cell);
			} else {
				stream = new ByteArrayOutputStream();
				((BitmapDrawable) fv2.getDrawable()).getBitmap().compress(
						Bitmap.CompressFormat.PNG, 100, stream);
				Image v2Image = Image.getInstance(stream.toByteArray());
				cell = new PdfPCell(v2Image, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(PdfPCell.NO_BORDER);
				table.addCell(cell);
			}
			document.add(table);

			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			p = new Paragraph(getResources().getString(R.string.bottomPDF)
					.replace("«APP NAME»", AppConfiguration.APP_NAME), font8);
			document.add(p);
		} catch (DocumentException de) {
			Log.d("PDF", de.getMessage());
		} catch (IOException e) {
			Log.d("PDF", e.getMessage());
		}

		// Closing after the catch blocks finishes the file even when an iText error was logged.
		document.close();
	}

	/**
	 * Creates the "HSEQ Report" folder under the files path if needed, and names the file after
	 * the filtered project name plus " sja.pdf". Project "Pier 4", for example, gives "Pier 4
	 * sja.pdf" if the filter leaves it unchanged.
	 */
	private String getFileName() {
		String path = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		return path + CommonUtil.filenameFilter(editTextProjectName.getText().toString()) + " sja.pdf";
	}

	/**
	 * Page counter for Watermark, shared by all pages of the PDF being built.
	 */
	private int pageNumberForPDF = 1;

	/**
	 * At the end of each page, draws the page number under the content, 18 points from the bottom
	 * and centred at x 420 in landscape or 290 in portrait, then moves the counter on.
	 */
	class Watermark extends PdfPageEventHelper {
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				ColumnText.showTextAligned(writer.getDirectContentUnder(),
						Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "",
								boldFont12),
						AppConfiguration.SJA_PRINT_LANDVIEW ? 420 : 290, 18, 0);
				pageNumberForPDF++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes a drawable and re-encodes it as PNG so iText can load it from bytes. PNG is
	 * lossless, so the quality argument has no effect.
	 */
	public static ByteArrayOutputStream getImageStream(Resources resources,
			int resId) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream;
	}

	/**
	 * Adapter of the ListView
	 *
	 */
	private class MAdapter extends RiskDragSortCursorAdapter {
		public MAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			View v = super.getView(position, view, viewGroup);
			View removeView = v.findViewById(R.id.click_remove);
			View dragView = v.findViewById(R.id.drag_handle);
			View imageRightV = v.findViewById(R.id.chevron);
			View tvCount = v.findViewById(R.id.itemCount);
			TextView name = (TextView) v.findViewById(R.id.title);
			TextView desc = (TextView) v.findViewById(R.id.subtitle);
			// Relies on riskList matching the cursor order so that position points at the same
			// risk in both.
			final Risk risk = riskList.get(position);

			// Outside edit mode, a click opens the sub-task screen for this risk. It is started
			// without a result, so onResume does the reload.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isEdit) {
						Risk risk = riskList.get(position);
						Intent intent = new Intent(SJAActivity.this,
								SJASubTaskActivity.class);
						intent.putExtra("risk", risk);
						intent.putExtra("pid", sja.getId());
						startActivity(intent);
					}
				}
			});
			// Edit mode shows the remove and drag handles, hides the count and chevron, and stops
			// the row reacting to clicks.
			if (isEdit) {
				removeView.setVisibility(View.VISIBLE);
				dragView.setVisibility(View.VISIBLE);
				tvCount.setVisibility(View.GONE);
				imageRightV.setVisibility(View.GONE);
				v.setClickable(false);
			} else {
				removeView.setVisibility(View.GONE);
				dragView.setVisibility(View.GONE);
				// The count marker shows only on unfinished risks.
				tvCount.setVisibility(risk.isFinished() ? View.GONE
						: View.VISIBLE);
				imageRightV.setVisibility(View.VISIBLE);
				v.setClickable(true);
			}
			// Unfinished risks use the app's main colour and finished ones black, so outstanding
			// work stands out.
			if(!risk.isFinished()){
				name.setTextColor(Color.parseColor(AppConfiguration.getMainColor(SJAActivity.this)));
				desc.setTextColor(Color.parseColor(AppConfiguration.getMainColor(SJAActivity.this)));
			}else
			{
				name.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
				desc.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
			}
			removeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The negative button, labelled delete, deletes the risk; the positive button,
					// labelled Cancel, does nothing.
					new AlertDialog.Builder(SJAActivity.this)
							.setNegativeButton(R.string.delete,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Deletes only if edit mode is still on when
											// confirmed. The row is removed from the adapter and
											// the same position from riskList, keeping the two
											// aligned; the remaining risks keep their sort values.
											if (isEdit) { // delete the risk
												adapter.remove(position);
												adapter.notifyDataSetChanged();
												Risk risk = riskList.get(position);
												risk.delete();
												riskList.remove(position);
											}
										}
									})
							.setPositiveButton(R.string.Cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}

			});
			return v;
		}

		@Override
		public void drop(int from, int to) {
			super.drop(from, to);
			riskList.add(to, riskList.remove(from));
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				Risk risk = riskList.get(i);
				risk.setSort(i + 1);
				risk.save();
			}
		}
	}
}
