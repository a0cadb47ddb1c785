package com.melnebex.hseq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.SHA;
import com.melnebex.hseq.models.setting.HRSetting;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The report server's list, news, check and push requests. Each request runs on its own thread
 * as the logged-in uid; the result is handed to the listener on the main thread.
 */
public class NetworkService {

    private static final String API = "backend.php?r=report/api/";

    private static NetworkService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public static synchronized NetworkService getInstance() {
        if (instance == null) {
            instance = new NetworkService();
        }
        return instance;
    }

    public interface OnSettingListener {
        void onSuccess(HRSetting setting);

        void onError(String error);
    }

    public interface OnDocumentListListener {
        void onSuccess(List<Document> list);

        void onError(String error);
    }

    public interface OnSHAListListener {
        void onSuccess(List<SHA> list);

        void onError(String error);
    }

    public interface OnEventsDownloadedListener {
        void onSuccess(List<Event> events);

        void onError(String error);
    }

    public interface TrackReadListener {
        void onSuccess();
    }

    public interface OnPhotogalleryDownloadedListener {
        void onSuccess(String photogalleryId);

        void onError(String error);
    }

    public interface OnBroadcastingListener {
        void onSuccess(List<Broadcasting> list);

        void onError(String error);
    }

    public interface OnCheckListener {
        void onUploadSuccess(CheckReturn result);

        void onError(String message);

        void onDeleteSuccess(CheckReturn result);
    }

    /** Turns an "ok" answer into the callback to run on the main thread (null: none). */
    private interface Reply {
        Runnable parse(JSONObject answer) throws Exception;
    }

    private interface Failure {
        void onError(String message);
    }

