/*
 * Android screen for editing one timesheet, loaded from the local database by the id in the
 * launching intent: header fields, a list of dated entries with running totals, and a signature
 * image. Entries are TimesheetItem rows linked to the timesheet through indexOfTimesheet, and
 * updateEntries reloads them on every resume and after each add, delete or edit-mode toggle,
 * redrawing the rows and the normal and overtime totals. Header edits live in the text fields and
 * in the mPeriodStart, mPeriodEnd and mDate millisecond strings until saveTimesheet writes them,
 * which happens on back, before signing and in the send worker. Sending validates the form, then
 * either calls selectSendType or, for a timesheet already sent, rebuilds a landscape A4 PDF and
 * shares it by email; the upload path runs on a worker thread that saves, may build the PDF, posts
 * JSON plus the signature and reports back through mHandler.
 */
package no.melnebex.timesheets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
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
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.roscopeco.ormdroid.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.SignActivity;
import no.melnebex.editor.HSEQOption;
import no.melnebex.editor.TimesheetUtils;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.model.TimesheetsReturn;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class TimesheetActivity extends BaseReportActivity {
	/**
	 * Id of the timesheet on screen, read from the intent extras in onCreate; being static it is
	 * shared by every use of the class, not held per instance.
	 */
	public static long timesheetId;
	/**
	 * Id of the entry to open, assigned right before TimesheetEntryActivity is started; those
	 * intents carry no extras, so this field is the only value passed along with them.
	 */
	public static long entryId;
	/**
	 * Edit mode for the entry list: while true each row shows its remove button. The Edit button
	 * toggles it, and adding a new entry turns it off.
	 */
	public static boolean isEdit;
	
	/**
	 * All PDF fonts derive from Times Roman 12; the bold base copies its family and size, and each
	 * sized variant below keeps family and style and changes only the point size.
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
	static final Font boldFont9 = new Font(baseBoldFont.getFamily(), 9,
			baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8,
			baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5,
			baseFont.getStyle());
	
	/**
	 * Request code for signature capture; onActivityResult matches on it to pick up the newly
	 * written image.
	 */
	public static final int SIGNATURE1 = 1;
	
	/**
	 * PDF cell padding in points: 9 for the title, header and signature tables, 5 for the denser
	 * summary and entry tables.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	private static int CELL_SMALL_PADDING_WIDTH = 5;
	
	/**
	 * Row being edited; loaded once in onCreate, changed in place by the field and signature
	 * handlers, and written by saveTimesheet and by mHandler after a successful send.
	 */
	private Timesheet timesheet;
	/**
	 * Labels for type of work, indexed by TimesheetItem.getTypeOfWork(); used for list rows, the
	 * PDF summary columns and the PDF entry rows.
	 */
	private String[] typeOfWorks;
	private ASImageButton buttonBack;
	private Button buttonAddEntry, buttonViewDetails, buttonClear,
		buttonSend, buttonEdit;
	private LinearLayout entriesContainer;
	private EditText etName, etCompany, etEmployee, etDepartment, etPeriodStart,
			etPeriodEnd, etDate;
	private TextView tvSummaryNormal, tvSummaryOvertime50, tvSummaryOvertime100;
	/**
	 * Header dates as millisecond strings, the form stored on Timesheet; the text fields hold only
	 * a formatted copy, so these strings are what saveTimesheet writes.
	 */
	private String mPeriodStart, mPeriodEnd, mDate;
	/**
	 * Entries from the last getEntries call; getJson and generatePDF read this field rather than
	 * querying, so sendEmail refreshes it before either runs.
	 */
	private List<TimesheetItem> entries = new ArrayList<TimesheetItem>();
	
	private ImageView fv1;
	private ImageButton removeSign1;
	private ImageButton addSign1;
	private AlertDialog mProgressDialog;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesheet_details);
		setTopColor();
		
		// Theme colour from configuration, parsed once and applied to divider lines, buttons and
		// the three summary labels.
		int mainColor = Color.parseColor(AppConfiguration
				.getMainColor(TimesheetActivity.this));
		
		findViewById(R.id.v_line1).setBackgroundColor(mainColor);
		findViewById(R.id.v_line2).setBackgroundColor(mainColor);
		findViewById(R.id.viewDetails).setBackgroundColor(mainColor);
		findViewById(R.id.v_line3).setBackgroundColor(mainColor);
		findViewById(R.id.buttonSent).setBackgroundColor(mainColor);
		
		// The launching intent must carry a timesheetId extra; the timesheet row is looked up by
		// that id.
		Bundle mBundle = getIntent().getExtras();
		timesheetId = mBundle.getLong("timesheetId");
		timesheet = Timesheet
				.query(Timesheet.class)
				.where(Query.eql("id", timesheetId))
				.execute();

		typeOfWorks = getResources().getStringArray(R.array.timesheet_type_of_work);
		
		tvSummaryNormal = (TextView) findViewById(R.id.summaryNormal);
		tvSummaryOvertime50 = (TextView) findViewById(R.id.summaryOvertime50);
		tvSummaryOvertime100 = (TextView) findViewById(R.id.summaryOvertime100);
		
		tvSummaryNormal.setTextColor(mainColor);
		tvSummaryOvertime50.setTextColor(mainColor);
		tvSummaryOvertime100.setTextColor(mainColor);

		etName = (EditText) findViewById(R.id.editTextName);
		etCompany = (EditText) findViewById(R.id.editTextCompany);
		etEmployee = (EditText) findViewById(R.id.editTextEmployee);
		etDepartment = (EditText) findViewById(R.id.editTextDepartment);
		etPeriodStart = (EditText) findViewById(R.id.editTextPeriodStart);
		etPeriodEnd = (EditText) findViewById(R.id.editTextPeriodEnd);
		etDate = (EditText) findViewById(R.id.editTextDate);

		buttonBack = (ASImageButton) findViewById(R.id.buttonBack);
		buttonAddEntry = (Button) findViewById(R.id.addNewEntry);
		buttonViewDetails = (Button) findViewById(R.id.viewDetails);
		buttonClear = (Button) findViewById(R.id.buttonClear);
		buttonSend = (Button) findViewById(R.id.buttonSent);
		buttonEdit = (Button) findViewById(R.id.buttonEdit);

		entriesContainer = (LinearLayout) findViewById(R.id.entriesContainer);
		
		// TYPE_NULL keeps the soft keyboard away from the three date fields, so they are filled
		// only through the date picker opened on click.
		etPeriodStart.setInputType(InputType.TYPE_NULL);
		etPeriodEnd.setInputType(InputType.TYPE_NULL);
		etDate.setInputType(InputType.TYPE_NULL);

		etPeriodStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDateDialog(etPeriodStart);
			}
		});

		etPeriodEnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDateDialog(etPeriodEnd);
			}
		});
		
		etDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDateDialog(etDate);
			}
		});

		// Saves before finishing so header edits made on this screen are not lost.
		buttonBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				saveTimesheet();
				finish();
			}
		});

		buttonClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						v.getContext());
				builder.setTitle(getString(R.string.clear_alert_title));
				builder.setMessage(getString(R.string.clear_alert_message));
				builder.setNegativeButton(getString(R.string.clear_no_message),
						null);
				builder.setPositiveButton(
						getString(R.string.clear_yes_message),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Clearing restores name, company, employee number and department
								// from stored settings rather than emptying them; the name is two
								// settings joined by a space.
								etName.setText(sph
										.getValue(SharedPreferencesHelper.SETTING1)
										+ " "
										+ sph.getValue(SharedPreferencesHelper.SETTING2));
								etCompany
										.setText(sph
												.getValue(SharedPreferencesHelper.SETTING3));
								etEmployee
								.setText(sph
										.getValue(SharedPreferencesHelper.SETTING8));
								etDepartment
								.setText(sph
										.getValue(SharedPreferencesHelper.SETTING9));
								etPeriodStart.setText("");
								etPeriodEnd.setText("");
								etDate.setText("");
								
								// Dates are blanked on screen, but the stored strings reset to the
								// current time, so a save after clearing writes today rather than
								// null.
								mPeriodStart = Long.toString(new Date().getTime());
								mPeriodEnd = Long.toString(new Date().getTime());
								mDate = Long.toString(new Date().getTime());

								// Reuses the remove-signature handler to drop both the shown image
								// and the signature reference.
								removeSign1.performClick();
								
								entriesContainer.removeAllViews();
								
								// Entries are deleted from the database at once; the timesheet row
								// keeps its old header until saveTimesheet runs.
								List<TimesheetItem> items = 
										TimesheetItem.query(TimesheetItem.class)
										.where(Query.eql("indexOfTimesheet", timesheet.getId()))
										.executeMulti();
								for (TimesheetItem i : items) {
									i.delete();
								}
							}
						});
				// Not cancelable: the dialog closes only through its yes or no button.
				builder.setCancelable(false);
				builder.show();
			}
		});

		buttonAddEntry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves edit mode before adding so the list redraws without remove buttons.
				if (TimesheetActivity.isEdit) {
					TimesheetActivity.isEdit = false;
					updateEntries();
				}
				// The new entry is saved straight away so it gets a database id; init receives the
				// timesheet id, the language setting, this context and the current entry list.
				TimesheetItem entry = new TimesheetItem();
				entry.init(timesheet.getId(), 
						sph.getValue(SharedPreferencesHelper.LANGUAGE), 
						TimesheetActivity.this,
						entries);
				entry.save();
				
				// Re-queries ordered by id and takes the last row as the new entry, which relies
				// on the row just saved having the highest id for this timesheet.
				List<TimesheetItem> items = 
						TimesheetItem.query(TimesheetItem.class)
						.where(Query.eql("indexOfTimesheet", timesheetId))
						.orderBy("id")
						.executeMulti();
				entryId = items.get(items.size() - 1).getId();
				
				Intent in = new Intent(TimesheetActivity.this,
						TimesheetEntryActivity.class);
				// startActivity returns at once, so the updateEntries below redraws with the new
				// blank entry before the entry screen is shown; onResume redraws again on return.
				startActivity(in);
				
				updateEntries();
			}
		});

		buttonViewDetails.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(TimesheetActivity.this,
						TimesheetRecapActivity.class);
				startActivity(in);
			}
		});
		
		buttonEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label names the action of the next tap: Done while editing, Edit otherwise.
				if (isEdit) buttonEdit.setText(R.string.Edit);
				else buttonEdit.setText(R.string.Done);
				isEdit = !isEdit;
				updateEntries();
			}
		});
		
		fv1 = (ImageView) findViewById(R.id.signature);
		fv1.setDrawingCacheEnabled(true);

		// Sizes the signature view from the screen width before any image is loaded into it.
		setSignsSize();

		removeSign1 = (ImageButton) findViewById(R.id.buttonClearSignature);
		addSign1 = (ImageButton) findViewById(R.id.buttonAddSignature);
		
		// Clears the image and the reference only; the file is not touched here, and the cleared
		// reference is stored at the next save.
		removeSign1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fv1.setImageBitmap(null);
				timesheet.setSignature(null);
			}
		});
		
		addSign1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Saves first so header edits survive while the signing screen is in front.
				saveTimesheet();
				Intent intent1 = new Intent(TimesheetActivity.this,
						SignActivity.class);
				
				// SignActivity gets the target file name; onActivityResult rebuilds the same name,
				// so the two strings must stay in step.
				intent1.putExtra("signatureName", "timesheet_" + timesheet.getId() + ".jpg");
				startActivityForResult(intent1, SIGNATURE1);
			}
		});
		
		hideKeyboard();
		
		// Copies the stored dates; null means the date was never chosen, and the matching field
		// then stays empty.
		mPeriodStart = timesheet.getPeriodStart();
		mPeriodEnd = timesheet.getPeriodEnd();
		mDate = timesheet.getDate();
		
		etName.setText(timesheet.getName());
		etCompany.setText(timesheet.getCompany());
		etEmployee.setText(timesheet.getEmployeeNo());
		etDepartment.setText(timesheet.getDepartment());
		if (timesheet.getPeriodStart() != null)
			etPeriodStart.setText(Utils.formatDate(
					sph.getValue(SharedPreferencesHelper.LANGUAGE),
					new Date(Long.parseLong(timesheet.getPeriodStart()))));
		if (timesheet.getPeriodEnd() != null)
			etPeriodEnd.setText(Utils.formatDate(
					sph.getValue(SharedPreferencesHelper.LANGUAGE),
					new Date(Long.parseLong(timesheet.getPeriodEnd()))));
		if (timesheet.getDate() != null)
			etDate.setText(Utils.formatDate(
					sph.getValue(SharedPreferencesHelper.LANGUAGE),
					new Date(Long.parseLong(timesheet.getDate()))));
		
		// The signature is kept as a file name relative to the app files path; the bitmap is read
		// through a file URL, and any failure is only logged, leaving the view blank.
		String file_name = CommonUtil.getFilesPath(this);
		File f;
		if (timesheet.getSignature() != null
				&& timesheet.getSignature().length() > 0) {
			String auditoSignString = file_name + timesheet.getSignature();
			f = new File(auditoSignString);
			try {
				URL tUrl = f.toURL();
				InputStream is = tUrl.openStream();
				fv1.setImageBitmap(BitmapFactory.decodeStream(is));
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}
		}
		
		buttonSend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});
	}
	
	/**
	 * Loads this timesheet's entries fresh from the database and sorts them by their date strings
	 * with String.compareTo, so the list and the PDF show the same order.
	 */
	private List<TimesheetItem> getEntries() {
		List<TimesheetItem> timesheetItems = TimesheetItem
				.query(TimesheetItem.class)
				.where(Query.eql("indexOfTimesheet", timesheet.getId()))
				.executeMulti();
		
		Collections.sort(timesheetItems, new Comparator<TimesheetItem>() {

			@Override
			public int compare(TimesheetItem lhs, TimesheetItem rhs) {
				return lhs.getDate().compareTo(rhs.getDate());
			}
		});
		
		return timesheetItems;
	}
	
	/**
	 * Rebuilds the entry list from the database and recomputes the three totals. Each row shows
	 * date, hours recap, type of work, a completion icon and a remove button visible only in edit
	 * mode; tapping the row opens that entry. Hours and minutes are summed apart and the excess
	 * minutes are carried into hours at the end.
	 */
	private void updateEntries() {
		this.entriesContainer.removeAllViews();
		int normalHours = 0;
		int normalMin = 0;
		int nh, nm;
		
		int overtime50Hours = 0;
		int overtime50Min = 0;
		int oth50m, oth50h;
		
		int overtime100Hours = 0;
		int overtime100Min = 0;
		int oth100m, oth100h;

		entries = getEntries();
		for (final TimesheetItem entry : entries) {
			LinearLayout entryView = (LinearLayout) this.getLayoutInflater()
					.inflate(R.layout.timesheet_entry_item, null);
			((TextView) entryView.findViewById(R.id.date))
					.setText(Utils.formatDate(
							sph.getValue(SharedPreferencesHelper.LANGUAGE),
							new Date(Long.parseLong(entry.getDate()))));
			((TextView) entryView.findViewById(R.id.hours)).setText(entry.getHoursRecap());
			((TextView) entryView.findViewById(R.id.hours)).setTextColor(Color
					.parseColor(AppConfiguration
							.getMainColor(TimesheetActivity.this)));
			// An out-of-range type index throws here; the exception is printed and the row keeps
			// the text the layout gave it.
			try {
				((TextView) entryView.findViewById(R.id.department))
						.setText(typeOfWorks[entry.getTypeOfWork()]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ImageView iv = (ImageView) entryView.findViewById(R.id.accessory);
			iv.setImageDrawable(entry.isCompleted() ? 
					getResources().getDrawable(R.drawable.yes_selected) : 
						getResources().getDrawable(R.drawable.no_selected));
			
			ImageButton remove = (ImageButton) entryView.findViewById(R.id.remove);
			remove.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			remove.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletes from the database without confirmation and redraws the whole list,
					// totals included.
					entry.delete();
					updateEntries();
				}
			});
			
			entryView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					entryId = entry.getId();
					Intent in = new Intent(TimesheetActivity.this,
							TimesheetEntryActivity.class);
					startActivity(in);
				}
			});
			
			// Sets the same label again, now with a marker appended when getDeductLunch() is 1;
			// this replaces the text set above.
			try {
				((TextView) entryView.findViewById(R.id.department))
				.setText(typeOfWorks[entry.getTypeOfWork()] +
						(entry.getDeductLunch() == 1 ? " \u2668" : ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			this.entriesContainer.addView(entryView);
			
			// Each entry adds its hours and minutes for normal, 50% and 100% time into separate
			// running sums.
			nh = entry.getNormalWorkingHours();
			nm = entry.getNormalWorkingMinutes();
			normalHours += nh;
			normalMin += nm;
			
			oth50h = entry.getOvertime50WorkingHours();
			oth50m = entry.getOvertime50lWorkingMinutes();
			overtime50Hours += oth50h;
			overtime50Min += oth50m;
			
			oth100h = entry.getOvertime100WorkingHours();
			oth100m = entry.getOvertime100WorkingMinutes();
			overtime100Hours += oth100h;
			overtime100Min += oth100m;
		}
		
		// Carry minutes into hours: 3 h plus 130 min becomes 5 h 10 min. The labels then get total
		// minutes again, 5*60+10 = 310, the same as the raw sum.
		normalHours += normalMin / 60;
		normalMin = normalMin % 60;
		
		overtime50Hours += overtime50Min / 60;
		overtime50Min = overtime50Min % 60;
		
		overtime100Hours += overtime100Min / 60;
		overtime100Min = overtime100Min % 60;
		
		tvSummaryNormal.setText(Utils.getHoursAndMinutesString(normalHours * 60 + normalMin));
		tvSummaryOvertime50.setText(Utils.getHoursAndMinutesString(overtime50Hours * 60 + overtime50Min));
		tvSummaryOvertime100.setText(Utils.getHoursAndMinutesString(overtime100Hours * 60 + overtime100Min));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every return, including from TimesheetEntryActivity, so edits made there
		// appear here.
		updateEntries();
	}
	
	/**
	 * Validates before sending. isOK ends up true when something is missing: a name, company or
	 * date field rejected by Utils.badReportField, no signature reference, no entries, or any
	 * entry not marked completed. In that case a toast is shown and nothing is sent.
	 */
	private void sendEmail() {
		// Refreshes the entries field because getJson and generatePDF read it later in this send.
		entries = getEntries();
		boolean isOK = (Utils.badReportField(etName)
				|| Utils.badReportField(etCompany)
				|| Utils.badReportField(etPeriodStart)
				|| Utils.badReportField(etPeriodEnd)
				|| Utils.badReportField(etDate)
				|| timesheet.getSignature() == null 
				|| timesheet.getSignature().length() == 0);

		if (entries.size() == 0) {
			isOK = true;
		} else {
			for (TimesheetItem entry : entries) {
				if (!entry.isCompleted()) {
					isOK = true;
					break;
				}
			}
		}
		
		if (isOK) {
			Toast.makeText(this, getString(R.string.empty_message),
					Toast.LENGTH_LONG).show();
			return;
		}

		// A timesheet not yet sent goes through selectSendType; once sent, the PDF is rebuilt from
		// the current data and offered by email directly.
		if (timesheet.getSent() != 1) {
			selectSendType();
		} else {
			generatePDF();
			sendTheEmail();
		}
	}
	
	/**
	 * Shares the PDF at getFileName() through a chooser, with getName() as subject and the HTML
	 * resource text as body. The path must match the one generatePDF wrote, so the name and period
	 * fields must not change between the two calls.
	 */
	private void sendTheEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, getName());
		intent.putExtra(Intent.EXTRA_TEXT,
				Html.fromHtml(getEmailBody()));
		
		File file = new File(getFileName());
		Log.d("file", file.getAbsolutePath());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// FileUtils.getUriForFile supplies the Uri handed to the receiving mail app.
		uris.add(FileUtils.getUriForFile(this, file));
		
		if (uris.size() > 0) {
			intent.putExtra(Intent.EXTRA_STREAM, uris);
		}
		
		// The result arrives in onActivityResult, which passes every code other than SIGNATURE1 to
		// the superclass.
		startActivityForResult(Intent.createChooser(intent, "Email:"), REQ_CODE_EMAIL);
	}
	
	@Override
	public void sendReportToHseqreports() {
		// With backend upload enabled and no connection, only an alert is shown and nothing is
		// sent; without SEND_TO_DB the offline check is skipped.
		if (!CommonUtil.isConnecting(this)
				&& AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.failToDatabase)
					.setMessage(R.string.noInternet)
					.setNegativeButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							}).show();
			return;
		}
		
		// The progress dialog stays up until mHandler dismisses it on the worker's result message.
		mProgressDialog = CommonUtil.loadProgressDialog(this,
				getString(R.string.send) + "...");
		mProgressDialog.show();
		new Thread(new LoadThread()).start();
	}
	
	/**
	 * Worker body: saves the timesheet, builds the PDF when the send type is web mail, and posts
	 * data when SEND_TO_DB is set. Any exception gives what = 0, otherwise what = 1, and in both
	 * cases the message goes to mHandler.
	 */
	private class LoadThread implements Runnable {
		public void run() {
			Message m = new Message();
			try {
				saveTimesheet();
				// The PDF is built here only for web mail; the plain email route builds it in
				// sendEmail instead.
				if (getSendType() == SEND_TYPE_WEBMAIL) generatePDF();
				if (AppConfiguration.SEND_TO_DB) sendData();
				m.what = 1;
			} catch (Exception e) {
				m.what = 0;
			}
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Built with the no-argument constructor on the thread that creates the activity, so
	 * handleMessage runs on that thread's looper and may touch views. On what == 1 a web send
	 * shows a success message and leaves, any other type opens the email chooser, and in both
	 * cases the timesheet is marked sent with the current time and saved. On what == 0 only the
	 * dialog is dismissed.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			if (msg.what == 1) {
				if (getSendType() == SEND_TYPE_WEB) {
					backAndShowMessage(getResources().getString(R.string.successToDatabase));
				} else {
					sendTheEmail();
				}
				
				// Marking it sent changes later sendEmail calls to skip selectSendType and go
				// straight to the PDF and email.
				timesheet.setSent(1);
				timesheet.setSentTimestamp(Long.toString(System.currentTimeMillis()));
				timesheet.save();
			} else {
				
			}
		};
	};
	
	/**
	 * Posts the timesheet JSON, reads the new server id from the reply, then uploads the signature
	 * file under that id.
	 */
	private void sendData() throws Exception {
		try {
			// Parsing and re-serializing the hand-built JSON means malformed text fails here,
			// before any request, and reaches the outer catch.
			Object object = JSON.parse(getJson());
			String input = JSON.toJSONString(object);

			HttpsURLConnectionHelper urlConnection = new HttpsURLConnectionHelper();
			String result = urlConnection.getPostData(AppConfiguration.BASE_DOMAIN
					+"backend.php?r=report/api/timeSheetAdd"
					+"&uid="
					+ AppConfiguration.UID,
					input);

			Log.d("submit", result);
			
			// id stays -1 when the reply is null or has no "id"; the signature upload below still
			// runs, with -1 in its form data and file name.
			int id = -1;
			if (result != null && result.contains("id")) {
				Gson gson = new Gson();
				TimesheetsReturn ret = gson
						.fromJson(result, TimesheetsReturn.class);

				id = ret.getId();
			}
			
			if (timesheet.getSignature() != null
					&& timesheet.getSignature().length() > 0) {
				// Form fields sent with the upload tell the backend the record id and that the
				// file is the timesheet signature.
				List<String[]> postDatas = new ArrayList<String[]>();
				postDatas.add(new String[] {"uid", AppConfiguration.UID});
				postDatas.add(new String[] {"id", id + ""});
				postDatas.add(new String[] {"report", "timesheet"});
				postDatas.add(new String[] {"sub_report", "sign"});
				
				String auditoSignString = CommonUtil.getFilesPath(this);
				InputStream arquivoSign = null;
				try {
					if (timesheet.getSignature() != null
							&& timesheet.getSignature().length() > 0) {
						byte[] byteArray;
						// The uploaded name uses the server id, not the local file name, e.g. id
						// 42 gives timesheet_42_sign1.jpg.
						String filename = "timesheet_" + id + "_sign1.jpg";
						String imageStr = auditoSignString + timesheet.getSignature();

						arquivoSign = new FileInputStream(new File(imageStr));
						byteArray = CommonUtil.inputStream2Byte(arquivoSign);

						HttpsURLConnectionHelper inspections = new HttpsURLConnectionHelper();
						String result_sign = inspections.uploadFile(byteArray, filename, postDatas,
								"filename");
						
						Log.d("submit", result_sign);
					}
				} catch (Exception e) {
					Log.d("upload picture", e.getMessage());
				}
			}
		} catch (Exception e) {
			// Rethrowing wrapped makes LoadThread report failure with what = 0.
			throw new Exception(e);
		}
	}
	
	/**
	 * Builds the request body by string concatenation: user fields, an HrTimeSheet object with the
	 * header, and an HrTimeSheetEntries array with one object per item in entries. Dates are
	 * formatted with an empty language argument, independent of the UI language. Text values pass
	 * through HSEQUtils.string2Json, while times, UID and option keys are inserted as they are.
	 */
	public String getJson() {
		StringBuffer json = new StringBuffer();
		json.append("{");

		// post user info
		json.append("\"uid\":\"" + AppConfiguration.UID + "\",");
		json.append("\"hr_hash\":\""
				+ HttpsURLConnectionHelper.getKey(this) + "\",");
		
		// post main data
		json.append("\"HrTimeSheet\":{");
		// Long.parseLong throws on a null date, so the header dates must be set before this runs.
		json.append("\"timesheet_date\":\""
				+ Utils.formatDate("", 
						new Date(Long.parseLong(timesheet.getDate())))
				+ "\",");
		json.append("\"name\":\""
				+ HSEQUtils.string2Json(timesheet.getName()) + "\",");
		json.append("\"employee_no\":\""
				+ HSEQUtils.string2Json(timesheet.getEmployeeNo()) + "\",");
		json.append("\"department\":\""
				+ HSEQUtils.string2Json(timesheet.getDepartment()) + "\",");
		json.append("\"period_start\":\""
				+ HSEQUtils.string2Json(Utils.formatDate("", 
						new Date(Long.parseLong(timesheet.getPeriodStart()))))
				+ "\",");
		json.append("\"period_end\":\""
				+ HSEQUtils.string2Json(Utils.formatDate("", 
						new Date(Long.parseLong(timesheet.getPeriodEnd()))))
				+ "\"");
		json.append("},");
		
		// post entry data
		json.append("\"HrTimeSheetEntries\":[");
		
		for(int index = 0; index < entries.size(); index ++) {
			TimesheetItem ti = entries.get(index);
			
			// A comma precedes every object except the first, so the array stays well formed;
			// empty entries yield [].
			if (index == 0) json.append("{");
			else json.append(",{");

			json.append("\"uid\":\"" + AppConfiguration.UID + "\",");
			json.append("\"entry_date\":\""
					+ HSEQUtils.string2Json(Utils.formatDate("", 
							new Date(Long.parseLong(ti.getDate()))))
					+ "\",");
			json.append("\"starting_time\":\"" + ti.getStartingTimeString()
					+ "\",");

			json.append("\"type_of_work\":\"");
			// Type of work is sent as the key string at the same index in a parallel resource
			// array, and left empty when the index is beyond that array.
			String typeOfWorkKey[] = getResources().getStringArray(R.array.timesheet_type_of_work_key);
			if (typeOfWorkKey.length > ti.getTypeOfWork()) {
				json.append(typeOfWorkKey[ti.getTypeOfWork()]);
			}
			json.append("\",");

			json.append("\"time_type\":\"");
			// Time type options come from TimesheetUtils with a key chosen by type of work, 3
			// selecting one list and any other value the other; the entry's time type indexes that
			// list and its option id is sent, or nothing when out of range.
			List<HSEQOption> ttOptions = TimesheetUtils.getOptionList(
					"time_type", new SharedPreferencesHelper(this),
					ti.getTypeOfWork() == 3 ? "-101" : "-100");
			if (ttOptions.size() > ti.getTimeType()) {
				json.append(ttOptions.get(ti.getTimeType()).getId());
			}
			json.append("\",");
			
			// getDeductLunch 1 sends "Yes", any other positive value "No", and 0 or less leaves
			// the field empty.
			json.append("\"minus_lunch\":\"");
			if (ti.getDeductLunch() > 0) 
				json.append(HSEQUtils.string2Json(
					ti.getDeductLunch() == 1 ? "Yes" : "No"));
			json.append("\",");

			json.append("\"customer\":\""
					+ HSEQUtils.string2Json(ti.getCustomer()) + "\",");
			json.append("\"project_name\":\""
					+ HSEQUtils.string2Json(ti.getProject()) + "\",");
			json.append("\"invoiced\":\""
					+ HSEQUtils.string2Json(
						ti.getShouldBeInvoiced() == 1 ? "Yes" : "No") + "\",");

			// Material costs, driving and comments are included only for entries to be invoiced;
			// their trailing commas are safe because ending_time always follows.
			if (ti.getShouldBeInvoiced() != 0) {
				json.append("\"material_costs\":\""
						+ HSEQUtils.string2Json(ti.getMaterialCosts() + "") + "\",");
				json.append("\"driving\":\""
						+ HSEQUtils.string2Json(ti.getDriving() + "") + "\",");
				json.append("\"comments\":\""
						+ HSEQUtils.string2Json(ti.getComments()) + "\",");
			}

			json.append("\"ending_time\":\""
					+ ti.getEndingTimeString() + "\",");
			
			// other carries no trailing comma because it closes each entry object.
			json.append("\"other\":\""
					+ HSEQUtils.string2Json(ti.getOtherDetails()) + "\"");
			
			json.append("}");
		}

		json.append("]");

		json.append("}");

		return json.toString();
	}
	
	/**
	 * The body is only the fixed resource text; sendTheEmail passes it through Html.fromHtml.
	 */
	private String getEmailBody() {
		StringBuffer sb = new StringBuffer();

		sb.append(getResources().getString(R.string.timesheet_email_body));

		return sb.toString();
	}

	/**
	 * On a successful signature, the reference is set to the same file name given to SignActivity
	 * and the image is reloaded from disk; the new reference is stored at the next save. Cancelled
	 * results and other request codes only reach the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String file_name = CommonUtil.getFilesPath(this);

		File f;
		if (requestCode == SIGNATURE1) {
			if (resultCode == Activity.RESULT_OK) {
				timesheet.setSignature("timesheet_" + timesheet.getId() + ".jpg");
				String auditoSignString = file_name + timesheet.getSignature();
				f = new File(auditoSignString);
				
				try {
					URL tUrl = f.toURL();
					InputStream is = tUrl.openStream();
					fv1.setImageBitmap(BitmapFactory.decodeStream(is));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens a date picker starting at today and writes the choice to the field and to one of the
	 * three millisecond strings. Calendar.getInstance() keeps the current time of day and only
	 * year, month and day are changed, so the stored value carries that time.
	 */
	private void showDateDialog(final EditText editText) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String language = sph
								.getValue(SharedPreferencesHelper.LANGUAGE);
						// A missing or empty language setting falls back to English for
						// formatting.
						if (language == null || language.length() < 1) {
							language = "en";
						}
						String month = Utils.months[monthOfYear].substring(0,
								Utils.months[monthOfYear].length() - 1);

						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						Date date = calendar.getTime();
						editText.setText(Utils.formatDate(language, date));
						
						// Any field other than the period start or end counts as the report date,
						// mDate.
						if (editText.equals(etPeriodStart)) {
							mPeriodStart = Long.toString(date.getTime());
						} else if (editText.equals(etPeriodEnd)) {
							mPeriodEnd = Long.toString(date.getTime());
						} else {
							mDate = Long.toString(date.getTime());
						}
					}
				}, year, month, day);
		datePickerDialog.show();
	}
	
	/**
	 * The signature view spans the screen width minus 16 pixels at a 3:1 ratio, placed below
	 * signatureTop; a 1080-pixel screen gives 1064 by 354.
	 */
	private void setSignsSize() {
		int d = getResources().getDisplayMetrics().widthPixels;
		d = d - 16;
		int h = d / 3;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				d, h);
		params.addRule(RelativeLayout.BELOW, R.id.signatureTop);
		fv1.setLayoutParams(params);
	}

	/**
	 * Screen width changes on rotation, so the signature view is resized for the new width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean landscapeMode = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapeMode = true;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscapeMode = false;
		}

		setSignsSize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves on the first back press only; repeats from a held key skip the save. The key is
		// handed to the base class either way.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveTimesheet();
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Copies the text fields and the three date strings onto the row and saves it. The signature
	 * reference is not read from the view; it is whatever the signature handlers last set.
	 */
	private void saveTimesheet() {
		timesheet.setName(etName.getText().toString());
		timesheet.setCompany(etCompany.getText().toString());
		timesheet.setEmployeeNo(etEmployee.getText().toString());
		timesheet.setDepartment(etDepartment.getText().toString());
		timesheet.setPeriodStart(mPeriodStart);
		timesheet.setPeriodEnd(mPeriodEnd);
		timesheet.setDate(mDate);
		
		timesheet.save();
	}
	
	/**
	 * Writes a landscape A4 PDF to getFileName(): title and logo, a header table, a per-type
	 * summary of normal, 50% and 100% minutes, then on a new page one block per entry, and last
	 * the date and the signature. It reads the entries field, so callers refresh it first.
	 * DocumentException and IOException are logged, and the document is still closed after them.
	 */
	private void generatePDF() {
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		
		// Per-type minute totals keyed by type of work; SparseIntArray.get returns 0 for a missing
		// key, so each first put starts from zero.
		SparseIntArray normalHours = new SparseIntArray();
		SparseIntArray overtime50Hours = new SparseIntArray();
		SparseIntArray overtime100Hours = new SparseIntArray();
		
		int totalNormalWorkMinutes = 0;
		int totalOvertime50Minutes = 0;
		int totalOvertime100Minutes = 0;
		
		for (TimesheetItem entry : entries) {
			// Hours and minutes merge into minutes, e.g. 7 h 30 min gives 450.
			int normalWorkMinutes = entry.getNormalWorkingMinutes() + 60 * entry.getNormalWorkingHours();
			normalHours.put(entry.getTypeOfWork(), 
					normalHours.get(entry.getTypeOfWork()) + normalWorkMinutes);
			totalNormalWorkMinutes += normalWorkMinutes;
			
			int overtime50Minutes = entry.getOvertime50lWorkingMinutes() + 60 * entry.getOvertime50WorkingHours();
			overtime50Hours.put(entry.getTypeOfWork(), 
					overtime50Hours.get(entry.getTypeOfWork()) + overtime50Minutes);
			totalOvertime50Minutes += overtime50Minutes;
			
			int overtime100Minutes = entry.getOvertime100WorkingMinutes() + 60 * entry.getOvertime100WorkingHours();
			overtime100Hours.put(entry.getTypeOfWork(), 
					overtime100Hours.get(entry.getTypeOfWork()) + overtime100Minutes);
			totalOvertime100Minutes += overtime100Minutes;
		}
		
		Document document = new Document(PageSize.A4.rotate());
		PdfWriter writer;
		try {
			writer = PdfWriter.getInstance(document, new FileOutputStream(
					getFileName()));

			// The page event is attached before open so it sees the first page too;
			// pageNumberForPDF restarts at 1 for this document.
			final Watermark event = new Watermark();
			writer.setPageEvent(event);
			
			pageNumberForPDF = 1;

			document.open();

			// Usable width: A4 landscape is 842 points wide, so every table gets 788 points.
			float width = document.getPageSize().getWidth() - 54;

			// The title takes 25/32 of the width and the logo 7/32.
			PdfPTable topTable = new PdfPTable(new float[] { 25, 7 });
			topTable.setTotalWidth(width);
			topTable.setLockedWidth(true);

			Phrase phrase = new Phrase(
					getResources().getString(R.string.timesheet_list_title),
					boldFont22);

			PdfPCell titleCell = new PdfPCell(phrase);
			titleCell.setBorder(Rectangle.NO_BORDER);
			titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			topTable.addCell(titleCell);

			// Uses the logo from settings; if loading it fails for any reason, the bundled logo300
			// drawable is used.
			Image img = null;
			try {
				img = Image.getInstance(sph.getSettingLogo());
			} catch (Exception e) {
				ByteArrayOutputStream stream = getImageStream(getResources(),
						R.drawable.logo300);
				img = Image.getInstance(stream.toByteArray());
			}

			PdfPCell logoCell = new PdfPCell(img, true);
			logoCell.setPadding(CELL_PADDING_WIDTH);
			logoCell.setBorder(Rectangle.NO_BORDER);
			topTable.addCell(logoCell);

			document.add(topTable);

			// Four columns: name, company, employee number and department fill the first row, then
			// start and end dates span two columns each.
			PdfPTable firstTable = new PdfPTable(4);
			firstTable.setTotalWidth(width);
			firstTable.setLockedWidth(true);

			Phrase ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_details_name) + " : ", boldFont10));
			ph.add(new Chunk(timesheet.getName(), font10));
			PdfPCell cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			firstTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_details_company) + " : ", boldFont10));
			ph.add(new Chunk(timesheet.getCompany(), font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			firstTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_details_employee) + " : ", boldFont10));
			ph.add(new Chunk(timesheet.getEmployeeNo(), font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			firstTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_details_department) + " : ", boldFont10));
			ph.add(new Chunk(timesheet.getDepartment(), font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			firstTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_details_periodstart) + " : ", boldFont10));
			ph.add(new Chunk(Utils.formatDate(language, 
					new Date(Long.parseLong(timesheet.getPeriodStart()))), font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setColspan(2);
			firstTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_details_periodend) + " : ", boldFont10));
			ph.add(new Chunk(Utils.formatDate(language, 
					new Date(Long.parseLong(timesheet.getPeriodEnd()))), font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setColspan(2);
			firstTable.addCell(cell);
			
			document.add(firstTable);
			
			Paragraph paragraph = new Paragraph(new Chunk("\n\n\n", boldFont12));
			document.add(paragraph);
			
			paragraph = new Paragraph(new Chunk(getString(R.string.timesheet_pdf_summary_header) + " : ", boldFont12));
			document.add(paragraph);
			
			paragraph = new Paragraph(new Chunk("\n", boldFont12));
			document.add(paragraph);
			
			// Ten columns: the header row is one cell per typeOfWorks label plus Total, and each
			// data row is a label, one cell per type from index 1, and a total, so both fill the
			// table only with nine type labels.
			PdfPTable summaryTable = new PdfPTable(10);
			summaryTable.setTotalWidth(width);
			summaryTable.setLockedWidth(true);
			
			for (String typeOfWork : typeOfWorks) {
				ph = new Phrase();
				ph.add(new Chunk(typeOfWork, boldFont9));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				summaryTable.addCell(cell);
			}
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_pdf_total), boldFont10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			summaryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			summaryTable.addCell(cell);
			
			// Per-type cells start at index 1, since typeOfWorks[0] heads the row-label column.
			for (int i = 1; i < typeOfWorks.length; i ++) {
				ph = new Phrase();
				ph.add(new Chunk(
						Utils.getHoursAndMinutesString(normalHours.get(i)),
						font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				summaryTable.addCell(cell);
			}
			
			ph = new Phrase();
			ph.add(new Chunk(Utils.getHoursAndMinutesString(totalNormalWorkMinutes),
					boldFont10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			summaryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			summaryTable.addCell(cell);
			
			for (int i = 1; i < typeOfWorks.length; i ++) {
				ph = new Phrase();
				ph.add(new Chunk(
						Utils.getHoursAndMinutesString(overtime50Hours.get(i)),
						font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				summaryTable.addCell(cell);
			}
			
			ph = new Phrase();
			ph.add(new Chunk(Utils.getHoursAndMinutesString(totalOvertime50Minutes),
					boldFont10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			summaryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			summaryTable.addCell(cell);
			
			for (int i = 1; i < typeOfWorks.length; i ++) {
				ph = new Phrase();
				ph.add(new Chunk(
						Utils.getHoursAndMinutesString(overtime100Hours.get(i)),
						font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				summaryTable.addCell(cell);
			}
			
			ph = new Phrase();
			ph.add(new Chunk(Utils.getHoursAndMinutesString(totalOvertime100Minutes),
					boldFont10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			summaryTable.addCell(cell);
			
			document.add(summaryTable);
			
			// Entries start on a fresh page after the summary.
			document.newPage();
			
			paragraph = new Paragraph(new Chunk("\n", boldFont12));
			document.add(paragraph);
			
			paragraph = new Paragraph(new Chunk(getString(R.string.timesheet_pdf_entries_header) + " : ", boldFont12));
			document.add(paragraph);
			
			paragraph = new Paragraph(new Chunk("\n", boldFont12));
			document.add(paragraph);
			
			// Sixteen columns: the header spans 2+1+1+2+4+2+2+2 = 16, each entry fills one row the
			// same way, then a second row of 2 blank and 14 for other details.
			PdfPTable entryTable = new PdfPTable(4 + 12 + 0);
			entryTable.setTotalWidth(width);
			entryTable.setLockedWidth(true);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_date), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(2);
			entryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_startingtime), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(1);
			entryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_endingtime), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(1);
			entryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": "
					+ getString(R.string.timesheet_pdf_work_type_subheader), 
					boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(2);
			entryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": "
					+ getString(R.string.timesheet_pdf_work_details_subheader), 
					boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(4);
			entryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(2);
			entryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(2);
			entryTable.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_SMALL_PADDING_WIDTH);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(2);
			entryTable.addCell(cell);
			
			// Entries appear in the order of the entries list, sorted by getEntries.
			for (TimesheetItem entry : entries) {
				ph = new Phrase();
				ph.add(new Chunk(Utils.formatDate(language, 
						new Date(Long.parseLong(entry.getDate()))), font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(2);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk(entry.getStartingTimeString(), font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(1);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk(entry.getEndingTimeString(), font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(1);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk(typeOfWorks[entry.getTypeOfWork()], font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(2);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				// Details are filled only for type of work 2; other types get an empty cell.
				getEntryDescription(ph, entry);
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(4);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk(entry.getNormalHoursRecap(), font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(2);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk(entry.getOvertime50HoursRecap(), font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(2);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk(entry.getOvertime100HoursRecap(), font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(2);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk("", font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setColspan(2);
				cell.setBorder(Rectangle.NO_BORDER);
				entryTable.addCell(cell);
				
				ph = new Phrase();
				ph.add(new Chunk(getString(R.string.timesheet_entry_otherdetails) + ":  ", boldFont9));
				ph.add(new Chunk(entry.getOtherDetails(), font10));
				cell = new PdfPCell(ph);
				cell.setPadding(CELL_SMALL_PADDING_WIDTH);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setColspan(14);
				entryTable.addCell(cell);
			}
			
			document.add(entryTable);
			
			document.add(new Paragraph("  "));

			// Signature block at 12:5: empty left cells push the date and the signature into the
			// right column, and the four cells make two rows.
			PdfPTable table = new PdfPTable(new float[] { 12, 5 });
			table.setTotalWidth(width);
			table.setLockedWidth(true);

			ph = new Phrase();
			ph.add(new Chunk("", font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setBorder(Rectangle.NO_BORDER);
			table.addCell(cell);

			ph = new Phrase();
			ph.add(new Chunk(Utils.formatDate(language, 
					new Date(Long.parseLong(timesheet.getDate()))), font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			table.addCell(cell);
			
			ph = new Phrase();
			ph.add(new Chunk("", font10));
			cell = new PdfPCell(ph);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setBorder(Rectangle.NO_BORDER);
			table.addCell(cell);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Takes the bitmap now shown and re-encodes it as PNG; it needs a bitmap in the view,
			// while sendEmail checks only the signature reference.
			Bitmap bitmap = ((BitmapDrawable) fv1.getDrawable()).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			Image image = Image.getInstance(stream.toByteArray());
			PdfPCell imageCell = new PdfPCell(image, true);
			imageCell.setPadding(CELL_PADDING_WIDTH);
			imageCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
			// Negative bottom padding pulls the image down onto the cell's bottom border, which
			// acts as the signing line.
			imageCell.setPaddingBottom(-7);
			imageCell.setBorder(Rectangle.BOTTOM);
			table.addCell(imageCell);

			document.add(table);
			
			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			
			Phrase yourTalksPh = new Phrase(getResources().getString(
					R.string.timesheet_pdf_bottom), font10);
			document.add(new Paragraph(yourTalksPh));
			
		} catch (DocumentException e) {

			Log.d("PDF", e.getMessage());

		} catch (IOException e) {

			Log.d("PDF", e.getMessage());

		}
		document.close();
	}
	
	/**
	 * Adds customer and project for type of work 2, and for invoiced entries also a Yes line,
	 * material costs, driving and comments, each label bold and each value plain.
	 */
	private void getEntryDescription(Phrase ph, TimesheetItem entry) {
		if (entry.getTypeOfWork() == 2) {
			ph.add(new Chunk(getString(R.string.timesheet_entry_customer) + ": ",
					boldFont9));
			ph.add(new Chunk(entry.getCustomer(), font10));
			
			ph.add(new Chunk("\n" + getString(R.string.timesheet_entry_project) + ": ",
					boldFont9));
			ph.add(new Chunk(entry.getProject(), font10));
			
			if (entry.getShouldBeInvoiced() != 0) { // Should be Invoiced
				ph.add(new Chunk("\n" + getString(R.string.timesheet_entry_invoiced) + ": ",
						boldFont9));
				ph.add(new Chunk(getString(R.string.Yes), font10));

				ph.add(new Chunk("\n" + getString(R.string.timesheet_entry_materialcosts) + ": ",
						boldFont9));
				ph.add(new Chunk(entry.getMaterialCosts() + "", font10));

				ph.add(new Chunk("\n" + getString(R.string.timesheet_entry_driving) + ": ",
						boldFont9));
				ph.add(new Chunk(entry.getDriving() + "", font10));
				
				ph.add(new Chunk("\n" + getString(R.string.timesheet_entry_comments) + ": ",
						boldFont9));
				ph.add(new Chunk(entry.getComments() + "", font10));
			}
		}
	}
	
	/**
	 * PDF path in the "HSEQ Report" folder under the app files path, created when absent; the file
	 * name comes from getName().
	 */
	private String getFileName() {
		String dir = CommonUtil.getFilesPath(this) + "/HSEQ Report/";
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		return dir + getName() + ".pdf";
	}
	
	/**
	 * Builds the title from the displayed name and formatted period dates, passed through
	 * CommonUtil.filenameFilter; it is used both as PDF file name and as email subject.
	 */
	private String getName() {
		return CommonUtil.filenameFilter("Timesheet "
				+ etName.getText().toString() + " "
				+ etPeriodStart.getText().toString() + " "
				+ etPeriodEnd.getText().toString());
	}
}
