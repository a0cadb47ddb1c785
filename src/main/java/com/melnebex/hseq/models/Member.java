/*
 * Carries one user's profile and settings as a serializable bean, with every value held as a
 * String behind a plain getter and setter. No method parses, checks or relates the fields to each
 * other. Each field stays null until its setter runs, and callers convert values themselves.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

public class Member implements Serializable {
	/**
	 * Java serialization rejects data written with a different value, so changing this breaks
	 * reading members serialized earlier.
	 */
	private static final long serialVersionUID = 1L;
	private String first_name;
	private String last_name;
	private String region;
	private String t5;
	private String t12;
	private String email;
	private String ugroup;
	private String default_module;
	private String day_format;
	private String header_modules;
	private String app_send_type;
	private String full_name;
	private String ui_logo;
	private String host_info;
	private String splash;
	private String ia_editor;
	private String controlled_documents;
	/**
	 * This field is independent of controlled_documents, and nothing here keeps the two in step.
	 */
	private String controlled_documents2;
	private String ia_category;
	private String check_construction_site;
	
	public String getCheck_construction_site() {
		return check_construction_site;
	}
	public void setCheck_construction_site(String check_construction_site) {
		this.check_construction_site = check_construction_site;
	}
	public String getIa_category() {
		return ia_category;
	}
	public void setIa_category(String ia_category) {
		this.ia_category = ia_category;
	}
	public String getControlled_documents() {
		return controlled_documents;
	}
	public void setControlled_documents(String controlled_documents) {
		this.controlled_documents = controlled_documents;
	}
	public String getControlled_documents2() {
		return controlled_documents2;
	}
	public void setControlled_documents2(String controlled_documents2) {
		this.controlled_documents2 = controlled_documents2;
	}
	public String getUi_logo() {
		return ui_logo;
	}
	public void setUi_logo(String ui_logo) {
		this.ui_logo = ui_logo;
	}
	public String getFull_name() {
		return full_name;
	}
	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}
	public String getHost_info() {
		return host_info;
	}
	public void setHost_info(String host_info) {
		this.host_info = host_info;
	}
	public String getSplash() {
		return splash;
	}
	public void setSplash(String splash) {
		this.splash = splash;
	}
	public String getApp_send_type() {
		return app_send_type;
	}
	public void setApp_send_type(String app_send_type) {
		this.app_send_type = app_send_type;
	}
	public String getHeader_modules() {
		return header_modules;
	}
	public void setHeader_modules(String header_modules) {
		this.header_modules = header_modules;
	}
	public String getDay_format() {
		return day_format;
	}
	public void setDay_format(String day_format) {
		this.day_format = day_format;
	}
	public String getIa_editor() {
		return ia_editor;
	}
	public void setIa_editor(String ia_editor) {
		this.ia_editor = ia_editor;
	}
	public String getDefault_module() {
		return default_module;
	}
	public void setDefault_module(String default_module) {
		this.default_module = default_module;
	}
	public String getFirst_name() {
		return first_name;
	}
	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}
	public String getLast_name() {
		return last_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String getT5() {
		return t5;
	}
	public void setT5(String t5) {
		this.t5 = t5;
	}
	public String getT12() {
		return t12;
	}
	public void setT12(String t12) {
		this.t12 = t12;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getUgroup() {
		return ugroup;
	}
	public void setUgroup(String ugroup) {
		this.ugroup = ugroup;
	}
 

}
