/*
 * Home screen for quick reports: eight tiles each open a report form by number, and there are an
 * archive button, a menu toggle and a panel that pages through unread broadcast messages in a web
 * view. Each time the fragment becomes visible, it fetches the editor definitions in the
 * background if none are cached, and it sends reports saved offline to the server one by one.
 * Worker threads never touch views; they post a Message to a Handler, which dismisses the shared
 * progress dialog. Each upload turns a stored report into a form-encoded body built from its JSON
 * items and the cached editor fields, then sends up to three pictures under the id the server
 * returns.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportsFragment extends HSEQFragment {

    private ImageButton archiveButton;
    private LinearLayout ll_form1;
    private LinearLayout ll_form2;
    private LinearLayout ll_form3;
    private LinearLayout ll_form4;
    private LinearLayout ll_form5;
    private LinearLayout ll_form6;
    private LinearLayout ll_form7;
    private LinearLayout ll_form8;
    /**
     * Holds the 1-based number of the tile last tapped; the tile click handler sets it and open
     * reads it to choose the form.
     */
    private int index;

    /**
     * Holds the reports still waiting to be sent; it is filled on the main thread before the
     * upload thread starts, and after that only the upload thread reads it.
     */
    private List<Report> offLineReports;
    /**
     * Shared by the upload path and both handlers; either handler dismisses whatever dialog is
     * stored here.
     */
    private AlertDialog mProgressDialog;
    /**
     * Holds only unread messages, in server order; broadcastingIndex points at the one on screen,
     * and currentBroadcasting is that same element.
     */
    private List<Broadcasting> broadcastingList;
    private int broadcastingIndex;
    private Broadcasting currentBroadcasting;


    // LinearLayout for broadcasting
    private LinearLayout ll_broadcasting;
    private TextView tv_broadcasting;
    private Button bt_broadcasting;
    private WebView webView;

    private ImageButton menuButton;
    /**
     * Runs the refresh and upload work each time the fragment is shown again; onActivityCreated
     * calls it with false so the same steps also run on first display.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            String uid = AppConfiguration.getUserId(getActivity());
            // An empty cached "HSEQEditor" value means the editor definitions were never loaded. A
            // user id that is null or "0" means nobody is logged in, so nothing is fetched.
            if (sph.getValue("HSEQEditor").length() == 0) {
                if (uid != null && !uid.equals("0"))
                    loadProgress();
            }

            // Uploads only when the user is logged in, the device is online and both sync flags
            // are on; otherwise pending reports stay stored for a later visit.
            if (uid != null && !uid.equals("0") && CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
                // Selects reports whose upload field is 2; uploadReport sets it to 1 once the
                // server accepts a report, so that report is not selected again.
                offLineReports = Entity.query(Report.class).where(Query.eql("upload", 2)).execute200OrderByIdDesc();
                if (offLineReports != null && offLineReports.size() > 0) {
                    // The dialog stays up until the upload thread reports back through mHandler.
                    mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
                    mProgressDialog.show();
                    Thread t = new Thread(new UploadOfflineReportsThread());
                    t.start();
                }
            }
            setButtonColor();

        }
    }

    protected void loadProgress() {
        new Thread(new LoadEditorThread()).start();
    }

    /**
     * Fetches the editor definitions in order: the category or type list, the report types, the
     * linked fields, then the optional check field and receiver emails. Each JSON reply is cached
     * in preferences under its own key. commit is reached only if every request succeeds; the
     * first exception skips the remaining requests and sends what=0 instead of 1.
     */
    protected class LoadEditorThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();

            try {
                String uid = AppConfiguration.getUserId(getActivity());
                String subuid = new SharedPreferencesHelper(getActivity()).getValue(SharedPreferencesHelper.USER_SUBUID);
                // The first endpoint depends on two switches: with IA_CATEGORY off it reads types,
                // and with it on it reads categories, using the second version when isIAEditorV2
                // holds.
                String json = new no.melnebex.utils.HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + (AppConfiguration.IA_CATEGORY ? (HSEQReportsUtils.isIAEditorV2(sph) ? "backend.php?r=report/api/readIaCategories2&uid=" : "backend.php?r=report/api/readIaCategories&uid=") : "backend.php?r=report/api/readIaTypes&uid=") + uid + "&subuid=" + subuid,
                        "");
                sph.putValue("HSEQIAEditor", json);

                json = new no.melnebex.utils.HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + uid + "&subuid=" + subuid,
                        "");
                sph.putValue("HSEQEditor", json);

                String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/getLinkFields&uid=" + uid + "&subuid=" + subuid;
                String connectedFieldsJson = new no.melnebex.utils.HttpsURLConnectionHelper().getPostData(url, "");
                sph.putValue("HSEQVariousEditor", connectedFieldsJson);

                // These extra requests run only for enabled features, so when a feature is off its
                // key keeps whatever value it already had.
                if (AppConfiguration.CHECK_ENABLED) {
                    url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readField&uid="+uid+"&id="+AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID;
                    String checkConnectedFieldsJson = new no.melnebex.utils.HttpsURLConnectionHelper().getPostData(url,"");
                    sph.putValue("HSEQCHECKEditor", checkConnectedFieldsJson);
                }

                if (AppConfiguration.AUTOMAIL_ENABLED) {
                    url = AppConfiguration.BASE_DOMAIN
                            + "sja/api/index.php?do=get_emails&send_type=Receiver&uid="
                            + uid;
                    String emailJson = new no.melnebex.utils.HttpsURLConnectionHelper().getPostData(url, "");
                    sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                }

                sph.commit();
                msg.what = 1;

            } catch (Exception e) {
                msg.what = 0;
                e.printStackTrace();
                mHandlerEditor.sendMessage(msg);
                return;
            }

            mHandlerEditor.sendMessage(msg);
        }
    }
    /**
     * Built by the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment rather than the upload thread; both outcomes end by closing the
     * progress dialog.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
            } else {
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    };
    /**
     * Receives the editor thread's result, ignores what, and only closes the progress dialog,
     * catching anything dismiss throws.
     */
    private Handler mHandlerEditor = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Sends pending reports in list order. The first report that throws ends the loop, so later
     * reports stay pending while earlier ones are already marked as uploaded.
     */
    private class UploadOfflineReportsThread implements Runnable {
        public void run() {
            Message msg = new Message();

            try {
                for (int i = 0; i < offLineReports.size(); i++) {
                    Report report = offLineReports.get(i);
                    uploadReport(report);
                }
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
            }

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the report, reads the new id from the JSON reply, marks and saves the report as
     * uploaded, then attaches its pictures. A failure before the save, such as a network error or
     * an id that is not a number, is rethrown wrapped so the caller stops.
     */
    private void uploadReport(Report report) throws Exception {
        String result = null;
        Gson gson = new Gson();
        int id = -1;
        try {
            result = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add",
                    postString(report));
            ReturnModel rm = gson.fromJson(result, ReturnModel.class);
            id = Integer.parseInt(rm.getId());

            // Change the status to upload
            report.setUpload(1);
            report.save();

            String uId = AppConfiguration.getUserId(getActivity());

            // Upload files!
            if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
                // This block runs only when the first picture path is set, so pictures two and
                // three are not sent when path one is empty.
                String path = CommonUtil.getFilesPath(getActivity());
                // The same four parameters go with every picture and tie the file to the user and
                // the new report id.
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"uid", uId});
                params.add(new String[]{"id", id + ""});
                params.add(new String[]{"report", "quick"});
                params.add(new String[]{"sub_report", "enclosure"});
                // A failed picture read or send skips the pictures after it, but the report stays
                // saved as uploaded.
                try {

                    if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
                        // Each stored path is joined to the app files folder and given a .jpg
                        // suffix. The server file name is the id plus the picture number; for
                        // example, id 57 gives "57_2.jpg" for the second picture.
                        String pictureJPG = path + report.getImagePath1() + ".jpg";
                        byte[] picture = CommonUtil.inputStream2Byte(new FileInputStream(new File(pictureJPG)));
                        result = new HttpsURLConnectionHelper().uploadFile(picture, id + "_1.jpg", params, "filename");
                        Log.d("upload picture", result);
                    }

                    if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
                        String pictureJPG = path + report.getImagePath2() + ".jpg";
                        byte[] picture = CommonUtil.inputStream2Byte(new FileInputStream(new File(pictureJPG)));
                        result = new HttpsURLConnectionHelper().uploadFile(picture, id + "_2.jpg", params, "filename");
                        Log.d("upload picture", result);
                    }

                    if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
                        String pictureJPG = path + report.getImagePath3() + ".jpg";
                        byte[] picture = CommonUtil.inputStream2Byte(new FileInputStream(new File(pictureJPG)));
                        result = new HttpsURLConnectionHelper().uploadFile(picture, id + "_3.jpg", params, "filename");
                        Log.d("upload picture", result);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Builds a form-encoded body in this order: account fields, report header fields, optional
     * mail fields, then one pair per text or spinner item from the report's JSON. Each name and
     * value is encoded, and the pairs are joined with "&".
     */
    private String postString(Report report) {

        StringBuffer sb = new StringBuffer();
        String uid = AppConfiguration.getUserId(getActivity());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("hr_hash",HttpsURLConnectionHelper.getKey(getActivity())));
        params.add(new BasicNameValuePair("os","Android"));
        params.add(new BasicNameValuePair("HrReport[uid]", uid));
        params.add(new BasicNameValuePair("HrReport[type_id]", "" + report.getType_id()));
        params.add(new BasicNameValuePair("HrReport[status]", "Open"));

        // The reporter field name comes from configuration, and its value joins the two stored
        // setting values with a space.
        params.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]", sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));

        if (AppConfiguration.AUTOMAIL_ENABLED) {
            params.add(new BasicNameValuePair("HrReport[receiver_mail]", report.getReceiverMailAddress()));
            params.add(new BasicNameValuePair("HrReport[setting_id]", report.getReceiverMailSettingId()));
            params.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }

        List<ReportItem> ls = new ArrayList<ReportItem>();
        Gson gson = new Gson();

        JsonParser parser = new JsonParser();
        JsonElement tradeElement = parser.parse(report.getJson());
        // JSON that is not an array gives no item pairs, so only the header fields are sent.
        if (tradeElement.isJsonArray()) {
            JsonArray trade = tradeElement.getAsJsonArray();

            for (int i = 0; i < trade.size(); i++) {
                ReportItem item = gson.fromJson(trade.get(i), ReportItem.class);
                ls.add(item);
            }
        }

        // Field definitions for this report, keyed by database id, so that spinner items can be
        // turned into option ids.
        Map<String, HSEQField> fieldsMap = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), report.getIndexOfReport());
        HSEQField field;

        for (int i = 0; i < ls.size(); i++) {
            ReportItem item = ls.get(i);

            // Text and large-text items send their value unchanged; items of any other type except
            // spinner are not sent.
            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield ||
                    item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
                params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", item.getValue()));
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                field = fieldsMap.get(item.getDbId());
                // The stored index is 1-based within the options list. With three options, index 2
                // sends the id of options[1], and index 4 fails the size check and sends nothing.
                int optionIndex = item.getIndex();

                // Items whose field is missing from the map are left out.
                if (field != null) {
                    ArrayList<HSEQOption> options = field.getOptions();
                    if (options != null && options.size() + 1 > optionIndex) {
                        HSEQOption option = options.get(optionIndex - 1);
                        params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", option.getId()));
                    }
                }

            }

        }

        // Example: for uid 12 the body starts
        // "uid=12&hr_hash=...&os=Android&HrReport%5Buid%5D=12", because square brackets are
        // percent-encoded.
        for (int index = 0; index < params.size(); index++) {
            NameValuePair nvp = params.get(index);
            if (index != 0) {
                sb.append("&");
            }

            sb.append(formEncode(nvp.getName()));
            sb.append("=");
            sb.append(formEncode(nvp.getValue()));

        }

        return sb.toString();
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding, and spaces become
     * "+". UTF-8 is always supported, so the checked exception is rethrown as an unchecked one.
     */
    private static String formEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout and view ids come from the app's own R, while strings such as
        // sentingToDatabase come from the imported library R.
        View view = inflater.inflate(no.melnebex.hseq.fairwind.R.layout.quick_reports_fragment, container, false);
        super.setTopColor(view);

        String uid = AppConfiguration.getUserId(getActivity());

        ll_form1 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form1);
        ll_form2 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form2);
        ll_form3 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form3);
        ll_form4 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form4);
        ll_form5 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form5);
        ll_form6 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form6);
        ll_form7 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form7);
        ll_form8 = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_form8);
        ll_broadcasting = (LinearLayout) view.findViewById(no.melnebex.hseq.fairwind.R.id.ll_broadcasting);
        tv_broadcasting = (TextView) view.findViewById(no.melnebex.hseq.fairwind.R.id.tv_broadcasting);

        archiveButton = (ImageButton) view.findViewById(no.melnebex.hseq.fairwind.R.id.archiveButton);
        menuButton = (ImageButton) view.findViewById(no.melnebex.hseq.fairwind.R.id.buttonMenu);

        setButtonColor();

        // With cached definitions the tile titles are filled at once; otherwise they are fetched
        // in the background for a logged-in user, and mHandlerEditor does not call updateUI when
        // that finishes.
        if (sph.getValue("HSEQEditor").length() == 0) {
            if (uid != null && !uid.equals("0"))
                loadProgress();
        } else {
            updateUI();
        }


        // GDPR - QR form help dialog.
        if (Utils.getAppVersionInt(getActivity()) == 46)
            QRHelpDialog.showIfNeeded(getActivity());

        webView = (WebView) view.findViewById(no.melnebex.hseq.fairwind.R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Links tapped inside a message load in this same web view instead of being passed to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        bt_broadcasting = (Button) view.findViewById(no.melnebex.hseq.fairwind.R.id.bt_broadcasting);
        // Advances to the next unread message. On the last one, or when the list is empty so that
        // size - 1 is -1, the click hides the panel instead.
        bt_broadcasting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (broadcastingIndex >= broadcastingList.size() - 1) {
                    ll_broadcasting.setVisibility(View.GONE);
                } else {
                    broadcastingIndex++;
                    currentBroadcasting = broadcastingList.get(broadcastingIndex);
                    updateBroadcastingUI();
                }
            }
        });

        // Hidden until getUnreadBroadcasting finds at least one unread message.
        ll_broadcasting.setVisibility(View.GONE);

        getUnreadBroadcasting();

        return view;
    }

    public void updateUI() {
        // Tiles map to report numbers 1 to 8 in order, and each tile's first child must be the
        // TextView that shows its title.
        LinearLayout[] tiles = {ll_form1, ll_form2, ll_form3, ll_form4, ll_form5, ll_form6, ll_form7, ll_form8};
        for (int i = 0; i < tiles.length; i++) {
            ((TextView) tiles[i].getChildAt(0)).setText(HSEQEditorUtils.getReportTitleByIndex(getActivity(), i + 1));
        }
    }
    private void setButtonColor() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The number given to each tile becomes the "index" extra that QuickReportActivity
        // receives.
        onButtonClickListener(ll_form1, 1);
        onButtonClickListener(ll_form2, 2);
        onButtonClickListener(ll_form3, 3);
        onButtonClickListener(ll_form4, 4);
        onButtonClickListener(ll_form5, 5);
        onButtonClickListener(ll_form6, 6);
        onButtonClickListener(ll_form7, 7);
        onButtonClickListener(ll_form8, 8);

        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReportsArchiveActivity.class);
                getActivity().startActivity(intent);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity)getActivity()).toggle();
            }
        });

        // onHiddenChanged fires only on hide and show transitions, so it is called here to run its
        // work for a fragment that starts visible.
        onHiddenChanged(false);
    }

    private void onButtonClickListener(LinearLayout button, final int i) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = i;
                open();
            }
        });
    }

    private void open() {
        // Until the user's settings are stored, tapping a tile opens the settings dialog instead
        // of a form.
        if (!sph.alreadySetup()) {
            showSettingsDialog();
        } else {
            Intent intent = new Intent(getActivity(), QuickReportActivity.class);
            intent.putExtra("index", index);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the stored language after rotation in both orientations; a missing or empty
        // value leaves the locale unchanged, and other orientation values skip both branches.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if (language != null && language.length() >= 1)
                LanguageUtil.setDefaultLocale(getActivity(), language);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            if (language != null && language.length() >= 1)
                LanguageUtil.setDefaultLocale(getActivity(), language);
        }
    }

    private void getUnreadBroadcasting() {
        // Reset before the connectivity check, so that when offline the button handler sees an
        // empty list rather than null.
        broadcastingList = new ArrayList<>();
        if (!CommonUtil.isConnecting(getActivity())) {
            return;
        }
        NetworkService.getInstance().getBroadcastingList(new NetworkService.OnBroadcastingListener() {
            @Override
            public void onSuccess(List<Broadcasting> list) {
                // The reply can arrive after the fragment is detached, when its views and activity
                // can no longer be used, so the reply is dropped.
                if (!isAdded()) return;
                for (int i = 0; i < list.size(); i++) {
                    Broadcasting broadcasting = list.get(i);
                    // A message counts as unread unless has_read equals "yes", ignoring case; a
                    // missing has_read also counts as unread.
                    if (broadcasting.getHas_read() == null || !broadcasting.getHas_read().toLowerCase().equals("yes")) {
                        broadcastingList.add(broadcasting);
                    }
                }

                if (broadcastingList.size() > 0) {
                    broadcastingIndex = 0;
                    currentBroadcasting = broadcastingList.get(broadcastingIndex);
                    updateBroadcastingUI();
                    ll_broadcasting.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {

            }
        }, getActivity(), 0, 100);
    }

    /**
     * Shows the current message's title and HTML-encoded content, sets the button label, and
     * reports the message as read. A failure while loading the web view is only logged, and the
     * label and read call still run.
     */
    private void updateBroadcastingUI() {
        tv_broadcasting.setText(currentBroadcasting.getTitle());

        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            webView.loadData(HSEQReportsUtils.getHTMLHeader() + HSEQReportsUtils.htmlEncode(currentBroadcasting.getContent()), "text/html; charset=utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example with three unread messages: indexes 0 and 1 show "1/3  >>" and "2/3  >>", index
        // 2 shows OK, and the next click hides the panel.
        if (broadcastingIndex >= broadcastingList.size() - 1) {
            bt_broadcasting.setText(getResources().getString(no.melnebex.hseq.fairwind.R.string.OK));
        } else {
            String number = (broadcastingIndex + 1) + "/" + broadcastingList.size() + "  >>";
            bt_broadcasting.setText(number);
        }

        // Each message is reported as read as soon as it is displayed, not when the panel is
        // closed.
        read(currentBroadcasting.getId());
    }

    /**
     * Tells the server that one message was read; both callbacks are empty, so neither the result
     * nor an error changes anything on screen.
     */
    private void read(String id) {
        NetworkService.getInstance().setBroadcastingRead(new NetworkService.OnDocumentListListener() {
            @Override
            public void onSuccess(List<Document> list) {

            }

            @Override
            public void onError(String error) {

            }
        }, getActivity(), id);
    }



}
