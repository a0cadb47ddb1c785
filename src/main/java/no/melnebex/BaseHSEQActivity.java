/*
 * Base screen for the app's activities. onCreate loads the app configuration, builds the
 * preferences helper that most methods here read and write, tints the system bar and starts a
 * chain of runtime permission requests. That chain continues from onRequestPermissionsResult.
 * Subclasses call the helpers for login gating, default settings, language, dialogs and the
 * large-text editor. In the send flow, selectSendType fixes sendType from a stored preference or a
 * dialog, then calls sendReportToHseqreports, an empty hook that subclasses override and that
 * reads the choice through getSendType.
 */
package no.melnebex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class BaseHSEQActivity extends FragmentActivity
{
	protected final int REQ_CODE_EMAIL = 20;


	protected SharedPreferencesHelper sph;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppConfiguration.getInstance().init(this);
		// sph is created only here, so every helper that reads it needs onCreate to have run;
		// subclasses must call super.onCreate before using them.
		this.sph = new SharedPreferencesHelper(this);

		DisplayUtils.configSystemBarTint(this);

		// Starts at the first check; if a request is issued, the chain pauses until the user
		// answers it.
		verifyNextPermissions();

	}

	// How many of the permission checks below have run on this screen. A request made while
	// another is pending is dropped, so each check runs once the request before it is answered.
	private int permissionChecks;

	/**
	 * Runs the checks in the order storage, location, camera, network and stops at the first one
	 * that issues a request. Example: storage is granted and location is not. Index 0 returns
	 * false and index 1 requests and returns true, leaving permissionChecks at 2, so the call
	 * after the answer starts at camera. Once all four have run, further calls do nothing.
	 */
	private void verifyNextPermissions()
	{
		while (permissionChecks < 4)
		{
			// The counter is advanced before the check, so a request that has been answered is not
			// asked again on this screen, even when it was denied.
			int check = permissionChecks++;
			if (check == 0 ? verifyStoragePermissions(this) : check == 1 ? verifyLocationPermissions(this)
					: check == 2 ? verifyCameraPermissions(this) : verifyNetWorkPermissions(this)) return;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Resumes the chain whatever was granted or denied; the results are not inspected.
		verifyNextPermissions();
	}

	protected void setTopColor()
	{
		View top = findViewById(R.id.Top);
		// Layouts without a Top view are left alone; Color.parseColor throws
		// IllegalArgumentException if the configured colour string cannot be parsed.
		if (top != null) top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
	}

	/**
	 * Request codes 1 to 4 tell the four requests apart in onRequestPermissionsResult, although
	 * the chain above does not read them.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Checks if the app has permission to write to device storage
	 *
	 * If the app does not has permission then the user will be prompted to grant permissions
	 *
	 * @param activity
	 */
	public static boolean verifyStoragePermissions(Activity activity)
	{
		try
		{
			// Check if we have write permission
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Only write access is checked, while the request asks for read and write together.
			if (permission != PackageManager.PERMISSION_GRANTED)
			{
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached when write access is already held or the check threw, so the chain moves on to
		// the next permission.
		return false;
	}

	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_LOCATION = 3;
	private static final int REQUEST_NETWORK = 4;
	private static String[] PERMISSIONS_CAMERA = {
			Manifest.permission.CAMERA
	};

	/**
	 * Checks if the app has permission to use the camera
	 *
	 * If the app does not has permission then the user will be prompted to grant permissions
	 *
	 * @param activity
	 */
	public static boolean verifyCameraPermissions(Activity activity)
	{
		try
		{
			// Check if we have camera permission
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

			if (permission != PackageManager.PERMISSION_GRANTED)
			{
				// We don't have permission then prompt the user
				ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, REQUEST_CAMERA);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returns true only when a request was issued, which is what pauses the chain in
		// verifyNextPermissions.
		return false;
	}

	public static boolean verifyLocationPermissions(Activity activity)
	{
		try
		{
			// The check looks only at the coarse permission, but the request asks for both fine
			// and coarse.
			String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

			// Check if we have location permission
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

			if (permission != PackageManager.PERMISSION_GRANTED)
			{
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(activity, PERMISSIONS_LOCATION, REQUEST_LOCATION);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static boolean verifyNetWorkPermissions(Activity activity)
	{
		try
		{
			String[] PERMISSIONS_NETWOK = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};

			// Check if we have network state permission
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE);

			// Only network state is checked; Wi-Fi state is requested alongside it.
			if (permission != PackageManager.PERMISSION_GRANTED)
			{
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(activity, PERMISSIONS_NETWOK, REQUEST_NETWORK);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Also returned after a caught exception, so a failing check counts as nothing to wait
		// for.
		return false;
	}

	public SharedPreferencesHelper getSph()
	{
		return sph;
	}

	public void hideKeyboard()
	{
		// Changes the window's soft input mode rather than closing the keyboard through the input
		// method manager.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Callback for checkLogin, invoked once access is allowed, either straight away or after
	 * correct credentials are entered.
	 */
	protected interface LoginListener
	{
		void onLoginSucceeded();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void setLanguage()
	{
		String language = this.sph.getValue(SharedPreferencesHelper.LANGUAGE);

		// A missing or empty value falls back to the default, which is saved and committed so
		// later reads, including the fragment's, find it set.
		if (language == null || language.length() < 1) 
		{
			language = AppConfiguration.DEFAULT_LANG;
			this.sph.putValue(SharedPreferencesHelper.LANGUAGE, language);
			this.sph.commit();
		}

		LanguageUtil.setDefaultLocale(this, language);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	protected void showSettingsDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick a button; OK only closes it, while
		// OpenSettings broadcasts the OPEN_SETTINGS action.
		alert.setTitle(R.string.PleaseSettingFirst).setCancelable(false).setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{

			}
		}).setNegativeButton(R.string.OpenSettings, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				sendBroadcast(new Intent("OPEN_SETTINGS"));
			}
		});
		AlertDialog dialog = alert.create();

		dialog.show();
	}

	protected void checkLogin(final LoginListener listener)
	{
		// A stored true flag makes every later call skip the dialog.
		boolean login = this.sph.getBoolean(SharedPreferencesHelper.LOGIN, false);

		// When login is disabled or already done, the listener runs synchronously before
		// checkLogin returns.
		if (AppConfiguration.LOGIN_ENABLED && !login)
		{
			LayoutInflater li = LayoutInflater.from(this);
			View view = li.inflate(R.layout.login_dialog, null);

			final EditText userEt = (EditText) view.findViewById(R.id.AccountEditText);
			final EditText passwordEt = (EditText) view.findViewById(R.id.PasswordEidtText);

			AlertDialog dialog = new AlertDialog.Builder(this).
					setTitle(getString(R.string.login_title)).
					setView(view).
					setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							String account = userEt.getText().toString();
							String password = passwordEt.getText().toString();
							// Both typed values are lowercased before being compared with the
							// configured constants, so the case the user types is ignored.
							if (account.toLowerCase().equals(AppConfiguration.LOGIN_USERNAME) && password.toLowerCase().equals(AppConfiguration.LOGIN_PASSWORD))
							{
								// Saved and committed before the callback, so the next checkLogin
								// call passes straight through.
								sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
								sph.commit();
								listener.onLoginSucceeded();
							}
							else
							{
								// On wrong credentials the dialog still closes and the listener is
								// not called, so the user has to trigger checkLogin again.
								Toast.makeText(BaseHSEQActivity.this, getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
							}
						}
					}).
					setNegativeButton(getString(R.string.login_cancel), null).
					create();
			dialog.show();
		}
		else
		{
			listener.onLoginSucceeded();
		}
	}

	protected void initSPHValues()
	{
		// Each group of defaults is written once, guarded by its own flag, so this method never
		// overwrites values changed later.
		if (!sph.getBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, false))
		{
			sph.putInt(SharedPreferencesHelper.SETTING10, 480);
			sph.putInt(SharedPreferencesHelper.SETTING11, 960);
			sph.putBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, true);
			sph.commit();
		}

		if (!sph.getBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, false))
		{
			sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_MONFRI, 450);
			sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SAT, 240);
			sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SUN, 0);

			sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI, 240);
			sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SAT, 240);
			sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SUN, 0);

			sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_MONFRI, 30);
			sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SAT, 30);
			sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SUN, 30);

			sph.putBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, true);
			sph.commit();
		}
	}

	protected void setupLargeTextField(final EditText editText, final String title, final int requestCode)
	{
		editText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Puts the caret at the end on every touch event.
				Selection.setSelection(editText.getText(), editText.getText().length());
				// Stops a scrolling parent from taking over the gesture while the field is
				// touched, and releases it again on ACTION_UP.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
				{
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
				// Returning false lets the EditText handle the event too, so the click listener
				// below still fires.
				return false;
			}
		});

		editText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The edited text comes back to the caller's onActivityResult with this
				// requestCode under the "value" extra, and the caller must copy it into the field
				// itself.
				Intent intent = new Intent(BaseHSEQActivity.this, LargeTextActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("value", editText.getText().toString());
				startActivityForResult(intent, requestCode);
			}
		});
	}

	protected void backAndShowMessage(String message)
	{
		// Shows a success dialog whose confirm button closes this activity.
		SweetAlertDialog a = new SweetAlertDialog(BaseHSEQActivity.this, SweetAlertDialog.SUCCESS_TYPE);
		a.setTitleText(message)
		.setConfirmText(getResources().getString(R.string.back))
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() 
		{
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) 
			{
				finish();
			}
		}).show();
		
	}

	/**
	 * Possible values of sendType; subclasses read the chosen one through getSendType inside
	 * sendReportToHseqreports.
	 */
	public static final int SEND_TYPE_WEBMAIL = 0;
	public static final int SEND_TYPE_WEB = 1;
	public static final int SEND_TYPE_MAIL = 2;

	// 0 - webmail
	// 1 - hseqreport only
	// 2 - email only
	private int sendType = AppConfiguration.EMAIL_ENABLED == true ? SEND_TYPE_WEBMAIL : SEND_TYPE_WEB;

	public void selectSendType()
	{
		String type = this.sph.getValue(SharedPreferencesHelper.USER_APP_SEND_TYPE);
		// An unset preference or the combined option asks the user every time; any other stored
		// value picks the type without a dialog.
		if (StringUtils.isEmpty(type) || (type != null && type.equals("Send to HSEQ Reports and e-mail")))
		{
			// show select dialog
			LayoutInflater factory = getLayoutInflater();
			final View view = factory.inflate(R.layout.view_send_types_list, null);

			LinearLayout llWeb = (LinearLayout) view.findViewById(R.id.ll_web);
			LinearLayout llWebMail = (LinearLayout) view.findViewById(R.id.ll_webmail);
			LinearLayout cancelButton = (LinearLayout) view.findViewById(R.id.ll_send_types_list_cancel);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseHSEQActivity.this);
			alertDialog.setTitle(getResources().getString(R.string.send)).setCancelable(false);

			alertDialog.setView(view);
			final AlertDialog alert = alertDialog.create();
			// The click listeners are attached right after show within the same call, so no click
			// can arrive before they exist.
			alert.show();

			llWeb.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// sendType is set before sending so the override can read it; the dialog
					// closes only after the send returns or its exception is printed.
					sendType = SEND_TYPE_WEB;
					try {
						sendReportToHseqreports();
					} catch (Exception e) {
						e.printStackTrace();
					}
					alert.dismiss();
				}
			});

			llWebMail.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					sendType = SEND_TYPE_WEBMAIL;
					try {
						sendReportToHseqreports();
					} catch (Exception e) {
						e.printStackTrace();
					}
					alert.dismiss();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Cancel closes the dialog without sending and leaves sendType as it was.
					alert.dismiss();
				}
			});
		}
		
		else 
		{

			if (StringUtils.isEmpty(type))
			{
				sendType = SEND_TYPE_WEBMAIL;
			}

			else 
			{
				// The comparisons use exact, case-sensitive strings; any other non-empty value
				// falls back to web plus mail.
				if (type.equals("Send e-mail only"))
					sendType = SEND_TYPE_MAIL;
				else if (type.equals("Send to HSEQ Reports only"))
					sendType = SEND_TYPE_WEB;
				else sendType = SEND_TYPE_WEBMAIL;
			}	
			
			try 
			{
				sendReportToHseqreports();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	public int getSendType() 
	{
		return sendType;
	}

	public void setSendType(int sendType) 
	{
		this.sendType = sendType;
	}

	/**
	 * Empty hook that every send path in selectSendType ends in; subclasses override it to do the
	 * sending, and anything it throws is printed and swallowed by the caller.
	 */
	public void sendReportToHseqreports() throws Exception {};
}
