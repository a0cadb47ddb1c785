/*
 * Holds one checklist item as an ormdroid entity keyed by id, and stores its answer as an integer
 * code in checkpoint. The two completion checks treat headline items as always done. The remaining
 * methods turn the code into the words written to storage or into labels for the screen. Codes 1
 * to 4 map to yes, no, na and yesno, while 0 counts as unfinished and maps to an empty string.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import com.melnebex.hseq.editor.model.IACheckpointType;
import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

import no.melnebex.hseq.fairwind.R;

public class Checkpoint extends Entity implements Serializable {
	private static final long serialVersionUID = 1L;

	public String getDbId() {
		return dbId;
	}

	@Column(primaryKey=true) public int id;
	public int ai_id;
	public int sort;
	public String title;
	/**
	 * Starts at 0, the code every method here treats as unanswered. It must stay non-null, because
	 * the comparisons and the switches unbox it.
	 */
	public Integer checkpoint = 0;
	public String imagePath;
	public String desc;
	public String comment;
	public String dbId;
	
	public int cpIndex;
	public String tooltip;	
	/**
	 * isV2Finished reads attr1 as "0" or "1", and isHeader reads kind, where "Headline" marks a
	 * header row.
	 */
	public String attr1, attr2, attr3, attr4, kind;
	

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAi_id() {
		return ai_id;
	}

	public void setAi_id(int ai_id) {
		this.ai_id = ai_id;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getCheckpoint() {
		return checkpoint;
	}

	public void setCheckpoint(Integer checkpoint) {
		this.checkpoint = checkpoint;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getCpIndex() {
		return cpIndex;
	}

	public void setCpIndex(int cpIndex) {
		this.cpIndex = cpIndex;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getAttr1() {
		return attr1;
	}

	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}
	public String getAttr2() {
		return attr2;
	}

	public void setAttr2(String attr2) {
		this.attr2 = attr2;
	}	
	public String getAttr3() {
		return attr3;
	}

	public void setAttr3(String attr3) {
		this.attr3 = attr3;
	}
	public String getAttr4() {
		return attr4;
	}

	public void setAttr4(String attr4) {
		this.attr4 = attr4;
	}
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	/**
	 * An item is done once any positive code is set, or at once if it is a header.
	 */
	public boolean isFinished(){
		if(checkpoint>0 || isHeader())return true;
		return false;

	}
	
	/**
	 * Done if the item is a header, if attr1 is "0" whatever the answer, or if attr1 is "1" and
	 * checkpoint > 0. For example, attr1 "1" with checkpoint 0 gives false, and a null or other
	 * attr1 gives false unless the item is a header.
	 */
	public boolean isV2Finished(){
		if( isHeader() || (getAttr1() != null &&  getAttr1().equals("0"))  || (getAttr1() != null &&  getAttr1().equals("1") && checkpoint>0) )return true;
		return false;
	}

	/**
	 * Maps the code to the stored word, so 3 gives "na", and 0 or any unknown code such as 5 gives
	 * "".
	 */
	public String getCheckpointDBValue()
	{
		String value = "";
		switch (checkpoint) {
		 
		case 1:
			value = "yes";
			break;

		case 2:
			value = "no";
			break;

		case 3:
			value = "na";
			break;
		
		case 4:
			value = "yesno";
			break;	

		default:
			break;
		}
		return value;
	}

	/**
	 * The argument shadows the attr1 field, and only the argument is checked. With "number" the
	 * raw code comes back as digits, so 7 gives "7" and 0 gives "0". Any other argument falls
	 * through to the same word mapping as the no-argument overload.
	 */
	public String getCheckpointDBValue(String attr1)
	{

		if(attr1!=null && attr1.equals("number"))
			return checkpoint+"";
		String value = "";
		switch (checkpoint) {

		case 1:
			value = "yes";
			break;

		case 2:
			value = "no";
			break;

		case 3:
			value = "na";
			break;

		case 4:
			value = "yesno";
			break;

		default:
			break;
		}
		return value;
	}
	/**
	 * For type "number", 0 gives "" and 12 gives "12". For "yesno", codes 1, 2 and 3 give the
	 * localized labels from the Context resources, with the No label taken from another package's
	 * R class, and code 4 or anything else gives "". Any other type value gives "".
	 */
	public String getCheckpointAPPString(IACheckpointType type, Context c)
	{
		if(type.getValue().equals("number")){ 
			if(checkpoint.intValue() ==0) return "";
			return  checkpoint+"";
		}

		if(type.getValue().equals("yesno")){
			if(checkpoint.intValue() ==1)
				return c.getResources().getString(R.string.Yes);
			else if(checkpoint.intValue() ==2)
				return c.getResources().getString(no.melnebex.mellorautils.R.string.No);
			else if(checkpoint.intValue() ==3)
				return c.getResources().getString(R.string.NA);
			else return "";
		}
		return "";

	}
	
	/**
	 * Header detection is a case-sensitive match on kind, and a null kind means it is not a
	 * header.
	 */
	public boolean isHeader(){
		if(kind!=null && kind.equals("Headline")) return true; 
		return false;
	}
}
