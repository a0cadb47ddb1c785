/*
 * Runs one of six numbered report forms (index 1 to 6): the user fills in fields, attaches up to
 * three photos, saves the form as a Report, and sends it by email with a generated PDF and an XML
 * file attached. onCreate picks labels and spinner arrays from the form index, then either
 * restores a passed Report or starts a new one. A photo goes through gallery or camera, then the
 * crop intent, then saveBitmap, which writes a working file; a "YES" flag in
 * SharedPreferencesHelper under PIC_PATHn+index marks the slot. saveReport turns flagged working
 * files into archive copies named report<n>_<id>.jpg. sentEmail saves first, then calls
 * getEmailBody, which writes the PDF and the XML before the chooser starts. The fields imageIndex
 * and imageNumber carry state between these callbacks.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;

import harmony.java.awt.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

public class ContentActivity extends BaseReportActivity implements
		OnClickListener {
	private TextView title;
	private EditText editTextDate;
	private EditText editTextDepartment;
	private EditText editTextProjectName;
	private EditText editTextDesc;
	private EditText editTextDoIt;
	private Spinner spinnerLocation;
	private Spinner spinnerAcident;
	private Button clearButton, saveButton, sendButton;
	private ImageButton imageButton1, imageButton2, imageButton3;
	private ImageView imageView1, imageView2, imageView3;

	/**
	 * Slot (1 to 3) being added or edited. onClick sets it before any dialog opens, and
	 * onActivityResult reads it when the picker, cropper or editor returns, so nothing may change
	 * it in between.
	 */
	private int imageIndex = 1;

	/**
	 * Form number, taken from the Report or the "index" extra. It chooses labels, spinner arrays
	 * and required fields, and is appended to preference keys and working file names so each
	 * form's pending photos stay apart.
	 */
	private int index;
	private TextView descTitle, spinner2Title, dateTitle, doItTitle,
			tvLocation;

	/**
	 * Label texts read after forms 3 and 6 relabel their views, so LargeTextActivity, the email
	 * and the PDF all show the same wording as the screen.
	 */
	private String descTitleString, doItString, spinner2TitleString;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each value
	 * must stay distinct from the others.
	 */
	private final int CAPTURE_IMAGE = 1;
	private final int PHOTORESOULT = 5; 
	private final int PICKER_EMAIL = 3;
	private final int SUCCESS_SEND_EMAIL = 4;
	private final int SELECT_IMAGE = 2;
	
	private final int EDIT_PHOTO = 6;
	
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;

	private final int REQ_CODE_EMAIL = 20;

	private Report report;

	/**
	 * Set in onCreate when a saved report is restored and again in saveReport; imageNumber holds
	 * the highest slot with a photo (0 for none) and generaterPDF derives the page count from it.
	 */
	private boolean haveImage = false;
	private int imageNumber = 0;

	/**
	 * Side length in pixels of each square thumbnail; onCreate computes it.
	 */
	private int imageWith;

	/**
	 * Padding in PDF points applied to most cells in generaterPDF.
	 */
	private static int CELL_PADDING_WIDTH = 9;

	/**
	 * Text of the form<n> string resource; used as the heading of the email, the XML Type element
	 * and the PDF header.
	 */
	private String reportTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);
		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// A third of the screen width minus 30, so three thumbnails fit on one row; for example a
		// 1080 px wide screen gives 1080 / 3 - 30 = 330 px.
		imageWith = (metrics.widthPixels / 3) - 30;
		// The preferences helper is created before anything below reads the language, the settings
		// or the photo flags.
		sph = new SharedPreferencesHelper(this);
		
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		// Only a non-empty stored language code is passed to LanguageUtil.setDefaultLocale;
		// otherwise the device locale stays in effect.
		if(language != null && language.length() >= 1)
			LanguageUtil.setDefaultLocale(this, language);

		// Show information of selected Layout report
		if (getIntent().getExtras().get("report") != null) {
			report = (Report) getIntent().getExtras().get("report");
			report.setTransient(false);
			index = report.getIndexOfReport();
		} else {
			index = (Integer) getIntent().getExtras().get("index");
		}

		title = (TextView) findViewById(no.melnebex.mellorautils.R.id.formName);
		// An index outside 1 to 6 leaves the layout's title text unchanged and reportTitle null.
		switch (index) {
		case 1:
			title.setText(R.string.form1name);
			reportTitle = getResources().getString(R.string.form1);
			break;
		case 2:
			title.setText(R.string.form2name);
			reportTitle = getResources().getString(R.string.form2);
			break;
		case 3:
			title.setText(R.string.form3name);
			reportTitle = getResources().getString(R.string.form3);
			break;
		case 4:
			title.setText(R.string.form4name);
			reportTitle = getResources().getString(R.string.form4);
			break;
		case 5:
			title.setText(R.string.form5name);
			reportTitle = getResources().getString(R.string.form5);
			break;
		case 6:
			title.setText(R.string.form6name);
			reportTitle = getResources().getString(R.string.form6);
			break;
		}

		descTitle = (TextView) findViewById(R.id.tvDesc);

		spinner2Title = (TextView) findViewById(R.id.tvSpinner2);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		dateTitle = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvDate);
		doItTitle = (TextView) findViewById(R.id.tvDoIt);

		// Star markers flag the required fields; the send button enforces them.
		findViewById(R.id.starDesc).setVisibility(View.VISIBLE);
		findViewById(no.melnebex.mellorautils.R.id.starDate).setVisibility(View.VISIBLE);
		findViewById(R.id.starSpinner2).setVisibility(View.VISIBLE);
		findViewById(R.id.starLocation).setVisibility(View.VISIBLE);
		findViewById(R.id.starDoIt).setVisibility(View.VISIBLE);

		// Forms 3 and 6 are proposals: the second spinner becomes an improvement area, the
		// description label changes and the action field is hidden. Validation, the email, the XML
		// and the PDF all branch on the same two indexes.
		if (index == 3 || index == 6) {

			spinner2Title.setText(R.string.improvement_area);
			descTitle.setText(R.string.describe_the_proposal);
			findViewById(R.id.linearLayoutDoIt).setVisibility(View.GONE);
		}
		// Read after the relabelling above so the stored strings match what the screen shows.
		spinner2TitleString = spinner2Title.getText().toString();
		descTitleString = descTitle.getText().toString();
		doItString = doItTitle.getText().toString();
		spinnerLocation = (Spinner) findViewById(R.id.spinner1);
		// Forms 3 and 6 use their own location list; all other forms share the default one.
		if (index == 3 || index == 6) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.location36,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLocation.setAdapter(adapter);

		} else {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.location,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLocation.setAdapter(adapter);
		}
		spinnerAcident = (Spinner) findViewById(R.id.spinner2);

		// Each form group gets its own type list; an index outside 1 to 6 leaves this spinner
		// without an adapter.
		if (index == 1) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.typeOfIncident1,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);

		} else if (index == 2) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.typeOfIncident2,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);

		} else if (index == 4 || index == 5) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.typeOfIncident45,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);

		} else if (index == 3 || index == 6) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.improvementArea36,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);
		}

		editTextDepartment = (EditText) findViewById(R.id.editTextDepartment);
		editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
		editTextDesc = (EditText) findViewById(R.id.editTextDesc);

		// Moves the cursor to the end and stops the parent from intercepting the gesture while the
		// finger is down, then releases it on ACTION_UP. Returning false lets normal handling,
		// including the click listener, still run.
		editTextDesc.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (v.getId() == R.id.editTextDesc) {
					Selection.setSelection(editTextDesc.getText(),
							editTextDesc.getText().length());

					v.getParent().requestDisallowInterceptTouchEvent(true);

					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		// A tap opens LargeTextActivity with the label and the current text; onActivityResult
		// replaces the field with the returned "value" under GET_LARGETEXT1.
		editTextDesc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContentActivity.this,
						LargeTextActivity.class);

				intent.putExtra("title", descTitleString);
				intent.putExtra("value", editTextDesc.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
			}
		});

		editTextDoIt = (EditText) findViewById(R.id.editTextDoIt);
		// Same touch handling as the description field, for the action field.
		editTextDoIt.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (v.getId() == R.id.editTextDoIt) {
					Selection.setSelection(editTextDoIt.getText(),
							editTextDoIt.getText().length());

					v.getParent().requestDisallowInterceptTouchEvent(true);

					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		// Result comes back under GET_LARGETEXT2 and replaces the action text.
		editTextDoIt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContentActivity.this,
						LargeTextActivity.class);
				intent.putExtra("title", doItString);
				intent.putExtra("value", editTextDoIt.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT2);
			}
		});

		editTextDate = (EditText) findViewById(R.id.editTextDate);
		// TYPE_NULL keeps the soft keyboard away, so the date is only set through showDateDialog.
		editTextDate.setInputType(InputType.TYPE_NULL);

		editTextDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateDialog(editTextDate);
			}
		});

		imageButton1 = (ImageButton) findViewById(R.id.ImageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.ImageButton2);
		imageButton3 = (ImageButton) findViewById(R.id.ImageButton3);

		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);

		// Add buttons and thumbnails all go to onClick(View), which records the slot and then adds
		// or edits.
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		imageButton3.setOnClickListener(this);

		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);

		// Each thumbnail is forced to an imageWith by imageWith square.
		imageView1.setLayoutParams(new FrameLayout.LayoutParams(imageWith,
				imageWith));
		imageView2.setLayoutParams(new FrameLayout.LayoutParams(imageWith,
				imageWith));
		imageView3.setLayoutParams(new FrameLayout.LayoutParams(imageWith,
				imageWith));

		clearButton = (Button) findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Yes action is attached to the negative button and No to the positive one, so
				// the button positions are swapped relative to their labels.
				new AlertDialog.Builder(ContentActivity.this)
						.setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)
						.setNegativeButton(R.string.Yes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Removes the values stored for this form index before the
										// widgets are reset.
										sph.removeAll(index);

										spinnerLocation.setSelection(0);
										spinnerAcident.setSelection(0);
										editTextDepartment.setText("");
										editTextProjectName.setText("");
										
										editTextDesc.setText("");
										
										editTextDoIt.setText("");
																				
										editTextDate.setText("");
										
										imageView1.setImageDrawable(null);
										imageView2.setImageDrawable(null);
										imageView3.setImageDrawable(null);

										imageView1.setVisibility(View.GONE);
										imageView2.setVisibility(View.GONE);
										imageView3.setVisibility(View.GONE);

										// Back to the initial state: only the first add button is
										// visible, because slots fill in order 1, 2, 3 and each
										// filled slot reveals the next slot's button.
										imageButton1.setVisibility(View.VISIBLE);
										imageButton2.setVisibility(View.GONE);
										imageButton3.setVisibility(View.GONE);
										
										haveImage = false;
										imageNumber = 0;
									}
								})
						.setPositiveButton(no.melnebex.mellorautils.R.string.No,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Do nothing
									}
								}).show();

			}

		});
		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// saveReport returns nothing, so the success toast is shown whenever it finishes
				// without throwing.
				saveReport();
				Toast.makeText(ContentActivity.this,
						getString(R.string.SaveSuccess), Toast.LENGTH_SHORT)
						.show();

			}
		});

		sendButton = (Button) findViewById(R.id.buttonSent);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Position 0 of each spinner counts as no selection, and the description needs at
				// least one non-whitespace character. Forms other than 3 and 6 also need the
				// action text, matching the stars shown above.
				if (spinnerLocation.getSelectedItemPosition() < 1
						|| spinnerAcident.getSelectedItemPosition() < 1
						|| editTextDesc.getText().toString().trim().length() < 1) {
					Toast.makeText(
							ContentActivity.this,
							getResources()
									.getString(R.string.empty_message),
							Toast.LENGTH_LONG).show();
					return;
				} else if ((index !=3 && index !=6)
						&& editTextDoIt.getText().toString().trim().length() < 1) {
					Toast.makeText(
							ContentActivity.this,
							getResources()
									.getString(R.string.empty_message),
							Toast.LENGTH_LONG).show();
					return;
				}

				// Check Setting first
				String address = sph.getValue(SharedPreferencesHelper.SETTING1);
				String txtSetting2 = sph
						.getValue(SharedPreferencesHelper.SETTING2);
				if (address.trim().length() == 0
						|| txtSetting2.trim().length() == 0) {

					// The dialog cannot be cancelled, so the user must tap one of its buttons; no
					// email is started in this branch.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ContentActivity.this);
					builder.setTitle(R.string.PleaseSettingFirst)
							.setCancelable(false)
							.setPositiveButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									})
							.setNegativeButton(R.string.OpenSettings,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					sentEmail();
				}

			}
		});
		// Restoring a saved report: spinner positions were stored as indexes, so they are set back
		// by position.
		if (report != null) {
			editTextDate.setText(report.getDate());
			spinnerLocation.setSelection(report.getLocation());
			spinnerAcident.setSelection(report.getTypeOfIncident());
			editTextDepartment.setText(report.getDepartment());
			editTextProjectName.setText(report.getProjectName());
			editTextDesc.setText(report.getDesc());
			editTextDoIt.setText(report.getDoIt());

			// Archived photos sit at this path + ".hseq/" + name + ".jpg", with names assigned by
			// saveReport.
			String path = CommonUtil.getDefaultCaremaPath(this);

			// Each stored path shows its thumbnail, hides its own add button and reveals the next
			// slot's button, and imageNumber ends at the highest slot present. For example, paths
			// 1 and 2 set means both thumbnails are visible, button 3 is shown and imageNumber is
			// 2.
			if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
				imageView1.setVisibility(View.VISIBLE);
				imageButton1.setVisibility(View.GONE);
				imageButton2.setVisibility(View.VISIBLE);
				haveImage = true;
				imageNumber = 1;

				String filename_new = path + ".hseq/" + report.getImagePath1()
						+ ".jpg";
				File file = new File(filename_new);
				// A decode failure is only logged; the thumbnail stays visible but empty.
				try {
					URL url = file.toURL();
					Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
					imageView1.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

			}

			if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
				imageView2.setVisibility(View.VISIBLE);
				imageButton2.setVisibility(View.GONE);
				imageButton3.setVisibility(View.VISIBLE);
				haveImage = true;
				imageNumber = 2;

				String filename_new = path + ".hseq/" + report.getImagePath2()
						+ ".jpg";
				File file = new File(filename_new);
				try {
					URL url = file.toURL();
					Bitmap bmp = BitmapFactory.decodeStream(url.openStream());

					imageView2.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

			}

			if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
				imageView3.setVisibility(View.VISIBLE);
				imageButton3.setVisibility(View.GONE);
				haveImage = true;
				imageNumber = 3;

				String filename_new = path + ".hseq/" + report.getImagePath3()
						+ ".jpg";
				File file = new File(filename_new);
				try {
					URL url = file.toURL();
					Bitmap bmp = BitmapFactory.decodeStream(url.openStream());

					imageView3.setImageBitmap(bmp);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

			}

		} else {
			// New report: it records the form index and the title text as its type, and is marked
			// in progress.
			report = new Report();
			report.setIndexOfReport(index);
			report.setType(title.getText().toString());
			report.setInProgress();

			// Values stored for this form index are removed before a new form starts.
			sph.removeAll(index);
			
			// Department is prefilled from SETTING9.
			editTextDepartment.setText(sph
					.getValue(SharedPreferencesHelper.SETTING9));

			// Optional prefill from the caller; the presence of "date" decides whether the
			// description and action extras are also read.
			if (getIntent().hasExtra("date")) {
				String date = getIntent().getStringExtra("date");
				String describe = getIntent().getStringExtra("describe");
				String actions = getIntent().getStringExtra("actions");
				editTextDate.setText(date);
				editTextDesc.setText(describe);
				editTextDoIt.setText(actions);
			}
		}
		hideKeyboard();
	}

	@Override
	public void onClick(View v) {
		// The slot goes into imageIndex before addImage or editImage because their results arrive
		// later in onActivityResult, which reads only that field.
		switch (v.getId()) {
		case R.id.ImageButton1:
			imageIndex = 1;
			addImage(false);
			break;

		case R.id.imageView1:
			imageIndex = 1;
			editImage();
			break;

		case R.id.ImageButton2:
			imageIndex = 2;
			addImage(false);
			break;
		case R.id.imageView2:
			imageIndex = 2;
			editImage();
			break;

		case R.id.ImageButton3:
			imageIndex = 3;
			addImage(false);
			break;

		case R.id.imageView3:
			imageIndex = 3;
			editImage();
			break;

		}
	}

	/**
	 * Only the last filled slot, by the preference flags, gets the Delete/Edit/Change dialog, so
	 * deleting keeps the filled slots contiguous. Any other slot goes straight to addImage(true),
	 * which offers no delete. Example: slots 1 and 2 flagged, tapping image 1 gives
	 * getLastImageSlot 2, so addImage(true) opens.
	 */
	private void editImage() {
		if (imageIndex == getLastImageSlot()) {
			new AlertDialog.Builder(this)
					.setNegativeButton(R.string.delete,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// Deleting shows the slot's add button again, hides the next
									// slot's button and stores an empty flag, which
									// getLastImageSlot and saveReport treat as no photo.
									if (imageIndex == 3) {
										imageButton3.setVisibility(View.VISIBLE);
										imageView3.setImageBitmap(null);
										imageView3.setVisibility(View.GONE);
										sph.putValue(
												SharedPreferencesHelper.PIC_PATH3
														+ index, "");
										sph.commit();
									} else if (imageIndex == 2) {
										imageButton2.setVisibility(View.VISIBLE);
										imageButton3.setVisibility(View.GONE);

										imageView2.setImageBitmap(null);
										imageView2.setVisibility(View.GONE);

										sph.putValue(
												SharedPreferencesHelper.PIC_PATH2
														+ index, "");
										sph.commit();
									} else if (imageIndex == 1) {
										imageButton1.setVisibility(View.VISIBLE);
										imageButton2.setVisibility(View.GONE);

										imageView1.setImageBitmap(null);
										imageView1.setVisibility(View.GONE);

										sph.putValue(
												SharedPreferencesHelper.PIC_PATH1
														+ index, "");
										sph.commit();
									}

								}
							})
					.setNeutralButton(R.string.editImage,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// A saved report (id > 0) edits the archived file; otherwise
									// the working file hseq<slot><index>.jpg, for example
									// "hseq24.jpg" for slot 2 on form 4. onActivityResult rebuilds
									// this same name when EDIT_PHOTO returns.
									String oldFileName = "";

									if (report != null && report.getId() > 0) {
										oldFileName = CommonUtil
												.getDefaultCaremaPath(ContentActivity.this)
												+ ".hseq/"
												+ (imageIndex==1?report.getImagePath1():imageIndex==2?report.getImagePath2():report.getImagePath3()) + ".jpg";
									} else {
										oldFileName = CommonUtil
												.getDefaultCaremaPath(ContentActivity.this)
												+ "hseq"
												+ imageIndex
												+ index
												+ ".jpg";
									}

									Intent intent = new Intent(
											ContentActivity.this,
											PhotoEditor.class);
									intent.putExtra("filepath", oldFileName);
									startActivityForResult(intent, EDIT_PHOTO);
								}
							})
					.setPositiveButton(R.string.change,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// Change runs the same select or take dialog, with the edit
									// option, for the same slot.
									addImage(true);
								}
							}).show();
		} else {
			addImage(true);
		}

	}

	/**
	 * Checks the flags from slot 3 down and returns the first non-empty one, or 0. Photos restored
	 * from a saved Report in onCreate set no flag, so for those this returns 0 until a photo is
	 * added or edited in the session.
	 */
	private int getLastImageSlot() {
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
			return 3;
		} else if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index)
				.length() > 0) {
			return 2;
		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Select picture returns under SELECT_IMAGE and take picture under CAPTURE_IMAGE; both lead to
	 * startPhotoZoom, and the cropped result is what finally fills the slot.
	 */
	private void addImage(boolean edit) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setNegativeButton(R.string.select_picture,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent,
								"Select Picture"), SELECT_IMAGE);
					}
				});

		builder.setPositiveButton(R.string.take_picture,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The camera is started only when the device reports a camera feature;
						// otherwise a toast appears and the slot is left as it is.
						if (getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_CAMERA)) {
							/********************** create filename with Pic.jpg ********************************/
							Intent cameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);

							File filepath = new File(CommonUtil
									.getFilesPath(ContentActivity.this) + "/.hseq");
							File file = new File(filepath.getPath(), "Pic.jpg");

							// The folder and an empty Pic.jpg are created before EXTRA_OUTPUT
							// points at the file. Each capture reuses that same name and replaces
							// the previous shot. A failed createNewFile is only logged and the
							// camera still starts.
							if (!filepath.exists()) {
								filepath.mkdirs();
							}

							if (!file.exists()) {
								try {
									file.createNewFile();
								} catch (IOException e) {
									Log.d("", e.getMessage());
								}
							}

							/****************** direct the file location **************************/
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(file));

							startActivityForResult(cameraIntent, CAPTURE_IMAGE);
						}

						else {
							Toast.makeText(getBaseContext(),
									"Camera is not available",
									Toast.LENGTH_LONG).show();
						}
					}
				});

		// Only callers for an already filled slot pass true; this edit option builds the same file
		// name as editImage.
		if (edit) {
			builder.setNeutralButton(R.string.editImage,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							String oldFileName = "";

							if (report != null && report.getId() > 0) {
								oldFileName = CommonUtil
										.getDefaultCaremaPath(ContentActivity.this)
										+ ".hseq/"
										+ (imageIndex==1?report.getImagePath1():imageIndex==2?report.getImagePath2():report.getImagePath3()) + ".jpg";
							} else {
								oldFileName = CommonUtil
										.getDefaultCaremaPath(ContentActivity.this)
										+ "hseq"
										+ imageIndex + index + ".jpg";
							}

							Intent intent = new Intent(ContentActivity.this,
									PhotoEditor.class);
							intent.putExtra("filepath", oldFileName);
							startActivityForResult(intent, EDIT_PHOTO);
						}
					});
		}
		builder.show();
	}

	/**
	 * Sends the image to the crop action with a 1:1 aspect and a square output of screen width
	 * minus 20, for example 1060 by 1060 on a 1080 px screen. The output goes to .hseq/Temp.jpg,
	 * which onActivityResult decodes under PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		File filepath = new File(CommonUtil
				.getFilesPath(ContentActivity.this) + "/.hseq");
		File outFile = new File(filepath.getPath(), "Temp.jpg");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));

		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); /* 保持比例 */
		intent.putExtra("aspectY", 1);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels - 20;
		int height = width;

		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);

		intent.putExtra("scale", true);// 设置为不黑边

		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Copies the widgets into the Report and saves it to get its id. Each flagged slot then has
	 * its working file copied to an archive name, its path set and its flag cleared; a second save
	 * stores the paths. sentEmail relies on this running first, since generaterPDF reads the
	 * archive files.
	 */
	private void saveReport() {
		report.setDate(editTextDate.getText().toString());
		report.setDepartment(editTextDepartment.getText().toString());
		report.setProjectName(editTextProjectName.getText().toString());
		report.setDesc(editTextDesc.getText().toString());
		report.setDoIt(editTextDoIt.getText().toString());
		report.setLocation(spinnerLocation.getSelectedItemPosition());
		report.setLocationStr(spinnerLocation.getSelectedItem().toString());
		report.setTypeOfIncident(spinnerAcident.getSelectedItemPosition());

		// The returned id is part of each archive name, so this save must come before the image
		// steps.
		int id = report.save();

		// Reset so that imageNumber ends at the highest slot flagged in this save; a reopened
		// report with archived photos but no newly flagged slot ends with 0.
		haveImage = false;
		imageNumber = 0;
		// ====== Save image ======
		// As stored first to SharedPreferencesHelper
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
			haveImage = true;
			imageNumber = 1;
			// With id 17, slot 1 is archived as report1_17.jpg under the camera path's .hseq
			// folder.
			report.setImagePath1("report1_" + id);
			// Archived as report1_<id>.jpg

			Bitmap bmp = getBitmap(1);
			saveBitmapForArchive(bmp, report.getImagePath1());

			// Clearing the flag after archiving means a later save does not archive the same
			// working file again.
			sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
			sph.apply();

		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
			haveImage = true;
			imageNumber = 2;
			report.setImagePath2("report2_" + id);
			// Archived as report2_<id>.jpg

			Bitmap bmp = getBitmap(2);
			saveBitmapForArchive(bmp, report.getImagePath2());

			sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
			sph.apply();

		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
			haveImage = true;
			imageNumber = 3;
			report.setImagePath3("report3_" + id);
			// Archived as report3_<id>.jpg
			Bitmap bmp = getBitmap(3);
			saveBitmapForArchive(bmp, report.getImagePath3());

			sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
			sph.apply();

		}

		// The second save runs only when at least one image path was assigned above.
		if (haveImage) {
			report.save();
		}
	}

	/**
	 * Order matters: saveReport archives the photos the PDF embeds, the report is marked sent and
	 * saved, and getEmailBody writes the PDF and the XML before their files are attached.
	 */
	private void sentEmail() {
		saveReport();
		report.setSent();
		report.save();

		// email Intent
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);

		// The body is an HTML string turned into styled text by Html.fromHtml.
		email.setType("text/html");

		// set email
		email.putExtra(Intent.EXTRA_EMAIL,
				new String[] { sph.getValue(SharedPreferencesHelper.SETTING4) });

		// set subject
		email.putExtra(
				Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.subject)
						.replace("«APP NAME»", AppConfiguration.APP_NAME));

		ArrayList<Uri> uris = new ArrayList<Uri>();

		// email body
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));

		// PDF attachment
		File root = new File(getFileName());
		Log.d("file", root.getAbsolutePath());
		uris.add(Uri.fromFile(root));

		// XML
		String path = CommonUtil.getFilesPath(this)
				+ "/HSEQ Report/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		String xmlPath = path + title.getText().toString() + ".xml";

		uris.add(Uri.fromFile(new File(xmlPath)));

		if (uris.size() > 0) {
			email.putExtra(Intent.EXTRA_STREAM, uris);
		}

		// call email chooser
		startActivityForResult(Intent.createChooser(email, "Email:"),
				REQ_CODE_EMAIL);
	}

	/**
	 * Builds the HTML body and the XML document side by side in the same field order. As a side
	 * effect it writes the PDF through generaterPDF and the XML file to the "HSEQ Report" folder,
	 * then returns the HTML.
	 */
	private String getEmailBody() {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

		xmlData.append("<HSEQ>\n");

		// HTML Body
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");

		// Line breaks in the mail header resource become <br> tags, since the text is read as
		// HTML.
		sb.append(getResources().getString(R.string.mailHead)
				.replace("\n", "<br>"));
		sb.append("<br><br><br>");
		sb.append("<h4><b>");
		sb.append(reportTitle);
		sb.append("</b></h4><br>");
		xmlData.append("<Type>");
		xmlData.append(reportTitle);
		xmlData.append("</Type>\n");

		sb.append("<b>");
		sb.append(getResources().getString(R.string.date));
		sb.append("</b>");
		sb.append(" : ");
		sb.append(editTextDate.getText().toString());
		sb.append("<br>");
		xmlData.append("<DateAndTime>");
		xmlData.append(editTextDate.getText().toString());
		xmlData.append("</DateAndTime>\n");

		// First and second setting joined with a space, for example "first" and "last" become
		// "first last"; the PDF builds the same string.
		String reportBy = sph.getValue(SharedPreferencesHelper.SETTING1) + " "
				+ sph.getValue(SharedPreferencesHelper.SETTING2);

		sb.append("<b>");
		sb.append(getResources().getString(R.string.ReportBy));
		sb.append("</b>");
		sb.append(" : ");
		sb.append(reportBy);
		sb.append("<br>");
		xmlData.append("<ReportBy>");
		// In the XML, typed values (report by, department, project, description, action) go
		// through htmlEncode, while the title, the date and the spinner items are inserted as they
		// are.
		xmlData.append(TextUtils.htmlEncode(reportBy));
		xmlData.append("</ReportBy>\n");

		sb.append("<b>");
		sb.append(getResources().getString(R.string.location));
		sb.append("</b>");
		sb.append(" : ");
		sb.append(spinnerLocation.getSelectedItem().toString());
		sb.append("<br>");
		xmlData.append("<Location>");
		xmlData.append(spinnerLocation.getSelectedItem().toString());
		xmlData.append("</Location>\n");

		sb.append("<b>");
		sb.append(getResources().getString(R.string.department));
		sb.append("</b>");
		sb.append(" : ");
		sb.append(editTextDepartment.getText().toString());
		sb.append("<br>");
		xmlData.append("<Department>");
		xmlData.append(TextUtils.htmlEncode(editTextDepartment.getText().toString()));
		xmlData.append("</Department>\n");

		sb.append("<b>");
		sb.append(spinner2TitleString);
		sb.append("</b>");
		sb.append(" : ");
		sb.append(spinnerAcident.getSelectedItem().toString());
		sb.append("<br>");
		// The element name follows the form: ImprovementArea for 3 and 6, TypeOfIncident for the
		// others.
		if (index == 3 || index == 6) {
			xmlData.append("<ImprovementArea>");
			xmlData.append(spinnerAcident.getSelectedItem().toString());
			xmlData.append("</ImprovementArea>\n");
		} else {
			xmlData.append("<TypeOfIncident>");
			xmlData.append(spinnerAcident.getSelectedItem().toString());
			xmlData.append("</TypeOfIncident>\n");
		}

		sb.append("<b>");
		sb.append(getResources().getString(R.string.project_name_reference));
		sb.append("</b>");
		sb.append(" : ");
		sb.append(editTextProjectName.getText().toString());
		sb.append("<br>");

		xmlData.append("<ProjectNameOrReference>");
		xmlData.append(TextUtils.htmlEncode(editTextProjectName.getText().toString()));
		xmlData.append("</ProjectNameOrReference>\n");

		sb.append("<b>");
		sb.append(descTitleString);
		sb.append("</b>");
		sb.append(" : ");
		// In the HTML, line breaks in the description become <br> so they survive Html.fromHtml.
		sb.append(editTextDesc.getText().toString().replaceAll("\n", "<br>"));
		sb.append("<br>");

		xmlData.append("<DescribeTheIncident>");
		xmlData.append(TextUtils.htmlEncode(editTextDesc.getText().toString()).replaceAll("/n", "<br>"));
		xmlData.append("</DescribeTheIncident>\n");

		// The action section appears only for forms other than 3 and 6, matching the hidden field
		// and the validation.
		if (index != 6 && index != 3) {
			sb.append("<b>");
			sb.append(doItString);
			sb.append("</b>");
			sb.append(" : ");
			sb.append(editTextDoIt.getText().toString().replaceAll("\n", "<br>"));
			sb.append("<br>");

			xmlData.append("<WhatDidYouDoAboutIt>");
			xmlData.append(TextUtils.htmlEncode(editTextDoIt.getText().toString()).replaceAll("/n", "<br>"));
			xmlData.append("</WhatDidYouDoAboutIt>\n");
		}
		sb.append("<br><br>");

		// AppConfiguration.CUSTOM_MAIL_PDF chooses a single custom footer string; otherwise the
		// website and bottom-message resources are formatted with a link and the app name.
		if (AppConfiguration.CUSTOM_MAIL_PDF) {
			sb.append(getString(R.string.bottomMail));
		} else {
			sb.append(getString(R.string.website,
					"&nbsp;<a href=\"www.vendor.example\">"
							+ getString(R.string.company_name) + "</a>&nbsp;"));
			sb.append("&nbsp;");
			sb.append(getResources().getString(R.string.appname));
			sb.append("<br><br>");

			sb.append("<font color=red><b>");
			sb.append(getResources().getString(R.string.bottomMessage,
					"&nbsp;<a href=\"www.vendor.example\">"
							+ getResources().getString(R.string.melnebexUrl)
							+ "</a>&nbsp;"));
			sb.append("</b></font>");
		}

		sb.append("</html>");
		// HTML Body

		// PDF
		generaterPDF();
		// PDF

		// XML
		xmlData.append("</HSEQ>");
		// XML

		try {

			// A failed XML write is only logged and the HTML body is still returned.
			String path = CommonUtil.getFilesPath(this)
					+ "/HSEQ Report/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}

			String xmlPath = path + title.getText().toString() + ".xml";

			file = new File(xmlPath);

			PrintWriter out = new PrintWriter(file);
			out.print(xmlData.toString());
			out.close();
		} catch (FileNotFoundException ex) {
			Log.d("FileNotFoundException", ex.getMessage());

		}

		return sb.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// The chooser's result code is not examined. A success HUD shows for 2500 ms, and the same
		// delay passes before the activity finishes with RES_CODE_FINISH, so the message stays
		// visible.
		if (requestCode == REQ_CODE_EMAIL) {

			SVProgressHUD.showInViewWithoutIndicator(this,
					SVProgressHUD.Style.SUCCESS,
					getString(R.string.reportSent), 2500);

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					setResult(ReportsArchiveActivity.RES_CODE_FINISH);
					finish();
				}
			}, 2500);

		} else if (requestCode == EDIT_PHOTO) {

			// RGB_565 stores 2 bytes per pixel instead of 4, halving memory for the decoded photo.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;

			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			options.inInputShareable = true;

			try {
				// The file name is rebuilt exactly as editImage built it.
				String oldFileName = "";

				if (report != null && report.getId() > 0) {
					oldFileName = CommonUtil
							.getDefaultCaremaPath(ContentActivity.this)
							+ ".hseq/"
							+ (imageIndex==1?report.getImagePath1():imageIndex==2?report.getImagePath2():report.getImagePath3()) + ".jpg";
				} else {
					oldFileName = CommonUtil
							.getDefaultCaremaPath(ContentActivity.this)
							+ "hseq"
							+ imageIndex + index + ".jpg";
				}

				// The editor's output is expected next to the original with "_edit" before ".jpg",
				// for example hseq24_edit.jpg. If that does not decode, the original is loaded.
				// resultCode is not checked, so a cancelled edit reloads the unchanged file.
				Bitmap myBitmap = BitmapFactory.decodeFile(oldFileName.replace(
						".jpg", "_edit.jpg"), options);
				if (myBitmap == null) {
					myBitmap = BitmapFactory.decodeFile(oldFileName, options);
				}
				haveImage = true;
				// The slot flag makes the next saveReport archive the edited working file.
				switch (imageIndex) {
				case 1:
					imageView1.setImageBitmap(myBitmap);
					sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "YES");
					break;
				case 2:
					imageView2.setImageBitmap(myBitmap);
					sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "YES");
					break;
				case 3:
					imageView3.setImageBitmap(myBitmap);
					sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "YES");
					break;
				}

				// Writes the bitmap into the working file for this slot and deletes any _edit
				// file. For a saved report, this copies the archived photo into the working slot,
				// and the next saveReport archives it again under that save's id.
				saveBitmap(myBitmap);
				sph.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// After a capture, the fixed Pic.jpg is sent to the cropper; the cropped result
			// returns under PHOTORESOULT.
			if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
				/******** create abject of File and crate new path for captured image *********/
				File filepath = new File(
						CommonUtil.getFilesPath(ContentActivity.this) + "/.hseq");
				File file = new File(filepath.getPath(), "Pic.jpg");
				startPhotoZoom(Uri.fromFile(file));

			}

			// Replaces the field with the text returned by LargeTextActivity.
			if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {

				editTextDesc.setText(imageReturnedIntent.getExtras()
						.get("value").toString());

			} else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {

				editTextDoIt.setText(imageReturnedIntent.getExtras().get("value")
						.toString());

			} else {
				// Results that carry no Intent stop here, so SELECT_IMAGE and PHOTORESOULT are
				// handled only when their activity returns one.
				if (imageReturnedIntent == null) {
					return;
				}
				if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
					startPhotoZoom(imageReturnedIntent.getData());
				}
				if (requestCode == PICKER_EMAIL && resultCode == RESULT_OK) {
				}

				// On this result code the camera path folder is created if it is missing.
				if (requestCode == SUCCESS_SEND_EMAIL && resultCode == RESULT_OK) {
					String path = CommonUtil
							.getDefaultCaremaPath(ContentActivity.this);
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
				} else if (requestCode == PHOTORESOULT) { 
					try {
						File filepath = new File(CommonUtil
								.getFilesPath(ContentActivity.this) + "/.hseq");
						File file = new File(filepath.getPath(), "Temp.jpg");

						Bitmap bitmap = BitmapFactory
								.decodeStream(new FileInputStream(file));

						saveBitmap(bitmap);

						haveImage = true;
						switch (imageIndex) {

						// Fills the slot, hides its add button, reveals the next slot's button and
						// commits the "YES" flag that getLastImageSlot and saveReport read.
						case 1:
							imageView1.setImageBitmap(bitmap);
							imageView1.setVisibility(View.VISIBLE);
							imageButton1.setVisibility(View.GONE);
							imageButton2.setVisibility(View.VISIBLE);
							sph.putValue(
									SharedPreferencesHelper.PIC_PATH1 + index,
									"YES");
							sph.commit();
							break;
						case 2:
							imageView2.setImageBitmap(bitmap);
							imageView2.setVisibility(View.VISIBLE);
							imageButton2.setVisibility(View.GONE);
							imageButton3.setVisibility(View.VISIBLE);
							sph.putValue(
									SharedPreferencesHelper.PIC_PATH2 + index,
									"YES");
							sph.commit();
							break;
						// Slot 3 is the last one, so no further add button is revealed.
						case 3:
							imageView3.setImageBitmap(bitmap);
							imageView3.setVisibility(View.VISIBLE);
							imageButton3.setVisibility(View.GONE);
							sph.putValue(
									SharedPreferencesHelper.PIC_PATH3 + index,
									"YES");
							sph.commit();
							break;

						}

					} catch (Exception e) {
						Log.d("", e.getMessage());
					}
				}
			}
		}

	}

	/**
	 * Writes the working file path + "hseq" + imageIndex + index + ".jpg" as a JPEG at quality
	 * 100, for example "hseq31.jpg" for slot 3 on form 1. The slot and the form are one digit
	 * each, so names do not collide. The _edit variant is deleted first so a later EDIT_PHOTO does
	 * not load an old edit.
	 */
	private void saveBitmap(Bitmap bitmap) {
		try {
			String path = CommonUtil.getDefaultCaremaPath(this);
			File dir = new File(path);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			String filename = path + "hseq" + imageIndex + index + ".jpg";

			File oldFile = new File(filename.replace(".jpg", "_edit.jpg"));
			if (oldFile != null) {
				oldFile.delete();
			}

			File file = new File(filename);
			FileOutputStream fOut = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

			fOut.flush();
			fOut.close();

		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}

	}

	/**
	 * Writes the archive copy into the .hseq folder under the given name plus ".jpg". A null
	 * bitmap makes compress throw; this is caught and logged, and no JPEG is written.
	 */
	private void saveBitmapForArchive(Bitmap bitmap, String filenameForArchive) {
		try {
			String path = CommonUtil.getDefaultCaremaPath(this);
			File dir = new File(path + "/.hseq");

			if (!dir.exists()) {
				dir.mkdirs();
			}

			String filename = dir.getPath() + File.separator
					+ filenameForArchive + ".jpg";

			File file = new File(filename);
			FileOutputStream fOut = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

			fOut.flush();
			fOut.close();

		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}

	}

	/**
	 * Reads the working file for the given slot of this form; any failure is logged and null is
	 * returned, which saveBitmapForArchive then only logs.
	 */
	private Bitmap getBitmap(int image_index) {

		String filename_new = CommonUtil
				.getDefaultCaremaPath(ContentActivity.this)
				+ "hseq"
				+ image_index + index + ".jpg";
		File file = new File(filename_new);
		try {
			URL url = file.toURL();
			Bitmap bmp = BitmapFactory.decodeStream(url.openStream());

			return bmp;
		} catch (Exception e) {
			Log.d("getBitmap", e.getMessage());
			return null;
		}
	}

	/**
	 * Lays out an A4 PDF with a numbered "Page: " footer and the Watermark page event. It adds, in
	 * order: a header of title and logo, a field table, description and action boxes, empty
	 * follow-up boxes, signature lines, a footer text and, when archive paths exist, the photos.
	 * Failures are printed and the document is still closed.
	 */
	private void generaterPDF() {
		Document document = new Document(PageSize.A4);

		HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont),
				true);
		footer.setBorder(Rectangle.NO_BORDER);
		document.setFooter(footer);

		// Saving the file to disk
		try {
			// for storing at mobile storage
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(getFileName()));

			writer.setPageEvent(new BaseReportActivity.Watermark());

			// The page counter is reset to 1 before the document opens.
			pageNumberForPDF = 1;

			document.open();
			// Page count follows the photos: 0 gives 1 page, 1 or 2 give 2 pages, and 3 gives 3
			// pages.
			if (imageNumber == 0) {
				document.setPageCount(1);
			} else if (imageNumber <= 2) {
				document.setPageCount(2);
			} else if (imageNumber == 3) {
				document.setPageCount(3);
			}

			// Page width minus 72 points; A4 is 595 points wide, so tables are locked to 523
			// points.
			float documentWith = document.getPageSize().getWidth() - 72;

			/**********************************************************************************
			 * Table header: with Phrase combined with logo
			 *********************************************************************************/
			PdfPTable pdfPtableHeader = new PdfPTable(new float[] { 25, 9 });
			pdfPtableHeader.setTotalWidth(documentWith);
			pdfPtableHeader.setLockedWidth(true);

			Phrase phrase = new Phrase(reportTitle, boldFont22);
			PdfPCell pdfPcell = new PdfPCell(phrase);
			pdfPcell.setBorder(Rectangle.NO_BORDER);

			pdfPcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pdfPtableHeader.addCell(pdfPcell);

			// The logo drawable is turned into bytes for Image.getInstance; PdfPCell(image, true)
			// scales it to fit the cell.
			Image bitmap = Image.getInstance(getImageStream(getResources(),
					R.drawable.logo300).toByteArray());

			PdfPCell cell = new PdfPCell(bitmap, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setBorder(Rectangle.NO_BORDER);
			pdfPtableHeader.addCell(cell);

			document.add(pdfPtableHeader);

			/**********************************************************************************
			 * Table 1st
			 *********************************************************************************/
			PdfPTable pdfPtable = new PdfPTable(2);
			pdfPtable.setTotalWidth(documentWith);
			pdfPtable.setLockedWidth(true);

			// 1st row: Date
			phrase = new Phrase();
			phrase.add(new Chunk(getString(R.string.date) + " : ", boldFont10));
			phrase.add(new Chunk(editTextDate.getText().toString(), font10));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			// 2nd row: Report by
			phrase = new Phrase();
			phrase.add(new Chunk(getString(R.string.ReportBy) + " : ",
					boldFont10));
			String reportBy = sph.getValue(SharedPreferencesHelper.SETTING1)
					+ " " + sph.getValue(SharedPreferencesHelper.SETTING2);
			phrase.add(new Chunk(reportBy, font10));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			// 3rd row: location
			phrase = new Phrase();
			phrase.add(new Chunk(getString(R.string.location) + " : ",
					boldFont10));
			phrase.add(new Chunk(spinnerLocation.getSelectedItem().toString(),
					font10));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			// 4th row: department
			phrase = new Phrase();
			phrase.add(new Chunk(getString(R.string.department).trim() + " : ",
					boldFont10));
			phrase.add(new Chunk(editTextDepartment.getText().toString(),
					font10));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			// 5th row: spinnerAcident
			phrase = new Phrase();
			phrase.add(new Chunk(spinner2TitleString + " : ", boldFont10));
			phrase.add(new Chunk(spinnerAcident.getSelectedItem().toString(),
					font10));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			// 6th row: Project name / References
			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(
					R.string.project_name_reference)
					+ " : ", boldFont10));
			phrase.add(new Chunk(editTextProjectName.getText().toString(),
					font10));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			document.add(pdfPtable);
			document.add(new Paragraph("  "));
			pdfPtable = null;
			// ****************************************************************

			/**********************************************************************************
			 * Table 2nd
			 *********************************************************************************/
			pdfPtable = new PdfPTable(1); // 1 column
			pdfPtable.setTotalWidth(documentWith);
			pdfPtable.setLockedWidth(true);

			// 1st row: Describe
			phrase = new Phrase();
			phrase.add(new Chunk(descTitleString, boldFont10));
			phrase.add(new Chunk("\n\n"));
			phrase.add(new Chunk(editTextDesc.getText().toString(), font10));
			pdfPcell = new PdfPCell(phrase);

			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			// 2nd row:What action did You do about it./Add'l Comments
			phrase = new Phrase();
			if (index != 6 && index != 3) {
				phrase.add(new Chunk(doItString, boldFont10));
				phrase.add(new Chunk("\n\n"));
				phrase.add(new Chunk(editTextDoIt.getText().toString(), font10));
			} else {
				// Forms 3 and 6 have no action text; four empty lines keep the second box from
				// collapsing.
				phrase.add(new Chunk("\n\n\n\n"));
			}

			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			document.add(pdfPtable);
			document.add(new Paragraph(" "));
			pdfPtable = null;

			// ****************************************************************
			document.add(new Phrase(getString(R.string.pdf10), boldFont12));

			/**********************************************************************************
			 * Table 3rd
			 *********************************************************************************/
			pdfPtable = new PdfPTable(2); // 2 columns
			pdfPtable.setTotalWidth(documentWith);
			pdfPtable.setLockedWidth(true);

			// 1st row, one cell spanning both columns
			phrase = new Phrase();
			if (index != 3 && index != 6) {
				phrase.add(new Chunk(getString(R.string.pdf1), boldFont10));
			} else {
				phrase.add(new Chunk(getString(R.string.pdf12), boldFont10));
			}
			phrase.add(new Chunk("\n\n\n\n\n\n\n\n"));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setColspan(2);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);
			// =================================================================

			// 2nd row, two cells
			phrase = new Phrase();
			phrase.add(new Chunk(getString(R.string.pdf2), boldFont10));
			phrase.add(new Chunk("\n\n\n\n"));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			phrase = new Phrase();
			phrase.add(new Chunk(getString(R.string.pdf3), boldFont10));
			phrase.add(new Chunk("\n\n\n\n"));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);
			// ===================================================================

			// 3rd row, one cell spanning both columns
			phrase = new Phrase();
			phrase.add(new Chunk(getString(R.string.pdf4), boldFont10));
			phrase.add(new Chunk("\n\n\n\n\n\n\n\n"));
			pdfPcell = new PdfPCell(phrase);
			pdfPcell.setColspan(2);
			pdfPcell.setPadding(CELL_PADDING_WIDTH);
			pdfPtable.addCell(pdfPcell);

			document.add(pdfPtable);
			document.add(new Paragraph("  "));
			pdfPtable = null;

			// ************************************************************************************
			pdfPtable = new PdfPTable(new float[] { 2, 2, .5f, 2, 2 });
			pdfPtable.getDefaultCell().setBorder(Rectangle.BOTTOM);
			pdfPtable.setTotalWidth(documentWith);
			pdfPtable.setLockedWidth(true);
			pdfPtable.setHorizontalAlignment(Element.ALIGN_LEFT);
			// 1st row
			pdfPcell = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf5), boldFont10));
			pdfPcell.setBorder(Rectangle.NO_BORDER);
			pdfPcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			pdfPtable.addCell(pdfPcell);

			pdfPtable.addCell(new Phrase("\n", font8));

			pdfPcell = new PdfPCell(new Phrase("  ", boldFont10));
			pdfPcell.setBorder(Rectangle.NO_BORDER);
			pdfPcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			pdfPtable.addCell(pdfPcell);

			pdfPcell = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf6), boldFont10));
			pdfPcell.setBorder(Rectangle.NO_BORDER);
			pdfPcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			pdfPtable.addCell(pdfPcell);

			pdfPtable.addCell(new Phrase("\n", font8));

			// 2nd row
			pdfPcell = new PdfPCell(new Phrase("  ", font5));
			// A spacer cell spanning all five columns in a small font separates the two rows of
			// signature lines.
			pdfPcell.setColspan(5);
			pdfPcell.setBorder(Rectangle.NO_BORDER);

			pdfPtable.addCell(pdfPcell);

			pdfPcell = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf7), boldFont10));
			pdfPcell.setBorder(Rectangle.NO_BORDER);
			pdfPcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			pdfPtable.addCell(pdfPcell);

			pdfPtable.addCell(new Phrase("\n", font10));

			pdfPcell = new PdfPCell(new Phrase("  ", boldFont10));
			pdfPcell.setBorder(Rectangle.NO_BORDER);
			pdfPcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			pdfPtable.addCell(pdfPcell);

			pdfPcell = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf8), boldFont10));
			pdfPcell.setBorder(Rectangle.NO_BORDER);
			pdfPcell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			pdfPtable.addCell(pdfPcell);

			pdfPtable.addCell(new Phrase("\n", font10));

			document.add(pdfPtable);
			document.add(new Paragraph("  "));

			if (AppConfiguration.CUSTOM_MAIL_PDF) {
				document.add(new Paragraph(getString(R.string.bottomPDF), font10));

			} else {
				// A 9 point red font built from the family and style of baseBoldFont.
				Font redFont = new Font(baseBoldFont.getFamily(), 9,
						baseBoldFont.getStyle());
				redFont.setColor(Color.RED);

				Paragraph paragraph = new Paragraph(getResources().getString(
						R.string.pdf9), redFont);

				document.add(paragraph);
			}

			// ********************* IMAGES ***************************************
			if ((report.imagePath1 != null && report.imagePath1.length() > 0)
					|| (report.imagePath2 != null && report.imagePath2.length() > 0)
					|| (report.imagePath3 != null && report.imagePath3.length() > 0)) {
				document.add(new Paragraph(" \n\n"));

				// Image table
				String path = CommonUtil
						.getDefaultCaremaPath(ContentActivity.this);

				// Three columns at 0.2, 2, 0.2 put each photo in a wide centre cell between narrow
				// margins; each present slot adds one row, reusing the same empty margin cell.
				pdfPtable = new PdfPTable(new float[] { .2f, 2, .2f });

				Image img = null;
				PdfPCell cell1 = new PdfPCell(new Phrase(" ", boldFont10));
				cell1.setBorder(Rectangle.NO_BORDER);

				if (report.imagePath1 != null && report.imagePath1.length() > 0) {
					img = Image.getInstance(path + ".hseq/" + report.imagePath1
							+ ".jpg");

					pdfPtable.addCell(cell1);
					PdfPCell imageCell = new PdfPCell(img, true);
					imageCell.setPadding(3);
					imageCell.setBorder(Rectangle.NO_BORDER);
					imageCell.setVerticalAlignment(Element.ALIGN_MIDDLE);

					pdfPtable.addCell(imageCell);
					pdfPtable.addCell(cell1);
				}

				if (report.imagePath2 != null && report.imagePath2.length() > 0) {
					img = Image.getInstance(path + ".hseq/" + report.imagePath2
							+ ".jpg");

					pdfPtable.addCell(cell1);
					PdfPCell imageCell = new PdfPCell(img, true);

					imageCell.setPadding(3);
					imageCell.setBorder(Rectangle.NO_BORDER);
					imageCell.setVerticalAlignment(Element.ALIGN_CENTER);

					pdfPtable.addCell(imageCell);
					pdfPtable.addCell(cell1);
				}

				if (report.imagePath3 != null && report.imagePath3.length() > 0) {
					img = Image.getInstance(path + ".hseq/" + report.imagePath3
							+ ".jpg");

					pdfPtable.addCell(cell1);
					PdfPCell imageCell = new PdfPCell(img, true);
					imageCell.setPadding(3);
					imageCell.setBorder(Rectangle.NO_BORDER);
					imageCell.setVerticalAlignment(Element.ALIGN_CENTER);
					pdfPtable.addCell(imageCell);
					pdfPtable.addCell(cell1);
				}

				document.add(pdfPtable);
			}
			// ********************* : Images ***************************************
		} catch (DocumentException de) {
			System.err.println(de.getMessage());
		} catch (IOException ioe) {
			System.err.println(ioe.getMessage());
		}

		document.close();

	}

	/**
	 * Creates the folder if needed and returns getFilesPath plus the form's title text plus
	 * ".pdf". The same form therefore always writes to the same file.
	 */
	private String getFileName() {
		File filefolder = new File(CommonUtil.getFilesPath(this));
		if (!filefolder.exists()) {
			filefolder.mkdirs();
		}

		String filename = CommonUtil.getFilesPath(this) + title.getText().toString()
				+ ".pdf";

		return filename;
	}

	// Add a date picker for Date
	private void showDateDialog(final EditText editText) {
		// Year, month, day, hour and minute are read once when the date dialog opens; the time
		// picker later starts from this hour and minute.
		Calendar ca = Calendar.getInstance(Locale.getDefault());
		int month = ca.get(Calendar.MONTH);
		int year = ca.get(Calendar.YEAR);
		int day = ca.get(Calendar.DAY_OF_MONTH);
		int hour = ca.get(Calendar.HOUR_OF_DAY);
		int min = ca.get(Calendar.MINUTE);

		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				// The date is formatted with the stored language, or "en" when none is stored.
				String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				if(language == null || language.length() < 1)
					language = "en";
							
				// A fresh Calendar with only its date fields replaced; Utils.formatDate receives
				// the current time of day on the chosen date.
				Calendar ca = Calendar.getInstance();
				ca.set(Calendar.YEAR, year);
				ca.set(Calendar.MONTH, monthOfYear);
				ca.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				final String date = Utils.formatDate(language, ca.getTime());
				
				TimePickerDialog.OnTimeSetListener from_time_listener = new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view,
							int hourOfDay, int min) {

						String tmpHour = Integer.toString(hourOfDay);
						// Hour and minute are padded to two digits, so 9:05 becomes "09:05" and
						// the field reads "<date> 09:05".
						if (tmpHour.length() == 1)
							tmpHour = "0" + tmpHour;

						String tmpMin = Integer.toString(min);
						if (tmpMin.length() == 1)
							tmpMin = "0" + tmpMin;
						
						String dateString = date;
						dateString += " ";
						dateString += tmpHour + ":" + tmpMin;

						editText.setText(dateString);

					}
				};

				// The 24-hour time picker opens only after a date is chosen, and only its listener
				// writes the field, so cancelling the time picker leaves the old value.
				TimePickerDialog time_dlg = new FixTimePickerDialog(view.getContext(),
						from_time_listener, hour, min, true);
				time_dlg.show();
			}
		};

		FixDatePickerDialog dlg = new FixDatePickerDialog(this, listener, year, month, day);
		dlg.show();
	}
}
