/*
 * Keeps one event as an ActiveAndroid row in the events table, with title and body text stored as
 * JSON objects that map a language key to text. fromJSON turns a JSON object into an Event. It
 * reuses the row with the same eventId and overwrites it only when the incoming modifyDate is
 * newer. It never calls save, so the caller must persist the result. getTitle and getContent pick
 * the text for a language and fall back to any non-empty translation.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "events")
public class Event extends Model {
	
	@Column(name = "eventId")
	public String eventId;
	/**
	 * JSON text such as {"en":"Hi","no":"Hei"}, copied by fromJSON from the titleMap and
	 * contentMap objects.
	 */
	@Column(name = "title_map")
	public String titleMap;
	@Column(name = "content_map")
	public String contentMap;
	@Column(name = "creationDate")
	public Date creationDate;
	@Column(name = "modifyDate")
	public Date modifyDate;
	@Column(name = "startDate")
	public Date startDate;
	@Column(name = "endDate")
	public Date endDate;
	@Column(name = "photoThumb")
	public String photoThumb;
	@Column(name = "photoDevice")
	public String photoDevice;
	@Column(name = "photoOriginal")
	public String photoOriginal;
	@Column(name = "photogalleryId")
	public String photogalleryId;
	@Column(name = "videogalleryId")
	public String videogalleryId;
	@Column(name = "sent")
	public int sent;
	@Column(name = "read")
	public int read;

	// Make sure to have a default constructor for every ActiveAndroid model
	public Event() {
		super();
	}

	/**
	 * Parses titleMap again on every call, and expects it to hold a JSON object. It returns the
	 * entry for lang when that entry is non-empty. Otherwise it returns the first non-empty value
	 * in HashMap iteration order, which is undefined, and otherwise "". For example,
	 * {"en":"","no":"Hei"} with lang "en" gives "Hei".
	 */
	public String getTitle(final String lang) {
		Type typeOfT = new TypeToken<HashMap<String, String>>(){}.getType();
		HashMap<String, String> tmp =  new Gson().fromJson(this.titleMap, typeOfT);
		
		if (tmp.containsKey(lang) && tmp.get(lang) != null && tmp.get(lang).length() > 0) {
			return tmp.get(lang);
		} 
		
		for (final String s : tmp.keySet()) {
			if (tmp.get(s) != null && tmp.get(s).length() > 0) {
				return tmp.get(s);
			}
		}
		
		return "";
	}
	
	/**
	 * Same lookup and fallback rules as getTitle, applied to contentMap.
	 */
	public String getContent(final String lang) {
		Type typeOfT = new TypeToken<HashMap<String, String>>(){}.getType();
		HashMap<String, String> tmp =  new Gson().fromJson(this.contentMap, typeOfT);
		
		if (tmp.containsKey(lang) && tmp.get(lang) != null && tmp.get(lang).length() > 0) {
			return tmp.get(lang);
		} 
		
		for (final String s : tmp.keySet()) {
			if (tmp.get(s) != null && tmp.get(s).length() > 0) {
				return tmp.get(s);
			}
		}
		
		return "";
	}
	
	public static Event fromJSON(final JSONObject o) {
		try {
			final String eventId = o.getString("id");
			// Finding an existing row by eventId lets a re-sent event update that row instead of
			// creating a duplicate.
			Event e = new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
			
			if (e == null) {
				e = new Event();
			} 
			
			// Timestamps are epoch milliseconds, and only a strictly newer value wins. With 1000
			// stored and 1000 incoming, nothing is assigned and the stored object is returned
			// unchanged.
			final Date modifyDate = new Date(o.getLong("modifyDate"));
			
			if (e.modifyDate == null || modifyDate.compareTo(e.modifyDate) > 0) {
				e.eventId = eventId;
				e.titleMap = o.optJSONObject("titleMap").toString();
				e.contentMap = o.optJSONObject("contentMap").toString();
				e.creationDate = new Date(o.getLong("creationDate"));
				e.modifyDate = modifyDate;
				e.startDate = new Date(o.getLong("startDate"));
				e.endDate = new Date(o.getLong("endDate"));
				
				final JSONObject p = o.optJSONObject("photo");
				// A photo URL is set only when its nested object is present, so missing sizes keep
				// the values the row already had.
				if (p != null) {
					final JSONObject thumb = p.optJSONObject("thumbnailFile");
					
					if (thumb != null) {
						e.photoThumb = thumb.getString("url");
					}
					
					final JSONObject device = p.optJSONObject("deviceFile");
					if (device != null) {
						e.photoDevice = device.getString("url");
					}
					
					final JSONObject original = p.optJSONObject("originalFile");
					if (original != null) {
						e.photoOriginal = original.getString("url");
					}
				}
				
				e.photogalleryId = o.getString("photoGalleryId");
				e.videogalleryId = o.getString("videoGalleryId");
			}

		
			return e;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
