/*
 * Shows SJA and QRA reports in three tabs. Tab 0 offers two fixed rows for creating a new report,
 * tab 1 lists stored reports with upload -1, and tab 2 lists those with upload 0 or 1. The radio
 * buttons set the shared index field and call setList, which rebuilds the adapter and its
 * MatrixCursor. MAdapter.getView reads index, isEdit and sjaList to style each row, delete a
 * report or open it. Whenever the fragment becomes visible the list is refreshed, and if the
 * device is online and sync is on, LoadThread uploads pending reports in the background and
 * reports back through mHandler.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.views.ASImageButton;

public class SJAMainFragment extends HSEQFragment 
{
	private ASImageButton buttonMenu;
	private RadioButton button1,button2,button3;
	private Button editButton;
	/**
	 * Selected tab: 0 is create, 1 is upload -1 reports, 2 is upload 0 or 1 reports. setList and
	 * MAdapter.getView both branch on it.
	 */
	private int index =0;
	private DragSortListView dslv;
	private ReportDragSortCursorAdapter adapter;
	/**
	 * Holds the reports behind the rows of tabs 1 and 2 in cursor order, so a row position is also
	 * an index into this list.
	 */
	private List<SJA> sjaList;
	/**
	 * In edit mode, rows in tabs 1 and 2 show a remove control and ignore taps.
	 */
	private boolean isEdit=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.sja_main_fragment, container, false);
		super.setTopColor(rootView);
		buttonMenu = (ASImageButton)rootView.findViewById(R.id.buttonMenu);
		button1 = (RadioButton) rootView.findViewById(R.id.buttonIndex1);
		button2 = (RadioButton) rootView.findViewById(R.id.buttonIndex2);
		button3 = (RadioButton) rootView.findViewById(R.id.buttonIndex3);
		editButton = (Button) rootView.findViewById(R.id.buttonEdit);
		dslv = (DragSortListView) rootView.findViewById(android.R.id.list);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		buttonMenu.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				((MasterActivity)getActivity()).toggle();
			}
		});
		
		button1.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// Tapping the tab that is already selected returns early, so the list is not
				// rebuilt for nothing.
				if(index==0)
					return;
				index=0;
				// Tab 0 only holds the create rows, which cannot be deleted, so the edit control
				// is hidden.
				editButton.setVisibility(View.INVISIBLE);
				setList();
			}
		});
		
		button2.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				if(index==1)
					return;
				index=1;
				editButton.setVisibility(View.VISIBLE);
				setList();
			}
		});
		
		button3.setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				if(index==2)
					return;
				index=2;
				editButton.setVisibility(View.VISIBLE);
				setList();
			}
		});
		
		editButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				if(isEdit){
					editButton.setText(R.string.Edit);
				}else{
					editButton.setText(R.string.Done);
				}
				// Redraws the rows so getView shows or hides the remove controls for the new mode.
				adapter.notifyDataSetChanged();
				isEdit=!isEdit;
			}
		});
		// Runs the visible-state setup once at start, because onHiddenChanged itself only fires on
		// later show and hide changes.
		onHiddenChanged(false);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) 
	{
		super.onHiddenChanged(hidden);
		if(!hidden)
		{
			super.setLanguage();
			onCreate(null);
			setList();
			// Uploads are attempted only when the device is connected and both SYNC and SEND_TO_DB
			// are on. The query picks reports marked complete 1 that still have upload 0.
			if(CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB){
				offLineReports = Entity.query(SJA.class)
						.where(Query.and(Query.eql("upload", 0),Query.eql("complete", 1))).execute200OrderByIdDesc();
				// The progress dialog and thread start only when there is something to send;
				// mHandler dismisses the dialog afterwards.
				if(offLineReports!=null && offLineReports.size()>0){
					mProgressDialog = CommonUtil.loadProgressDialog(getActivity(),
							getResources().getString(no.melnebex.mellorautils.R.string.sentingToDatabase));
					mProgressDialog.show();
					new Thread(new LoadThread()).start();
				}
			}
		}
	}
	
	protected AlertDialog mProgressDialog;
	private List<SJA> offLineReports;
	/**
	 * Posts the report JSON to the add_qra or add_sja endpoint, chosen by isQRA, then uploads each
	 * non-empty signature image tagged with the returned id. Any exception reaches LoadThread,
	 * which then stops the batch.
	 */
	private void uploadReport(SJA db) throws Exception{
		try {
			HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
			String postData = HSEQReportsUtils.getSJAJson(db, getActivity());
			int id = -1;
			String result = helper.getPostData(db.isQRA()?(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_qra"):AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_sja", postData);
			Log.d("submit",result);
			// The id is taken as the text after the last colon, without the final character: a
			// reply of {"id":42} gives 42. If the reply lacks "id", id stays -1 and any signatures
			// are sent under -1. A non-numeric slice makes parseInt throw, which aborts the batch.
			if (result != null && result.contains("id"))
				id = Integer.parseInt(result.substring(result.lastIndexOf(":")+1,result.length()-1));

			if((db.getSignature1()!=null && db.getSignature1().length()>0) ||
					(db.getSignature2()!=null && db.getSignature2().length()>0)){
				// Both signature uploads share this params list; only the file name differs, e.g.
				// sja_42_sign1.jpg and sja_42_sign2.jpg.
				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[]{"uid",AppConfiguration.getUserId(getActivity())});
				params.add(new String[]{"id","" + id});
				params.add(new String[]{"report","sja"});
				params.add(new String[]{"sub_report","sign"});

				String parentPath = CommonUtil.getFilesPath(getActivity());
				if(db.getSignature1()!=null && db.getSignature1().length()>0){
					String fileName = (db.isQRA()?"qra_":"sja_") + id + "_sign1.jpg";
					// Signature fields hold a path relative to the app files directory.
					String fileAbsoultPath = parentPath + db.getSignature1();
					byte[] resource1 = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileAbsoultPath)));
					HttpsURLConnectionHelper helper1 = new HttpsURLConnectionHelper();
					String result1 = helper1.uploadFile(resource1, fileName, params, "filename");
					Log.d("submit", result1);
				}
				if(db.getSignature2()!=null && db.getSignature2().length()>0){
					String fileName2 = (db.isQRA()?"qra_":"sja_") + id + "_sign2.jpg";
					String fileAbsoultPath2 = parentPath + db.getSignature2();
					byte[] resource2 = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileAbsoultPath2)));
					HttpsURLConnectionHelper helper2 = new HttpsURLConnectionHelper();
					String result2 = helper2.uploadFile(resource2, fileName2, params, "filename");
					Log.d("submit", result2);
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}
	/**
	 * Each report is set to upload 1 and saved after it is uploaded. msg.what is 0 if an upload,
	 * setUpload or save throws; the reports from that one on stay at upload 0.
	 */
	private class LoadThread implements Runnable{
		@Override
		public void run() {
			// The outcome is posted to mHandler so that the toast and the dialog dismissal run on
			// the handler's thread, not this worker thread.
			Message msg = new Message();
			try {
				for(int i=0;i<offLineReports.size();i++){
					SJA db = offLineReports.get(i);
					uploadReport(db);
					db.setUpload(1);
					db.save();
				}
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that builds the
	 * fragment. what 1 shows the success toast, what 0 the failure toast, and both close the
	 * progress dialog.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
			} else if (msg.what == 0) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
			}
			mProgressDialog.dismiss();
		}
	};
	
	
	/**
	 * Each call builds a fresh MAdapter, sets it on the list and swaps in a new cursor. Any
	 * earlier adapter is dropped, and isEdit is not reset here.
	 */
	private void setList()
	{
		if(index==0)
		{
			editButton.setVisibility(View.INVISIBLE);
		}else if(index==1){
			editButton.setVisibility(View.VISIBLE);
		}else if(index==2){
			editButton.setVisibility(View.VISIBLE);
		}
		
		if(index==0)
		{
			String[] from = new String[] {"name"};

	        int[] to = new int[] { R.id.text };
	        
	        adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
	        dslv.setAdapter(adapter);
	        
	        // CursorAdapter needs a column named "_id".
	        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name" });
	        // The _id values 1 and 2 are only for the cursor; getView sets each row's text from
	        // its position.
	        cursor.newRow().add(1).add(getString(R.string.CreateNewSJA));
	        cursor.newRow().add(2).add(getString(R.string.CreateNewQRA));
	        adapter.changeCursor(cursor);
		}
		else if(index==1)
		{
	        String[] from = new String[] {"projectName","date","location","mainTask"};

	        int[] to = new int[] { R.id.title, R.id.subtitle };
	        
	        adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
	        dslv.setAdapter(adapter);
	        
	        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "projectName","date","location","mainTask"});
	        // sjaList is reassigned together with the cursor, so list order and row order stay
	        // identical for getView and the click handlers.
	        sjaList = Entity.query(SJA.class).where(Query.eql("upload", -1)).execute200OrderByIdDesc();
			for(SJA sja : sjaList)
			{
				if(sja.isQRA())
				{
					// QRA rows leave location and mainTask empty.
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
				}else{
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
				}
			}
	        adapter.changeCursor(cursor);
		}else if(index==2)
		{
	        String[] from = new String[] {"projectName","date","location","mainTask"};

	        int[] to = new int[] { R.id.title, R.id.subtitle };
	        
	        // Tab 2 uses its own row layout; getView looks up the sync icon in it.
	        adapter = new MAdapter(getActivity(),R.layout.list_item_click_ia_sja, null, from, to, 0);
	        dslv.setAdapter(adapter);
	        
	        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "projectName","date","location","mainTask"});
	        sjaList = Entity.query(SJA.class).where(Query.or(Query.eql("upload",0),Query.eql("upload",1))).execute200OrderByIdDesc();
			for(SJA sja : sjaList){
				if(sja.isQRA())
				{
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add("").add("");
				}else{
					cursor.newRow().add(sja.getId()).add(sja.getProjectName()).add(sja.getDate()).add(sja.getLocation()).add(sja.getMainTask());
				}
			}
	        adapter.changeCursor(cursor);
		}
	}
	
	private class MAdapter extends ReportDragSortCursorAdapter
	{
		public MAdapter(Context context, int layout, Cursor c, String[] from,int[] to, int flags) 
		{
			super(context, layout, c, from, to, flags);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// remove, chevron, title and subtitle are used without null checks, so every row
			// layout used here must contain them.
			View view = super.getView(position, convertView, parent);
			View remove = view.findViewById(R.id.click_remove);
			View chevron = view.findViewById(R.id.chevron);
			TextView t = (TextView) view.findViewById(R.id.title);
			View subtitle = view.findViewById(R.id.subtitle);
			ImageView sent = (ImageView) view.findViewById(R.id.sent);
			// In tab 0, row 0 is labelled as a new SJA and row 1 as a new QRA, matching the
			// open(position==0) call on tap.
			if(index==0)
			{
				subtitle.setVisibility(View.GONE);
				t.setTextSize(20);
				t.setPadding(16,16,16,16);
				if(position==0){
					t.setText(R.string.CreateNewSJA);
				}else{
					t.setText(R.string.CreateNewQRA);
				}
			}else if(isEdit){
				remove.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				view.setClickable(false);
			}else{
				remove.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				view.setClickable(true);
			}
			// Sync icon by upload value: 1 shows sync, 0 shows un_sync, and any other value shows
			// report_unsent.
			if(index==2 && AppConfiguration.SYNC && sjaList!=null){
				ImageView sync = (ImageView) view.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);
				SJA sja = sjaList.get(position);
				if(sja.getUpload()==1){
					sync.setImageResource(R.drawable.sync);
				}else if(sja.getUpload()==0){
					sync.setImageResource(R.drawable.un_sync);
				}else{
					sync.setImageResource(R.drawable.report_unsent);
				}
			}else if(sent!=null && sjaList!=null){
				// In the other tabs a report with complete 2 gets the sent mark.
				if(sjaList.get(position).getComplete() == 2){
					sent.setVisibility(View.VISIBLE);
				}else{
					sent.setVisibility(View.INVISIBLE);
				}
			}
			
			remove.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Delete is wired to the negative button and Cancel to the positive one.
					new AlertDialog.Builder(getActivity())
				    .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() 
				    {
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
						{
							// The dialog can still be confirmed after edit mode was left; in that
							// case nothing is deleted.
							if(!isEdit)
								return;
							// The row is removed from the adapter before the report is read from
							// sjaList at the same position, which still holds it until the remove
							// below.
							adapter.remove(position);
							adapter.notifyDataSetChanged();
							SJA db = sjaList.get(position);
							// Risks returned for this report id are deleted before the report
							// itself. Signature files are deleted next, and a failure there is
							// only logged.
							List<Risk> risks = Entity.query(Risk.class).executeOrderBySort(db.getId());
							for(Risk r : risks)
							{
								r.delete();
							}
							
							String currentPath = CommonUtil.getFilesPath(getActivity());
							if(db.getSignature1()!=null && db.getSignature1().length()>0){
								String filePath = currentPath + db.getSignature1();
								File file = new File(filePath);
								try {
									file.delete();
								} catch (Exception e) {
									Log.d("delete signature", e.getMessage());
								}
							}
							if(db.getSignature2()!=null && db.getSignature2().length()>0){
								String filePath = currentPath + db.getSignature2();
								File file = new File(filePath);
								try {
									file.delete();
								} catch (Exception e) {
									Log.d("delete signature", e.getMessage());
								}
							}
							db.delete();
							// Keeps sjaList aligned with the remaining rows so later positions
							// still match.
							sjaList.remove(position);
						}
						
					})
				    .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int which) 
				        {
				        	// do nothing
				        }
				    })
				    .show();
				}
			});
			
			view.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					// In edit mode, taps in tabs 1 and 2 are ignored; tab 0 always responds.
					if(isEdit && index!=0)
						return;
					if(index==0){
						// Opening a create row also leaves edit mode.
						editButton.setText(R.string.Edit);
						isEdit=false;
						open(position==0);
					}else{
						SJA report = sjaList.get(position);
						// Opens QRAActivity or SJAActivity depending on isQRA, passing the report
						// as the "sja" extra.
						Intent intent = new Intent(getActivity(), report.isQRA()?QRAActivity.class:SJAActivity.class);
						intent.putExtra("sja", report);
						startActivity(intent);
					}
				}
			});
			
			return view;
		}
	}
	
	/**
	 * Starts a blank SJA or QRA activity, but if sph.alreadySetup() is false it shows the settings
	 * dialog instead.
	 */
	private void open(boolean isSja)
	{
		if (!sph.alreadySetup())
			showSettingsDialog();
		else
		{
			Intent intent = new Intent(getActivity(), isSja?SJAActivity.class:QRAActivity.class);
			getActivity().startActivity(intent);
		}
	}
}
