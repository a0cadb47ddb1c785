/*
 * Prepares the app process at launch: push notifications, the file downloader and usage analytics.
 * When a user id is stored, it also refreshes the cached editor definitions on a background thread
 * and registers the push player id with the server. The opened-notification handler sends
 * broadcasting pushes to BroadcastingActivity. LoadEditorThread calls several backend endpoints in
 * turn and caches each raw response in shared preferences under a fixed key.
 */
package com.melnebex.hseq;

import android.content.Intent;
import android.util.Log;

import com.liulishuo.filedownloader.FileDownloader;
import com.melnebex.hseq.broadcasting.BroadcastingActivity;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.roscopeco.ormdroid.HSEQApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

import org.json.JSONObject;

public class Application extends HSEQApplication
{

	/**
	 * Assigned in onCreate before the editor thread or the upload callback can start, and shared
	 * by both.
	 */
	private SharedPreferencesHelper sph;
	@Override
	public void onCreate()
	{
		super.onCreate();
		sph = new SharedPreferencesHelper(getApplicationContext());
		if (AppConfiguration.PUSH_ENABLED) {
			// 清除推送栏上的推送消息
			OneSignal.clearOneSignalNotifications();
			// Each builder chain sets one concern: this one sets in-focus display as a
			// notification and unsubscribing when notifications are disabled; the next two
			// register the received and opened handlers.
			OneSignal.startInit(this)
					.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
					.unsubscribeWhenNotificationsAreDisabled(true)
					.init();

			OneSignal.startInit(this).setNotificationReceivedHandler(new NotificationReceivedHandler()).init();
			OneSignal.startInit(this).setNotificationOpenedHandler(new NotificationOpenedHandler()).init();
		}
		FileDownloader.setup(this);
		// 获取用户ID
		String uid = AppConfiguration.getUserId(getApplicationContext());
		// A stored id of "0" counts as not logged in, the same as no id.
		if (uid != null && !uid.equals("0")) {
			// 如果已登录，则更新 编辑器属性
			new Thread(new LoadEditorThread()).start();

			// 如果已收集到OneSignal Player ID，则与user id关联
			OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
			// The subscription user id is the push player id and stays null until the push service
			// has assigned one.
			if (status != null && status.getSubscriptionStatus().getUserId() != null) {

				String oldValue = sph.getValue(SharedPreferencesHelper.PLAYER_ID); // OneSignal Player ID + user id
				// The stored value has the form "<playerId>_<userId>", so player "abc" with user
				// "42" gives "abc_42". An upload happens only when nothing is stored or either
				// part has changed, and the previous value goes along as the last argument.
				if (StringUtils.isEmpty(oldValue) || !oldValue.equals(status.getSubscriptionStatus().getUserId() + "_" + AppConfiguration.getUserId(getApplicationContext()))) {
					// 上传Playerid
					NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
						@Override
						public void onSuccess(HRSetting hrSetting) {

							// 已上传，记录Player id + user id，下次无需再重复处理
							sph.putValue(SharedPreferencesHelper.PLAYER_ID, status.getSubscriptionStatus().getUserId() + "_" + AppConfiguration.getUserId(getApplicationContext()));
							// The pair is saved only on success, so after an error the next launch
							// compares against the old value and tries again.
							sph.commit();
						}

						@Override
						public void onError(String errorMsg) {
							Log.d("", errorMsg);
						}
					}, getApplicationContext(),null ,"Push", oldValue);
				}

			}
		}

		UMConfigure.init(this,"YOUR_UMENG_APP_KEY","Umeng",UMConfigure.DEVICE_TYPE_PHONE,null);
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
	}

	class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler
	{
		@Override
		public void notificationOpened(OSNotificationOpenResult result)
		{
			// 清除推送栏上的推送消息
			OneSignal.clearOneSignalNotifications();
			JSONObject data = result.notification.payload.additionalData;
			if (data != null) {
				// open page
				String id = data.optString("reportId", null);
				String module = data.optString("module", null);
				if (module != null) {
					if (module.toLowerCase().equals("broadcasting") && id != null) {
						Intent bi = new Intent(getApplicationContext(), BroadcastingActivity.class);
						// NEW_TASK is required because the activity is started from the
						// application context rather than from an activity.
						bi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						bi.putExtra("broadcastingId", id);
						getApplicationContext().startActivity(bi);
					}
				}
			}
		}
	}

	class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler
	{
		@Override
		public void notificationReceived(OSNotification notificationReceivedResult)
		{
			JSONObject data = notificationReceivedResult.payload.additionalData;
		}
	}


	/**
	 * Makes blocking HTTP calls, so it must run off the main thread. Every response is written
	 * unparsed for the editors to read later.
	 */
	protected class LoadEditorThread implements Runnable
	{
		@Override
		public void run()
		{
			try {
				String uid = AppConfiguration.getUserId(getApplicationContext());
				SharedPreferencesHelper subuidHelper = new SharedPreferencesHelper(Application.this);
				String subuid = subuidHelper.getValue(SharedPreferencesHelper.USER_SUBUID);

				String urlStr = "";
				// IA_CATEGORY picks the categories endpoint, and the stored IA editor version
				// picks readIaCategories2 (v2) or readIaCategories.
				if (AppConfiguration.IA_CATEGORY) {
                  String url = AppConfiguration.BASE_DOMAIN;
                 if(HSEQReportsUtils.isIAEditorV2(sph))
                 {
                     url+="backend.php?r=report/api/readIaCategories2&uid=" + uid;
                 }else{
                    url+="backend.php?r=report/api/readIaCategories&uid=" + uid;
                 }

                  urlStr=url;
				} else {
					urlStr = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaTypes&uid=" + uid;
				}
				urlStr += "&subuid=" + subuid;
				// The requests run one after another; an exception from any of them jumps to the
				// catch and skips the commit at the end.
				String response = new HttpsURLConnectionHelper().getPostData(urlStr, "");

				// IA editor
				sph.putValue("HSEQIAEditor", response);

				// load editor datas and write to sharedpreferences, General Editor
				String urlStr2 = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + uid;
				urlStr2 += "&subuid=" + subuid;
				String response2 = new HttpsURLConnectionHelper().getPostData(urlStr2, "");

				sph.putValue("HSEQEditor", response2);

				// various editor
                String urlStr3 = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/getLinkFields&uid=" + uid;
				urlStr3 += "&subuid=" + subuid;
				String response3 = new HttpsURLConnectionHelper().getPostData(urlStr3, "");
				sph.putValue("HSEQVariousEditor", response3);

				// 正在施工的项目连接下拉框的选项
                if (AppConfiguration.CHECK_ENABLED) {
					String urlStr4 = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readField&uid=" + uid;
					urlStr4 += "&id="+AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID;
					String response4 = new HttpsURLConnectionHelper().getPostData(urlStr4, "");
					sph.putValue("HSEQCHECKEditor", response4);
				}

				// 邮件列表
				if (AppConfiguration.AUTOMAIL_ENABLED) {
					String urlStr6 = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + uid;
					String response6 = new HttpsURLConnectionHelper().getPostData(urlStr6, "");
					sph.putValue(SharedPreferencesHelper.EMAILS_JSON, response6);
				}

				// One commit covers every value written above.
				sph.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
