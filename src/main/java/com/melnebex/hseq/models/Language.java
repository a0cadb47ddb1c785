/*
 * Holds a language record as a serializable bean of string fields, and adds two static helpers.
 * The first turns a stored locale tag such as nb_NO into the short app key no. The second turns an
 * app key into a display name. A key from the first can be passed to the second.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

import no.melnebex.utils.AppConfiguration;

public class Language implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
    private String name;
    private String language;
    private String is_default;
    private String sn;
    
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getIs_default() {
		return is_default;
	}
	public void setIs_default(String is_default) {
		this.is_default = is_default;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	
	/**
	 * A null or empty tag is replaced by AppConfiguration.DEFAULT_LANG and then mapped in the same
	 * way. Unknown tags pass through unchanged, so "de_DE" stays "de_DE", and
	 * getAPPLanguageNameByKey then returns it unchanged as well.
	 */
	public static String getAPPLanguageKeyByDBKey(String lang) {
	 
		if (lang == null || lang.length() == 0)
			lang = AppConfiguration.DEFAULT_LANG;
		
		if (lang.equals("en_US")) 		return "en";
		if (lang.equals("nb_NO")) 		return "no";
		if (lang.equals("da_DK")) 		return "da";
		if (lang.equals("pt_BR")) 		return "pt";
		if (lang.equals("sv_SE")) 		return "sv";
		if (lang.equals("pl_PL")) 		return "pl";
		if (lang.equals("fo_FO")) 		return "fo";
		
		return lang;
	}
	
	/**
	 * A null or empty key gives "English", and any key not listed is returned as it is.
	 */
	public static String getAPPLanguageNameByKey(String key) {
		if (key == null || key.length() == 0) return "English";
		if (key.equals("en")) 		return "English";
		if (key.equals("no")) 		return "Norsk";
		if (key.equals("da")) 		return "Danish";
		if (key.equals("pt")) 		return "Português";
		if (key.equals("sv")) 		return "Svenska";
		if (key.equals("pl")) 		return "Polski";
		if (key.equals("es")) 		return "Español";
		if (key.equals("ru")) 		return "Россия";
		if (key.equals("nl")) 		return "Nederlands";
		if (key.equals("fr")) 		return "Français";
		if (key.equals("fi")) 		return "Suomalainen";
		if (key.equals("de")) 		return "Deutsch";
		if (key.equals("th")) 		return "ไทย";
		if (key.equals("fo")) 		return "Faroese";
		return key;
	}

}
