/*
 * Runs a form for a quick report that has up to three attached images. onCreate restores or
 * creates the Report, fills the image slots and builds the field views through the base class's
 * setFieldsUI. Each image slot has a working file and a "YES" flag in shared preferences, both
 * keyed by the form index. saveReport reads those flags to copy images into files named after the
 * report id, and it serialises the field items to JSON. Sending runs on a background thread
 * (LoadThread for the server, LoadOfflineThread for local-only saving), and mHandler then finishes
 * on the main thread. The main-thread step marks the report and either closes the screen or opens
 * a mail chooser with the generated PDF and optional XML. Because imageIndex and index are shared
 * state, every image action must set imageIndex before any file name is computed.
 */
package com.melnebex.hseq.reports;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.EditorReportActivity;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Quick report form with up to three images. The report is saved locally as
 * JSON and can be sent to the database and/or by e-mail with a PDF attached.
 */
public class QuickReportActivity extends EditorReportActivity{
	
	/**
	 * Add buttons and image views for slots 1 to 3. The code hides the add button of a filled slot
	 * and shows the add button of the next slot, so images fill in order 1, 2, 3.
	 */
	private ImageButton imageButton1;
	private ImageButton imageButton2;
	private ImageButton imageButton3;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private Button clearButton;
	private Button sendButton;
	
	/** The image width of the three image-buttons.
	 */
	private int imageWidth;
	
	/** Integer of image Id, is 1, 2, 3, which corresponding three 
	 * add-image buttons.
	 */
	private int imageIndex = 1;
	
	/**
	 * Padding in PDF points for most table cells in generaterPDF, including the logo cell.
	 */
	private static int CELL_PADDING_WIDTH = 9;
	
    /**
     * Kept so that onActivityResult can scroll back to the saved position after a large-text edit.
     */
    private ScrollView scrollView;
	
	private TextView tv_title;
	
	
	/**
	 * Parent layout for the field views that the base class generates from reportItemList.
	 */
	private LinearLayout ll_container;
	/**
	 * Field definitions together with their values. saveReport serialises this list to JSON, and
	 * the signature request codes hold an offset into its positions.
	 */
	private List<ReportItem> reportItemList = new ArrayList<ReportItem>();
	
	private LinearLayout ll_bottom_buttons;
	
	/**
	 * Title shown in the header. It is also used in the mail body, in the XML Type element and in
	 * the PDF and XML file names built by getFileName.
	 */
	private String reportTitle;
	
	/**
	 * Form index, taken from the intent or from the stored report. It keys the slot flags and the
	 * working image names, chooses the fallback title and chooses the PDF wording at table4.
	 */
	private int index;
	/**
	 * Progress dialog that is open during a background send. mHandler dismisses it after it
	 * handles any result code.
	 */
	private AlertDialog mProgressDialog;
	
	/**
	 * Request codes for the image actions and the mail chooser. onActivityResult handles them
	 * alongside the signature and large-text ranges.
	 */
	private final int CAPTURE_IMAGE = 1;
	private final int SELECT_IMAGE = 2;
	private final int EDIT_PHOTO = 6;
	private final int REQ_CODE_EMAIL = 20;
	
	/**
	 * True when at least one slot holds an image. saveReport recomputes it, and getData uploads
	 * images only when it is set.
	 */
	private boolean haveImage = false;
	/**
	 * Highest filled slot, from 0 to 3. saveReport sets it, and generaterPDF uses it to choose the
	 * page count.
	 */
	private int imageNumber = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(no.melnebex.hseq.fairwind.R.layout.activity_quickreport);
		
		
		
		setTopColor();
		// Back closes the screen without saving.
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
		
		//count the width of image buttons
		//(screen width/3) - margins
		imageWidth = (getResources().getDisplayMetrics().widthPixels/3) - 30;
		
		//add language judgement
		sph = new SharedPreferencesHelper(QuickReportActivity.this);
		// The stored language is applied before any string resource is read, so the titles and
		// labels below appear in that language.
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if(language != null && language.length() >= 1 ) {
			LanguageUtil.setDefaultLocale(this, language);
		}
		
		// The caller must pass either a "report" or an "index" extra. An existing report is marked
		// non-transient and supplies its own form index.
		if(getIntent().getExtras().get("report") != null) {
			report = (Report) getIntent().getExtras().get("report");
			report.setTransient(false);
			index = report.getIndexOfReport();
		} else {
			index = (Integer) getIntent().getExtras().get("index");
		}
		
		// A new report starts in the "qr" module.
		if(report == null) {
			report = new Report();
			report.setModule("qr");
		}
		
		
		// Images handed over by the caller, separated by "###".
		if(getIntent().getExtras().get("images") != null) {
			// An id of -1 marks a report that came with handed-over images. Because of it, the
			// restore branch below is skipped, and clearReport is not called, so the slot flags
			// set for these images survive.
			report.setId(-1);
			// Stripping the files path and the extension leaves bare names, which later code turns
			// back into files path + name + ".jpg".
			String images = (String) getIntent().getExtras().get("images");
			images = images.replaceAll(CommonUtil.getFilesPath(this), "");
			images = images.replaceAll(".jpg", "");
			images = images.replaceAll("$$$", "");
			String[] temps = images.split("###");
			// At most three names are used; further names are ignored.
			if(temps.length > 0) {
				report.setImagePath1(temps[0]);
			}
			if(temps.length > 1) {
				report.setImagePath2(temps[1]);
			}
			if(temps.length > 2) {
				report.setImagePath3(temps[2]);
			}
		}
		// A project id stored here makes postString send the "ia" module and this id as the module
		// report id.
		if (getIntent().hasExtra("ia_id")) {
			report.setProjectName(getIntent().getStringExtra("ia_id"));
		}
		
