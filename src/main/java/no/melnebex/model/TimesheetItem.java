/*
 * Stores one timesheet entry as an ORMDroid entity, with public fields for the persisted columns,
 * and is Serializable so an item can be passed whole. init fills a new entry with defaults: the
 * current date, plus start and end times taken from the previous entry on the same day or from
 * preference settings. isCompleted decides whether every required value is present. The recap
 * methods turn the stored hour and minute pairs into minute totals for Utils to format.
 * getTimeTypes fetches time type titles through TimesheetUtils, choosing the kind filter from
 * typeOfWork.
 */
package no.melnebex.model;

import android.content.Context;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import no.melnebex.editor.TimesheetUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

public class TimesheetItem extends Entity implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@Column(primaryKey=true)
	public int id;
	
	
	@Column(name="indexOfTimesheet")
	public int indexOfTimesheet;
	
	/**
	 * Epoch milliseconds held as a string: init writes it with Long.toString, and it is read back
	 * with Long.parseLong.
	 */
	public String date;
	public Integer dateDayOfWeek; //integer e.g. 1 would be Sunday etc (Calendar.DAY_OF_WEEK)
	/**
	 * Start and end count minutes of the day, the scale of the 1425 comparison in init; Utils
	 * formats them as clock strings.
	 */
	public Integer startingTime;
	public Integer endingTime;
	
	/**
	 * Hours and minutes are kept as separate pairs; the recap methods unbox them, so the pairs
	 * they read must be set before those methods are called.
	 */
	public Integer normalWorkingHours;
	public Integer normalWorkingMinutes;
	public Integer overtime50WorkingHours;
	public Integer overtime50lWorkingMinutes;
	public Integer overtime100WorkingHours;
	public Integer overtime100WorkingMinutes;
	
	/**
	 * 0 fails isCompleted, 2 also requires customer and project, and 3 selects the "-101" time
	 * types in getTimeTypes.
	 */
	public int typeOfWork;
	public String customer;
	public String project;
	public int shouldBeInvoiced;
	public float materialCosts;
	public int driving;
	public String comments;
	
	public String otherDetails;
	
	public String extra1;
	
	public String extra2;
	
	public int hoursSet;

	/**
	 * Left at 0, the item never passes isCompleted, so a fresh item stays incomplete until this is
	 * set.
	 */
	public int deductLunch = 0;

	/**
	 * Left at 0, this also fails isCompleted.
	 */
	public int timeType = 0;

	/**
	 * Requires a non-blank date, both times, and non-zero typeOfWork, timeType and deductLunch;
	 * typeOfWork 2 also needs a non-blank customer and project. The later checks can only turn the
	 * result false, so their order does not matter.
	 */
	public boolean isCompleted() {
		boolean success = true;

		success = date != null && date.trim().length() > 0
                && startingTime != null
                && typeOfWork != 0
                && endingTime != null
                && timeType != 0;

		if(typeOfWork == 2
                && ((customer==null || customer.trim().length()==0) || (project==null || project.trim().length()==0))) {
			success = false;
		}

        if(deductLunch == 0) {
            success = false;
        }

		return success;

	}

	/**
	 * Only the last item of timesheet_items is consulted, and its date must be a string that
	 * Long.parseLong accepts. The date is taken from the current clock, not from the date
	 * argument.
	 */
	public void init(int indexOfTimesheet,
			   String date,
			   Context context,
			   List<TimesheetItem> timesheet_items){
		this.indexOfTimesheet = indexOfTimesheet;
		this.date = Long.toString((new Date()).getTime());
		
		Calendar cal = Calendar.getInstance();
	    cal.setTime(new Date());
	    
		this.dateDayOfWeek = cal.get(Calendar.DAY_OF_WEEK); //default
		this.customer = "";
		this.project = "";
		this.materialCosts=0.00f;
		this.comments = "";
		this.otherDetails="";
		
		SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(
				context);
		
		if(timesheet_items != null && timesheet_items.size() != 0){
			TimesheetItem pre_item = timesheet_items.get(timesheet_items.size() - 1);
			
			// Both dates go through Utils.formatDate, so the entries are compared by their
			// formatted day, not by exact time.
			String pre_date = Utils.formatDate(null, new Date(Long.parseLong(pre_item.getDate())));
			String date_item = Utils.formatDate(null, new Date(Long.parseLong(this.getDate())));
			
			if(pre_date.equals(date_item)){
				// 1425 minutes = 23:45
				if(pre_item.getEndingTime() >= 1425 ){
					this.startingTime = 0;
					this.endingTime = 0;
				}
				else{
					// The new entry continues where the previous one ended. E.g. with a previous
					// end of 600 and a SETTING11 value of 960, start is 600 and end is 960; had
					// the previous entry ended at 1000, start would be 1000 and end 0.
					this.startingTime = pre_item.getEndingTime();
					//check whether startingTime is smaller than breakTime
					int breakTime = sharedPreferencesHelper.getInt(SharedPreferencesHelper.SETTING11);
					if(this.startingTime < breakTime){
						//set this.endingTime as breakTime
						this.endingTime = sharedPreferencesHelper.getInt(SharedPreferencesHelper.SETTING11);
					}
					else{
						this.endingTime = 0;
					}
				}
			}
			else{
				// A new day, or a first entry, starts at the SETTING10 value and ends at the
				// SETTING11 value.
				this.startingTime = sharedPreferencesHelper.getInt(SharedPreferencesHelper.SETTING10);
				this.endingTime = sharedPreferencesHelper.getInt(SharedPreferencesHelper.SETTING11);
			}

		}
		else{
			this.startingTime = sharedPreferencesHelper.getInt(SharedPreferencesHelper.SETTING10);
			this.endingTime = sharedPreferencesHelper.getInt(SharedPreferencesHelper.SETTING11);
		}
		
		
	
	}
	

	public int getId(){
		return id;
	}

	public void setId(int id){
		this.id = id;
	}

	public int getIndexOfTimesheet(){
		return indexOfTimesheet;
	}

	public void setIndexOfTimesheet(int indexOfTimesheet){
		this.indexOfTimesheet = indexOfTimesheet;
	}

	public String getDate(){
		return date;
	}

	public void setDate(String date){
		this.date = date;
	}

	public Integer getDateDayOfWeek(){
		return dateDayOfWeek;
	}

	public void setDateDayOfWeek(Integer dateDayOfWeek){
		this.dateDayOfWeek = dateDayOfWeek;
	}

	public Integer getStartingTime(){
		return startingTime;
	}
	
	public String getStartingTimeString(){
		return Utils.getHoursAndMinutesStringClock(startingTime);
	}

	public void setStartingTime(Integer startingTime){
		this.startingTime = startingTime;
	}

	public int getTypeOfWork(){
		return typeOfWork;
	}

	public void setTypeOfWork(int typeOfWork){
		this.typeOfWork = typeOfWork;
	}

	public String getCustomer(){
		return customer;
	}

	public void setCustomer(String customer){
		this.customer = customer;
	}

	public String getProject(){
		return project;
	}

	public void setProject(String project){
		this.project = project;
	}

	public int getShouldBeInvoiced(){
		return shouldBeInvoiced;
	}

	public void setShouldBeInvoiced(int shouldBeInvoiced){
		this.shouldBeInvoiced = shouldBeInvoiced;
	}

	public float getMaterialCosts(){
		return materialCosts;
	}

	public void setMaterialCosts(float materialCosts){
		this.materialCosts = materialCosts;
	}

	public int getDriving(){
		return driving;
	}

	public void setDriving(int driving){
		this.driving = driving;
	}

	public String getComments(){
		return comments;
	}

	public void setComments(String comments){
		this.comments = comments;
	}

	public Integer getEndingTime(){
		return endingTime;
	}

	public String getEndingTimeString(){
		return Utils.getHoursAndMinutesStringClock(endingTime);
	}
	
	public void setEndingTime(Integer endingTime){
		this.endingTime = endingTime;
	}

	public Integer getNormalWorkingHours(){
		return normalWorkingHours;
	}

	public void setNormalWorkingHours(int normalWorkingHours){
		this.normalWorkingHours = normalWorkingHours;
	}

	public Integer getNormalWorkingMinutes(){
		return normalWorkingMinutes;
	}

	public void setNormalWorkingMinutes(int normalWorkingMinutes){
		this.normalWorkingMinutes = normalWorkingMinutes;
	}

	public Integer getOvertime50WorkingHours(){
		return overtime50WorkingHours;
	}

	public void setOvertime50WorkingHours(int overtime50WorkingHours){
		this.overtime50WorkingHours = overtime50WorkingHours;
	}

	public Integer getOvertime50lWorkingMinutes(){
		return overtime50lWorkingMinutes;
	}

	public void setOvertime50lWorkingMinutes(int overtime50lWorkingMinutes){
		this.overtime50lWorkingMinutes = overtime50lWorkingMinutes;
	}

	public Integer getOvertime100WorkingHours(){
		return overtime100WorkingHours;
	}

	public void setOvertime100WorkingHours(int overtime100WorkingHours){
		this.overtime100WorkingHours = overtime100WorkingHours;
	}

	public Integer getOvertime100WorkingMinutes(){
		return overtime100WorkingMinutes;
	}

	public void setOvertime100WorkingMinutes(int overtime100WorkingMinutes){
		this.overtime100WorkingMinutes = overtime100WorkingMinutes;
	}

	public String getOtherDetails() {
		return otherDetails;
	}

	public void setOtherDetails(String otherDetails) {
		this.otherDetails = otherDetails;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public int getHoursSet() {
		return hoursSet;
	}

	public void setHoursSet(int hoursSet) {
		this.hoursSet = hoursSet;
	}

	/**
	 * Shows id and index, e.g. "5 - 2".
	 */
	public String toString(){
		return this.id+" - "+this.indexOfTimesheet;
	}
	
	/**
	 * Each pair becomes total minutes, e.g. 7 hours and 30 minutes give 450, before
	 * Utils.getHoursString formats it; the three results are joined with " / ".
	 */
	public String getHoursRecap(){
		int nw = normalWorkingHours * 60 + normalWorkingMinutes;
		int ow50 = overtime50WorkingHours * 60 + overtime50lWorkingMinutes;
		int ow100 = overtime100WorkingHours * 60 + overtime100WorkingMinutes ;

		return Utils.getHoursString(nw)+" / "+
                Utils.getHoursString(ow50)+" / "+
                Utils.getHoursString(ow100);
	}

	public String getNormalHoursRecap(){

		int nw = normalWorkingHours * 60 + normalWorkingMinutes;

		return Utils.getHoursString(nw);
	}

	public String getOvertime50HoursRecap(){
		int ow50 = overtime50WorkingHours * 60 + overtime50lWorkingMinutes;


		return Utils.getHoursString(ow50);
	}


	public String getOvertime100HoursRecap(){

		int ow100 = overtime100WorkingHours * 60 + overtime100WorkingMinutes ;

		return Utils.getHoursString(ow100);
	}

	public int getDeductLunch() {
		return deductLunch;
	}

	public void setDeductLunch(int deductLunch) {
		this.deductLunch = deductLunch;
	}

	public int getTimeType() {
		return timeType;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}

	/**
	 * typeOfWork 3 keeps time types whose kind is set but not 1, 2 or 3; any other typeOfWork
	 * keeps kinds 1, 2 and 3. The returned list starts with a "" entry.
	 */
	public List<String> getTimeTypes(Context context) {
		SharedPreferencesHelper helper = new SharedPreferencesHelper(context);
		if(typeOfWork == 3) {
			return TimesheetUtils.getTitleList("time_type", helper, "-101" );
		} else {
			return TimesheetUtils.getTitleList("time_type", helper, "-100" );

		}
	}

	
	
	
	
}
