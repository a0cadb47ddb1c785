/*
 * Static helpers for the HSEQ report screens, in three groups. The first covers form checks and
 * small text tools. The second builds JSON upload bodies for SJA/QRA and inspection reports by
 * hand-built string concatenation. The third reads dropdown options, their localized titles and
 * mail receivers from JSON cached in SharedPreferencesHelper under keys such as "HSEQEditor",
 * "HSEQVariousEditor", "HSEQCHECKEditor" and EMAILS_JSON. The lookups hold no state of their own
 * and re-parse the cached JSON on every call. Most option and receiver lists start with a blank
 * entry at position 0, and the index lookups return positions in those same lists.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Member;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.reports.models.ReportItem;
import com.roscopeco.ormdroid.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;

public class HSEQReportsUtils {
	/**
	 * Wraps the current text in HTML and adds a red non-breaking-space asterisk. Each call appends
	 * one more asterisk, so it should run once per label.
	 */
	public static void setMandatory(TextView viewIn) {
		viewIn.setText(Html.fromHtml("<html>" + viewIn.getText() + "<font color=red>&nbsp;*</font></html>"));
	}

	/**
	 * Compares the exact runtime class, so a subclass of EditText or Spinner falls through to the
	 * warning branch and counts as valid (returns false). True means the field is empty.
	 */
	public static boolean badReportField(Object view) {
		Class<?> viewClass = view.getClass();
		if (viewClass == EditText.class) {
			return ((EditText)view).getText().toString().trim().length() == 0;
		} else if (view.getClass() == Spinner.class) {
			// Position 0 is treated as "nothing chosen", which fits lists whose first entry is a
			// blank placeholder.
			return ((Spinner)view).getSelectedItemPosition() == 0;
		} else {
			Log.w(HSEQReportsUtils.class.getName(), "Unable to validate field");
			return false;
		}
	}

	/**
	 * Splits on single spaces and joins the proper-cased pieces with no separator, e.g. "hello
	 * WORLD" becomes "HelloWorld". A leading space or two adjacent spaces give an empty piece,
	 * which toProperCase cannot handle.
	 */
	public static String toCamelCase(String str) {
		String[] s = str.split(" ");
		String camelCaseString = "";
		for (String s1 : s) {
			camelCaseString = camelCaseString + toProperCase(s1);
		}
		return camelCaseString;
	}

	/**
	 * Upper-cases the first character and lower-cases the rest, e.g. "wORLD" becomes "World". The
	 * input must have at least one character, or substring(0, 1) throws
	 * StringIndexOutOfBoundsException.
	 */
	static String toProperCase(String s) {
		return s.substring(0, 1).toUpperCase() +
				s.substring(1).toLowerCase();
	}

	public static boolean hasSDCard() {
		if (Environment.MEDIA_MOUNTED.endsWith(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the whole file line by line into one string. The reader is closed in the finally block
	 * even when reading fails.
	 */
	public static String getContents(File aFile) {
		StringBuilder contents = new StringBuilder();
		try {
			BufferedReader input = new BufferedReader(new FileReader(aFile));
			try {
				String line = null;

				while ((line = input.readLine()) != null) {
					contents.append(line);
					// The platform line separator follows every line, the last one included, so a
					// non-empty result always ends with a separator.
					contents.append(System.getProperty("line.separator"));
				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			// On an IOException, such as a missing file, the trace is printed and the method
			// returns whatever was read before the failure, possibly an empty string.
			ex.printStackTrace();
		}
		return contents.toString();
	}

	/**
	 * Returns the MD5 digest of the string's bytes (default charset) as lowercase hex, two
	 * characters per byte, so a full result is 32 characters long.
	 */
	public static String MD5(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digest = messageDigest.digest(s.getBytes());
			int i;
			for (int offset = 0; offset < digest.length; offset++) {
				i = digest[offset];

				// Java bytes are signed, so adding 256 maps a negative byte to 128..255, e.g. -1
				// becomes 255 and prints as "ff".
				if (i < 0) {
					i += 256;
				}
				// Values under 16 print as a single hex digit, so a leading zero keeps two
				// characters per byte, e.g. 10 becomes "0a".
				if (i < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(i));
			}

		} catch (NoSuchAlgorithmException e1) {
		}
		// If the MD5 algorithm cannot be found, the empty catch leaves sb untouched and an empty
		// string is returned.
		return sb.toString();
	}

	/**
	 * Copies the member's first and last name, region, T5 value and email into five preference
	 * keys. commit is called only after all five are put.
	 */
	public static void setSetting(
			SharedPreferencesHelper pref,
			Member r) {
		pref.putValue(SharedPreferencesHelper.SETTING1, r.getFirst_name());
		pref.putValue(SharedPreferencesHelper.SETTING2, r.getLast_name());
		pref.putValue(SharedPreferencesHelper.SETTINGREGION, r.getRegion());
		pref.putValue(SharedPreferencesHelper.SETTINGPROJECTID, r.getT5());
		pref.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, r.getEmail());
		pref.commit();
	}

	public static String getCheckJson(Check check , Context context) {
		StringBuffer str = new StringBuffer();
		str.append("{");
		str.append("\"uid\":\"" + AppConfiguration .getUserId(context) + "\",");
		str.append("}");
		return str.toString();
	}
	/**
	 * Builds the SJA body, or the QRA body when sja.isQRA() is true, as a JSON string. Free text
	 * goes through HSEQUtils.string2Json, and newlines in multi-line fields become "<Br/>" before
	 * that.
	 */
	public static String getSJAJson(SJA sja, Context context) {
		StringBuffer str = new StringBuffer();
		str.append("{");
		str.append("\"uid\":\"" + AppConfiguration .getUserId(context) + "\",");
		str.append("\"os\":\"" + "Android" + "\",");
		str.append("\"project_name\":\""
				+ HSEQUtils.string2Json(sja.getProjectName()) + "\",");
		// QRA and SJA share one layout but use different key names for the main text, the date and
		// the subtask fields.
		if(sja.isQRA()){
			str.append("\"comments\":\"");
		}else{
			str.append("\"main_task\":\"");
		}
		str.append(HSEQUtils.string2Json(sja.getMainTask()) + "\",");
		// construction_site and builder are sent only when both configuration flags are on. Their
		// values are written without string2Json.
		if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			str.append("\"construction_site\":\"" + sja.getSite () + "\",");
			str.append("\"builder\":\"" + sja.getBuilding () + "\",");
		}
		str.append("\"location\":\"" + HSEQUtils.string2Json(sja.getLocation()) + "\",");
		str.append("\"performed_by\":\""
				+ HSEQUtils.string2Json(sja.getName()) + "\",");
		str.append("\"participants\":\""
				+ HSEQUtils.string2Json(sja.getParti()!=null?sja.getParti().replaceAll("\n", "<Br/>"):"") + "\",");
		str.append("\"conclusion\":\""
				+ HSEQUtils.string2Json(sja.getConclusion()!=null?sja.getConclusion().replaceAll("\n", "<Br/>"):"") + "\",");
		// getIsTotal() == 1 maps to "Yes". Any other value, including 0, maps to "No".
		str.append("\"risk_acceptable\":\""
				+ (sja.getIsTotal() == 1 ? "Yes" : "No") + "\",");
		if(sja.isQRA()){
			str.append("\"qra_date\":\"");
		}else{
			str.append("\"sja_date\":\"");
		}
		str.append(Utils.getDBDateFormat(sja.getDate()) + "\",");
		// status carries no trailing comma, so the optional subtasks array below must start with
		// its own comma.
		str.append("\"status\":\"" + "Completed" + "\"");

		// Subtasks are the Risk rows for this SJA's id, in the order executeOrderBySort returns
		// them. With no rows, the subtasks key is left out entirely.
		List<Risk> all_t = Entity.query(Risk.class).executeOrderBySort(sja.getId());
		if (all_t.size() > 0) {
			str.append(",");
			str.append("\"subtasks\": [");
			for (int i = 0; i < all_t.size(); i++) {
				Risk risk = all_t.get(i);
				// The first object opens with "{" and every later one with ",{", so the array
				// never has a leading or trailing comma.
				if (i == 0)
					str.append("{");
				else
					str.append(",{");
				str.append("\"uid\":\"" + AppConfiguration .getUserId(context) + "\",");
				if(sja.isQRA()){
					str.append("\"process_step\":\"");
				}else{
					str.append("\"title\":\"");
				}
				str.append(HSEQUtils.string2Json(risk.getSubtask()) + "\",");
				if(sja.isQRA()){
					str.append("\"potential_risks\":\"");
				}else{
					str.append("\"potential_hazards\":\"");
				}

				str.append(HSEQUtils.string2Json(risk.getDesc()!=null?risk.getDesc().replaceAll("\n", "<Br/>"):"") + "\",");
				str.append("\"action_need\":\"");
				str.append(HSEQUtils.string2Json(risk.getWhichActions()!=null?risk.getWhichActions().replaceAll("\n", "<Br/>"):"") + "\",");
				str.append("\"action_performed\":\"");
				// 0 means no answer and gives "", 1 gives "Yes", and any other value gives "No".
				str.append((risk.getActionPerformed() == 0 ? "" : (risk.getActionPerformed() == 1 ? "Yes" : "No")) + "\",");
				str.append("\"risk_value\":\"");
				// Risk levels 1, 2 and 3 become "green", "yellow" and "red". Any other value, such
				// as 0, becomes "". new_risk_value below uses the same mapping.
				str.append((risk.getRiskValue() == 1 ? "green" : (risk.getRiskValue() == 2 ? "yellow" : (risk.getRiskValue() == 3 ? "red" : ""))) + "\",");
				str.append("\"new_risk_value\":\"");
				str.append((risk.getNewRiskValue() == 1 ? "green" : (risk.getNewRiskValue() == 2 ? "yellow" : (risk.getNewRiskValue() == 3 ? "red" : ""))) + "\",");
				str.append("\"comments\":\"");
				str.append(HSEQUtils.string2Json(risk.getAttr1()!=null?risk.getAttr1().replaceAll("\n", "<Br/>"):"") + "\",");
				str.append("\"task_order\":\"");
				// task_order is the zero-based loop position, e.g. the third risk gets "2". It is
				// not a value stored on the Risk.
				str.append(i + "\"");
				str.append("}");
			}
			str.append("]");
		}
		str.append("}");
		return str.toString();
	}

	/**
	 * Builds the inspection body for editor-driven reports. Each ReportItem becomes a key named by
	 * its dbId, with a value chosen by its field type. Fixed keys and the checkpoints array
	 * follow. Spinner, connected spinner and radio button values are resolved through the editor
	 * field definitions, so the cached editor JSON must describe the same fields as the items.
	 */
	public static String getIANewJson(Report report, List<Checkpoint> checkpoints, Context context, List<ReportItem> items) {
		StringBuffer str = new StringBuffer();
		str.append("{");
		str.append("\"uid\":\"" + AppConfiguration .getUserId(context) + "\",");

		// subuid is read from preferences and written as is, so a missing value is concatenated as
		// whatever getValue returns.
		SharedPreferencesHelper objSharedPreference = new SharedPreferencesHelper(context);
		String subuid = objSharedPreference.getValue(SharedPreferencesHelper.USER_SUBUID);
		str.append("\"subuid\":\"" + subuid + "\",");

		str.append("\"os\":\"" + "Android" + "\",");
		// hr_hash carries the key from HttpsURLConnectionHelper.getKey for this context.
		String key = HttpsURLConnectionHelper.getKey(context);
		str.append("\"hr_hash\":\"" + key + "\",");

		if (AppConfiguration.AUTOMAIL_ENABLED) {
			str.append("\"receiver_mail\":\""
					+ (report.getReceiverMailAddress() != null ? report.getReceiverMailAddress() : "") + "\",");
			str.append("\"setting_id\":\""
					+ (report.getReceiverMailSettingId() != null ? report.getReceiverMailSettingId() : "") + "\",");
		}

		// Maps an item's dbId to its editor field definition. It is built once here and reused for
		// every spinner and radio item in the loop.
		Map<String, HSEQField> iaEditorFieldsMap = HSEQEditorUtils.getIAEditorFieldsMap(objSharedPreference, null);
		for(int i = 0, items_size = items.size(); i < items_size; i++){
			ReportItem item = items.get(i);
			// This opens the value's quote. Each field type below must leave value set so
			// the common step at the end can append it and close with "\",".
			str.append("\"" + item.getDbId() + "\":\"");
			String value = "";
			// Text-like fields send their stored value, or "" when it is null, with newlines
			// turned into "<Br/>".
			if(item.getFieldType() == ReportItem.FieldTypeEnum.textfield
					|| item.getFieldType() == ReportItem.FieldTypeEnum.largetext
					|| item.getFieldType() == ReportItem.FieldTypeEnum.gps
					|| item.getFieldType() == ReportItem.FieldTypeEnum.checkbox){
				String strF = item.getValue() != null ? item.getValue() : "";
				if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date
						|| item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime
						) {
					// Date and datetime text fields are converted with Utils.getDBDateFormat
					// before escaping.
					strF = Utils.getDBDateFormat(strF);
				}
				value = HSEQUtils.string2Json(strF.replaceAll("\n", "<Br/>"));
			}else if(item.getFieldType() == ReportItem.FieldTypeEnum.sign){
				if(item.getValue() != null){
					String fileName = CommonUtil.getFilesPath(context) + item.getValue();
					try {
						value = HSEQUtils.string2Json("data:image/png;base64," + XMLUtils.getImageBase64Str(fileName));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton){
				// A radio button stores the label the user saw. This loop finds the option whose
				// label in the current language equals it and sends that option's id. With no
				// match, the value stays "".
				HSEQField scf = iaEditorFieldsMap.get(item.getDbId());
				if(scf != null && item.getValue() != null && item.getValue().length() > 0){
					ArrayList<HSEQOption> options = scf.getOptions();
					if(options != null) {
						for(int m = 0; m < options.size(); m++) {
							HSEQOption option = options.get(m);
							HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(context, option.getLabels());
							if(label.getValue().equals(item.getValue())) {
								value = option.getId();
								break;
							}
						}
					}
				}
			}else if(item.getFieldType() == ReportItem.FieldTypeEnum.spinner || item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
				// Spinner indexes are one-based because position 0 is the blank entry, e.g. index
				// 3 selects options.get(2). Index 0 sends "".
				HSEQField scf = iaEditorFieldsMap.get(item.getDbId());
				int index = item.getIndex();
				if(scf != null && index > 0) {
					ArrayList<HSEQOption> options = scf.getOptions();
					// The check options.size() + 1 > index is the same as index <= options.size(),
					// which keeps index - 1 inside the list.
					if(options != null && options.size() + 1 > index) {
						HSEQOption option = options.get(index - 1);
						value = option.getId();
						// A connected spinner writes its own first value and closing quote, then
						// adds a key for the second column and, for "dropdown3", one for the
						// third. Each of these values also uses a one-based index into the chosen
						// option's children.
						if (item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner){
							str.append(value);
							str.append("\",");
							str.append("\"" + scf.getColumn2().getColumn() + "\":\"");
							// The second-level index comes from getIndex_second(), e.g. 2 picks
							// the second child of the selected option.
							value = (option.getChildren().get(item.getIndex_second()-1)).getId();
							str.append(value);
							str.append("\",");
							// Only a "dropdown3" field has a third level. Its option is the
							// grandchild at getIndex_third() - 1 under the chosen child.
							if (scf.getType().equals("dropdown3")){
								str.append("\"" + scf.getColumn3().getColumn() + "\":\"");
								HSEQOption option1 = (option.getChildren().get(item.getIndex_second()-1)).getChildren().get(item.getIndex_third()-1);
								value = option1.getId();
								str.append(value);
								str.append("\",");
							}
						}
					}
				}
			}

			// Every value except a written connected spinner's ends with a trailing comma. That keeps the
			// fixed keys written after the loop valid.
			if(item.getFieldType() != ReportItem.FieldTypeEnum.connected_spinner || value.length() == 0) {
				str.append(value);
				str.append("\",");
			}
		}
		str.append("\"inspection\":\"" + report.getDbid() + "\",");
		str.append("\"ia_date\":\"" + Utils.getDBDateFormat(report.getDate()) + "\",");
		String status = "Completed";
		// Any checkpoint whose value is 2 marks the whole report "In Progress". Otherwise, and
		// also with no checkpoints, it is "Completed".
		for (int i = 0; i < checkpoints.size(); i++) {
			Checkpoint checkpoint = checkpoints.get(i);
			if(checkpoint.getCheckpoint() == 2){
				status = "In Progress";
				break;
			}
		}
		str.append("\"status\":\"" + status + "\"");

		if (checkpoints.size() > 0) {
			str.append(",\"checkpoints\": [");
			for(int i=0;i<checkpoints.size();i++){
				Checkpoint ta = checkpoints.get(i);
				if(i==0)
					str.append("{");
				else
					str.append(",{");
				str.append("\"uid\":\"" + AppConfiguration.getUserId(context) + "\",");

				str.append("\"cp_id\":\"" + ta.getDbId() + "\",");

				// The report's department is passed to getCheckpointDBValue, so the same
				// checkpoint can send a different cp_value for each department.
				String department = report.getDepartment();
				String cp_value = ta.getCheckpointDBValue(department);
				str.append("\"cp_value\":\"" + cp_value + "\",");

				str.append("\"cause\":\"");
				// For a checkpoint with value 2, cause is built from its zero-based cpIndex, e.g.
				// cpIndex 0 gives "cause1". For all other checkpoints it is "".
				if(ta.getCheckpoint() == 2){
					str.append("cause" + (ta.getCpIndex() + 1));
				}else{
					str.append("");
				}
				str.append("\",");

				str.append("\"comments\":\"");
				if(ta.getComment() != null) {
					str.append(HSEQUtils.string2Json(ta.getComment().replaceAll("\n", "<Br/>")));
				}else{
					str.append("");
				}
				str.append("\"");
				str.append("}");
			}
			str.append("]");
		}
		str.append("}");
		return str.toString();
	}
	/**
	 * Builds the body for the older IA model. The field list is fixed and does not come from an
	 * editor. Participants and conclusion are dereferenced directly, so they must not be null.
	 */
	public static String getIAJson(IA Ia, List<Checkpoint> checkpoints, Context context) {
		StringBuffer str = new StringBuffer();
		str.append("{");
		str.append("\"uid\":\"" + AppConfiguration .getUserId(context) + "\",");
		str.append("\"os\":\"" + "Android" + "\",");
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			str.append("\"receiver_mail\":\"" + (Ia.getEmailAddressReceiver() != null?Ia.getEmailAddressReceiver():"") +"\",");
			str.append("\"setting_id\":\"" + (Ia.getSettingIdReceiver() != null?Ia.getSettingIdReceiver():"") +"\",");
		}

		str.append("\"company\":\"" + HSEQUtils.string2Json(Ia.getCompany()) + "\",");
		if (AppConfiguration.CHECK_SJAIA_ENABLED && AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			str.append("\"construction_site\":\"" + Ia.getSite () + "\",");
			str.append("\"builder\":\"" + Ia.getBuilding () + "\",");
		}
		str.append("\"location\":\"" + HSEQUtils.string2Json(Ia.getLocation()) + "\",");
		str.append("\"performed_by\":\"" + HSEQUtils.string2Json(Ia.getName()) + "\",");
		str.append("\"participants\":\"" + HSEQUtils.string2Json(Ia.getParti().replaceAll("\n", "<Br/>")) + "\",");
		str.append("\"conclusion\":\"" + HSEQUtils.string2Json(Ia.getConclusion().replaceAll("\n", "<Br/>")) + "\",");
		str.append("\"inspection\":\"" + Ia.getDbId() + "\",");
		str.append("\"ia_date\":\"" + Utils.getDBDateFormat(Ia.getDate()) + "\",");
		String status = "Completed";
		for (int i = 0; i < checkpoints.size(); i++) {
			Checkpoint checkpoint = checkpoints.get(i);
			// Here a checkpoint value of 4 also marks the report "In Progress", besides 2.
			if((checkpoint.getCheckpoint() == 2) || (checkpoint.getCheckpoint() == 4)){
				status = "In Progress";
				break;
			}
		}
		str.append("\"status\":\"" + status + "\"");
		if (checkpoints.size() > 0) {
			str.append(",\"checkpoints\": [");
			for(int i=0;i<checkpoints.size();i++){
				Checkpoint ta = checkpoints.get(i);
				if(i==0)
					str.append("{");
				else
					str.append(",{");
				str.append("\"uid\":\"" + AppConfiguration.getUserId(context) + "\",");

				str.append("\"cp_id\":\"" + ta.getDbId());
				// A header checkpoint sends only uid and cp_id and closes the quote without a
				// comma. Only non-header checkpoints carry cp_value, cause and comments.
				if(ta.isHeader()){
					str.append("\"");
				}else{
					str.append("\",");

					str.append("\"cp_value\":\"" + ta.getCheckpointDBValue() + "\",");

					str.append("\"cause\":\"");
					// cause carries the escaped description, but only for value 2 with a non-null
					// description.
					if(ta.getCheckpoint() == 2 && ta.getDesc() != null){
						str.append(HSEQUtils.string2Json(ta.getDesc()));
					}else{
						str.append("");
					}
					str.append("\",");

					str.append("\"comments\":\"");
					if(ta.getComment() != null) {
						str.append(HSEQUtils.string2Json(ta.getComment().replaceAll("\n", "<Br/>")));
					}else{
						str.append("");
					}
					str.append("\"");
				}
				str.append("}");
			}
			str.append("]");
		}
		str.append("}");
		return str.toString();
	}

	/**
	 * Returns the receivers parsed from the EMAILS_JSON array, always preceded by a blank Mails
	 * entry at index 0. The stored JSON must be an array, or getAsJsonArray throws.
	 */
	public static List getReceiverList(
			SharedPreferencesHelper objSharedPreference,
			int type
	){
		String emails = objSharedPreference.getValue(SharedPreferencesHelper.EMAILS_JSON);
		List receiverList = new ArrayList();
		Mails mails = new Mails();
		mails.setEmail("");
		mails.setSetting_id("");
		mails.setFull_name("");
		receiverList.add(mails);
		if(emails != null && emails.length() > 0) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonArray Jarray = parser.parse(emails).getAsJsonArray();
			if (Jarray.size() > 0) {
				for (int j = 0; j < Jarray.size(); j++) {
					Mails mails2 = gson.fromJson(Jarray.get(j), Mails.class);
					// A receiver's modules string is matched with surrounding commas, so ",ia,"
					// matches "ia" only as a whole item. Type 1 keeps receivers with ia, type 0
					// those with quick, and type -1 keeps all. Any other type returns only the
					// blank entry.
					if(type == 1 && mails2.getModules() != null && mails2.getModules().indexOf(",ia,") > -1){
						receiverList.add(mails2);
					}else if(type == 0 && mails2.getModules() != null && mails2.getModules().indexOf(",quick,") > -1){
						receiverList.add(mails2);
					}else if(type == -1){
						receiverList.add(mails2);
					}
				}
			}
		}
		return receiverList;
	}

	/**
	 * Mirrors getReceiverList with the same filters but returns full names, so each name sits at
	 * the same position as its Mails entry.
	 */
	public static List getReceiverFullNameList(
			SharedPreferencesHelper objSharedPreference,
			int type
	){
		String emails = objSharedPreference.getValue(SharedPreferencesHelper.EMAILS_JSON);
		List receiverList = new ArrayList();
		String mails = "";
		receiverList.add(mails);
		if(emails != null && emails.length() > 0) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonArray Jarray = parser.parse(emails).getAsJsonArray();
			if (Jarray.size() > 0) {
				for (int j = 0; j < Jarray.size(); j++) {
					Mails mails2 = gson.fromJson(Jarray.get(j), Mails.class);
					if(type == 1 && mails2.getModules() != null && mails2.getModules().indexOf(",ia,") > -1){
						receiverList.add(mails2.getFull_name());
					}else if(type == 0 && mails2.getModules() != null && mails2.getModules().indexOf(",quick,") > -1){
						receiverList.add(mails2.getFull_name());
					}else if(type == -1){
						receiverList.add(mails2.getFull_name());
					}
				}
			}
		}
		return receiverList;
	}

	// Method to get the full name of the receiver with given setting id
	public static String getFullNameBySettingId(List<Mails> receiverList, String setting_id, SharedPreferencesHelper pref){
		if(setting_id == null || pref == null)return "";
		for(int i = 0; i < receiverList.size(); i++){
			if(setting_id.equals(receiverList.get(i).getSetting_id())){
				return receiverList.get(i).getFull_name();
			}
		}
		return "";
	}

	// Method to pick up the index of receiver list with given setting id
	public static int getReceiverIndexBySettingId(
			List<Mails> receiverList, String setting_id, SharedPreferencesHelper pref){
		// Returns the position of the first receiver with this setting id in the given list, or
		// -1. With a list from getReceiverList, a match is never at position 0 unless the blank
		// entry itself matches.
		if(setting_id == null || pref == null)return -1;
		for(int i = 0; i < receiverList.size(); i++){
			if(setting_id.equals(receiverList.get(i).getSetting_id())){
				return i;
			}
		}
		return -1;
	}

	// Method to pick up the index of receiver list with given setting id
	public static int getReceiverIndexBySettingId(
			String setting_id, SharedPreferencesHelper pref, int type){
		// Same search, but it first rebuilds the receiver list from preferences for the given
		// type. The result is therefore a position in that freshly filtered list.
		if(setting_id == null || pref == null)return -1;
		List<Mails> receiverList = HSEQReportsUtils.getReceiverList(pref, type);
		for(int i = 0; i < receiverList.size(); i++){
			if(setting_id.equals(receiverList.get(i).getSetting_id())){
				return i;
			}
		}
		return -1;
	}

	// Method to get the label title of the editor field with given column id
	public static String getLableTitleByDbId(Context context, String dbMark, SharedPreferencesHelper objSharedPreference){
		// Searches only the first editor in the "HSEQEditor" array and returns the
		// current-language label of the first field that matches dbMark. Returns "" when nothing
		// matches.
		if(dbMark == null) return "";
		JSONArray editorJsonArray = JSON.parseArray(objSharedPreference.getValue("HSEQEditor"));
		JSONObject jsonObject = editorJsonArray.getJSONObject(0);
		String title = "";
		JSONArray fields = jsonObject.getJSONArray("fields");
		if(fields.size() > 0){
			for(int k = 0; k < fields.size(); k++) {
				JSONObject obj2 = (JSONObject) fields.get(k);
				HSEQField scf = JSON.parseObject(obj2.toJSONString(), HSEQField.class);
				// A field matches on its main column or on its second or third column, so any
				// level of a connected dropdown resolves to the same field title.
				if(scf.getColumn().equals(dbMark)
						|| (scf.getColumn2() != null && dbMark.equals(scf.getColumn2().getColumn()))
						|| (scf.getColumn3() != null && dbMark.equals(scf.getColumn3().getColumn()))){
					// Labels are read from this field's "label" array and picked by
					// HSEQEditorUtils for the context's language.
					JSONArray labelArray = (JSONArray) obj2.get("label");
					ArrayList<HSEQLabel> labels = new ArrayList<>();
					for(int i = 0; i < labelArray.size(); i++) {
						HSEQLabel label = JSON.parseObject(labelArray.getJSONObject(i).toJSONString(), HSEQLabel.class);
						labels.add(label);
					}
					HSEQLabel label1 = HSEQEditorUtils.getLanguageLabelByLabels(context, labels);
					title = label1.getValue();
					break;
				}
			}
		}
		return title;
	}

	// Method to read the reference options of the connected dropdown
	public static List<HSEQOption> getRefOptionList(SharedPreferencesHelper objSharedPreference){
		// Parses the single field object stored under "HSEQCHECKEditor" into options with labels
		// and, for connected types, nested children. The result always starts with a blank
		// HSEQOption.
		List<HSEQOption> optionList = new ArrayList<HSEQOption>();
		HSEQOption option0 = new HSEQOption();
		optionList.add(option0);
		String SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT = objSharedPreference.getValue("HSEQCHECKEditor");
		// Empty, missing or array-shaped JSON is not read as a field object, and the list holds
		// only the blank entry.
		if(SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT == null
				|| SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT.length() == 0
				|| SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT.startsWith("[")){
		}else{
			HSEQField field = JSON.parseObject(SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT, HSEQField.class);

			// The same text is parsed a second time as a raw JSONObject, so the "text" and
			// "children" arrays can be read by hand.
			JSONObject fieldJson = JSONObject.parseObject(SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT);
			if(fieldJson.containsKey("options")){
				JSONArray optionArray = (JSONArray) fieldJson.get("options");
				if(optionArray != null){
					ArrayList<HSEQOption> options = new ArrayList<>();
					for(int i = 0; i < optionArray.size(); i++){
						JSONObject lanJson = optionArray.getJSONObject(i);
						HSEQOption option = JSON.parseObject(lanJson.toJSONString(), HSEQOption.class);
						options.add(option);
						// An option's labels are taken from its "text" array, each element parsed
						// as an HSEQLabel. Children and grandchildren below get theirs the same
						// way.
						JSONArray text = lanJson.getJSONArray("text");
						ArrayList<HSEQLabel> labels = new ArrayList<>();
						for(int j = 0; j < text.size(); j++){
							HSEQLabel label = JSON.parseObject(text.get(j).toString(), HSEQLabel.class);
							labels.add(label);
						}
						option.setLabels(labels);
						// Children are read only for "dropdown2" and "dropdown3" fields. For other
						// types, options keep whatever children the plain parse gave them.
						if (field.getType().equals("dropdown2") || field.getType().equals("dropdown3")){
							JSONArray optionArray1 = (JSONArray) lanJson.get("children");
							ArrayList<HSEQOption> children = new ArrayList<>();
							if(optionArray1 != null){
								for(int j = 0; j < optionArray1.size(); j++){
									JSONObject lanJson1 = optionArray1.getJSONObject(j);
									HSEQOption child = JSON.parseObject(lanJson1.toJSONString(), HSEQOption.class);
									JSONArray text1 = lanJson1.getJSONArray("text");
									ArrayList<HSEQLabel> childLabels = new ArrayList<>();
									for(int k = 0; k < text1.size(); k++){
										HSEQLabel childLabel = JSON.parseObject(text1.get(k).toString(), HSEQLabel.class);
										childLabels.add(childLabel);
									}
									// Level 3 labeled childs
									if (field.getType().equals("dropdown3")){
										// The third level is read only for "dropdown3". A child
										// without a "children" array keeps the children from its
										// plain parse.
										JSONArray optionArray2 = (JSONArray) lanJson1.get("children");
										ArrayList<HSEQOption> grandchildren = new ArrayList<>();
										if(optionArray2 != null){
											for(int k = 0; k < optionArray2.size(); k++){
												JSONObject lanJson2 = optionArray2.getJSONObject(k);
												HSEQOption grandchild = JSON.parseObject(lanJson2.toJSONString(), HSEQOption.class);
												JSONArray text2 = lanJson2.getJSONArray("text");
												ArrayList<HSEQLabel> grandchildLabels = new ArrayList<>();
												for(int l = 0; l < text2.size(); l++){
													HSEQLabel grandchildLabel = JSON.parseObject(text2.get(l).toString(), HSEQLabel.class);
													grandchildLabels.add(grandchildLabel);
												}
												grandchild.setLabels(grandchildLabels);
												grandchildren.add(grandchild);
											}
											child.setChildren(grandchildren);
										}
									}
									child.setLabels(childLabels);
									children.add(child);
								}
							}
							option.setChildren(children);
						}
					}
					field.setOptions(options);
				}
				// The options are added after the blank entry, so option n of the field ends up at
				// list position n + 1.
				optionList.addAll(field.getOptions());
			}

		}
		return optionList;
	}

	// Method to read the titles of the references in the current language
	public static List<String> getRefTitleList(SharedPreferencesHelper objSharedPreference){
		// Returns "" followed by one title per reference option that has a label in the current
		// database language. An option with no such label adds nothing.
		List<String> titleList = new ArrayList<String>();
		titleList.add("");
		String SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT = objSharedPreference.getValue("HSEQCHECKEditor");
		if(SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT == null
				|| SJAIA_CHECK_CONNECTED_DROPDOWN_JSON_TEXT.length() == 0){
		}else{
			String language = objSharedPreference.getValue(SharedPreferencesHelper.LANGUAGE);
			language = HSEQEditorUtils.getDBLanguage(language);
			List<HSEQOption> optionList = HSEQReportsUtils.getRefOptionList(objSharedPreference);
			for(int i = 0; i < optionList.size(); i++){
				HSEQOption option = optionList.get(i);
				// The leading blank option has no labels and is skipped here. This is why the
				// title list adds its own "" first.
				if(option.getLabels() != null){
					for(int j = 0; j < option.getLabels().size(); j++){
						HSEQLabel label = option.getLabels().get(j);
						if(label.getLanguage().equals(language)){
							titleList.add(label.getValue());
							break;
						}
					}
				}
			}
		}
		return titleList;
	}

	// Method to read the sites with given reference id
	public static List<HSEQOption> getSiteOptionList(String ref_id, SharedPreferencesHelper objSharedPreference){
		// Returns the children of the reference option whose id equals ref_id, with a blank entry
		// inserted at position 0. Returns an empty list when ref_id is empty or matches no option.
		if(StringUtils.isEmpty(ref_id)){
			List<HSEQOption> siteOptionList = new ArrayList<HSEQOption>();
			return siteOptionList;
		}
		List<HSEQOption> optionList = HSEQReportsUtils.getRefOptionList(objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(option.getId() != null && option.getId().equals(ref_id)){
				List<HSEQOption> siteOptionList = option.getChildren();
				// The option tree is rebuilt from preferences on every getRefOptionList call, so
				// inserting the blank changes only this call's copy.
				siteOptionList.add(0, new HSEQOption());
				return siteOptionList;
			}
		}
		List<HSEQOption> siteOptionList = new ArrayList<HSEQOption>();
		return siteOptionList;
	}

	// Method to read the list of site titles.
	public static List<String> getSiteTitleList(String ref_id, SharedPreferencesHelper objSharedPreference){
		// Turns the site options into titles in the current language. The blank entry has no
		// labels and becomes "", while a labelled option with no label in this language adds
		// nothing.
		List<HSEQOption> siteOptionList = getSiteOptionList(ref_id, objSharedPreference);
		List<String> siteTitleList = new ArrayList<String>();
		String language = objSharedPreference.getValue(SharedPreferencesHelper.LANGUAGE);
		language = HSEQEditorUtils.getDBLanguage(language);
		for(int i = 0; i < siteOptionList.size(); i++){
			HSEQOption option = siteOptionList.get(i);
			if(option.getLabels() != null){
				for(int j = 0; j < option.getLabels().size(); j++){
					HSEQLabel label = option.getLabels().get(j);
					if(label.getLanguage().equals(language)){
						siteTitleList.add(label.getValue());
						break;
					}
				}
			}else{
				// An option without labels still takes a slot, so the leading blank stays at
				// position 0.
				siteTitleList.add("");
			}
		}
		return siteTitleList;
	}

	// Method to read the builders with given reference id and site id
	public static List<HSEQOption> getBuilderOptionList(String ref_id, String site_id, SharedPreferencesHelper objSharedPreference){
		// Returns an empty list when ref_id is empty. Otherwise it returns the children of the
		// matching site, with a blank entry at position 0.
		if(StringUtils.isEmpty(ref_id)){
			List<HSEQOption> builderOptionList = new ArrayList<HSEQOption>();
			return builderOptionList;
		}
		List<HSEQOption> siteOptionList = getSiteOptionList(ref_id, objSharedPreference);
		for(int i = 0; i < siteOptionList.size(); i++){
			HSEQOption option = siteOptionList.get(i);
			// The blank site entry has a null id and is never matched.
			if(option.getId() != null && option.getId().equals(site_id)){
				List<HSEQOption> builderOptionList = option.getChildren();
				builderOptionList.add(0, new HSEQOption());
				return builderOptionList;
			}
		}
		List<HSEQOption> builderOptionList = new ArrayList<HSEQOption>();
		return builderOptionList;
	}

	// Method to read the list of builder titles.
	public static List<String> getBuilderTitleList(String ref_id, String site_id, SharedPreferencesHelper objSharedPreference){
		// Builds builder titles the same way getSiteTitleList builds site titles.
		List<HSEQOption> builderOptionList = getBuilderOptionList(ref_id, site_id, objSharedPreference);
		List<String> builderTitleList = new ArrayList<String>();
		String language = objSharedPreference.getValue(SharedPreferencesHelper.LANGUAGE);
		language = HSEQEditorUtils.getDBLanguage(language);
		for(int i = 0; i < builderOptionList.size(); i++){
			HSEQOption option = builderOptionList.get(i);
			if(option.getLabels() != null){
				for(int j = 0; j < option.getLabels().size(); j++){
					HSEQLabel label = option.getLabels().get(j);
					if(label.getLanguage().equals(language)){
						builderTitleList.add(label.getValue());
						break;
					}
				}
			}else{
				builderTitleList.add("");
			}
		}
		return builderTitleList;
	}

	// Method to get the reference title from its id
	public static String getRefByDbId(String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Returns the reference option's label in the current database language. Returns "" when
		// the id is not found, the option has no labels, or none is in that language.
		if(s_column_id == null || objSharedPreference == null) return "";
		List<HSEQOption> optionList = getRefOptionList(objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId()) && option.getLabels() != null){
				String language = objSharedPreference.getValue(SharedPreferencesHelper.LANGUAGE);
				language = HSEQEditorUtils.getDBLanguage(language);
				for(int j = 0; j < option.getLabels().size(); j++){
					HSEQLabel label = option.getLabels().get(j);
					if(label.getLanguage().equals(language)){
						return label.getValue();
					}
				}
			}
		}
		return "";
	}

	// Method to get the site title from its id
	public static String getSiteByDbId(String ref_id, String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Finds the site under reference ref_id and returns its label in the current language, or
		// "".
		if(s_column_id == null || objSharedPreference == null) return "";
		List<HSEQOption> optionList = getSiteOptionList(ref_id, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId()) && option.getLabels() != null){
				String language = objSharedPreference.getValue(SharedPreferencesHelper.LANGUAGE);
				language = HSEQEditorUtils.getDBLanguage(language);
				for(int j = 0; j < option.getLabels().size(); j++){
					HSEQLabel label = option.getLabels().get(j);
					if(label.getLanguage().equals(language)){
						return label.getValue();
					}
				}
			}
		}
		return "";
	}

	// Method to get the builder title from its id
	public static String getBuilderByDbId(String ref_id, String site_id, String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Finds the builder under the given reference and site and returns its label in the
		// current language, or "". Only site_id is null-checked before s_column_id is used.
		if(site_id == null || objSharedPreference == null) return "";
		List<HSEQOption> optionList = getBuilderOptionList(ref_id, site_id, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId()) && option.getLabels() != null){
				String language = objSharedPreference.getValue(SharedPreferencesHelper.LANGUAGE);
				language = HSEQEditorUtils.getDBLanguage(language);
				for(int j = 0; j < option.getLabels().size(); j++){
					HSEQLabel label = option.getLabels().get(j);
					if(label.getLanguage().equals(language)){
						return label.getValue();
					}
				}
			}
		}
		return "";
	}

	// Method to pick up the index of reference list with given columns id
	public static int getRefIndexByDbId(String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Returns the position of the reference option with this id in getRefOptionList, where 0
		// is the blank entry, or -1 when it is not found.
		if(s_column_id == null || objSharedPreference == null) return -1;
		List<HSEQOption> optionList = getRefOptionList(objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId())){
				return i;
			}
		}
		return -1;
	}

	// Method to pick up the index of site list with given columns id
	public static int getSiteIndexByDbId(String ref_id, String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Returns the site's position in getSiteOptionList, counting the blank entry at 0, or -1
		// when any argument is null or nothing matches.
		if(ref_id == null || s_column_id == null || objSharedPreference == null) return -1;
		List<HSEQOption> optionList = getSiteOptionList(ref_id, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId())){
				return i;
			}
		}
		return -1;
	}

	// Method to pick up the index of builder list with given columns id
	public static int getBuilderIndexByDbId(String ref_id, String site_id, String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Returns the builder's position in getBuilderOptionList, counting the blank entry at 0,
		// or -1 when any argument is null or nothing matches.
		if(ref_id == null || site_id == null || s_column_id == null || objSharedPreference == null) return -1;
		List<HSEQOption> optionList = getBuilderOptionList(ref_id, site_id, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId())){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Check whether the app is installed in the same devices or not.
	 * @param contex - context type.
	 * @param packagename - application package name.
	 * @return status of an app whether the app installed or not.
	 */
	public static boolean checkAppInstalled(Context contex, String packagename){
		boolean b = false;
		if(packagename == null || packagename.isEmpty()) return b;
		// Flags 0 asks PackageManager for basic package info only. The list is then scanned for an
		// exact package name match.
		List<PackageInfo> packList = contex.getPackageManager().getInstalledPackages(0);
		if(packList == null || packList.isEmpty()) return b;
		for (int i = 0; i < packList.size(); i++) {
			PackageInfo packInfo = packList.get(i);
			if (packagename.equals(packInfo.packageName)) {
				b = true;
				break;
			}
		}
		return b;
	}

	// Method to read the options with given dbid
	public static List getOptionList(String dbMark, SharedPreferencesHelper objSharedPreference, String type){
		// Returns the options of the field marked dbMark, always preceded by a blank option. Five
		// marks are read from "HSEQVariousEditor", and every other mark is read from "HSEQEditor".
		List<HSEQOption> optionList = new ArrayList<HSEQOption>();
		HSEQOption option0 = new HSEQOption();
		optionList.add(option0);
		if(StringUtils.isEmpty(dbMark)) return optionList;
		// These five marks live in the "various" editor, which is a single object with a "fields"
		// array rather than an array of editors.
		if(dbMark.equals("category")
				|| dbMark.equals("document_type")
				|| dbMark.equals("main_cause")
				|| dbMark.equals("extent_damage")
				|| dbMark.equals("time_type")
				){
			String editorJson = objSharedPreference.getValue("HSEQVariousEditor");
			if(editorJson == null || editorJson.length() == 0){
				return optionList;
			}else{
				JSONObject jsonObject = JSON.parseObject(editorJson);
				JSONArray fields = (JSONArray) jsonObject.get("fields");
				if(fields != null && fields.size() > 0){
					for(int k = 0; k < fields.size(); k++) {
						JSONObject obj2 = (JSONObject) fields.get(k);
						HSEQField field = JSON.parseObject(obj2.toJSONString(), HSEQField.class);
						// Fields match on field_mark, and the loop does not stop, so options from
						// every matching field are added in order. Only this branch applies the
						// type filter below.
						if(field.getField_mark().equals(dbMark)){
							JSONArray optionArray = (JSONArray) obj2.get("options");
							for(int i = 0; i < optionArray.size(); i++){
								JSONObject lanJson = optionArray.getJSONObject(i);
								HSEQOption option = JSON.parseObject(lanJson.toJSONString(), HSEQOption.class);
								JSONArray text = lanJson.getJSONArray("text");
								ArrayList<HSEQLabel> labels = new ArrayList<>();
								for(int j = 0; j < text.size(); j++){
									HSEQLabel label = JSON.parseObject(text.get(j).toString(), HSEQLabel.class);
									labels.add(label);
								}
								option.setLabels(labels);
								// "-100" keeps options of kind 1, 2 or 3, "-101" keeps the other kinds, any other type keeps all
								if(!type.equals("-100") && !type.equals("-101")){
									optionList.add(option);
								}else if(type.equals("-100") && option.getKind() != null && (option.getKind().equals("1")
										|| option.getKind().equals("2") || option.getKind().equals("3"))){
									optionList.add(option);
								}else if(type.equals("-101") && option.getKind() != null && !option.getKind().equals("1")
										&& !option.getKind().equals("2") && !option.getKind().equals("3")){
									optionList.add(option);
								}
							}
						}

					}
				}
			}
		}else{
			// The main editor JSON is an array of editors. Each editor's fields are matched on
			// column, and the first match ends the search.
			String editorJson = objSharedPreference.getValue("HSEQEditor");
			if(editorJson == null || editorJson.length() == 0){
				return optionList;
			}else{
				JSONArray editorJsonArray = JSON.parseArray(editorJson);
				for(int t = 0; t < editorJsonArray.size(); t++) {
					JSONObject jsonObject = editorJsonArray.getJSONObject(t);
					JSONArray fields = jsonObject.getJSONArray("fields");
					if(fields.size() > 0){
						for(int k = 0; k < fields.size(); k++) {
							JSONObject obj2 = (JSONObject) fields.get(k);
							HSEQField scf = JSON.parseObject(obj2.toJSONString(), HSEQField.class);
							// The first field whose column equals dbMark wins. Its options are
							// added after the blank entry and returned at once.
							if(scf.getColumn().equals(dbMark)){
								JSONArray optionArray = (JSONArray) obj2.get("options");
								if(optionArray != null){
									ArrayList<HSEQOption> options = new ArrayList<>();
									for(int i = 0; i < optionArray.size(); i++) {
										JSONObject lanJson = optionArray.getJSONObject(i);
										HSEQOption option = JSON.parseObject(lanJson.toJSONString(), HSEQOption.class);
										options.add(option);
										JSONArray text = lanJson.getJSONArray("text");
										ArrayList<HSEQLabel> labels = new ArrayList<>();
										for(int j = 0; j < text.size(); j++){
											HSEQLabel label = JSON.parseObject(text.get(j).toString(), HSEQLabel.class);
											labels.add(label);
										}
										option.setLabels(labels);
									}
									scf.setOptions(options);
								}
								optionList.addAll(scf.getOptions());
								return optionList;
							}
						}
					}
				}
			}
		}
		return optionList;
	}
	public static List getOptionList(String dbMark, SharedPreferencesHelper objSharedPreference){
		// Type "1" is neither "-100" nor "-101", so no kind filter is applied.
		return getOptionList(dbMark, objSharedPreference, "1");
	}
	/**
	 * Returns the children of the option whose id equals ref_id, or null when none matches. The
	 * blank first option has a null id and is never matched.
	 */
	public static List getOptionList(String dbMark, String ref_id, SharedPreferencesHelper objSharedPreference){
		List<HSEQOption> optionList = getOptionList(dbMark, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(option.getId() != null && option.getId().equals(ref_id)){
				List<HSEQOption> optionList1 = option.getChildren();
				return optionList1;
			}
		}
		return null;
	}
	// Method to read the titles of the child options of given reference id
	public static List getTitleList(String dbMark, String ref_id, SharedPreferencesHelper objSharedPreference){
		// When ref_id matches no option, or one without children, the list is empty. Titles
		// here come from getText, not getLabels.
		List<HSEQOption> optionList = getOptionList(dbMark, ref_id, objSharedPreference);
		String language = objSharedPreference.getValue(SharedPreferencesHelper.LANGUAGE);
		language = HSEQEditorUtils.getDBLanguage(language);
		List<String> titleList = new ArrayList<String>();
		for(int i = 0; optionList != null && i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(option.getText() != null){
				for(int j = 0; j < option.getText().size(); j++){
					HSEQLabel label = option.getText().get(j);
					if(label.getLanguage().equals(language)){
						titleList.add(label.getValue());
						break;
					}
				}
			}
		}
		return titleList;
	}
	// Method to read the titles of the options with given dbid
	public static List getTitleList(String dbMark, SharedPreferencesHelper pref, String type){
		// Returns "" followed by the current-language titles of the options from getOptionList.
		// The blank option has no labels, so it adds nothing and "" is not repeated.
		List<String> titleList = new ArrayList<String>();
		titleList.add("");
		String editorJson = pref.getValue("HSEQEditor");
		// Only "HSEQEditor" is checked here, even for the marks that getOptionList reads from the
		// various editor.
		if(editorJson == null || editorJson.length() == 0){
			return titleList;
		}else{
			String language = pref.getValue(SharedPreferencesHelper.LANGUAGE);
			language = HSEQEditorUtils.getDBLanguage(language);
			List<HSEQOption> optionList = HSEQReportsUtils.getOptionList(dbMark, pref, type);
			for(int i = 0; i < optionList.size(); i++){
				HSEQOption option = optionList.get(i);
				if(option.getLabels() != null){
					for(int j = 0; j < option.getLabels().size(); j++){
						HSEQLabel label = option.getLabels().get(j);
						if(label.getLanguage().equals(language)){
							titleList.add(label.getValue());
							break;
						}
					}
				}
			}
		}
		return titleList;
	}

	/**
	 * Uses type "1", which keeps options of every kind.
	 */
	public static List getTitleList(String dbMark, SharedPreferencesHelper pref){
		return HSEQReportsUtils.getTitleList(dbMark, pref, "1");
	}
	// Method to get the label for the id
	public static String getValueByDbId(String dbMark, String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Returns the current-language label of the option with id s_column_id, or "" when nothing
		// matches. Labels are chosen through HSEQEditorUtils from the stored language.
		if(dbMark == null || objSharedPreference == null) return "";
		List<HSEQOption> optionList = getOptionList(dbMark, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId()) && option.getLabels() != null){
				HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(objSharedPreference, option.getLabels());
				return label.getValue();
			}
		}
		return "";
	}
	// Method to get the label for the child id
	public static String getValueByDbId(String dbMark, String s_column_id, String child_id, SharedPreferencesHelper objSharedPreference){
		// Finds the parent option, then the child with child_id, and returns the label from the
		// child's text list. Returns "" when any argument is null or nothing matches.
		if(dbMark == null || s_column_id == null || child_id == null || objSharedPreference == null) return "";
		List<HSEQOption> optionList = getOptionList(dbMark, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId())){
				ArrayList<HSEQOption> optionList1 = option.getChildren();
				if(optionList1 != null) {
					for (int i1 = 0; i1 < optionList1.size(); i1++) {
						HSEQOption option1 = optionList1.get(i1);
						if (child_id.equals(option1.getId()) && option1.getText() != null) {
							HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(objSharedPreference, option1.getText());
							return label.getValue();
						}
					}
				}
			}
		}
		return "";
	}
	// Method to pick up the index of option list with given option id
	public static int getIndexByDbOptionId(String dbMark, String s_column_id, SharedPreferencesHelper objSharedPreference){
		// Returns the option's position in getOptionList, counting the blank entry at 0, or -1
		// when it is not found.
		if(dbMark == null || objSharedPreference == null) return -1;
		List<HSEQOption> optionList = getOptionList(dbMark, objSharedPreference);
		for(int i = 0; i < optionList.size(); i++){
			HSEQOption option = optionList.get(i);
			if(s_column_id.equals(option.getId())){
				return i;
			}
		}
		return -1;
	}

	// Method to check whether the IA editor version is v2
	public static boolean isIAEditorV2(SharedPreferencesHelper objSharedPreference){
		// True only when the stored version is exactly "v2". A missing value gives false.
		String version = objSharedPreference.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION);
		if(version != null && version.equals("v2")){
			return true;
		}
		return false;
	}

	/**
	 * Change all special mark to url codes.
	 */
	public static String htmlEncode(String text)
	{
		// Percent-encodes the text. ASCII letters, digits and ".-*_" are kept, and every other
		// character becomes %XX for each of its bytes, e.g. a space gives "%20" and "/" gives
		// "%2F". The extra 16 capacity leaves room for a few escapes before the builder grows.
		StringBuilder sb = new StringBuilder(
				16 + text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
					|| ((c >= '0') && (c <= '9'))
					|| (".-*_".indexOf(c) > -1))
			{
				sb.append(c);
			}
			else
			{
				// The bytes use the platform default charset. On Android that is UTF-8, so "é"
				// encodes to two bytes, "%C3%A9".
				byte[] bytes = new String(new char[] { c }).getBytes();
				for (int j = 0; j < bytes.length; j++)
				{
					sb.append('%');
					// Masking with 0xF0 before the shift drops the sign extension of a negative
					// byte, e.g. 0xC3 gives 12, so it prints 'C'. The low nibble likewise gives
					// '3'.
					sb.append("0123456789ABCDEF"
							.charAt((0xF0 & bytes[j]) >> 4));
					sb.append("0123456789ABCDEF"
							.charAt(bytes[j] & 0xF));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Get html tag.
	 */
	public static String getHTMLHeader() {
		// Returns a fixed header block with a viewport meta tag allowing zoom from 0.7 to 2.0, and
		// a style that caps images at the page width.
		return "<header>" +
				"<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, minimum-scale=0.7, user-scalable=yes'>" +
				"<style>img{max-width:100%}</style></header>";
	}

	public static String getReportJson(Context context, Report report, String city_dbid, String entity_dbid, String city_name) {
		return "";
	}

	private static String getReportTitle(int type, Context context) {
		String title = "";
		switch (type) {
			case 1:
				title = "Non conformance";
				break;
			case 2:
				title = "Observation";
				break;
			case 3:
				title = "Improvement";
				break;
			case 4:
				title = "Accident";
				break;
			case 5:
				title = "Near miss";
				break;
			case 6:
				title = "Prevention";
				break;
		}
		return title;
	}
}
