/*
 * Signs a user in, either through a server login API or against built-in credentials, and on
 * success caches account settings and editor definitions before opening the main screen. In the
 * server path, next() shows a progress dialog and starts LoadLoginThread, which posts the
 * MD5-hashed password and a device description JSON, stores the returned member data in the shared
 * preferences helper sph, and posts message 1 to mHandler. The handler then marks the session
 * logged in and starts LoadEditorThread, whose downloads end in message 4 (open MasterActivity) or
 * 3. Messages 0 and 3 dismiss the dialog and show the bad-credentials toast.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Language;
import com.melnebex.hseq.models.Member;
import com.melnebex.hseq.models.MemberBase;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseHSEQActivity implements View.OnClickListener {

	private EditText passwordET;
	private EditText usernameET;

	/** Dialog that shows the progress of various operations */
	private android.app.AlertDialog mProgressDialog;

	/**
	 * Built with the no-argument constructor while the activity is being created, so it runs on
	 * the main thread; it is the only route by which the worker threads touch the UI. The what
	 * codes form a small protocol: 1 means login done, 4 means editors cached, and 0 or 3 mean
	 * failure.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// 登录成功,下一步
				View p_view = getWindow().peekDecorView();
				if (p_view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(p_view.getWindowToken(), 0);
				}

				// The logged-in flag is committed before the editor download starts, so it stays
				// set even if LoadEditorThread later reports failure with code 3.
				sph.putBoolean(SharedPreferencesHelper.LOGIN, true);// 登录了
				sph.commit();
				// The progress dialog shown in next() stays open through this second network phase
				// and is only dismissed by the 4 or 0/3 branches.
				new Thread(new LoadEditorThread()).start();
			} else if (msg.what == 4) {// 更新完成，可以跳转
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				Intent intent = new Intent(LoginActivity.this,
						MasterActivity.class);
				// CLEAR_TOP together with finish() keeps the login screen from remaining beneath
				// MasterActivity.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if (msg.what == 0 || msg.what == 3) {// 登录失败
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(
						LoginActivity.this,
						getResources().getString(
								R.string.login_bad_credentials),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTopColor();

		Button nextBu = (Button) findViewById(R.id.b_next);
		nextBu.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
		nextBu.setOnClickListener(this);

		passwordET = (EditText) findViewById(R.id.et_password);
		usernameET = (EditText) findViewById(R.id.et_username);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.b_next) {
			// Blank or whitespace-only input is rejected here without any network call; next()
			// trims the values again before using them.
			if(usernameET.getText().toString().trim().length()==0){
				Toast.makeText(this,R.string.login_bad_credentials,Toast.LENGTH_SHORT).show();
				return;
			}
			if(passwordET.getText().toString().trim().length()==0){
				Toast.makeText(this,R.string.login_bad_credentials,Toast.LENGTH_SHORT).show();
				return;
			}
			next();
		}
	}

	/**
	 * Hex-encodes the MD5 digest of the text's bytes in the platform default charset, giving 32
	 * lowercase characters for the 16-byte digest. If MD5 is unavailable, the exception is
	 * swallowed and an empty string is returned.
	 */
	private static String MD52(String plainText) {
		StringBuffer buf = new StringBuffer();// 用来存放MD5密码串
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(plainText.getBytes());
			byte b[] = md5.digest();

			for (int i = 0; i < b.length; i++) {
				int v = b[i] & 0xff;
				// Integer.toHexString drops the leading zero, so the zero is added here: a byte of
				// 0x0A gives v = 10, which is written as "0a", not "a".
				if (v < 16) {// 0~F，须在前补0
					buf.append("0");
				}
				buf.append(Integer.toHexString(v));

			}
		} catch (NoSuchAlgorithmException e) {
		}
		return buf.toString();
	}

	/**
	 * Builds the device description that is sent as the "description" login field. fastjson's
	 * second argument turns on pretty printing, and since the keys come from a HashMap their order
	 * in the output is not fixed.
	 */
	public static String getDescriptionJson(Context context) {
		Map<String, String> descriptionMap = new HashMap<String, String>();
		descriptionMap.put("app_name", AppConfiguration.APP_NAME);
		descriptionMap.put("client_name", AppConfiguration.CUSTOMER_NAME);

		descriptionMap.put("version", Utils.getAppVersionString(context));

		DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
		descriptionMap
				.put("unioncode", deviceUuidFactory.getDeviceUuid().toString());
		descriptionMap.put("osversion", Build.VERSION.RELEASE);
		descriptionMap.put("model", Build.BRAND + " "
				+ Build.MODEL);

		// devicename and isp are always sent as empty strings; only the network type is probed,
		// reported as "Wifi" or "Other".
		descriptionMap.put("devicename", "");
		descriptionMap.put("nettype",
				Utils.isWifiNetworkAvailable(context) ? "Wifi" : "Other");
		descriptionMap.put("isp", "");

		String description = JSON.toJSONString(descriptionMap, true);
		return description;
	}

	/**
	 * Takes the server path when LOGIN_BY_HSEQREPORTS is set. Otherwise it compares the trimmed
	 * fields with the configured username and password locally and, on a match, opens
	 * MasterActivity at once, with no progress dialog, network call or editor caching.
	 */
	private void next() {
		hideKeyboard();
		usernameET.clearFocus();
		passwordET.clearFocus();

		if(AppConfiguration.LOGIN_BY_HSEQREPORTS) {
			mProgressDialog = CommonUtil.loadProgressDialog(this, "");
			mProgressDialog.show();
			new Thread(new LoadLoginThread()).start();
		}else{
			//获取用户名密码是否匹配
			if(usernameET.getText().toString().trim().equals(AppConfiguration.LOGIN_USERNAME) && passwordET.getText().toString().trim().equals(AppConfiguration.LOGIN_PASSWORD)){
				View p_view = getWindow().peekDecorView();
				if (p_view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(p_view.getWindowToken(), 0);
				}
				
				sph.putBoolean(SharedPreferencesHelper.LOGIN, true);// 登录了
				sph.commit();
				// 进入主界面
				Intent intent = new Intent(LoginActivity.this, MasterActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				
			}else{
				Toast.makeText(this, getResources().getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs on a worker thread after a successful login and downloads the editor definitions one
	 * request at a time, using the uid and subuid that LoadLoginThread stored. Any exception
	 * aborts the remaining requests and reports code 3.
	 */
	protected class LoadEditorThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			try {
				HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
				String rets = "";
				String uid = AppConfiguration.getUserId(LoginActivity.this);
				String subuid = new SharedPreferencesHelper(LoginActivity.this)
						.getValue(SharedPreferencesHelper.USER_SUBUID);

				// The endpoint depends on configuration. For example, with IA_CATEGORY on and the
				// v2 editor, the URL ends in "readIaCategories2&uid=" followed by the uid,
				// "&subuid=" and the subuid. isIAEditorV2 reads the same sph that login just
				// filled.
				String r = "backend.php?r=report/api/";
				if(AppConfiguration.IA_CATEGORY){
					boolean iaEditorV2 = HSEQReportsUtils.isIAEditorV2(sph);
					r += (iaEditorV2?"readIaCategories2&uid=":"readIaCategories&uid=");
				}else{
					r +="readIaTypes&uid=";
				}

				// 日志编辑器
				rets = helper.getPostData(AppConfiguration.BASE_DOMAIN +
						r+
						uid + "&subuid=" + subuid, "");
				// Each response is stored raw under its own preference key, such as HSEQIAEditor
				// or HSEQEditor, for later screens to parse.
				sph.putValue("HSEQIAEditor", rets);

				rets = helper.getPostData(AppConfiguration.BASE_DOMAIN +
								"backend.php?r=report/api/readTypes&uid="+
								uid + "&subuid=" + subuid, "");
				sph.putValue("HSEQEditor", rets);
				
				// HSEQ Various Editor
				rets = helper
						.getPostData(AppConfiguration.BASE_DOMAIN
								+ "backend.php?r=report/api/getLinkFields&uid="
								+ uid + "&subuid=" + subuid, "");
				sph.putValue("HSEQVariousEditor", rets);

				// 如果有 把连接字段内容缓存住
				if (AppConfiguration.CHECK_ENABLED) {
					rets = helper.getPostData(
							AppConfiguration.BASE_DOMAIN
									+ "backend.php?r=report/api/readField&uid="
									+ uid
									+ "&id="
									+ AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID,
							"");
					sph.putValue("HSEQCHECKEditor", rets);
				}

				// The optional requests run only when their configuration flag is on; the check
				// request sends the configured dropdown id and no subuid.
				if(AppConfiguration.AUTOMAIL_ENABLED) {
					rets = helper.getPostData(AppConfiguration.BASE_DOMAIN
							+ "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" +
							uid, "");
					sph.putValue(SharedPreferencesHelper.EMAILS_JSON,rets);
				}

				// A single commit at the end writes out all downloaded values, and only after it
				// succeeds is code 4 set.
				sph.commit();
				// 更新成功了
				msg.what = 4;
			} catch (Exception e) {
				// 更新失败了
				msg.what = 3;
				e.printStackTrace();
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Performs the server login on a worker thread. It reads both text fields directly, saves the
	 * account data into sph, and ends with code 1 or 0.
	 */
	private class LoadLoginThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();

			try {
				StringBuffer sb = new StringBuffer();
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// uid is fixed at "-1" because no user id is known before login.
				list.add(new BasicNameValuePair("uid", "-1"));
				list.add(new BasicNameValuePair("os", "Android"));
				list.add(new BasicNameValuePair("app_user", usernameET
						.getText().toString().trim()));
				list.add(new BasicNameValuePair("app_password", MD52(passwordET
						.getText().toString().trim())));
				list.add(new BasicNameValuePair("description",
						getDescriptionJson(LoginActivity.this)));

				// Builds an application/x-www-form-urlencoded style body in which only the values
				// are URL-encoded, e.g. "uid=-1&os=Android&app_user=...". The names are written as
				// they are.
				for (int i = 0; i < list.size(); i++) {
					NameValuePair nv = list.get(i);
					if (i != 0) {
						sb.append("&");
					}
					sb.append(nv.getName());
					sb.append("=");
					sb.append(URLEncoder.encode(nv.getValue(), "UTF-8"));
				}

				HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
				String rets = helper.getPostData(
						AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/login",
						sb.toString());

				Log.d("submit", rets);
				// The same response text is parsed twice: once into MemberBase with Gson here, and
				// again with fastjson below to read the languages array.
				MemberBase base = new Gson().fromJson(rets, MemberBase.class);

				// Success needs both ret "ok" and code "0". A member whose host_info is empty or
				// lacks "hseqreports.com" is still refused with code 0, even though the server
				// accepted the credentials.
				if (base.getRet().equals("ok") && base.getCode().equals("0")) {
					Member member = base.getMember();
					// 只允许hseqreports登录
					if (member != null
							&& (StringUtils.isEmpty(member.getHost_info()) || member
									.getHost_info().indexOf("hseqreports.com") <= -1)) {
						// 登录是成的，但是这个用户不允许hmobile
						msg.what = 0;
					} else {
						// save user info
						sph.putValue(SharedPreferencesHelper.USER_ID,
								base.getUid());
						sph.putValue(SharedPreferencesHelper.USER_NAME, usernameET.getText()
								.toString().trim());
						sph.putValue(SharedPreferencesHelper.USER_LOGO,
								member.getUi_logo());
						sph.putValue(SharedPreferencesHelper.USER_SPLASH,
								member.getSplash());
						sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE,
								member.getApp_send_type());

						sph.putValue(SharedPreferencesHelper.USER_SUBUID,base.getSubuid());
						sph.putValue(SharedPreferencesHelper.DATE_FORMAT,
								member.getDay_format());

						sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID,
								member.getCheck_construction_site());

						sph.putValue(SharedPreferencesHelper.CD_LINK,
								member.getControlled_documents());
						sph.putValue(SharedPreferencesHelper.CD_LINK2,
								member.getControlled_documents2());

						sph.putValue(SharedPreferencesHelper.APP_USERNAME,
								usernameET.getText().toString().trim());
						// The trimmed plain password is stored alongside the username.
						sph.putValue(SharedPreferencesHelper.APP_PASSWORD,
								passwordET.getText().toString().trim());

						sph.putValue(SharedPreferencesHelper.UGROUP, member.getUgroup());
						
						// check if the tab cd is need
						String cdlink = member.getControlled_documents();
						String cdlink2 = member.getControlled_documents2();
						// The controlled-documents tab is enabled when at least one of the two
						// links is non-empty.
						if (StringUtils.isEmpty(cdlink)
								&& StringUtils.isEmpty(cdlink2)) {
							sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
						} else {
							sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
						}

						if(base.getMemberAttributes() != null && !StringUtils.isEmpty(base.getMemberAttributes().getApp_main_color())) {
							// 设置相应的颜色
							sph.putValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB,
									base.getMemberAttributes().getApp_main_color());
						}

						if(base.getMemberAttributes() != null && !StringUtils.isEmpty(base.getMemberAttributes().getReport_as_anonymous())) {
							sph.putValue(SharedPreferencesHelper.REPORT_AS_ANONYMOUS,
									base.getMemberAttributes().getReport_as_anonymous());
						}
						
						// Module flags are set only when header_modules is present; otherwise the
						// previously stored tab flags stay as they were.
						if (!StringUtils.isEmpty(member.getHeader_modules())) {
							// 有权限设置 设置权限
							sph.putValue(SharedPreferencesHelper.MODULES,
									member.getHeader_modules());
							sph.putValue(SharedPreferencesHelper.DEFAULT_MODULE,
									member.getDefault_module());

							// Editor values "3" and "4" select the new IA tab and version "v2";
							// any other value, including null, selects the old tab and "v1".
							// Exactly one of the two IA tabs can be enabled.
							if(member.getIa_editor() != null && (member.getIa_editor().equals("3") || member.getIa_editor().equals("4"))) {//new editors
								sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA,
										member.getHeader_modules().contains(",ia,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_IA, false);
								sph.putValue(SharedPreferencesHelper.IA_EDITOR_VERSION, "v2");
							}else {
								sph.putBoolean(SharedPreferencesHelper.TAB_IA,
										member.getHeader_modules().contains(",ia,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA, false);
								sph.putValue(SharedPreferencesHelper.IA_EDITOR_VERSION, "v1");
							}
							// The module checks require commas on both sides of each name. For
							// example, ",ia,sja," enables both IA and SJA, while "ia,sja" matches
							// neither.
							sph.putBoolean(SharedPreferencesHelper.TAB_SJA,
									member.getHeader_modules().contains(",sja,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_CHECK,
									member.getHeader_modules().contains(",check,"));
							sph.putBoolean(
									SharedPreferencesHelper.TAB_TIMESHEETS,
									member.getHeader_modules().contains(",timesheet,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_INFO,
									member.getHeader_modules().contains(",broadcasting,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_DOC,
									member.getHeader_modules().contains(",doc,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_SHA,
									member.getHeader_modules().contains(",sha,"));
							sph.commit();
							HSEQReportsUtils.setSetting(sph, member);

							// The parsed sidebar is handed to the DataManager singleton when
							// parsing completes; a parsing failure is ignored and does not affect
							// the login result.
							SidebarParser sidebarParser = new SidebarParser(LoginActivity.this, new SidebarParser.SidebarParserListener() {
								@Override
								public void parsingCompleted(List<SidebarModule> list) {
									DataManager.getInstance().setSidebar(new Sidebar(LoginActivity.this, list));
								}

								@Override
								public void parsingFailed() {

								}
							});
							sidebarParser.execute();
						}
						
						
						JSONObject obj = JSON.parseObject(rets);
						String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						// A stored language is never overwritten. On first login, the first entry
						// of the server's languages array is mapped to an app language key, and if
						// the array is empty the configured default is used.
						if(lang == null || lang.length() < 1) {
							JSONArray array = obj.getJSONArray("languages");
							if(array.size() > 0) {
								Language language = JSON.parseObject(array.get(0).toString(), Language.class);
								LanguageUtil.setDefaultLocale(LoginActivity.this, Language.getAPPLanguageKeyByDBKey(language.getSn()));
								sph.putValue(SharedPreferencesHelper.LANGUAGE, Language.getAPPLanguageKeyByDBKey(language.getSn()));
							}else {
								sph.putValue(SharedPreferencesHelper.LANGUAGE, AppConfiguration.DEFAULT_LANG);
								LanguageUtil.setDefaultLocale(LoginActivity.this, AppConfiguration.DEFAULT_LANG);
							}
						}
						
						// The response must contain a "languages" key; without it this call
						// throws, and the catch turns the login into failure code 0.
						String languages = obj.get("languages").toString();
						sph.putValue(SharedPreferencesHelper.USER_LANGUAGES, languages);
						sph.commit();
						// Code 1 is set only after the final commit, so the handler and
						// LoadEditorThread see the saved uid and subuid.
						msg.what = 1;
					}
				} else {
					// 登录失败了
					msg.what = 0;
				}
			} catch (Exception e) {
				// 登录失败了
				msg.what = 0;
			}
			// Exactly one message is sent on every path, so the progress dialog is always resolved
			// by the handler.
			mHandler.sendMessage(msg);
		}
	}

}