		// Editor configuration for this index. Later code uses it for localized labels and for
		// mapping option labels to option ids.
		editorMap = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), index);
		
		tv_title = (TextView) findViewById(no.melnebex.mellorautils.R.id.formName);
		// A title from the editor configuration wins. Otherwise indexes 1 to 6 fall back to string
		// resources, and any other index keeps the layout's text; in both cases reportTitle is
		// read back from the view.
		reportTitle = HSEQEditorUtils.getReportTitleByIndex(this, index);
	    if (StringUtils.isEmpty(reportTitle)) {
	    	switch (index) { 
			case 1:
				tv_title.setText(R.string.form1name);
				break;
			case 2:
				tv_title.setText(R.string.form2name);
				break;
			case 3:
				tv_title.setText(R.string.form3name);
				break;
			case 4:
				tv_title.setText(R.string.form4name);
				break;
			case 5:
				tv_title.setText(R.string.form5name);
				break;
			case 6:
				tv_title.setText(R.string.form6name);
				break;
			}
	    	reportTitle = tv_title.getText().toString();
	    	
	    } else {
	    	tv_title.setText(reportTitle);
	    }
	    
		// The activity itself is the click listener for all six image views and buttons, and
		// onClick dispatches on the view id.
		imageButton1 = (ImageButton) findViewById(R.id.ImageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.ImageButton2);
		imageButton3 = (ImageButton) findViewById(R.id.ImageButton3);
		
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		imageButton3.setOnClickListener(this);
		
		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);
		
		//reset layout parameters for image views.
		FrameLayout.LayoutParams ivParam1 = new FrameLayout.LayoutParams(imageWidth, imageWidth);
		// Each image view becomes a square of imageWidth. For example, a screen 1080 pixels wide
		// gives 1080/3 - 30 = 330 pixels.
		imageView1.setLayoutParams(ivParam1);
		FrameLayout.LayoutParams ivParam2 = new FrameLayout.LayoutParams(imageWidth, imageWidth);
		imageView2.setLayoutParams(ivParam2);
		FrameLayout.LayoutParams ivParam3 = new FrameLayout.LayoutParams(imageWidth, imageWidth);
		imageView3.setLayoutParams(ivParam3);
		
		clearButton = (Button) findViewById(R.id.buttonClear);
		// Clearing asks for confirmation first. The Yes action sits on the negative button, and
		// that action runs clearReport.
		clearButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				new AlertDialog.Builder(QuickReportActivity.this)
				.setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)
	            .setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog,
	                        int whichButton) {
	                	clearReport();
	                }
	            })
	             .setPositiveButton(no.melnebex.mellorautils.R.string.No, new DialogInterface.OnClickListener() {

                 public void onClick(DialogInterface dialog,
                         int whichButton) {
                 }
             })
	            .show();
			}

		});
		
		ll_bottom_buttons = (LinearLayout)findViewById(R.id.ll_bottom_buttons);
		// The bottom bar and the send button take the configured main colour.
		ll_bottom_buttons.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
		
	    Button saveButton = (Button) findViewById(R.id.buttonSave);
	    saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// saveReport serialises reportItemList as it stands at that moment, so
				// saveItems(false) runs before it.
				saveItems(false);
				saveReport();
				
				Toast.makeText(QuickReportActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
				
			}
		});
	    
	    sendButton = (Button) findViewById(R.id.buttonSent);
	    sendButton.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
	    sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This listener only calls saveItems(true).
				saveItems(true);
				
				
			}
		});
	    
	    // Each filled slot shows its image, hides its own add button and shows the next slot's add
	    // button, so slots fill in order 1, 2, 3. imageNumber ends at the highest filled slot.
	    // The slot flags and working files are shared by every form of this index, so they are
	    // set again from this report's own images (a new form clears them below anyway).
	    sph.removeAll(index);
	    // imageIndex is set before saveBitmap because saveBitmap names the working file by the
	    // slot. If decoding fails, the view is still shown but the slot flag is not set.
	    if(report.getImagePath1() != null && report.getImagePath1().length() > 0) {
	    	imageView1.setVisibility(View.VISIBLE);
	        imageButton1.setVisibility(View.GONE);
	        imageButton2.setVisibility(View.VISIBLE);
	        haveImage = true;
			imageNumber = 1;
			
			String fileName = CommonUtil.getFilesPath(this) + report.getImagePath1() + ".jpg";
		     File imgFile1 = new  File(fileName);
		     try {
		    	 Bitmap myBitmap = BitmapFactory.decodeStream(imgFile1.toURL().openStream());
		    	
		    	 imageView1.setImageBitmap(myBitmap);
		    	 imageIndex = 1;
		    	 saveBitmap(myBitmap);
		    	 sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index,"YES");
		 	} catch (Exception e) {
		 			Log.d("getBitmap",e.getMessage());
		 	}
		    
	     }
	     // Slot 2 behaves like slot 1 and also reveals the add button of slot 3.
	     if(report.getImagePath2() != null && report.getImagePath2().length() > 0) {
	    	imageView2.setVisibility(View.VISIBLE);
	        imageButton2.setVisibility(View.GONE);
	        imageButton3.setVisibility(View.VISIBLE);
	        haveImage = true;
			imageNumber = 2;
			
			String fileName = CommonUtil.getFilesPath(this) + report.getImagePath2() + ".jpg";
		    File imgFile2 = new  File(fileName);
		    try {
		    	Bitmap myBitmap = BitmapFactory.decodeStream(imgFile2.toURL().openStream());
			    imageView2.setImageBitmap(myBitmap);
			    imageIndex = 2;
			    saveBitmap(myBitmap);
			    sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index,"YES");
			} catch (Exception e) {
			     Log.d("getBitmap",e.getMessage());
			}
		    
	     }
	     // Slot 3 is the last one, so there is no next add button to show.
	     if(report.getImagePath3() != null && report.getImagePath3().length() > 0) {
	    	imageView3.setVisibility(View.VISIBLE);
	        imageButton3.setVisibility(View.GONE);
	        haveImage = true;
			imageNumber = 3;
			
			String fileName = CommonUtil.getFilesPath(this) + report.getImagePath3() + ".jpg";
		    File imgFile3 = new  File(fileName);
		    try {
		    	Bitmap myBitmap = BitmapFactory.decodeStream(imgFile3.toURL().openStream());
		    	imageView3.setImageBitmap(myBitmap);
		    	imageIndex = 3;
		    	saveBitmap(myBitmap);
		    	sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index,"YES");
		    } catch (Exception e) {
		        Log.d("getBitmap",e.getMessage());
		    }
		     
	     }
	    		
		// The GDPR setting for this index; it shapes the default item list built below.
		gdprQRType = HSEQEditorUtils.getGDPR(this, index);
		
		// A stored report with JSON is restored item by item from the JSON array. Any JSON that is
		// not an array leaves the list empty.
		if(report.getId() >= 0 && !StringUtils.isEmpty(report.getJson())) {
			
			//restore data
			Gson restoreGson = new Gson();
			//	create JsonArray from jsonStr
			JsonElement jsonElement = new JsonParser().parse(report.getJson());
			if(jsonElement.isJsonArray()) {
				JsonArray jsonArray = jsonElement.getAsJsonArray();
				//loop the items
				for (int i=0; i<jsonArray.size(); i++) {
					// convert array item to ReportItem
					ReportItem temp = restoreGson.fromJson(jsonArray.get(i), ReportItem.class);
					reportItemList.add(temp);
				}
			}
			
		} else {
			// A new form gets the default items for this index, and the report records its state,
			// index and shown title as its type.
			reportItemList = DynamicReport.getReportItemListByIndex(this, index, gdprQRType);
			
			report.setInProgress();
			report.setIndexOfReport(index);
			report.setType(tv_title.getText().toString());
			// For a new form without handed-over images, clearReport resets the slots and flags
			// left from an earlier form of the same index.
			if(report.getId() != -1) {
				clearReport();
			}
		}	
		
		// The field views are built only after reportItemList is final.
		initContent();
			
		
		
		hideKeyboard();	
	}
	
	/**
	 * Binds the container and the scroll view, then hands them together with reportItemList to the
	 * base class's setFieldsUI.
	 */
	private void initContent(){
		ll_container = (LinearLayout) findViewById(R.id.ll_content);
		scrollView = (ScrollView)findViewById(R.id.scroll);
		super.setFieldsUI(scrollView, ll_container, reportItemList);
	}
	
	
	
	/**
	 * An add button in an empty slot starts addImage, and a tap on a shown image starts editImage.
	 * Both paths set imageIndex first because the dialogs and the later results read it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
          case R.id.ImageButton1:
        	  imageIndex = 1;
        	  addImage(false); break;
          case R.id.imageView1:
        	  imageIndex = 1;
        	  editImage(); break;
          case R.id.ImageButton2:
        	  imageIndex = 2;
        	  addImage(false); break;
          case R.id.imageView2:
        	  imageIndex = 2;
        	  editImage(); break;
          case R.id.ImageButton3:
        	  imageIndex = 3;
        	  addImage(false); break;
          case R.id.imageView3:
        	  imageIndex = 3;
        	  editImage(); break;
          default:
        	  break;
		}
	}
	
	private void editImage() {
		// getLastImageSlot returns the highest flagged slot, so only the last image offers
		// delete. Deleting from the end keeps the filled slots contiguous. Other slots go straight
		// to the change dialog.
		if(imageIndex == getLastImageSlot()) {
			// The last image offers three actions: delete, edit in PhotoEditor, or change the
			// source.
			new AlertDialog.Builder(this)
	        .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Deleting slot 3 shows its add button again.
	                	if(imageIndex == 3) {
			        		imageButton3.setVisibility(View.VISIBLE);
			        		
			        		imageView3.setImageBitmap(null);
			        		imageView3.setVisibility(View.GONE);
			        		
			        		// The flag is emptied and committed at once, so getLastImageSlot and
			        		// saveReport skip this slot from now on.
			        		sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index,"");
			        		sph.commit();
			        		
			        	} else if(imageIndex == 2) {
					    	// Deleting slot 2 also hides the add button of slot 3, so only the add
					    	// button of the first empty slot stays visible.
					    	imageButton2.setVisibility(View.VISIBLE);
					        imageButton3.setVisibility(View.GONE);
					        
					        imageView2.setImageBitmap(null);
					        imageView2.setVisibility(View.GONE);
					        
					        sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index,"");
					        sph.commit();
					        
					    } else if(imageIndex == 1) {
			               // Deleting slot 1 leaves only the add button of slot 1.
			               imageButton1.setVisibility(View.VISIBLE);
			        	   imageButton2.setVisibility(View.GONE);
			        	   
			        	   imageView1.setImageBitmap(null);
			               imageView1.setVisibility(View.GONE);
			               
			               sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index,"");
				           sph.commit();
			        	}
	                }
	            })
	        .setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// The report is saved before the editor opens. When the report id is above 0,
                	// the archived file is edited; otherwise the name is built from imageIndex and
                	// index, so slot 2 of form 3 gives files path + "23.jpg".
                	saveReport();
    				
    				String filePath = "";
    				if(report != null && report.getId() > 0) {
    					filePath = CommonUtil.getFilesPath(QuickReportActivity.this)+
    							(imageIndex == 1 ? report.getImagePath1() : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3())) + ".jpg";
    				} else {
    					filePath = CommonUtil.getFilesPath(QuickReportActivity.this)+ imageIndex+index+".jpg";
    				}
    				
                	Intent intent = new Intent(QuickReportActivity.this,PhotoEditor.class);
                    intent.putExtra("filepath",filePath);
                    startActivityForResult(intent, EDIT_PHOTO);
                }
            })
	        .setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Change reopens the source dialog in edit mode.
					addImage(true);
				}
			})
	        .show();
		} else {
			addImage(true);
		}
		
	}
	
	/**
	 * Returns the highest slot whose flag is non-empty, or 0 when none is set. With flags on slots
	 * 1 and 2, the result is 2.
	 */
	private int getLastImageSlot() {
		int result = 0;
		if(sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
			result = 3;
	    } else if(sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
	       result = 2;
	    } else if(sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
	       result = 1;
	    }		
		
	    return result;
	}
	
	/**
	 * Offers a gallery pick or a camera capture. Both report back through onActivityResult with
	 * the request codes above, and edit mode adds a PhotoEditor option.
	 */
	private void addImage(boolean isEdit) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.select_picture, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The gallery result carries the image Uri in its data, and onActivityResult
                // passes that Uri to pickedImage.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, SELECT_IMAGE);
            }
        });

        builder.setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The camera writes to a fixed Pic.jpg in FileUtils.getFileDir, which
                // onActivityResult reads back. Each capture therefore reuses the same file.
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                    File picDir = new File(FileUtils.getFileDir(QuickReportActivity.this));
                    File file = new File(picDir.getPath(), "Pic" + ".jpg");
                    if (!picDir.exists()) {
                        picDir.mkdirs();
                    }
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        }catch (IOException exception){
                            Log.d("", exception.getMessage());
                        }
                    }
                    FileUtils.startActionCapture(QuickReportActivity.this, file  , CAPTURE_IMAGE);
                } else {
                    // Without a camera, only a toast is shown, and the slot stays as it was.
                    Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
                }
            }
        });
        
        if(isEdit) {
        	builder.setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	saveReport();
    				
    				String filePath = "";
    				if(report != null && report.getId() > 0) {
    					filePath = CommonUtil.getFilesPath(QuickReportActivity.this)+
    							(imageIndex == 1 ? report.getImagePath1() : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3())) + ".jpg";
    				} else {
    					// Unsaved reports use the working file name. For example, slot 1 of form 4
    					// gives "hseq14.jpg", the same name that saveBitmap writes.
    					filePath = CommonUtil.getFilesPath(QuickReportActivity.this)+"hseq"+ imageIndex+index+".jpg";
    				}
    				
                
                    Intent intent = new Intent(QuickReportActivity.this,PhotoEditor.class);
                    intent.putExtra("filepath",filePath);
                    startActivityForResult(intent, EDIT_PHOTO);
                    
                }
            });
        }
        
        builder.show();
	}
	
	/** Sent the report to the database.
	 */
	@Override
	public void sendReportToHseqreports() {
		if(!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
			offline();
			return;
		}
		if(!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
			 new AlertDialog.Builder(this)
		       .setTitle(R.string.failToDatabase)
		       .setMessage(R.string.noInternet)
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    }
		            }).show();
		    return;
		}
		
		// The dialog text depends on whether the report goes to the database or only by mail.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog
				.setMessage(getString(AppConfiguration.SEND_TO_DB ? no.melnebex.mellorautils.R.string.sentingToDatabase : R.string.send));
		mProgressDialog.show();

		new Thread(new LoadThread()).start();
	}
	
	/**
	 * OK starts the offline save, and Cancel leaves the report as it is.
	 */
	private void offline() {
		new AlertDialog.Builder(this)
		.setTitle(no.melnebex.mellorautils.R.string.offline_upload_title)
		.setMessage(getResources().getString(no.melnebex.mellorautils.R.string.offline_upload_message))
		.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
		.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	loadOfflineProgress();
            }
        })
		.show();
	}
	
	/**
	 * Shows a progress dialog, then saves on a background thread.
	 */
	private void loadOfflineProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();

		new Thread(new LoadOfflineThread()).start();
	}

	// Message codes: 1 = sent, 0 = failed, 2 = saved offline.
	private class LoadThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				if(AppConfiguration.SEND_TO_DB)
					getData();
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Saves locally and, for mail sending, writes the PDF now, so the attachment exists when
	 * mHandler calls sentEmail.
	 */
	private class LoadOfflineThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				saveReport();
				
				if(getSendType() == SEND_TYPE_MAIL || getSendType() == SEND_TYPE_WEBMAIL) {
					generaterPDF();
				}
				
				msg.what = 2;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Handles the background results on the main thread. Code 1 marks the report sent with upload
	 * state 1, and code 2 records upload state 2. In both cases a mail send continues to sentEmail
	 * and any other send finishes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				
				report.setSent();
				report.setUpload(1);
				saveReport();
				
				if(getSendType() != SEND_TYPE_MAIL && getSendType() != SEND_TYPE_WEBMAIL) {
					AlertDialog.Builder builder = new AlertDialog.Builder(QuickReportActivity.this);
					builder.setTitle(R.string.successToDatabase)
						.setCancelable(false)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					sentEmail();
				}
				
			} else if (msg.what == 0) {
				// A failed send leaves the screen open so the user can retry.
				Toast.makeText(
						QuickReportActivity.this,
						"Commit failed, please retry!",
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 2) {
				
				report.setUpload(2);
				saveReport();
				
				if(getSendType() != SEND_TYPE_MAIL && getSendType() != SEND_TYPE_WEBMAIL) {
					finish();
				} else {
					sentEmail();
				}
				// After an offline save, the send type goes back to SEND_TYPE_WEB.
				setSendType(SEND_TYPE_WEB);

			}
			
			// The progress dialog closes for every result code.
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}
	};
		
		
	
	/**
	 * The report is saved first so that the image names carry its id and the archived files exist.
	 * The form is then posted, and the returned id is parsed as an integer; a non-numeric id
	 * throws, which makes LoadThread report failure.
	 */
	private void getData() throws Exception {
		
		saveReport();
		
		HttpsURLConnectionHelper httpsHelper = new HttpsURLConnectionHelper();
		try {
			String result = httpsHelper.getPostData(
				AppConfiguration.BASE_DOMAIN+"backend.php?r=report/api/add",
					postString());
			Log.d("submit", result);
			
			Gson restoreGson = new Gson();
			ReturnModel model = restoreGson.fromJson(result, ReturnModel.class);
			// The server id names the uploads. For example, id 57 gives "57_map.jpg", "57_1.jpg",
			// "57_2.jpg" and "57_3.jpg".
			int newId = Integer.parseInt(model.getId());
			
			//if have picture, we send the pictures to the server.
			if(haveImage) {
				// Despite its name, this holds the files directory, and each image path is built
				// from it.
				String uploadFileName = CommonUtil.getFilesPath(this);
				String filepath = "";
				
				SharedPreferencesHelper sp =new SharedPreferencesHelper(this);
				String subuid = sp.getValue(SharedPreferencesHelper.USER_SUBUID);

				List<String[]> paramsList = new ArrayList<String[]>();
				paramsList.add(new String[] { "uid", AppConfiguration.getUserId(this) });
				paramsList.add(new String[] { "id", newId+"" });
				paramsList.add(new String[] { "subuid", subuid });
				paramsList.add(new String[] { "report", "quick" });
				paramsList.add(new String[] { "sub_report", "enclosure" });

				try {
					// The map snapshot from the base class is sent as a JPEG at quality 100,
					// before the slot images.
					if(mapSnapshot != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] bytes = baos.toByteArray();
						
						result = new HttpsURLConnectionHelper().uploadFile(bytes, newId+"_map.jpg", 
								paramsList, "filename");
						Log.d("upload picture", result);
					}
						
					// Each slot is read from its archived file, files path + name + ".jpg", and
					// sent with the same parameter list.
					if(report.getImagePath1() != null && report.getImagePath1().length() > 0) {
						filepath = uploadFileName +report.getImagePath1()+".jpg";
					
						FileInputStream is = new FileInputStream(
								new File(filepath));
						byte[] bytes = CommonUtil.inputStream2Byte(is);
	
						result = new HttpsURLConnectionHelper().uploadFile(bytes, newId+"_1.jpg", 
								paramsList, "filename");
						Log.d("upload picture", result);
					}
					
					if(report.getImagePath2() != null && report.getImagePath2().length() > 0) {
						filepath = uploadFileName +report.getImagePath2()+".jpg";
					
						FileInputStream is = new FileInputStream(
								new File(filepath));
						byte[] bytes = CommonUtil.inputStream2Byte(is);
	
						result = new HttpsURLConnectionHelper().uploadFile(bytes, newId+"_2.jpg", 
								paramsList, "filename");
						Log.d("upload picture", result);
					}
					
					if(report.getImagePath3() != null && report.getImagePath3().length() > 0) {
						filepath = uploadFileName +report.getImagePath3()+".jpg";
					
						FileInputStream is = new FileInputStream(
								new File(filepath));
						byte[] bytes = CommonUtil.inputStream2Byte(is);
	
						result = new HttpsURLConnectionHelper().uploadFile(bytes, newId+"_3.jpg", 
								paramsList, "filename");
						Log.d("upload picture", result);
					}
				} catch (Exception e) {
					Log.d("upload picture", e.getMessage());
					// A failed upload is rethrown, so the whole send is reported as failed even
					// though the form post has already succeeded.
					throw e;
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	//create the string to post to the server.
	private String postString() {
		StringBuffer sb = new StringBuffer();
		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		
		//sets up the query for send
		SharedPreferencesHelper sp =new SharedPreferencesHelper(this);
		String subuid = sp.getValue(SharedPreferencesHelper.USER_SUBUID);
		
		
		postValues.add(new BasicNameValuePair("uid", AppConfiguration.getUserId(this)));
		postValues.add(new BasicNameValuePair("subuid", subuid));
		
		postValues.add(new BasicNameValuePair("os", "Android"));
		//add hash key
		postValues.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey(this)));
		postValues.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.getUserId(this)));
        postValues.add(new BasicNameValuePair("HrReport[type_id]", report.getType_id()+""));
        postValues.add(new BasicNameValuePair("HrReport[status]", "Open"));

        // Anonymous reports send an empty reporter name; other reports send the two name settings
        // joined by a space.
        if(report.getAs_anonym() == 1) {
        	postValues.add(new BasicNameValuePair("HrReport["+AppConfiguration.REPORTBY_ID+"]", ""));
        }
        else {
        	postValues.add(new BasicNameValuePair("HrReport["+AppConfiguration.REPORTBY_ID+"]", 
        			sph.getValue(SharedPreferencesHelper.SETTING1)+" "+sph.getValue(SharedPreferencesHelper.SETTING2)));
        }
        if(!StringUtils.isEmpty(report.getProjectName())) {
        	postValues.add(new BasicNameValuePair("HrReport[module]", "ia"));
        	postValues.add(new BasicNameValuePair("HrReport[module_report_id]", report.getProjectName()));
        }
        
        if(AppConfiguration.AUTOMAIL_ENABLED) {
        	// This local index is the selected receiver position and shadows the form index. The
        	// bounds check skips the receiver fields when the mail list is empty or shorter than
        	// the position.
        	int index = spinnerReceiverMail.getSelectedItemPosition();
        	if(mailList != null && mailList.size() > 0 && index < mailList.size()) {
        		Mails mail = mailList.get(index);
            	postValues.add(new BasicNameValuePair("HrReport[receiver_mail]", mail.getEmail()));
                postValues.add(new BasicNameValuePair("HrReport[setting_id]", mail.getSetting_id()));
        	}
        	
            if(report.getAs_anonym() == 1) {
            	postValues.add(new BasicNameValuePair("HrReport[your_mail]", ""));
        	}
            else {
            	postValues.add(new BasicNameValuePair("HrReport[your_mail]", 
            			sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
            }
        }
        
        // Walks each item with its view. For text fields, the value comes from the view rather
        // than from the item.
        Iterator it = reportItemFieldMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry fields = (Map.Entry)it.next();
            ReportItem item = (ReportItem)fields.getKey();
            View view = (View)fields.getValue();

            // Date and datetime text fields are converted with Utils.getDBDateFormat before
            // sending.
            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext
            		|| item.getFieldType() == ReportItem.FieldTypeEnum.gps) {
            	String value = ((EditText)view).getText().toString();
            	if(item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date
        				|| item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
                	value = Utils.getDBDateFormat(((EditText)view).getText().toString());
                }
            	postValues.add(new BasicNameValuePair("HrReport["
                        + item.getDbId() + "]", value));
            }
            else if (item.getFieldType() == ReportItem.FieldTypeEnum.sign) {
            	// A signature value is a file name under the files path. It is sent as a base64
            	// PNG data URI that is URL-encoded here and passed through Uri.encode again when
            	// the body is joined. A null value sends nothing.
            	String value = item.getValue();
            	
            	if(value != null) {

                    String imagePath = CommonUtil.getFilesPath(this)+value;

                    String imgStr = "";
					try {
						imgStr = URLEncoder.encode("data:image/png;base64,"+XMLUtils.getImageBase64Str(imagePath),"UTF-8");
						postValues.add(new BasicNameValuePair("HrReport["
		                        + item.getDbId() + "]", imgStr));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

                }
            	
            }
            else if(item.getFieldType() == ReportItem.FieldTypeEnum.checkbox) {
            	postValues.add(new BasicNameValuePair("HrReport["
                        + item.getDbId() + "]", item.getValue()));
            }
            else if (item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
            	RadioGroup rg = (RadioGroup) view;
            	// These two fields are sent as flags: the first choice (index 0) sends "1", and
            	// any other choice sends "0".
            	if(item.getDbId().equals("gdpr_sensitive") || item.getDbId().equals("as_anonym")) {
            		postValues.add(new BasicNameValuePair("HrReport["
                            + item.getDbId() + "]", item.getIndex() == 0 ? "1" : "0"));
            	} else {
            		// Other radio fields send the id of the option whose localized label equals
            		// the stored value. When nothing matches, no pair is added.
            		String value = item.getValue();
            		HSEQField field = editorMap.get(item.getDbId());
            		if(field != null && value != null && value.length() > 0) {
            			ArrayList<HSEQOption> options = field.getOptions();
                    	if(options != null) {
                    		for(int i = 0; i < options.size(); i++) {
                    			HSEQOption hOption = options.get(i);
                    			if(HSEQEditorUtils.getLanguageLabelByLabels(this, hOption.getLabels()).getValue().equals(value)) {
                    				postValues.add(new BasicNameValuePair("HrReport["
                                            + item.getDbId() + "]", hOption.getId()));
                    				break;
                    			}
                    		}
                    		
                    	}
            		}
            	}
            	
            }
            else if(item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
            	// The yes button maps to the label "Good" and any other choice maps to "Poor". The
            	// option with that localized label supplies the id, and the paired text item is
            	// sent from its own EditText.
            	RadioGroup rg = (RadioGroup) view;
            	
				String value = "";
            	if(rg.getCheckedRadioButtonId() ==  R.id.rb_yes) {
            		value = "Good";
				} else {
					value = "Poor";
				}
            	
            	HSEQField field = editorMap.get(item.getDbId());
        		if(field != null && value != null && value.length() > 0) {
        			ArrayList<HSEQOption> options = field.getOptions();
                	if(options != null) {
                		for(int i = 0; i < options.size(); i++) {
                			HSEQOption hOption = options.get(i);
                			if(HSEQEditorUtils.getLanguageLabelByLabels(this, hOption.getLabels()).getValue().equals(value)) {
                				postValues.add(new BasicNameValuePair("HrReport["
                                        + item.getDbId() + "]", hOption.getId()));
                				break;
                			}
                		}
                		
                	}
        		}
            	
            	
            	
            	ReportItem secondItem = item.getRadiobutton_largetext();
                View secondView = reportItemFieldMap.get(secondItem);
                postValues.add(new BasicNameValuePair("HrReport["
                        + secondItem.getDbId() + "]", ((EditText)secondView).getText().toString()));
                
            }
            else if(item.getFieldType() == ReportItem.FieldTypeEnum.spinner || item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
            	
        		// A spinner sends the id of the option whose localized label equals the selected
        		// text.
        		Spinner spinner = (Spinner) view;
        		
        		String value = "";
        		if(spinner.getSelectedItem() != null) {
        			value = spinner.getSelectedItem().toString();
        		}

        		
        		HSEQField field = editorMap.get(item.getDbId());
        		if(field != null && value != null && value.length() > 0) {
        			ArrayList<HSEQOption> options = field.getOptions();
                	if(options != null) {
                		for(int i = 0; i < options.size(); i++) {
                			HSEQOption hOption = options.get(i);
                			if(HSEQEditorUtils.getLanguageLabelByLabels(this, hOption.getLabels()).getValue().equals(value)) {
                				postValues.add(new BasicNameValuePair("HrReport["
                                        + item.getDbId() + "]", hOption.getId()));
                				
                				// Connected spinners also send the child option at index_second -
                				// 1 under column 2, so an index of 1 picks the first child. For
                				// "dropdown3", they also send the grandchild at index_third - 1
                				// under column 3.
                				if(item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
                					List<HSEQOption> connectedOptions = hOption.getChildren();
                    				HSEQOption secondLevelOption = connectedOptions.get(item.getIndex_second()-1);
                    				postValues.add(new BasicNameValuePair("HrReport["+ field.getColumn2().getColumn() + "]", secondLevelOption.getId()));
                    				
                    				if(field.getType().equals("dropdown3")) {
            	    					List<HSEQOption> thirdLevelConnectedOptions = secondLevelOption.getChildren();
                               			HSEQOption thirdLevelOption = thirdLevelConnectedOptions.get(item.getIndex_third()-1);
                            			postValues.add(new BasicNameValuePair("HrReport["+ field.getColumn3().getColumn() + "]", thirdLevelOption.getId()));
    	                			}
                				}
                				
                				break;
                			}
                		}
                		
                	}
        		}
            	
            }
         }
		
		// Joins the pairs with "&" and encodes only the values. For example, (uid, 7) and (os,
		// Android) give "uid=7&os=Android".
		int postSize = postValues.size();
		for (int i = 0; i < postSize; i++) {
			NameValuePair nameValuePair = postValues.get(i);
			if (i != 0)
				sb.append("&");
			sb.append(nameValuePair.getName());
			sb.append("=");
			sb.append(Uri.encode(nameValuePair.getValue()));
		}
		
		return sb.toString();
	}
	
	/**
	 * Resets the field views. Text is emptied, radios go back to the yes button, the text paired
	 * with a radio is emptied, and spinners go to their first entry. Checkbox, signature and GPS
	 * views are left as they are.
	 */
	private void clearReport() {
		Iterator it = reportItemFieldMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry fields = (Map.Entry)it.next();
            ReportItem item = (ReportItem)fields.getKey();
            View view = (View)fields.getValue();
            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
            	((EditText)view).setText("");
            } else if(item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton) {
            	RadioGroup radioGroup = (RadioGroup)view;
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_yes);
            }
            else if(item.getFieldType() == ReportItem.FieldTypeEnum.radiobutton_largetext) {
            	RadioGroup radioGroup = (RadioGroup)view;
                radioGroup.clearCheck();
                radioGroup.check(R.id.rb_yes);
                ((EditText)reportItemFieldMap.get(item.getRadiobutton_largetext())).setText("");
            }
            else if(item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
            	Spinner sp = (Spinner) view;
            	sp.setSelection(0);
            } else if(item.getFieldType() == ReportItem.FieldTypeEnum.spinner || item.getFieldType() == ReportItem.FieldTypeEnum.connected_spinner) {
            	Spinner sp = (Spinner) view;
            	sp.setSelection(0);
            }
         } 

		// Only the add button of slot 1 stays visible, matching an empty form.
		imageView1.setImageDrawable(null);
		imageView2.setImageDrawable(null);
		imageView3.setImageDrawable(null);
		imageView1.setVisibility(View.GONE);
		imageView2.setVisibility(View.GONE);
		imageView3.setVisibility(View.GONE);
		imageButton1.setVisibility(View.VISIBLE);
		imageButton2.setVisibility(View.GONE);
		imageButton3.setVisibility(View.GONE);
		haveImage = false;
		imageNumber = 0;		
		
		// The flags are cleared and committed, so saveReport and getLastImageSlot see no images.
		sph.removeAll(index);
		sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index,"");
	    sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index,"");
        sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index,"");
        sph.commit();
        
	}
	
	
	
	@Override
	protected int saveReport() {
		Gson gson = new Gson();
		String jsonStr = gson.toJson(reportItemList);
		
		report.setJson(jsonStr);
		
		if(AppConfiguration.AUTOMAIL_ENABLED) {
			report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());
			// The receiver index is stored even when it lies outside the mail list; the address
			// and setting id are stored only when it lies inside.
			if(mailList.size() > spinnerReceiverMail.getSelectedItemPosition()) {
				Mails mail = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
				report.setReceiverMailSettingId(mail.getSetting_id());
				report.setReceiverMailAddress(mail.getEmail());
			}
		}
		
		// Reset before the slots are read, so that haveImage and imageNumber reflect only the
		// currently flagged slots and imageNumber ends at the highest one.
		haveImage = false;
		imageNumber = 0;
		
		report.save();
		
		int id = report.getId();
		
		if(sph.getValue(SharedPreferencesHelper.PIC_PATH1+index).length() > 0) {
			haveImage = true;
			imageNumber = 1;
			report.setImagePath1("report1_"+id);
			saveBitmapForArchive(getBitmap(1), report.getImagePath1());
		}
		if(sph.getValue(SharedPreferencesHelper.PIC_PATH2+index).length() > 0) {
			haveImage = true;
			imageNumber = 2;
			report.setImagePath2("report2_"+id);
			saveBitmapForArchive(getBitmap(2), report.getImagePath2());
		}
		if(sph.getValue(SharedPreferencesHelper.PIC_PATH3+index).length() > 0) {
			haveImage = true;
			imageNumber = 3;
			report.setImagePath3("report3_"+id);
			saveBitmapForArchive(getBitmap(3), report.getImagePath3());
		}
		
		// The second save, made only when there are images, stores the image names set above.
		if(haveImage)
			report.save();
		
		return id;
	}

	/**
	 * Saves the report, marks it sent and opens a mail chooser with several attachments. The
	 * result returns under REQ_CODE_EMAIL, which onActivityResult uses to finish the screen.
	 */
	private void sentEmail () {
		
		saveReport();
		report.setSent();
		report.save();
		
		final Intent emailIntent = new Intent(
		android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
		
        // Recipients come from a setting in which a semicolon separates addresses, so two entries
        // give two recipients.
        String receiverstr = sph.getValue(SharedPreferencesHelper.SETTING4);
    	if(receiverstr != null && receiverstr.length() > 0) {
    		if(receiverstr.indexOf(";") > -1) {
	    		String[] receiverArray = receiverstr.split(";");
	    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receiverArray);
    		} else {
    			String[] receiverArray = {receiverstr};
        		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receiverArray);
    		}
    	}
    	
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
	    		getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));
        
	    ArrayList<Uri> uris = new ArrayList<Uri>();
	    
	    // getEmailBody writes the PDF, and the XML when enabled, as a side effect. It must run
	    // before the attachment files are referenced below.
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());
	    
	    // Uses the same getFileName result that generaterPDF and getXML write to.
	    File file = new File(getFileName(".pdf"));
        Log.d("file", file.getAbsolutePath());
        uris.add(FileUtils.getUriForFile(this, file));
        
        if(AppConfiguration.ENCLOSED_XML_TO_MAIL) {
        	file = new File(getFileName(".xml"));
        	uris.add(FileUtils.getUriForFile(this, file));
        }
	    
        if(uris.size() > 0) {
        	emailIntent.putExtra(
                    android.content.Intent.EXTRA_STREAM, uris);
        }
		
	    startActivityForResult(Intent.createChooser(emailIntent, "Email:"), REQ_CODE_EMAIL);
	}
	
	/**
	 * Builds the plain-text body: the header, the title, then a "title : value" line for each item
	 * shown in the PDF, with editor labels taking the place of item titles. It then writes the XML
	 * and PDF files.
	 */
	private String getEmailBody() {
		StringBuffer sb = new StringBuffer();
		
		sb.append( getResources().getString(R.string.mailHead) );
		sb.append("\n\n");
		
	     sb.append(reportTitle);
	     sb.append("\n");

	  
	    
	    for(int i = 0; i < reportItemList.size(); i++) {
	    	ReportItem item = reportItemList.get(i);
	    	
	    	if(!item.isShowInPdf()) continue;
	    	
	    	HSEQField field = editorMap.get(item.getDbId());
	    	
	    	// signatures are not written into the mail body
	    	if(item.getFieldType() != FieldTypeEnum.sign) {
				String title = item.getTitle();
		    	if(field != null && field.getLabels() != null && field.getLabels().size() > 0) {
		    		title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
		    	}
				sb.append(title);
				sb.append(" : ");
				if(item.getFieldType() == FieldTypeEnum.textfield || item.getFieldType() == FieldTypeEnum.largetext) {
		
					sb.append(item.getValue() != null ? item.getValue() : "");
					sb.append("\n");
				} else if(item.getFieldType() == FieldTypeEnum.radiobutton) {
					sb.append(item.getValue() != null ? item.getValue() : "");
					sb.append("\n");
				}
				else if(item.getFieldType() == FieldTypeEnum.spinner) {
					// Spinner values come from the selected entry of the view, not from the item.
					sb.append(((Spinner)reportItemFieldMap.get(item)).getSelectedItem() != null ? ((Spinner)reportItemFieldMap.get(item)).getSelectedItem().toString() : "");
					sb.append("\n");
				} else if(item.getFieldType() == FieldTypeEnum.connected_spinner) {
					sb.append(((Spinner)reportItemFieldMap.get(item)).getSelectedItem() != null ? ((Spinner)reportItemFieldMap.get(item)).getSelectedItem().toString() : "");
					sb.append("\n");
					sb.append(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel2s()).getValue());
					sb.append(" : ");
					sb.append(item.getSecondValue(field, this));
					sb.append("\n");
					
					if(field.getLabel3s() != null && field.getLabel3s().size() > 0) {
						sb.append(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue());
						sb.append(" : ");
						sb.append(item.getThirdValue(field, this));
						sb.append("\n");
					}
				}
				else if(item.getFieldType() == FieldTypeEnum.checkbox) {
					
					sb.append(item.getCheckboxStrings());
					sb.append("\n");
				}
				else if(item.getFieldType() == FieldTypeEnum.gps) {
					sb.append(item.getValue() != null ? item.getValue() : "");
					sb.append("\n");
				}
				
				if(report.getAs_anonym() == 1) {
		        	sb.append(getString(R.string.ReportBy));
		        	sb.append(" : ");
		        	sb.append(getResources().getString(R.string.anonym));
		            sb.append("\n");
		        }
		        else {
				sb.append(getString(R.string.ReportBy));
				sb.append(" : ");
				sb.append(sph.getValue(SharedPreferencesHelper.SETTING1)+" "+sph.getValue(SharedPreferencesHelper.SETTING2));
				sb.append("\n");
		        }
			}
	    }
	    sb.append("\n\n");
	    
        
	    sb.append(  getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME)  );
	    
	    // These file writes are side effects that sentEmail relies on for its attachments.
	    if(AppConfiguration.ENCLOSED_XML_TO_MAIL) {
	   	 getXML();
	   }
       
       generaterPDF();
	    
	    return sb.toString();
	    
	}
	
	/**
	 * Builds the XML report and writes it next to the PDF. A signature item becomes its base64
	 * image when it has a value. Other items take their title from the item, then the editor
	 * label, then the XML title, with each later source overriding the earlier one.
	 */
	private String getXML() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<HSEQ>\n");
		sb.append("<Type>");
		sb.append(reportTitle);
		sb.append("</Type>\n");
		for(int i = 0; i < reportItemList.size(); i++) {
	    	ReportItem item = reportItemList.get(i);
	    	HSEQField field = editorMap.get(item.getDbId());
	    	
	    	if(item.getFieldType() == FieldTypeEnum.sign) {
	    		String imagePath = CommonUtil.getFilesPath(this)+item.getValue();
	    		
				sb.append(XMLUtils.getFieldXML(item.getTitle(), item.getValue() != null && item.getValue().length() > 0 ? XMLUtils.getImageBase64Str(imagePath) : "") );
			
			} else {
				
				String title = item.getTitle();
		    	if(field != null && field.getLabels() != null && field.getLabels().size() > 0) {
		    		title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
		    	}
		    	if(item.getXmlTitle() != null && item.getXmlTitle().length() > 0) {
		    		title = item.getXmlTitle();
		    	}
				
				sb.append(XMLUtils.getFieldXML(title, item.getValue()));
				
		    	// ReportBy, the anonym label for anonymous reports as in the mail body and PDF
				
		    	if(i == 0) {
					String tag = XMLUtils.toCamelCase(getString(R.string.ReportBy));
					sb.append("<"+tag+">");
			        sb.append(report.getAs_anonym() == 1 ? getResources().getString(R.string.anonym) : sph.getValue(SharedPreferencesHelper.SETTING1)+" "+sph.getValue(SharedPreferencesHelper.SETTING2));
			        sb.append("</"+tag+">\n");
				}
			}
	    }
		
		// Images are read from the base images path here, while the PDF reads them from the files
		// path.
		if(report.imagePath1 != null && report.imagePath1.length() > 0) {
            sb.append( XMLUtils.getFieldXML("Bilde1", XMLUtils.getImageBase64Str(
            		CommonUtil.getBaseImagesPath(this) + report.imagePath1 + ".jpg")) );
        }
        if(report.imagePath2 != null && report.imagePath2.length() > 0) {
            sb.append( XMLUtils.getFieldXML("Bilde2", XMLUtils.getImageBase64Str(
            		CommonUtil.getBaseImagesPath(this) + report.imagePath2 + ".jpg")) );
        }
        if(report.imagePath3 != null && report.imagePath3.length() > 0) {
            sb.append( XMLUtils.getFieldXML("Bilde3", XMLUtils.getImageBase64Str(
            		CommonUtil.getBaseImagesPath(this) + report.imagePath3 + ".jpg")) );
        }
		
		sb.append("</HSEQ>");
		
		// A missing target directory is only logged; the XML string is still returned.
		try {
			File file = new File(getFileName(".xml"));
			PrintWriter out = new PrintWriter(file);
			out.print(sb.toString());
			out.close();
		} catch (FileNotFoundException e) {
			Log.d("FileNotFoundException", e.getMessage());
		}
		
		return sb.toString();
	}
	
	/**
	 * Makes sure the files directory exists, then returns files path + filtered "title date" +
	 * type. The PDF and XML therefore share a base name.
	 */
	private String getFileName(String type) {
		File dir = new File(CommonUtil.getFilesPath(this));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = CommonUtil.filenameFilter(reportTitle+" "+report.getDate());
        return CommonUtil.getFilesPath(this)+fileName+type;
	}

	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQ_CODE_EMAIL) {
    		// Any return from the mail chooser counts as done: a success notice shows for 2.5
    		// seconds, then the screen finishes with the archive's finish code.
    		SVProgressHUD.showInViewWithoutIndicator(this, SVProgressHUD.Style.SUCCESS, getString(R.string.successToDatabase), 2500.0f);
        	
        	Handler handler = new Handler();
    		handler.postDelayed(new Runnable(){
    	    public void run(){
    	    		setResult(ReportsArchiveActivity.RES_CODE_FINISH);
    	        	finish();
    	    		}
        	}, 2500);
    		return;
    	} else if( requestCode == EDIT_PHOTO){
       	
    		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the bitmap
    		// memory.
    		BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds=false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inInputShareable = true;
			
		    try {
		    	String path = "";
		    	
		    	if(report != null && report.getId() > 0) {
		    		path = CommonUtil.getFilesPath(this)+
							(imageIndex == 1 ? report.getImagePath1() : (imageIndex == 2 ? report.getImagePath2() : report.getImagePath3())) + ".jpg";
		    	} else {
			      	path = CommonUtil.getFilesPath(this)+"hseq"+ imageIndex+index+".jpg";
		    	}
		      
		      // The edited variant is tried first, so ".../hseq14.jpg" is looked up as
		      // ".../hseq14_edit.jpg". If that file is missing, the plain file is used.
		      Bitmap bitmap = BitmapFactory.decodeFile(path.replace(".jpg", "_edit.jpg"),options);
		      if(bitmap == null)
		    	  bitmap = BitmapFactory.decodeFile(path,options);
		      haveImage = true;
		      switch(imageIndex) {
		        case 1: imageView1.setImageBitmap(bitmap);break;
		        case 2: imageView2.setImageBitmap(bitmap);break;
		        case 3: imageView3.setImageBitmap(bitmap);break;
		      }
		      // saveBitmap rewrites the working file for imageIndex and removes the _edit file,
		      // and saveReport then copies the result into the archive.
		      saveBitmap(bitmap);
		      saveReport();
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		   return;
       } else if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK){
    	  // Reads back the fixed file that addImage passed to the camera.
    	  File picDir = new File(FileUtils.getFileDir(this));
          File file = new File(picDir.getPath(), "Pic" + ".jpg");
          pickedImage(DisplayUtils.getInstance().getBitmapFromCameraFile(file));

        }
		
        // request codes from 1000 up come from the large text editor
        if (requestCode >= LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK) {
            // The scroll position is restored after layout, through post, because the text change
            // can move the content.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, scrollView_Y);
                }
            });

            // Large-text editors are keyed by their request code, and the returned "value" extra
            // replaces the field's text.
            EditText et_temp = mapLargeEditText.get(requestCode);
            if (et_temp != null) {
                et_temp.setText(data.getExtras().get("value").toString());
                et_temp.requestFocus();
            }
            return;
        }

        // request codes 100..999 come from the signature screen, offset by the item position
        if (requestCode < LARGE_TEXTFIELD_INDEX && requestCode >= SIGN_INDEX) {
            // The request code carries the item position as an offset from SIGN_INDEX, so
            // SIGN_INDEX + 4 refers to item 4. The signature file is then named "quickreport_4_" +
            // report id + ".jpg".
            int index = requestCode - SIGN_INDEX;
            if(reportItemList.size() > index) {
	            ReportItem item = reportItemList.get(index);
	            
	            ImageView iv_sign = mapSign.get(requestCode);
	            String filesPath = CommonUtil.getFilesPath(this);
	            
	            item.setValue("quickreport_" + index + "_" + report.getId()+".jpg");
	            String fileName = filesPath + item.getValue();
	        	File imgFile2 = new  File(fileName);
	        	try {
			    	Bitmap myBitmap = BitmapFactory.decodeStream(imgFile2.toURL().openStream());
			    	
			    	iv_sign.setImageBitmap(myBitmap);
				} catch (Exception e) {
				         Log.d("getBitmap",e.getMessage());
				}
            }
            return;
        }
        
        // Every remaining case needs the returned data, so a null result stops here.
        if (data == null) {
        	return;
        }
		
        if( requestCode == SELECT_IMAGE && resultCode == RESULT_OK)
        {
          // The picked Uri is decoded by DisplayUtils and stored like a captured image.
          Uri selectedImage = data.getData();
          pickedImage(DisplayUtils.getInstance().getBitmapFromGalleryUri(this, selectedImage));
        }
		
	}

	private void pickedImage(Bitmap bitmap) {       
        // A null bitmap leaves the slot unchanged. Otherwise the working file is written, the
        // image is shown, and the slot flag "YES" is set for saveReport and getLastImageSlot to
        // read.
        if(bitmap == null) {
            Log.w("checkImages", "NULL bitmap");
            return;
        }
        
        saveBitmap(bitmap);
        haveImage = true;
            
        // The slot's UI and flag change the same way as when onCreate restores an image.
        switch(imageIndex) {
        	case 1: {
    			imageView1.setImageBitmap(bitmap);
                imageView1.setVisibility(View.VISIBLE);
                imageButton1.setVisibility(View.GONE);
                imageButton2.setVisibility(View.VISIBLE);
                
                sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index,"YES");
                sph.commit();
                
                break;
        	}
        	case 2: {
        		imageView2.setImageBitmap(bitmap);
                imageView2.setVisibility(View.VISIBLE);
                imageButton2.setVisibility(View.GONE);
                imageButton3.setVisibility(View.VISIBLE);
                
                sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index,"YES");
                sph.commit();
                
                break;
        	}
        	case 3: {
        		imageView3.setImageBitmap(bitmap);
                imageView3.setVisibility(View.VISIBLE);
                imageButton3.setVisibility(View.GONE);
                
                sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index,"YES");
                sph.commit();
                
                break;
        	}
        }
	}
    
	/**
     * save the bitmap as the working image of the current image slot
     * */
    private void saveBitmap(Bitmap bitmap) {
        try {
        	String filesPath = CommonUtil.getFilesPath(this);
        	File dir = new File(filesPath);
            if(!dir.exists()) {
            	dir.mkdirs();
            }
            // The working name joins the slot and the form index, so slot 2 of form 5 gives
            // "hseq25.jpg".
            String filename = CommonUtil.getFilesPath(this)+ "hseq"+ imageIndex+index+".jpg";
            
            // A leftover edited copy is removed, so a later EDIT_PHOTO result cannot pick up an
            // older edit instead of this image.
            File edit = new File(filename.replace(".jpg", "_edit.jpg"));
            edit.delete();
            
            FileOutputStream out = new FileOutputStream(new File(filename));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

    		
        } catch (Exception e) {
            // A failure only logs, so the working file may be missing or stale afterwards.
            Log.e("Could not save", e.toString());
        }
    }
    
    /**
     * save bitmap to be archived
     * */
    private void saveBitmapForArchive(Bitmap bitmap, String name) {
        try {
        	File dir = new File(CommonUtil.getFilesPath(this));
            if(!dir.exists()) {
            	dir.mkdirs();
            }
            // The file is written as files path + name + ".jpg" at quality 100. A null bitmap
            // fails inside the try and is only logged.
            String filename = CommonUtil.getFilesPath(this)+ name + ".jpg";
            
            FileOutputStream out = new FileOutputStream(new File(filename));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

    		
        } catch (Exception e) {
            Log.e("Could not save", e.toString());
        }
    }
	
	private Bitmap getBitmap(int i) {
		// Reads the working file of slot i for this form. It returns null when the file is missing
		// or cannot be decoded.
		String fileName = CommonUtil.getFilesPath(this)+"hseq" + i+index+".jpg";
	    File imgFile = new  File(fileName);
	    Bitmap myBitmap = null;
	    try {
			 myBitmap = BitmapFactory.decodeStream(imgFile.toURL().openStream());
		} catch (Exception e) {
			Log.d("getBitmap",e.getMessage());
		}
	    
	    return myBitmap;
	}

	//Generate the report pdf and save it in the files path.
	  private void generaterPDF() {
			//Step 1 
			Document document = new Document(PageSize.A4);
			
			// The footer appends a page number after "Page: " on each page, without a border.
			HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont), true);
			footer.setBorder(Rectangle.NO_BORDER);
			document.setFooter(footer);
			
			PdfWriter writer = null;
	        float width = 0;
	        
			try {
				writer = PdfWriter.getInstance(document, 
					    new FileOutputStream(getFileName(".pdf")));
				
				// The page event is set before the document opens, so it applies from the first
				// page. pageNumberForPDF is reset to 1 at the same point.
				Watermark event = new Watermark();
		        writer.setPageEvent(event);
		        
		        pageNumberForPDF = 1;
		        
				//Step 3
				document.open();
				
				// The page count follows imageNumber from the last saveReport: 0 gives 1 page, 1
				// or 2 give 2 pages, and 3 gives 3 pages.
				if(imageNumber == 0) {
					document.setPageCount(1);
				} else if(imageNumber <= 2) {
					document.setPageCount(2);
				} else if(imageNumber == 3) {
					document.setPageCount(3);
				}
		        
				// A4 is 595 points wide, so the tables are 595 - 72 = 523 points wide.
				width = document.getPageSize().getWidth()-72;
		        
		        // Table top 1
				float[] widths = {25f, 7f};
				// The 25:7 split gives the title about 408.6 points (523 × 25/32) and the logo
				// about 114.4 points.
				PdfPTable table1 = new PdfPTable(widths);
				table1.setTotalWidth(width);
				table1.setLockedWidth(true);
			    PdfPCell cell;
			    
			    Phrase phrase = new Phrase(reportTitle, boldFont22);
                cell = new PdfPCell(phrase);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                table1.addCell(cell);
			    
			    Image logo = null;
			    try {
			    	// Any failure to load the configured logo falls back to the bundled drawable.
			    	logo = Image.getInstance(sph.getSettingLogo());
			    } catch (Exception e) {
			    	logo = Image.getInstance(getImageStream(getResources(),R.drawable.logo300_normal).toByteArray());
			    }
			    // The true argument scales the logo to fit its cell.
			    cell = new PdfPCell(logo, true);
			    cell.setPadding(CELL_PADDING_WIDTH);
			    cell.setBorder(Rectangle.NO_BORDER);
			    table1.addCell(cell);
			    document.add(table1);
			    
				// table result 2
				PdfPTable table2 = new PdfPTable(2);
				table2.setTotalWidth(width);
				table2.setLockedWidth(true);
				
				// number of cells added, to fill up the last row
				int leftCount = 0;
				
				for(int i = 0; i < reportItemList.size(); i++) {
			    	ReportItem item = reportItemList.get(i);
			    	
			    	if(!item.isShowInPdf()) continue;
			    	
			    	// Only short single-value types go into the two-column table; large text and
			    	// checkboxes go to table3.
			    	if(item.getFieldType() != FieldTypeEnum.textfield && item.getFieldType() != FieldTypeEnum.spinner
			    			&& item.getFieldType() != FieldTypeEnum.radiobutton && item.getFieldType() != FieldTypeEnum.connected_spinner
			    			 && item.getFieldType() != FieldTypeEnum.gps) continue;
			    	
			    	leftCount++;
			    	
					Phrase p1 = new Phrase();
					HSEQField field = editorMap.get(item.getDbId());
					String title = item.getTitle();
			    	if(field != null && field.getLabels() != null && field.getLabels().size() > 0) {
			    		title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
			    	}
					p1.add(new Chunk(title + " : ", boldFont10));
					if(item.getFieldType() == FieldTypeEnum.connected_spinner) {
			    		 Spinner sp = (Spinner) reportItemFieldMap.get(item);
			    		 p1.add(new Chunk(sp.getSelectedItem() != null ? sp.getSelectedItem().toString() : "", font10));
			         } else {
			        	 p1.add(new Chunk(item.getValue(), font10));
			         }
					cell = new PdfPCell(p1);
				    cell.setPadding(CELL_PADDING_WIDTH);
					table2.addCell(cell);
					
					// The reporter cell follows the item at list position 0, and only when that
					// item passed the filters above.
					if(i == 0) {
									
						Phrase p2 = new Phrase();
						p2.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));
						String reporter = sph.getValue(SharedPreferencesHelper.SETTING1)+" "+sph.getValue(SharedPreferencesHelper.SETTING2);
						if(report.getAs_anonym() == 1)
							reporter = getResources().getString(R.string.anonym);
						p2.add(new Chunk(reporter, font10));
						cell = new PdfPCell(p2);
					    cell.setPadding(CELL_PADDING_WIDTH);
					    leftCount++;
						table2.addCell(cell);
						
					}
					
					// Connected spinners add one cell for the second level, and another for the
					// third level when third-level labels exist.
					if(item.getFieldType() == FieldTypeEnum.connected_spinner) {
			    		 String label2 = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel2s()).getValue();
			    		
			    		 String value2 = item.getSecondValue(field, this);
			    		
			    		 Phrase p3 = new Phrase();
							p3.add(new Chunk(label2 + " : ", boldFont10));
					     p3.add(new Chunk(value2, font10));
					     cell = new PdfPCell(p3);
						 cell.setPadding(CELL_PADDING_WIDTH);
						 leftCount++;
						 table2.addCell(cell);
						 
						 if(field.getLabel3s() != null && field.getLabel3s().size() > 0) {
				    		 String label3 = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue();
				    		
				    		 String value3 = item.getThirdValue(field, this);
				    		
				    		 Phrase p4 = new Phrase();
								p4.add(new Chunk(label3 + " : ", boldFont10));
						     p4.add(new Chunk(value3, font10));
						     cell = new PdfPCell(p4);
							 cell.setPadding(CELL_PADDING_WIDTH);
							 leftCount++;
							 table2.addCell(cell);
				    	}
			    	}
			    }
				
				// The table emits only complete rows, so an odd count gets a blank cell. For
				// example, 5 cells become 6 cells in 3 rows.
				if(leftCount % 2 == 1) {
					Phrase p = new Phrase();
					p.add(new Chunk(" ",boldFont10));
					cell = new PdfPCell(p);
					cell.setPadding(CELL_PADDING_WIDTH);
					table2.addCell(cell);
				}
				
				document.add(table2);
		
				document.add(new Paragraph("  "));
				

			     // table result 3
	            
	            PdfPTable table3 = new PdfPTable(1);
	            table3.setTotalWidth(width);
	            table3.setLockedWidth(true);
				
	            // Each large-text or checkbox item gets a full-width cell with its title above its
	            // value.
	            for(int i = 0; i < reportItemList.size(); i++) {
			    	ReportItem item = reportItemList.get(i);
	            	
	            	if(item.getFieldType() == FieldTypeEnum.largetext) {
	            		HSEQField field = editorMap.get(item.getDbId());
						String title = item.getTitle();
				    	if(field != null && field.getLabels() != null && field.getLabels().size() > 0) {
				    		title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
				    	}
						
						Phrase p3 = new Phrase();
						p3.add(new Chunk(title, boldFont10));
						p3.add(new Chunk("\n\n"));
						p3.add(new Chunk(item.getValue(), font10));
						cell = new PdfPCell(p3);
						cell.setPadding(CELL_PADDING_WIDTH);
						table3.addCell(cell);
	            	} else if(item.getFieldType() == FieldTypeEnum.checkbox) {
	            		HSEQField field = editorMap.get(item.getDbId());
						String title = item.getTitle();
				    	if(field != null && field.getLabels() != null && field.getLabels().size() > 0) {
				    		title = HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabels()).getValue();
				    	}
						
						Phrase p3 = new Phrase();
						p3.add(new Chunk(title, boldFont10));
						p3.add(new Chunk("\n\n"));
						p3.add(new Chunk(item.getCheckboxStrings() != null ? item.getCheckboxStrings() : "", font10));
						cell = new PdfPCell(p3);
						cell.setPadding(CELL_PADDING_WIDTH);
						table3.addCell(cell);
					}
	            } 
	            
				document.add(table3);
				
				
				
				document.add(new Paragraph(" "));
				document.add(new Phrase(getString(R.string.pdf10), boldFont12));
				

			    // table result 4
				PdfPTable table4 = new PdfPTable(2);
				table4.setTotalWidth(width);
				table4.setLockedWidth(true);
				
				Phrase p3 = new Phrase();
				// Forms 3 and 6 use the pdf12 heading; all other forms use pdf1.
				if(index == 3 || index == 6) {
					p3.add(new Chunk(getString(R.string.pdf12), boldFont10));
				} else {
					p3.add(new Chunk(getString(R.string.pdf1), boldFont10));
				}
				
				// The blank lines reserve writing space in the printed form.
				p3.add(new Chunk("\n\n\n\n\n\n\n\n"));
				cell = new PdfPCell(p3);
				cell.setColspan(2);
				cell.setPadding(CELL_PADDING_WIDTH);
				table4.addCell(cell);
				
				Phrase p4 = new Phrase();
				p4.add(new Chunk(getString(R.string.pdf2), boldFont10));
				
				p4.add(new Chunk("\n\n\n\n"));
				cell = new PdfPCell(p4);
				cell.setPadding(CELL_PADDING_WIDTH);
				table4.addCell(cell);
				
				Phrase p5 = new Phrase();
				p5.add(new Chunk(getString(R.string.pdf3), boldFont10));
				
				p5.add(new Chunk("\n\n\n\n"));
				cell = new PdfPCell(p5);
				cell.setPadding(CELL_PADDING_WIDTH);
				table4.addCell(cell);
				
				Phrase p6 = new Phrase();
				p6.add(new Chunk(getString(R.string.pdf4), boldFont10));
				
				p6.add(new Chunk("\n\n\n\n\n\n\n\n"));
				cell = new PdfPCell(p6);
				cell.setColspan(2);
				cell.setPadding(CELL_PADDING_WIDTH);
				table4.addCell(cell);
				
				document.add(table4);
				
			    Phrase p;
			    
				document.add(new Paragraph("  "));
				
				// table result 5
				float widths2[] = {2, 2, 0.5f, 2, 2};
				// Five columns in the pattern label, line, gap, label, line. With the 2, 2, 0.5,
				// 2, 2 weights (8.5 in total), each 2 column is about 123 points wide and the gap
				// about 31. Cells added as a Phrase use the default bottom border, which draws the
				// signing lines.
				PdfPTable table5 = new PdfPTable(widths2);
				table5.getDefaultCell().setBorder(Rectangle.BOTTOM);
				table5.setTotalWidth(width);
				table5.setLockedWidth(true);
				table5.setHorizontalAlignment(Element.ALIGN_LEFT);
				
				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf5), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				table5.addCell(cell);
				p = new Phrase("\n", font8);
				table5.addCell(p);
				
				cell = new PdfPCell(new Phrase("  ", boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				table5.addCell(cell);
				
				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf6), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				table5.addCell(cell);
				p = new Phrase("\n", font8);
				table5.addCell(p);
				
				// A spacer row across all five columns separates the two signing rows.
				cell = new PdfPCell(new Phrase("  ", font5));
				cell.setColspan(5);
				cell.setBorder(Rectangle.NO_BORDER);
				table5.addCell(cell);
				
				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf7), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				table5.addCell(cell);
				p = new Phrase("\n", font10);
				table5.addCell(p);
				
				cell = new PdfPCell(new Phrase("  ", boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				table5.addCell(cell);
				
				cell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf8), boldFont10));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				table5.addCell(cell);
				
				p = new Phrase("\n", font10);
				table5.addCell(p);
				
				document.add(table5);
				
				document.add(new Paragraph("  "));
				
				//bottom line
	            String bottom;
	            // With custom mail and PDF enabled, the bottom line comes from bottomPDF with the
	            // app name filled in; otherwise pdf9 is shown in red bold.
	            if(AppConfiguration.CUSTOM_MAIL_PDF) {
	            	bottom = getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME);
	            	document.add(new Paragraph(bottom, font10));
	            } else {
		            Font font = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
					font.setColor(harmony.java.awt.Color.RED);
		            document.add(new Paragraph(getResources().getString(R.string.pdf9), font));
	            }
	            
	            // The image section is added only when there is a map snapshot or at least one
	            // slot image.
	            if(mapSnapshot != null || (report.imagePath1 != null && report.imagePath1.length() > 0) 
						|| (report.imagePath2 != null && report.imagePath2.length() > 0) 
						|| (report.imagePath3 != null && report.imagePath3.length() > 0)) {
					
					document.add(new Paragraph(" \n\n"));
	            
					// table result 6
					float widths6[] = {0.2f, 2, 0.2f};
					// Each image takes a row of a narrow blank cell, the image cell and another
					// blank cell, so the image fills 2/2.4 of the table width.
					PdfPTable table6 = new PdfPTable(widths6);
		            PdfPCell cramessage = new PdfPCell(new Phrase(" ", boldFont10));
		            cramessage.setBorder(Rectangle.NO_BORDER);
		            
		            if(mapSnapshot != null) {
		            	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		            	mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100 , stream);
		            	byte[] byteArray = stream.toByteArray();
					    Image imgSnapshot = Image.getInstance(byteArray);
						table6.addCell(cramessage);
						PdfPCell cell6 = new PdfPCell(imgSnapshot, true);
						cell6.setPadding(3.0f);
						cell6.setBorder(Rectangle.NO_BORDER);
						cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
						table6.addCell(cell6);
						table6.addCell(cramessage);
		            }
					// Slot images are read from the archive files that saveReport wrote, at files
					// path + name + ".jpg".
					if(report.imagePath1 != null && report.imagePath1.length() > 0) {
		            	Image imgSnapshot = Image.getInstance(
								CommonUtil.getFilesPath(this) + report.imagePath1+".jpg" );
						table6.addCell(cramessage);
						PdfPCell cell6 = new PdfPCell(imgSnapshot, true);
						cell6.setPadding(3.0f);
						cell6.setBorder(Rectangle.NO_BORDER);
						cell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
						table6.addCell(cell6);
						table6.addCell(cramessage);
					}
					if(report.imagePath2 != null && report.imagePath2.length() > 0) {
						Image imgSnapshot = Image.getInstance(CommonUtil.getFilesPath(this)+report.imagePath2+".jpg");
						table6.addCell(cramessage);
						PdfPCell cell6 = new PdfPCell(imgSnapshot, true);
						cell6.setPadding(3.0f);
						cell6.setBorder(Rectangle.NO_BORDER);
						cell6.setVerticalAlignment(Element.ALIGN_CENTER);
						table6.addCell(cell6);
						table6.addCell(cramessage);
					}
					if(report.imagePath3 != null && report.imagePath3.length() > 0) {
						Image imgSnapshot = Image.getInstance(CommonUtil.getFilesPath(this)+report.imagePath3+".jpg");
						table6.addCell(cramessage);
						PdfPCell cell6 = new PdfPCell(imgSnapshot, true);
						cell6.setPadding(3.0f);
						cell6.setBorder(Rectangle.NO_BORDER);
						cell6.setVerticalAlignment(Element.ALIGN_CENTER);
						table6.addCell(cell6);
						table6.addCell(cramessage);
					}
					
					document.add(table6);
	            }
			} catch (DocumentException de) {
				// Document and I/O errors are only printed, so the PDF may be partial or missing.
				System.err.println(de.getMessage());
			} catch (IOException ioe) {
				System.err.println(ioe.getMessage());
			}
			
			// close runs after either catch, so whatever was added up to the error is written out.
			document.close();
			
		}
	
	

}
