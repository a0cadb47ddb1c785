/*
 * Builds choice lists for editor fields from two JSON configurations read through
 * SharedPreferencesHelper: "HSEQVariousEditor", an object whose "fields" are matched by
 * field_mark, and "HSEQEditor", an array of pages whose "fields" are matched by column.
 * getOptionList parses the matching field's options and attaches their "text" labels. The other
 * methods build on it to return a parent option's children, title strings in the current language,
 * or one label by id. getDBLanguage turns the stored language code into a locale tag before any
 * label is compared. Lists from the kind-taking getOptionList and getTitleList start with a blank
 * entry, so index 0 means no choice.
 */
package no.melnebex.editor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class TimesheetUtils {
	
	/**
	 * The five listed columns read "HSEQVariousEditor" and apply the kind filter; any other column
	 * reads "HSEQEditor" and ignores kind. Only the first matching field is used. An empty column,
	 * an empty configuration or no matching field returns just the blank option.
	 */
	public static List getOptionList(String column,
			SharedPreferencesHelper helper, String kind){
		List optionArray = new ArrayList();
		// The blank option stays at index 0 on every return path, so positions in the result are
		// one ahead of the configuration's own option order.
		HSEQOption none = new HSEQOption();
		optionArray.add(none);
		 if(  StringUtils.isEmpty(column)){
			 return optionArray; 
		 }
		 if(column.equals("category") || column.equals("document_type") || column.equals("main_cause") ||  column.equals("extent_damage") || column.equals("time_type")){
			 String value = helper.getValue("HSEQVariousEditor");
			 if(value == null || value.length() == 0){
				 return optionArray; 
			 }else{
				 JSONObject editorConfig = JSON.parseObject(value);
				 JSONArray fields = (JSONArray)editorConfig.get("fields");
				 if(fields != null && fields.size() > 0){
					 for (int i = 0; i < fields.size(); i++) {
						 JSONObject o = (JSONObject) fields.get(i);
						 // Each field is parsed whole only to read its field_mark; the options are
						 // then taken from the raw JSON.
						 HSEQField oField = JSON.parseObject(o.toJSONString(), HSEQField.class);
						 if (oField.getField_mark().equals(column)) {
							 JSONArray options = (JSONArray)o.get("options");
							 for (int j = 0; j < options.size(); j++) {
								JSONObject obj = options.getJSONObject(j);					
								HSEQOption option = JSON.parseObject(obj.toJSONString(), HSEQOption.class);
								
								// Labels come from the raw "text" array and are attached with
								// setLabels, which is where the title and value lookups read them.
								JSONArray labels = obj.getJSONArray("text");
								ArrayList<HSEQLabel> textA = new ArrayList<HSEQLabel>();
								for (int k = 0; k < labels.size(); k++) {
									HSEQLabel label = JSON.parseObject(labels.get(k).toString(), HSEQLabel.class);
									textA.add(label);							
								}
								option.setLabels(textA);
								// Filtering by kind: empty or "-99" keeps every option. "-100"
								// keeps options with kind "1", "2" or "3". "-101" keeps options
								// with any other non-null kind. Any other value keeps none of them.
								if(StringUtils.isEmpty(kind) || kind.equals("-99")){
									optionArray.add(option);
								}else if(kind.equals("-100") || kind.equals("-101")){
									if(kind.equals("-100") && option.getKind() != null && (option.getKind().equals("1") ||  option.getKind().equals("2") ||  option.getKind().equals("3"))){
										optionArray.add(option);
									}else if(kind.equals("-101") && option.getKind() != null && ( !option.getKind().equals("1") &&  !option.getKind().equals("2") && !option.getKind().equals("3"))){
										optionArray.add(option);
									}
								}
								
							 }
							// Returns as soon as the first matching field is handled, even if the
							// kind filter kept none of its options.
							return optionArray;
						 }
					 }
				 }
			 }
		 }else{
			 String value = helper.getValue("HSEQEditor");
			 if(value == null || value.length() == 0){
				 return optionArray; 
			 }else{
				 // Pages are searched in order, and the first field whose column matches wins.
				 JSONArray pages = JSON.parseArray(value);
				 for (int k = 0; k < pages.size(); k++) {
					JSONObject onePage = pages.getJSONObject(k);
					JSONArray fields = onePage.getJSONArray("fields");
					if(fields.size() > 0){
						for (int i = 0; i < fields.size(); i++) {
							JSONObject o = (JSONObject) fields.get(i);
							HSEQField oField = JSON.parseObject(o.toJSONString(), HSEQField.class);
							 if (oField.getColumn().equals(column)) {
								 JSONArray options = (JSONArray)o.get("options");
								 // Without an "options" key, the field keeps whatever options the
								 // whole-field parse produced.
								 if(options != null){
									 ArrayList<HSEQOption>arrayoptions= new ArrayList<HSEQOption>();
									 for (int j = 0; j < options.size(); j++) {
										JSONObject obj = options.getJSONObject(j);					
										HSEQOption option = JSON.parseObject(obj.toJSONString(), HSEQOption.class);
										arrayoptions.add(option);	
										JSONArray labels = obj.getJSONArray("text");
										ArrayList<HSEQLabel> textA = new ArrayList<HSEQLabel>();
										for (int m = 0; m < labels.size(); m++) {
											HSEQLabel label = JSON.parseObject(labels.get(m).toString(), HSEQLabel.class);
											textA.add(label);							
										}
										option.setLabels(textA);
									 }
									 oField.setOptions(arrayoptions);
								 }
								 optionArray.addAll(oField.getOptions());
								return optionArray;
							 }
						}
					}
				 }
			 }
		 }
		 
		 return optionArray;	
	}
	
	public static List getOptionList(
			String column,
			SharedPreferencesHelper helper){
		// Uses kind "-99", which keeps every option.
		return getOptionList(column, helper, "-99");
	}
	/**
	 * Returns the children of the option whose id equals id, or null when no option's id matches.
	 */
	public static List getOptionList(
			String column,String id,
			SharedPreferencesHelper helper){
		 List parents = getOptionList(column, helper);
		 for (int i = 0; i < parents.size(); i++) {
			HSEQOption child = (HSEQOption)parents.get(i);
			if(child.getId() != null && child.getId().equals(id)){
				return child.getChildren();
			}
			
		}
		 return null;
	}
	
	public static List getTitleList(
			String column,String id,
			SharedPreferencesHelper helper){
		List data1 =getOptionList(
			column,
			id,
			helper);
		// Labels are matched against the locale tag, e.g. a stored "no" is compared as "nb_NO".
		String language = getDBLanguage( helper.getValue(SharedPreferencesHelper.LANGUAGE));
		 List titles = new ArrayList();
		 // A null child list gives an empty title list, and a child with no label in the language
		 // adds nothing, so titles can be fewer than children.
		 for (int i = 0; data1 != null && i < data1.size(); i++) {
			// Children are parsed as the editor model's options and labels, not this package's.
			com.melnebex.hseq.editor.model.HSEQOption child = (com.melnebex.hseq.editor.model.HSEQOption)data1.get(i);
			if(child.getText() != null){
				for (int j = 0; j < child.getText().size(); j++) {
					com.melnebex.hseq.editor.model.HSEQLabel label = child.getText().get(j);
					if(label.getLanguage().equals(language)){
						titles.add(label.getValue());
						break;
					}
				}
			}
		}
		 return titles;
	}
	/**
	 * Titles follow getOptionList's order behind a leading "" entry; options with no label in the
	 * current language are skipped, so positions need not line up with the option list. Only the
	 * "" entry is returned whenever "HSEQEditor" is empty, even for columns that getOptionList
	 * reads from "HSEQVariousEditor".
	 */
	public static List getTitleList(
			String column,
			SharedPreferencesHelper helper, String kind){
		List tl = new ArrayList();
		tl.add("");
		 String value = helper.getValue("HSEQEditor");
		 if(value == null || value.length() == 0){
			 return tl; 
		 }

		 String language = getDBLanguage( helper.getValue(SharedPreferencesHelper.LANGUAGE));
		 List parents = getOptionList(column, helper, kind);
		 for (int i = 0; i < parents.size(); i++) {
			HSEQOption child = (HSEQOption)parents.get(i);
			if(child.getLabels() != null){
				for (int j = 0; j < child.getLabels().size(); j++) {
					HSEQLabel label = (HSEQLabel)child.getLabels().get(j);
					if(label.getLanguage().equals(language)){
						tl.add(label.getValue());
						break;
					}
				}
			}
		}
		 return tl;
	}
	
	public static List getTitleList(
			String column,
			SharedPreferencesHelper helper){
		return getTitleList(column, helper, "-99");
	}
	
	/**
	 * id must not be null. Returns "" when column or helper is null, no option has this id, or the
	 * matching option has no labels; otherwise getLanguageLabelByLabels picks the text.
	 */
	public static String getValueByDbId(String column, String id, SharedPreferencesHelper helper){
		if(column != null && helper != null){
			List parents = getOptionList(column, helper);
			HSEQOption child;
			for (int i = 0; i < parents.size(); i++) {
				child = (HSEQOption)parents.get(i);
				if(id.equals(child.getId())){
					if(child.getLabels() != null){
						return  getLanguageLabelByLabels(helper, child.getLabels()).getValue();
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * labels must not be empty. A single label is returned whatever its language; with several,
	 * the one in the current language wins and the first is the fallback.
	 */
	public static HSEQLabel getLanguageLabelByLabels(SharedPreferencesHelper helper, List<HSEQLabel> labels){
		if(labels.size() == 1){
			return labels.get(0);
		}
		String language = getDBLanguage( helper.getValue(SharedPreferencesHelper.LANGUAGE));
		for (int i = 0; i < labels.size(); i++) {
			HSEQLabel label = labels.get(i);
			if(label.getLanguage().equals(language)){
				return label;
			}
		}

		return labels.get(0);// default to first one
	}
	
	public static String getDBLanguage(String language){
		// A missing language falls back to AppConfiguration.DEFAULT_LANG, which then goes through
		// the same mapping.
		if (language == null || language.length() == 0) {

			language = AppConfiguration.DEFAULT_LANG;

		}
		
		// Short codes map to locale tags, e.g. "da" to "da_DK"; four Swedish spellings all give
		// "sv_SE", and an unlisted value such as "fr" is returned unchanged.
		if(language.equals("en")){
			language = "en_US";
		}else if(language.equals("no")){
			language = "nb_NO";
		}else if(language.equals("da")){
			language = "da_DK";
		}else if(language.equals("se") || language.equals("sv") || language.equals("sv-SE") || language.equals("sv_SE")){
			language = "sv_SE";
		}else if(language.equals("nl")){
			language = "nl";
		}else if(language.equals("pl")){
			language = "pl_PL";
		}else if(language.equals("pt")){
			language = "pt_BR";
		}else if(language.equals("fo")){
			language = "fo_FO";
		}

		return language;
	}
}
