/*
 * Builds the settings screen and keeps it in step with the inherited sph preferences helper.
 * onCreateView hides sections according to AppConfiguration flags and stored tab preferences, then
 * each field opens a dialog that writes one preference, usually under a "setting"+number key, and
 * calls showData to repaint the fields from preferences. On creation, LoginThread repeats the
 * login with stored credentials in the background and hands the returned member to setFromMember
 * on the UI thread; when automail is on, LoadEmailsThread caches the receiver email list. The logo
 * flow goes from a content picker to a crop activity that writes a temporary file, and
 * onActivityResult stores that file as Base64 under SETTING_LOGO. Logout clears credentials,
 * preferences and local records, then opens the login screen.
 */
package com.melnebex.hseq.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.gson.Gson;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Language;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Member;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Views are looked up once in onCreateView and kept in fields. The check fields (birthdate, card
 * number, organization number) are assigned only when CHECK_ENABLED and tab_check are both true,
 * so any code that touches them has to test that same condition first.
 */
public class SettingsFragment extends HSEQFragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass result is ignored; the view returned below is this fragment's own
		// inflated settings_fragment layout.
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.settings_fragment, container, false);
		LinearLayout ll_automail = (LinearLayout) v.findViewById(R.id.ll_automail);
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			// Which preference controls the IA tab depends on the editor version. With "v2"
			// stored, TAB_NEW_IA decides, otherwise TAB_IA does. Both default to true when unset.
			String editorVersion = sph.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION);
			boolean tab_ia = sph.getBoolean(SharedPreferencesHelper.TAB_IA, true);
			if (!StringUtils.isEmpty(editorVersion) && editorVersion.equals("v2")) {
				tab_ia = sph.getBoolean(SharedPreferencesHelper.TAB_NEW_IA, true);
			}
			// The IA receiver row is hidden only when the IA tab is off and auto mail is sent by
			// report type. In every other case the row stays visible.
			if (!tab_ia && AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
				v.findViewById(R.id.ll_receiver).setVisibility(View.GONE);
			}
			// The email list cached by an earlier fetch is loaded first, so emailJson has a value
			// while LoadEmailsThread downloads a fresh copy and overwrites it.
			emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
			new Thread(new LoadEmailsThread()).start();
		} else {
			ll_automail.setVisibility(View.GONE);
		}
		setTopColor(v);

		// tab_check is read here because onActivityCreated tests it again together with
		// CHECK_ENABLED to decide whether listeners are attached to the check fields.
		tab_check = sph.getBoolean(SharedPreferencesHelper.TAB_CHECK, true);

		menuButton = (ASImageButton)v.findViewById(R.id.buttonMenu);
		saveButton = (ASImageButton)v.findViewById(R.id.saveButton);

		etLanguage = ((EditText)v.findViewById(R.id.etLanguage));
		etFirstName = ((EditText)v.findViewById(R.id.etFirstName));
		etLastName = ((EditText)v.findViewById(R.id.etLastName));
		etCompany = ((EditText)v.findViewById(R.id.etCompany));
		etEmail = ((EditText)v.findViewById(R.id.etEmail));
		etCountry = ((EditText)v.findViewById(R.id.etCountry));
		etEmployee = ((EditText)v.findViewById(R.id.etEmployee));
		etDepartment = ((EditText)v.findViewById(R.id.etDepartment));
		etTabVisibility = ((EditText)v.findViewById(R.id.etTabVisibility));
		etReceiver = ((EditText)v.findViewById(R.id.etReceiver));

		etYourEmail = ((EditText)v.findViewById(R.id.etYourEmail));
		etEmailQuickReports = ((EditText)v.findViewById(R.id.etEmailQuickReports));
		((TextView) v.findViewById(R.id.tv_receiver)).setText(
				getResources().getString(R.string.receiver_of_email)
				+ "(" + getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + ")");
		etEmailIA = ((EditText)v.findViewById(R.id.etEmailIA));
		etEmailSJA = ((EditText)v.findViewById(R.id.etEmailSJA));

		etEmailTimesheets = ((EditText)v.findViewById(R.id.etEmailTimesheets));
		etTimesheetsStartDay = ((EditText)v.findViewById(R.id.etTimesheetsStartDay));
		etTimesheetsEndDay = ((EditText)v.findViewById(R.id.etTimesheetsEndDay));
		buttonTimesheetsSchedule = (Button)v.findViewById(R.id.buttonTimesheetsSchedule);
		layoutDefaultEmails = (LinearLayout)v.findViewById(R.id.defaultEmailsLayout);
		layoutTimesheets = (LinearLayout)v.findViewById(R.id.layoutTimesheets);

		tvVersion = ((TextView)v.findViewById(R.id.tvVersion));
		tv_username = ((TextView)v.findViewById(R.id.tv_username));
		buttonLogo = (ImageButton)v.findViewById(R.id.buttonLogo);
		buttonLogoOk = (ImageButton)v.findViewById(R.id.buttonLogoOk);

		// With only one language available the field cannot be used, so showLanguageDialog is
		// never reached from it.
		if (!AppConfiguration.HAS_MULTIPLE_LANGS) {
			etLanguage.setEnabled(false);
		}

		bt_logout = (Button)v.findViewById(R.id.bt_logout);
		// The main colour is a colour string parsed with Color.parseColor, for example "#5bcaf8",
		// the default that logout writes to MAIN_COLOR_FROMDB.
		bt_logout.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));

		bt_logout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is not cancelable, so the user must choose Yes or No. Only Yes calls
				// logout.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(SettingsFragment.this.getResources().getString(R.string.Logout_warning))
				.setCancelable(false)
				.setNegativeButton(no.melnebex.mellorautils.R.string.No, null)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SettingsFragment.this.logout();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		// Hide the employee number when the timesheets tab is off
		if (!sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true)) {
			v.findViewById(R.id.v_line_employee).setVisibility(View.GONE);
			v.findViewById(R.id.ll_employee).setVisibility(View.GONE);
		}

		// The check rows are made visible here, and their three fields are looked up only in this
		// case.
		if (AppConfiguration.CHECK_ENABLED && tab_check) {
			v.findViewById(R.id.ll_check1).setVisibility(View.VISIBLE);
			v.findViewById(R.id.ll_check2).setVisibility(View.VISIBLE);

			etBirthdate = ((EditText) v.findViewById(R.id.etBirthdate));
			etCardNumber = ((EditText) v.findViewById(R.id.etCardNumber));
			etOrganizationNumber = ((EditText) v.findViewById(R.id.etOrganizationNumber));
		}
		
		((TextView)v.findViewById(no.melnebex.mellorautils.R.id.tvCompany)).setText(HSEQReportsUtils.getLableTitleByDbId(getActivity(), "t11", sph));
		((TextView)v.findViewById(no.melnebex.mellorautils.R.id.tvDepartment)).setText(HSEQReportsUtils.getLableTitleByDbId(getActivity(), "t6", sph));

		// The background refresh starts only after every view has been found, because its result
		// is pushed into these views through setFromMember and showData.
		loadSetting();
		
		return v;
	}
	
	/**
	 * HSEQReportsUtils.setSetting copies the server member into the settings preferences, then
	 * showData repaints. LoginThread posts this call to the UI thread because showData changes
	 * views.
	 */
	private void setFromMember(Member item) {
		HSEQReportsUtils.setSetting(sph, item);
		showData();
	}
	
	/**
	 * The progress dialog stays up until LoginThread dismisses it. It does so on success, on a
	 * failed login, when credentials are missing, and when an exception is thrown.
	 */
	private void loadSetting() {
		mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), "");
        mProgressDialog.show();
		Thread loginThread = new Thread(new LoginThread());
		loginThread.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// countries must be loaded before any click can open the country dialog, which indexes
		// into this array by the selected position.
		countries = getResources().getStringArray(R.array.countries);

		tvVersion.setText("v " + Utils.getAppVersionString(getActivity()));
		// An unset user name is shown as an empty string.
		tv_username.setText(sph.getValue(SharedPreferencesHelper.USER_NAME)!=null?sph.getValue(SharedPreferencesHelper.USER_NAME) : "");

		// This first repaint uses whatever is already in preferences. The server values arrive
		// later through setFromMember.
		showData();

		etLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLanguageDialog();
			}
		});


		// Each text field opens showSettingDialog with a number that becomes the preference key
		// "setting"+number. First name uses 1 and is stored under "setting1", last name uses 2,
		// company 3.
		etFirstName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(1, getString(no.melnebex.mellorautils.R.string.Users_first_name));
			}
		});
		etLastName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(2, getString(no.melnebex.mellorautils.R.string.Users_last_name));
			}
		});
		etCompany.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(3, getString(R.string.Company));
			}
		});
		etEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email field uses key 14, so its value lives under "setting14".
				showSettingDialog(14, getString(R.string.SettingsEmail));
			}
		});

		etCountry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryDialog();
			}
		});

		// Employee number and department use keys 8 and 9, stored under "setting8" and "setting9".
		etEmployee.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(8, getString(no.melnebex.mellorautils.R.string.SettingsEmployeeNo));
			}
		});

		etDepartment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(9, getString(no.melnebex.mellorautils.R.string.SettingsDepartment));
			}
		});

		// The receiver field does not use a text dialog. It offers a pick from the server's
		// receiver list instead.
		etReceiver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showReceiverDialog();
			}
		});

		etYourEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Your email" uses key 61, so the dialog reads and writes "setting61".
				showSettingDialog(61, getString(R.string.your_email));
			}
		});

		etEmailQuickReports.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Default emails per report type use keys 4, 5 and 6 for quick reports, IA and
				// SJA.
				showSettingDialog(4, getString(no.melnebex.mellorautils.R.string.Incident_Report));
			}
		});
				
		etEmailIA.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(5, getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits));
			}
		});
				
		etEmailSJA.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(6, getString(no.melnebex.mellorautils.R.string.Safe_Job_Analyse));
			}
		});


		// Listeners are attached only under the same condition that looked these fields up,
		// because otherwise the fields are null.
		if (AppConfiguration.CHECK_ENABLED && tab_check) {

			etBirthdate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Birthdate uses a date picker instead of a text dialog. Key 201 stores the
					// formatted date under "setting201".
					showDatePicker(201);
				}
			});

			etCardNumber.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Card number and organization number use keys 202 and 203.
					showSettingDialog(202, getString(R.string.check_cardnumber));
				}
			});

			etOrganizationNumber.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showSettingDialog(203, getString(R.string.check_organization_number));
				}
			});

		}

		etEmailTimesheets.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The timesheets default email uses key 13.
				showSettingDialog(13, getString(no.melnebex.mellorautils.R.string.Default_email));
			}
		});

		etTimesheetsStartDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start and end times use a time picker that stores minutes since midnight under
				// "setting10" and "setting11".
				showTimePicker(10);
			}
		});

		etTimesheetsEndDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(11);
			}
		});

		buttonTimesheetsSchedule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The schedule is edited in its own activity rather than in a dialog.
				Intent i = new Intent(getActivity(), SettingsScheduleActivity.class);
				startActivity(i);
			}
		});

		etTabVisibility.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tab choices are saved by TabChoiceDialog itself. This fragment only reacts when
				// the dialog is dismissed.
				showTabChoiceDialog();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Save only shows a toast, because each value is already committed to preferences
				// when its own dialog is confirmed.
				Toast.makeText(view.getContext(), getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
			}
		});


		//Open the menu
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity)getActivity()).toggle();
			}
		});

		// Both logo buttons share one handler. showData makes only one of them visible at a time,
		// depending on whether a logo URL is stored.
		buttonLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapOnLogo();
			}
		});
		buttonLogoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapOnLogo();
			}
		});
	}
	
	/**
	 * Clears login state and user-specific preferences, resets the main colour, and commits all of
	 * it in a single call. It then deletes every stored IA, SJA, risk, checkpoint, timesheet,
	 * timesheet item and report row, and finally starts LoginActivity.
	 */
	private void logout() {
		sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
		sph.putValue(SharedPreferencesHelper.APP_PASSWORD, null);
		sph.putValue(SharedPreferencesHelper.APP_USERNAME, null);
		sph.putValue(SharedPreferencesHelper.USER_ID, null);
		sph.putValue(SharedPreferencesHelper.USER_NAME, null);
		sph.putValue(SharedPreferencesHelper.USER_LOGO, null);
		sph.putValue(SharedPreferencesHelper.USER_SPLASH, null);
		// The main colour gets a fixed default rather than null, since it is read back as a colour
		// string.
		sph.putValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB, "#5bcaf8");

		sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, null);
		sph.putValue(SharedPreferencesHelper.CD_LINK, null);
		sph.putValue(SharedPreferencesHelper.CD_LINK2, null);
		sph.putValue(SharedPreferencesHelper.USER_SUBUID, null);

		sph.putValue(SharedPreferencesHelper.SETTING1, null);
		sph.putValue(SharedPreferencesHelper.SETTING2, null);
		sph.putValue(SharedPreferencesHelper.SETTING3, null);
		sph.putValue(SharedPreferencesHelper.SETTING8, null);
		sph.putValue(SharedPreferencesHelper.SETTING201, null);
		sph.putValue(SharedPreferencesHelper.SETTING202, null);
		sph.putValue(SharedPreferencesHelper.SETTING203, null);

		sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, null);
		sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA, null);
		sph.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, null);
		// These three editor keys are plain string literals, not SharedPreferencesHelper
		// constants.
		sph.putValue("HSEQEditor", null);
		sph.putValue("HSEQIAEditor", null);
		sph.putValue("HSEQCHECKEditor", null);
		sph.putValue(SharedPreferencesHelper.EMAILS_JSON, null);
		// The batch of puts above is written by this one commit.
		sph.commit();

		// All rows of each table are deleted through the ORM query API.
		Entity.query(IA.class).deleteAll();
		Entity.query(SJA.class).deleteAll();
		Entity.query(Risk.class).deleteAll();
		Entity.query(Checkpoint.class).deleteAll();

		Entity.query(Timesheet.class).deleteAll();
		Entity.query(TimesheetItem.class).deleteAll();
		Entity.query(Report.class).deleteAll();

		// The name and the placeholder logo are reset on this screen before it leaves for the
		// login activity.
		tv_username.setText("");
		buttonLogo.setImageResource(R.drawable.logo300_normal);

		Intent intent = new Intent();
		intent.setClass(getActivity(), LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Repaints fields from preferences. It is called on activity creation, after login refresh,
	 * and after every dialog that changes a value, so it must run on the UI thread.
	 */
	private void showData() {
		showSelectedLanguage();
		
		etFirstName.setText(sph.getValue(SharedPreferencesHelper.SETTING1));
		etLastName.setText(sph.getValue(SharedPreferencesHelper.SETTING2));
		// The company shows the name resolved for the SETTINGREGION id through table "t11", not
		// the raw id.
		etCompany.setText(HSEQReportsUtils.getValueByDbId("t11", sph.getValue(SharedPreferencesHelper.SETTINGREGION), sph));
		// SETTINGPROJECTID holds comma-separated ids. Each non-empty id is resolved through "t6",
		// and ", " is added before every entry after the first non-empty text. So "4,,7" becomes
		// "A, , B", where A and B are the names for 4 and 7. When the value is empty, the field
		// keeps its previous text.
		String subspitem = sph.getValue(SharedPreferencesHelper.SETTINGPROJECTID);
		if (!StringUtils.isEmpty(subspitem)) {
			String[] sts = subspitem.split(",");
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<sts.length; i++){
				if (sb.length()>0) {
					sb.append(", ");
				}
				if (!StringUtils.isEmpty(sts[i])) {
					sb.append(HSEQReportsUtils.getValueByDbId("t6", sts[i], sph));
				}
			}
			etDepartment.setText(sb.toString());
		}
		
		etYourEmail.setText(sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));
		
		// When reports are sent to the database, the default email section is hidden.
		if (AppConfiguration.SEND_TO_DB) {
			layoutDefaultEmails.setVisibility(View.GONE);
		}

		// The timesheets section shows only when the feature is enabled, the language code is
		// "en", "no" or "nb" in any case, and the timesheets tab is not turned off.
		// getVisibleModules repeats the same test.
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean isOk =
				lang.equalsIgnoreCase("en")
				|| lang.equalsIgnoreCase("no")
				|| lang.equalsIgnoreCase("nb");
		if ( AppConfiguration.TIMESHEETS_ENABLED && isOk && sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true)) {
			layoutTimesheets.setVisibility(View.VISIBLE);
		} else {
			layoutTimesheets.setVisibility(View.GONE);
		}

		// A stored logo URL swaps the placeholder button for buttonLogoOk, and AQuery loads the
		// image into it. The callback also caches the bitmap as Base64 PNG under SETTING_LOGO,
		// which didTapOnLogo checks to choose between adding and editing.
		String image_logo = sph.getValue(SharedPreferencesHelper.USER_LOGO);
		if (image_logo != null && !image_logo.isEmpty()) {
			buttonLogo.setVisibility(View.GONE);
			buttonLogoOk.setVisibility(View.VISIBLE);
			AQuery q = new AQuery(getActivity());
			q.id(R.id.buttonLogoOk).image(image_logo, true, true, 0, -1, new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					iv.setImageBitmap(bm);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] bytes = baos.toByteArray();
					String imageString = Base64.encodeToString(bytes, Base64.DEFAULT);
					sph.putValue(SharedPreferencesHelper.SETTING_LOGO, imageString);
					sph.commit();
				}
			});
		} else {
			buttonLogo.setVisibility(View.VISIBLE);
			buttonLogoOk.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Picking a country stores both its name and its index. The index is compared on the next
	 * pick: choosing a different position deletes all cached events, photos, photo galleries and
	 * info pages, while choosing the same one keeps them. The device is then registered for push
	 * again.
	 */
	private void showCountryDialog(){
		CountryDialog adb = new CountryDialog(getActivity(), countries);
		
		adb.setListener(new CountryDialog.CountryListener() {
			public void onCountrySelected(int position) {
				if (sph.getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT)!=position) {
					new Delete().from(Event.class).execute();
					new Delete().from(Photo.class).execute();
					new Delete().from(Photogallery.class).execute();
					new Delete().from(Infopage.class).execute();
				}
				sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY, countries[position]);
				sph.putInt(SharedPreferencesHelper.SETTING_COUNTRY_INT, position);
				sph.commit();
				showData();
				
				NetworkService.getInstance().registerDeviceForPush(getActivity());
			}
		});
		
		adb.show();
	}
	
	private void showSelectedLanguage(){
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		etLanguage.setText(Language.getAPPLanguageNameByKey(lang));
	}

	private void showSettingDialog(final int keyId, String Title){
		final EditText input = new EditText(getActivity());
		// The dialog is prefilled from the same key it saves to. For example, keyId 3 reads and
		// writes "setting3", and an empty entry is stored as an empty string.
		input.setText(sph.getValue("setting" + keyId));
		new AlertDialog.Builder(getActivity())
		.setTitle(Title)
		.setView(input)
		.setNegativeButton(R.string.Cancel, null)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sph.putValue("setting" + keyId, input.getText().toString());
				sph.commit();
				showData();
			}
		})
		.show();
	}

	/**
	 * An empty or unset SETTING_LOGO means there is no logo yet, so the picker opens directly.
	 * Otherwise the delete/change dialog is shown.
	 */
	private void didTapOnLogo() {
		if (StringUtils.isEmpty(sph.getValue(SharedPreferencesHelper.SETTING_LOGO))) {
			addImage();
		} else {
			editImage();
		}
	}
	
	/**
	 * The stored value is minutes since midnight. 450 opens the picker at 7:30, and choosing 16:45
	 * stores 16*60+45 = 1005. The picker is created in 24-hour mode.
	 */
	private void showTimePicker(final int keyId) {
		int t = sph.getInt("setting"+keyId);
		int hour = t/60;
		int minute = t%60;
		StepTimePickerDialog mTimePicker = new StepTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
	        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
	        	sph.putInt("setting" + keyId, selectedHour*60 + selectedMinute);
				sph.commit();
				showData();
	        }
	    }, hour, minute, true);
	    mTimePicker.show();
	}
	
	
	private void showDatePicker(final int keyId) {
		// The picker opens on today's date, not on the stored birthdate.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int mMonth = cal.get(Calendar.MONTH);
		int mYear = cal.get(Calendar.YEAR);
		int mDay = cal.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog picker = new DatePickerDialog(getActivity(), 
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Falls back to "no" when no language is stored, and formatDate formats
						// the chosen date in that language.
						String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						if (lang == null || lang.length()<1) {
							lang = "no";
						}
						String month = Utils.months[monthOfYear];
						month = month.substring(0, month.length()-1);
						
						// Only year, month and day are set, so the time of day stays at the moment
						// of picking.
						Calendar cal = Calendar.getInstance();
	                    cal.set(Calendar.YEAR, year);
	                    cal.set(Calendar.MONTH, monthOfYear);
	                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	                    Date date = cal.getTime();
	                    
						etBirthdate.setText( Utils.formatDate(lang, date) );
						// What is stored is the formatted text, not a timestamp, so it keeps the
						// language that was active when the date was picked.
						sph.putValue("setting"+keyId, etBirthdate.getText().toString());
						sph.commit();
	                }
	            }
		, mYear, mMonth, mDay);
		picker.show();
	}
	
	/**
	 * When the dialog closes, a "VISIBLE_TABS" broadcast is sent and the screen repaints, but only
	 * if the dialog reports a change.
	 */
	private void showTabChoiceDialog(){
		final TabChoiceDialog d = new TabChoiceDialog(getActivity());
		d.show();
		
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface para) {
				if (d.isSomethingChanged()) {
					getActivity().sendBroadcast(new Intent("VISIBLE_TABS"));
					showData();
				}
			}
		});
		
	}
	
	/**
	 * Fills a spinner from the USER_LANGUAGES JSON array. Position 0 is a blank label paired with
	 * an empty Language, so the selection event the spinner fires on setup changes nothing. Any
	 * later pick sets the locale and stores the app language key at once, before OK is pressed.
	 */
	private void showLanguageDialog() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.language, null);
		final Spinner spinner = (Spinner) v.findViewById(R.id.spinner); 
		JSONArray languages = JSON.parseArray(sph.getValue(SharedPreferencesHelper.USER_LANGUAGES));
		final List<Language> languageList = new ArrayList<Language>();
		List<String> lableList = new ArrayList<String>();

		languageList.add(new Language());
		lableList.add("");
		for (int i=0; i<languages.size(); i++) {
			Language language = JSON.parseObject(languages.getString(i), Language.class);
			languageList.add(language);
			// The label is built in two steps: the database key from getSn is mapped to an app
			// language key, and that key is mapped to a display name.
			lableList.add(Language.getAPPLanguageNameByKey(Language.getAPPLanguageKeyByDBKey(language.getSn())));
		}

		if (lableList.size()>0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lableList.toArray(new String[lableList.size()]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					// languageList and lableList are filled in the same order, so the spinner
					// position also indexes the matching Language.
					final String languageKey = Language.getAPPLanguageKeyByDBKey(languageList.get(position).getSn());
					LanguageUtil.setDefaultLocale(getActivity(), languageKey);
					sph.putValue(SharedPreferencesHelper.LANGUAGE, languageKey);
					sph.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.choose_language_title_dialog))
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// OK finishes this activity and starts MasterActivity again with NEW_TASK and
				// CLEAR_TOP flags and forceSettings set to true, so the new locale is applied to a
				// freshly built UI.
				getActivity().finish();
				Intent intent = new  Intent(getActivity(), MasterActivity.class );
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("forceSettings", true);
				getActivity().startActivity(intent);
			}
		});
		builder.setView(v);
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Joins the names of visible modules, appending each one with ", " and then cutting the
	 * trailing separator. Quick reports plus SJA give "quick reports name, SJA name". When no tab
	 * is enabled the result is an empty string.
	 */
	private String getVisibleModules() {
		String tabs = "";
		if (sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true))
			tabs += getString(R.string.settings_tab_choice_quickreports) + ", ";
		if (sph.getBoolean(SharedPreferencesHelper.TAB_IA, true))
			tabs += getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + ", ";
		if (sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true))
			tabs += getString(no.melnebex.mellorautils.R.string.Safe_Job_Analyse) + ", ";

		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean isOk =
				lang.equalsIgnoreCase("en")
				|| lang.equalsIgnoreCase("no")
				|| lang.equalsIgnoreCase("nb");
		if ( AppConfiguration.TIMESHEETS_ENABLED && isOk
				&& sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true))
		{
			tabs += getString(R.string.settings_timesheets_for_hseq_lowercase) + ", ";
		}

		if (tabs.endsWith(", ")) {
			tabs = tabs.substring(0, tabs.length()-2);
		}
		return tabs;
	}
	
	/**
	 * Offers the IA receivers in a spinner. mailList and fullnameList are fetched with the same
	 * arguments and used by matching index. OK stores the chosen entry's setting id under
	 * PREFERENCE_RECEIVER_IA and shows the full name in the field.
	 */
	private void showReceiverDialog() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.language, null);
		final Spinner spinnerReceiver = (Spinner) v.findViewById(R.id.spinner); 
		final List<Mails> mailList = HSEQReportsUtils.getReceiverList(sph, 1);
		final List<String> fullnameList = HSEQReportsUtils.getReceiverFullNameList(sph, 1);
		
		if (fullnameList.size()>0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, fullnameList.toArray(new String[fullnameList.size()]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerReceiver.setAdapter(adapter);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.receiver_of_email)
				+ "(" + getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits) + ")")
		.setCancelable(false)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						int p = spinnerReceiver.getSelectedItemPosition();
						if (fullnameList.size()>p) {
							sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA, mailList.get(p).getSetting_id());
							sph.commit();
							etReceiver.setText(fullnameList.get(p));
						}
					}
				});
		builder.setView(v);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	////
	// Edit logo
	////
	
	private final int SELECT_IMAGE = 1;

	/**
	 * Opens a chooser for any image type. The pick comes back to onActivityResult with request
	 * code SELECT_IMAGE.
	 */
	private void addImage() {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE);
	}
	
	/**
	 * Delete clears SETTING_LOGO so that the next tap goes straight to addImage. Change reopens
	 * the picker, and the new image overwrites the old one.
	 */
	private void editImage() {
		new AlertDialog.Builder(getActivity())
		.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				buttonLogoOk.setImageDrawable(null);
				buttonLogoOk.setVisibility(View.GONE);
				sph.putValue(SharedPreferencesHelper.SETTING_LOGO, null);
				sph.commit();
				showData();
			}
		})
		.setPositiveButton(R.string.change, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				addImage();
			}
		})
		.show();
	}
	
	/**
	 * Handles two steps. A picked image is sent on to cropping. The crop result, identified by
	 * PHOTORESOULT, is read back from LogoTemp.jpg, encoded as Base64 PNG, stored in SETTING_LOGO,
	 * and then the screen repaints.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// Only a successful pick that carries data starts cropping.
		if ((data != null) && (requestCode == SELECT_IMAGE)&&(resultCode == Activity.RESULT_OK)) { 
			Uri selectedImage = data.getData(); 
			startPhotoZoom(selectedImage);

		} else if (requestCode == PHOTORESOULT) {
			try{
			  // This path must match the one startPhotoZoom passed as EXTRA_OUTPUT, because the
			  // crop activity writes its result to that file rather than returning it in the
			  // Intent.
			  String SDCardRoot = CommonUtil.getFilesPath(getActivity());
			  File file = new File(SDCardRoot+"/.hseq");
			  File tt=new File(file.getPath(),"LogoTemp.jpg");
			  InputStream fis = new FileInputStream(tt);
	           Bitmap bitmap = BitmapFactory.decodeStream(fis);
	           ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	           byte[] bytes = baos.toByteArray();
	           String imageString = Base64.encodeToString(bytes, Base64.DEFAULT);
	           sph.putValue(SharedPreferencesHelper.SETTING_LOGO, imageString);
	           sph.commit();
	           showData();

			}
			catch(Exception e)
	  		{
	  			// A failure while reading or decoding the file is only logged with an empty tag,
	  			// and SETTING_LOGO keeps its previous value.
	  			Log.d("",e.getMessage());
	  		}
		}
	}

	/**
	 * Sends the image to the "com.android.camera.action.CROP" action with crop and scale enabled.
	 * The output is directed to LogoTemp.jpg under the files path's .hseq folder.
	 */
	public void startPhotoZoom(Uri uri) {
		 Intent intent = new Intent("com.android.camera.action.CROP");
		 intent.setDataAndType(uri, "image/*");
		 File file = new File(CommonUtil.getFilesPath(getActivity()) + "/.hseq");
		 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(file.getPath(),"LogoTemp.jpg")));
		 intent.putExtra("crop", "true");
		 intent.putExtra("scale", true);

		 startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Must differ from SELECT_IMAGE (1), because onActivityResult tells the pick step and the crop
	 * step apart by this code.
	 */
	private final int PHOTORESOULT  =2;

	
	private Button bt_logout;
	private Button buttonTimesheetsSchedule;
	
	private ImageButton buttonLogo;
	private ImageButton buttonLogoOk;

	private ASImageButton menuButton;
	private ASImageButton saveButton;

	private EditText etLanguage;
	private EditText etFirstName;
	private EditText etLastName;
	private EditText etCompany;
	private EditText etEmail;
	private EditText etCountry;
	private EditText etEmployee;
	private EditText etDepartment;
	private EditText etTabVisibility;

	private TextView tv_username;
	
	private EditText etBirthdate;
	private EditText etCardNumber;
	private EditText etOrganizationNumber;

	private EditText etYourEmail;
	private EditText etEmailQuickReports;
	private EditText etReceiver;
	private EditText etEmailIA;
	private EditText etEmailSJA;
	private EditText etEmailTimesheets;
	private EditText etTimesheetsStartDay;
	private EditText etTimesheetsEndDay;

	private LinearLayout layoutDefaultEmails;
	private LinearLayout layoutTimesheets;
	
	private String[] countries;

	/**
	 * Created and shown by loadSetting and dismissed from LoginThread.
	 */
	private AlertDialog mProgressDialog;
	
	private TextView tvVersion;
	
	/**
	 * Holds the TAB_CHECK preference read in onCreateView, which defaults to true.
	 */
	private boolean tab_check;
	
	/**
	 * Repeats the login with stored credentials to refresh member data. The request is sent only
	 * when both stored values are non-empty; otherwise it is skipped and only the progress dialog
	 * is dismissed.
	 */
	private class LoginThread implements Runnable {
		public void run(){
			try {
				// Credentials are read through a new helper, while results are written through the
				// fragment's sph.
				final SharedPreferencesHelper helper = new SharedPreferencesHelper(getActivity());
				
				String app_user = helper.getValue(SharedPreferencesHelper.APP_USERNAME);
				String app_password = helper.getValue(SharedPreferencesHelper.APP_PASSWORD);
				
				if (app_user != null && app_user.length()>0 && app_password != null && app_password.length()>0) {
					StringBuffer sbParams = new StringBuffer();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", "-1"));
					params.add(new BasicNameValuePair("os", "Android"));
					params.add(new BasicNameValuePair("app_user", app_user));
					// The password is sent as its MD5 hash. uid is always "-1" and os is always
					// "Android".
					params.add(new BasicNameValuePair("app_password", HSEQReportsUtils.MD5(app_password)));
					params.add(new BasicNameValuePair("description", LoginActivity.getDescriptionJson(getActivity())));

					// Builds a form body of name=value pairs joined by "&", URL-encoding only the
					// values as UTF-8. For example: "uid=-1&os=Android&app_user=...".
					for (int i = 0; i < params.size(); i++) {
			            NameValuePair nameValuePair = params.get(i);
			            if (i != 0)
			            	sbParams.append("&");
			            sbParams.append(nameValuePair.getName()).append("=").append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
			        }

					HttpsURLConnectionHelper hH = new HttpsURLConnectionHelper();
					String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/login";
					String returnJson = hH.getPostData(url, sbParams.toString());
					Log.d("submit", returnJson);
					Gson gson = new Gson();
					// The response is parsed with Gson into ReturnModel.
					ReturnModel model = gson.fromJson(returnJson, ReturnModel.class);
					// Only ret "ok" together with code "0" counts as success. The member's site,
					// document links, logo, sub-user id, full name, modules and group are then
					// stored and committed before the UI update is posted.
					if (model.getRet().equals("ok") && model.getCode().equals("0")) {
						sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, model.getMember().getCheck_construction_site());
						sph.putValue(SharedPreferencesHelper.CD_LINK, model.getMember().getControlled_documents());
						sph.putValue(SharedPreferencesHelper.CD_LINK2, model.getMember().getControlled_documents2());
						sph.putValue(SharedPreferencesHelper.USER_LOGO, model.getMember().getUi_logo());
						sph.putValue(SharedPreferencesHelper.USER_SUBUID, model.getSubuid());
						sph.putValue(SharedPreferencesHelper.USER_FULLNAME, model.getMember().getFull_name());
						sph.putValue(SharedPreferencesHelper.MODULES, model.getMember().getHeader_modules());
						sph.putValue(SharedPreferencesHelper.UGROUP, model.getMember().getUgroup());
						sph.commit();
						final Member member = model.getMember();
						// showData touches views, so it has to run on the UI thread
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setFromMember(member);
							}
						});
					} else {
						// On a failed login, LOGIN is set to false and committed. Other stored
						// data is left alone and the screen stays open.
						sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
						sph.commit();
					}
				}
				
				if (mProgressDialog!=null) {
					mProgressDialog.dismiss();
				}
				
			} catch (Exception ex) {
				// Any exception only dismisses the dialog, and values already stored stay as they
				// were.
				if (mProgressDialog!=null) {
					mProgressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Raw receiver email JSON. It is taken from preferences in onCreateView and replaced by
	 * LoadEmailsThread on its worker thread.
	 */
	private String emailJson;
	
	/**
	 * Fetches the receiver email list for the current user id, posting an empty body. The raw
	 * response is cached under EMAILS_JSON. Failures are ignored, leaving the earlier cached value
	 * in place.
	 */
	private class LoadEmailsThread implements Runnable {
		public void run(){
			try {
				String url = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.getUserId(getActivity());
				HttpsURLConnectionHelper hH = new HttpsURLConnectionHelper();
				emailJson = hH.getPostData(url, "");
				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
				sph.commit();
			} catch (Exception ex) {
				
			}
		}
	}
}