    /**
     * Saves a setting of the user; kind "Push" with value = the push player id (null: the current
     * OneSignal player id) and oldValue = the value saved before.
     */
    public void sendCustomerInfo(final OnSettingListener listener, Context context, String value, String kind, String oldValue) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("kind", kind);
        params.put("value", value != null ? value : playerId());
        params.put("old_value", oldValue);
        request(context, "customerInfo", params, answer -> {
            final HRSetting setting = gson.fromJson(answer.getJSONObject("setting").toString(), HRSetting.class);
            return () -> listener.onSuccess(setting);
        }, listener::onError);
    }

    /** Registers this device's push player id for the country chosen in the settings. */
    public void registerDeviceForPush(Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("country", new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.SETTING_COUNTRY));
        params.put("player_id", playerId());
        request(context, "registerDevice", params, answer -> null, null);
    }

    /** One page (0-based, 20 a page) of the documents matching the filter's non-empty fields. */
    public void getDocumentList(final OnDocumentListListener listener, Context context, int page, Document filter) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("page", String.valueOf(page));
        if (filter != null) {
            params.put("title", filter.getTitle());
            params.put("content", filter.getContent());
            params.put("category", filter.getCategory());
            params.put("document_type", filter.getDocument_type());
        }
        request(context, "documentList", params, answer -> {
            final List<Document> list = list(answer, new TypeToken<List<Document>>() {}.getType());
            return () -> listener.onSuccess(list);
        }, listener::onError);
    }

    /** One page (0-based, 20 a page) of the SHA list. */
    public void getSHAList(final OnSHAListListener listener, Context context, int page) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("page", String.valueOf(page));
        request(context, "shaList", params, answer -> {
            final List<SHA> list = list(answer, new TypeToken<List<SHA>>() {}.getType());
            return () -> listener.onSuccess(list);
        }, listener::onError);
    }

    /** Downloads the news modified after from (null: all), at most limit, and saves them as Events. */
    public void downloadEvents(Date from, int limit, final OnEventsDownloadedListener listener, Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("from", from == null ? null : String.valueOf(from.getTime()));
        params.put("limit", String.valueOf(limit));
        request(context, "events", params, answer -> {
            JSONArray items = answer.getJSONArray("list");
            final List<Event> events = new ArrayList<>();
            // One download at a time looks up and saves, so two at once do not both add an event.
            synchronized (Event.class) {
                for (int i = 0; i < items.length(); i++) {
                    Event event = Event.fromJSON(items.getJSONObject(i));
                    if (event != null) {
                        event.save();
                        events.add(event);
                    }
                }
            }
            return () -> listener.onSuccess(events);
        }, listener::onError);
    }

    /** Tells the server the user has read the news item. */
    public void trackNewsRead(Context context, String eventId, final TrackReadListener listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("eventId", eventId);
        request(context, "trackNewsRead", params, answer -> listener::onSuccess, null);
    }

    /** Downloads the photos of a gallery into Photo rows (one row per photoId). */
    public void downloadPhotogallery(final OnPhotogalleryDownloadedListener listener, Context context, final String photogalleryId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", photogalleryId);
        request(context, "photogallery", params, answer -> {
            JSONArray items = answer.getJSONArray("list");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                Photo photo = new Select().from(Photo.class).where("photoId = ?", o.getString("photoId")).executeSingle();
                if (photo == null) {
                    photo = new Photo();
                }
                photo.photoId = o.getString("photoId");
                photo.photogalleryId = photogalleryId;
                photo.title = o.optString("title");
                photo.creationDate = new Date(o.getLong("creationDate"));
                photo.deviceUrl = o.optString("deviceUrl");
                photo.originalUrl = o.optString("originalUrl");
                photo.save();
            }
            return () -> listener.onSuccess(photogalleryId);
        }, listener::onError);
    }

    /** One page of the broadcastings, each with has_read "yes" or "no" for the user. */
    public void getBroadcastingList(final OnBroadcastingListener listener, Context context, int page, int pageSize) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        request(context, "broadcastingList", params, answer -> {
            final List<Broadcasting> list = list(answer, new TypeToken<List<Broadcasting>>() {}.getType());
            return () -> listener.onSuccess(list);
        }, listener::onError);
    }

    /** Marks a broadcasting read; success hands over an empty list. */
    public void setBroadcastingRead(final OnDocumentListListener listener, Context context, String broadcastingId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", broadcastingId);
        request(context, "broadcastingRead", params, answer -> () -> listener.onSuccess(new ArrayList<Document>()), listener::onError);
    }

    /** Checks in (item without id) or out (item with its id) on the check; a check without id is created. */
    public void uploadCheck(Check check, CheckItem item, final OnCheckListener listener, Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        JsonObject fields = gson.toJsonTree(check).getAsJsonObject();
        fields.remove("status");
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            params.put(field.getKey(), field.getValue().getAsString());
        }
        params.put("inout_id", item.getId());
        request(context, "checkAdd", params, answer -> {
            final CheckReturn result = gson.fromJson(answer.toString(), CheckReturn.class);
            return () -> listener.onUploadSuccess(result);
        }, listener::onError);
    }

    /** Removes one check-in/check-out entry of the check. */
    public void deleteCheck(Check check, CheckItem item, final OnCheckListener listener, Context context) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", check.getId());
        params.put("inout_id", item.getId());
        request(context, "checkDelete", params, answer -> {
            final CheckReturn result = gson.fromJson(answer.toString(), CheckReturn.class);
            return () -> listener.onDeleteSuccess(result);
        }, listener::onError);
    }

    private <T> List<T> list(JSONObject answer, Type type) throws Exception {
        return gson.fromJson(answer.getJSONArray("list").toString(), type);
    }

    private static String playerId() {
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        return status == null ? null : status.getSubscriptionStatus().getUserId();
    }

    /** POSTs uid and the non-null params as a form; an answer other than ret "ok" goes to failure. */
    private void request(final Context context, final String action, final Map<String, String> params, final Reply reply, final Failure failure) {
        final String uid = AppConfiguration.getUserId(context);
        new Thread(() -> {
            Runnable result;
            try {
                StringBuilder body = new StringBuilder("uid=").append(URLEncoder.encode(uid, "UTF-8"));
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        body.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
                JSONObject answer = new JSONObject(new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + API + action, body.toString()));
                if (!"ok".equals(answer.optString("ret"))) {
                    throw new Exception(answer.optString("msg", "request failed"));
                }
                result = reply.parse(answer);
            } catch (Exception e) {
                final String message = String.valueOf(e.getMessage());
                result = failure == null ? null : () -> failure.onError(message);
            }
            if (result != null) {
                handler.post(result);
            }
        }).start();
    }
}
