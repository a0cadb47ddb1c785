/*
 * Base fragment for the app's screens. It applies the stored language and tints the top bar with
 * the main colour. Each time the fragment is created or shown again, it logs in silently with the
 * stored credentials on a background thread. LoadLoginThread posts a form-encoded login request
 * and parses the reply with Gson into MemberBase, and again with fastjson for the language list.
 * From the reply it rewrites cached member settings and tab flags in shared preferences and has
 * SidebarParser rebuild the sidebar in DataManager. A rejected login or a reply whose host info
 * lacks the expected host sets LOGIN to false.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HSEQFragment extends Fragment
{
	/**
	 * Assigned in onCreateView; setLanguage does nothing until then.
	 */
	protected SharedPreferencesHelper sph;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		sph = new SharedPreferencesHelper(getActivity());

		setLanguage();
		// Looks for the Top view in the parent container; subclasses use setTopColor to tint the
		// view they inflated.
		View view = container.findViewById(R.id.Top);
		if (view != null)
		{
			view.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		}

		loadDatas();
		// The shared setup happens here, so a subclass that overrides onCreateView must call super
		// to get it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	protected void setTopColor(View root)
	{
		View view = root.findViewById(R.id.Top);
		if (view != null)
		{
			view.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Applies the stored locale again, because a configuration change can reset it.
		setLanguage();
	}

	public void setLanguage()
	{
		if (sph != null)
		{
			String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			if (language == null || language.length()<1)
				language = AppConfiguration.DEFAULT_LANG;
			LanguageUtil.setDefaultLocale(getActivity(), language);
		}
	}


	protected void showSettingsDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.PleaseSettingFirst)
			.setCancelable(false)
			.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
				// OK only closes the dialog.
				public void onClick(DialogInterface dialog,int id) {								
				}
			})
			.setNegativeButton(R.string.OpenSettings,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Sends a broadcast with action OPEN_SETTINGS to whatever receiver is
					// registered for it.
					getActivity().sendBroadcast(new Intent("OPEN_SETTINGS"));
				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
	
		// show it
		alertDialog.show();		
	}
	
	private void loadDatas()
	{
		// Starts a new thread on every call; nothing stops two login refreshes from overlapping.
		new Thread(new LoadLoginThread()).start();
	}

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
		// Refreshes the login data each time the fragment becomes visible again.
		if (!hidden){

			loadDatas();
		}

    }

	/**
	 * Returns the MD5 digest of the default-charset bytes of inStr as lowercase hex, or "" if MD5
	 * is unavailable. Each byte is masked to 0..255 and values under 16 get a leading zero, so
	 * byte 0x0A becomes "0a" and the result is always 32 characters.
	 */
	protected static String MD52(final String inStr) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		byte[] md5Bytes = md5.digest(inStr.getBytes());
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();

	}

	protected class LoadLoginThread implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				// Used only to read the stored credentials; results are written through sph.
				SharedPreferencesHelper sph2 = new SharedPreferencesHelper(getActivity());
				String app_user = sph2.getValue(SharedPreferencesHelper.APP_USERNAME);
				String app_password = sph2.getValue(SharedPreferencesHelper.APP_PASSWORD);

				// Silent login runs only when both username and password are stored and non-empty.
				if (app_user != null && app_user.length()>0
						&& app_password != null && app_password.length()>0)
				{
					StringBuffer buffer = new StringBuffer();
					List<NameValuePair> pairs1 = new ArrayList<NameValuePair>();
					pairs1.add(new BasicNameValuePair("uid","-1"));
					pairs1.add(new BasicNameValuePair("os", "Android"));
					pairs1.add(new BasicNameValuePair("app_user", app_user));
					// The password is sent as its MD5 hex string, not in plain text.
					pairs1.add(new BasicNameValuePair("app_password",  MD52(app_password)));
					String desc = LoginActivity.getDescriptionJson(getActivity());
					pairs1.add(new BasicNameValuePair("description", desc));

					// Builds the body as name=URL-encoded value pairs joined by "&", for example
					// "uid=-1&os=Android&app_user=…".
					for (int i = 0; i < pairs1.size(); i++)
					{
						NameValuePair pair = pairs1.get(i);
						if (i != 0)
						{
							buffer.append("&");
						}

						buffer.append(pair.getName());
						buffer.append("=");
						buffer.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}

					String urlString = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/login";
					String response = new HttpsURLConnectionHelper().getPostData(urlString, buffer.toString());

					Log.d("submit", response);
					MemberBase memberBase = new Gson().fromJson(response,MemberBase.class);
					// Success needs ret "ok" and code "0"; any other reply only sets LOGIN to
					// false.
					if (memberBase.getRet().equals("ok") && memberBase.getCode().equals("0")) {
                           Member member =  memberBase.getMember();
                           if(member!=null)
                            {
                                  // host_info must contain the expected host. Otherwise LOGIN is
                                  // set to false and the method returns before any member field is
                                  // stored. A null member skips this check.
                                  if(!StringUtils.isEmpty(member.getHost_info())
                                        && member.getHost_info().indexOf("hseqreports.com")>-1)
                                  {

                                  }else{
									  // server 不是 hseqreports.com
									 // 未登陆
									  sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
									  sph.commit();
									  return;
                                  }
                            }
							sph.putValue(SharedPreferencesHelper.USER_ID, memberBase.getUid());

							sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, member.getCheck_construction_site());
							sph.putValue(SharedPreferencesHelper.CD_LINK, member.getControlled_documents());
							sph.putValue(SharedPreferencesHelper.CD_LINK2, member.getControlled_documents2());
							sph.putValue(SharedPreferencesHelper.USER_LOGO, member.getUi_logo());
							sph.putValue(SharedPreferencesHelper.USER_SPLASH, member.getSplash());
							sph.putValue(SharedPreferencesHelper.USER_SUBUID, memberBase.getSubuid());
							sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, member.getApp_send_type());
							sph.putValue(SharedPreferencesHelper.DATE_FORMAT, member.getDay_format());
							sph.putValue(SharedPreferencesHelper.UGROUP, member.getUgroup());

							// 检查是否 显示CD模块
							String cdLink = member.getControlled_documents();
							String cdLink2 = member.getControlled_documents2();
							// The CD tab is shown when either controlled-documents link is
							// non-empty.
							if (StringUtils.isEmpty(cdLink) && StringUtils.isEmpty(cdLink2)) {
								sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
							} else {
								sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
							}

							// An empty module list leaves the previously stored modules and tab
							// flags as they were.
							if (StringUtils.isEmpty(member.getHeader_modules())) {
								// server返回的是空值，不处理
							} else {

								sph.putValue(SharedPreferencesHelper.MODULES, member.getHeader_modules());
								sph.putValue(SharedPreferencesHelper.DEFAULT_MODULE, member.getDefault_module());

								// Editor "3" or "4" enables the new IA tab with version v2;
								// anything else enables the old IA tab with v1, and the other tab
								// is always off. For example, editor "4" with modules ",ia,sja,"
								// gives TAB_NEW_IA true and TAB_IA false.
								if (member.getIa_editor() != null && (member.getIa_editor().equals("3") || member.getIa_editor().equals("4"))) {
									// Matching uses names wrapped in commas, so the module string
									// is expected as ",a,b,"; a name with no comma on both sides
									// is not found.
									sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA, member.getHeader_modules().contains(",ia,"));
									sph.putBoolean(SharedPreferencesHelper.TAB_IA, false); // 二和三只要显示一个
									sph.putValue(SharedPreferencesHelper.IA_EDITOR_VERSION, "v2");
								} else {
									sph.putBoolean(SharedPreferencesHelper.TAB_IA, member.getHeader_modules().contains(",ia,"));
									sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA, false); // 二和三只要显示一个
									sph.putValue(SharedPreferencesHelper.IA_EDITOR_VERSION, "v1");
								}

								sph.putBoolean(SharedPreferencesHelper.TAB_SJA, member.getHeader_modules().contains(",sja,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_CHECK, member.getHeader_modules().contains(",check,"));

								// 是否显示工时记录
								sph.putBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, member.getHeader_modules().contains(",timesheet,"));
                                // 是否显示信息
								sph.putBoolean(SharedPreferencesHelper.TAB_INFO, member.getHeader_modules().contains(",broadcasting,"));
								// 是否显示文件
								sph.putBoolean(SharedPreferencesHelper.TAB_DOC, member.getHeader_modules().contains(",doc,"));
								// 是否显示经理
								sph.putBoolean(SharedPreferencesHelper.TAB_SHA, member.getHeader_modules().contains(",sha,"));
								// Commits the module settings before HSEQReportsUtils.setSetting
								// and the sidebar parse run.
								sph.commit();
								HSEQReportsUtils.setSetting(sph, member);

								// 生成侧边栏菜单
								new SidebarParser(getActivity(), new SidebarParser.SidebarParserListener() {
									@Override
									public void parsingCompleted(List<SidebarModule> modules) {
										// The fragment may have been detached by the time parsing
										// ends; the sidebar is set only while an activity is
										// attached.
										if (getActivity()!=null)
											DataManager.getInstance().setSidebar(new Sidebar(getActivity(),modules));
									}

									@Override
									public void parsingFailed() {

									}
								}).execute();

							}

							// 主色调
							if (memberBase.getMemberAttributes()!=null && !StringUtils.isEmpty(memberBase.getMemberAttributes().getApp_main_color())) {
								sph.putValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB, memberBase.getMemberAttributes().getApp_main_color());
							}

							if (memberBase.getMemberAttributes()!=null && !StringUtils.isEmpty(memberBase.getMemberAttributes().getReport_as_anonymous())) {
								sph.putValue(SharedPreferencesHelper.REPORT_AS_ANONYMOUS, memberBase.getMemberAttributes().getReport_as_anonymous());
							}

							// 可使用的语言
							JSONObject obj = JSON.parseObject(response);
							String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
							JSONArray all = obj.getJSONArray("languages");
							// With no stored language, the first language the server lists becomes
							// the locale and the stored choice.
							if (lang == null || lang.length()<1) {
								if (all.size() > 0) {
									String code = all.get(0).toString();
									Language l = JSON.parseObject(code, Language.class);
									LanguageUtil.setDefaultLocale(getActivity(), Language.getAPPLanguageKeyByDBKey(l.getSn()));
									sph.putValue(SharedPreferencesHelper.LANGUAGE, Language.getAPPLanguageKeyByDBKey(l.getSn()));
								}
							} else {
								// Server language codes are mapped to app keys before comparing. A
								// stored language missing from the list is replaced by the first
								// listed one; an empty list keeps the stored language.
								boolean inUsable = false;
								for (int i=0; i < all.size(); i++) {
									String code = all.get(i).toString();
									Language l = JSON.parseObject(code, Language.class);
									if (Language.getAPPLanguageKeyByDBKey(l.getSn()).equals(lang)) {
										inUsable = true;
										break;
									}
								}

								if (!inUsable) {
									// 不在可用语言列表里，
									if (all.size() > 0) {
										String code = all.get(0).toString();
										Language l = JSON.parseObject(code, Language.class);
										LanguageUtil.setDefaultLocale(getActivity(), Language.getAPPLanguageKeyByDBKey(l.getSn()));
										sph.putValue(SharedPreferencesHelper.LANGUAGE, Language.getAPPLanguageKeyByDBKey(l.getSn()));
									}
								}
							}

							String language_json = obj.get("languages").toString();
							// Stores the languages array as raw JSON text.
							sph.putValue(SharedPreferencesHelper.USER_LANGUAGES, language_json);
					} else {
						sph.putBoolean(SharedPreferencesHelper.LOGIN,false);
					}

					// Commits the language and attribute values written after the earlier commit,
					// or the failed-login flag.
					sph.commit();
				}
			} catch (Exception e)
			{
			}
		}
	}
}
