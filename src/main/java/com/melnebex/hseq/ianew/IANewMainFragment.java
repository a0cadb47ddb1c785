/*
 * Lists IA checklist templates and locally saved IA reports across three tabs, and uploads reports
 * that are waiting to be sent. Tab 0 shows the templates, either as a flat searchable list or as
 * searchable expandable categories, depending on AppConfiguration.IA_CATEGORY. Tabs 1 and 2 show
 * Report rows from the local database, chosen by their upload value. Each time the fragment
 * becomes visible, refresh rebuilds the current list and may start a background thread that posts
 * offline reports and their checkpoint images. That thread reports its outcome through mHandler,
 * which shows a toast and closes the progress dialog.
 */
package com.melnebex.hseq.ianew;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.models.ReportItem;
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
import java.util.regex.Matcher;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.HSEQExpandableListView;

/**
 * Shares index, isEdit, the template lists and aiList between the tab buttons, setList and the
 * adapters. Changing one of these without rebuilding the adapter leaves rows indexed against stale
 * data.
 */
public class IANewMainFragment extends BaseHSEQFragment {
	private SearchView searchView;
	private RadioButton button1;
	private RadioButton button2;
	private RadioButton button3;
	private DragSortListView dslv;
	private HSEQExpandableListView expandablelistview;
	private ReportDragSortCursorAdapter adapter;
	/**
	 * Selected tab: 0 is templates, 1 is reports with upload 0, 2 is reports with upload 1 or 2.
	 * setList and MAdapter branch on this value.
	 */
	private int index = 0;
	private Button editButton;
	/**
	 * Toggled by editButton; in tabs 1 and 2 it shows the remove handles and blocks row clicks.
	 */
	private boolean isEdit = false;
	private List<IAEditor> iaEditorList = new ArrayList<>();
	/**
	 * Filtered view of iaEditorList in flat mode; row positions in tab 0 index into this list when
	 * a row is opened.
	 */
	private List<IAEditor> queryIaEditorList = new ArrayList<>();
	private List<IACategory> groupList = new ArrayList<>();
	/**
	 * Filtered copy of the category list that ExpandableListAdapter reads; the search rebuilds it
	 * on each keystroke.
	 */
	private List<IACategory> queryGroupList = new ArrayList<>();
	private ASImageButton buttonMenu;
	/**
	 * Titles for tab 0 rows. MAdapter reads titleList.get(position), so its first entries must
	 * line up with queryIaEditorList.
	 */
	private List<String> titleList = new ArrayList<>();
	/**
	 * Reports behind the rows of tabs 1 and 2, in cursor order, so a row position indexes this
	 * list directly.
	 */
	private List<Report> aiList;
	/**
	 * Written on the UI thread in refresh before the upload thread starts, and then read by that
	 * thread.
	 */
	private List<Report> offLineReports;
	protected AlertDialog mProgressDialog;

	/**
	 * Runs on the thread that created the fragment, so the toast and dialog calls happen there and
	 * not on the upload thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && getActivity() != null) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
			} else if (msg.what == 0 && getActivity() != null) {
				CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
			}
			// Dismisses on both outcomes, so refresh can start a new upload once isShowing turns
			// false.
			mProgressDialog.dismiss();

		}
	};

	/**
	 * Uploads the pending offline reports in list order, marking each one as upload 1 and saving
	 * it. An exception from uploadReport, setUpload or save stops the loop: that report keeps
	 * upload 2, and the reports already handled keep upload 1. The outcome is sent to mHandler as
	 * what 1 (success) or 0 (failure).
	 */
	private class UploadOfflineReportsThread implements Runnable {

		@Override
		public void run() {
			// The message is sent once, after the loop, so the handler reacts once per batch and
			// not once per report.
			Message msg = new Message();
			try {
				for (int i = 0; i < offLineReports.size(); i++) {
					Report item = offLineReports.get(i);
					uploadReport(item);
					item.setUpload(1);
					item.save();
				}
				msg.what = 1;
			} catch (Exception e) {
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the template data before any view is bound, because the adapters read these lists
		// on first layout.
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.ai_main_fragment, container, false);
		super.setTopColor(v);
		buttonMenu = (ASImageButton) v.findViewById(R.id.menu);
		if(!AppConfiguration.IA_CATEGORY){
			// Flat mode: loads the templates from the stored HSEQIAEditor value and builds
			// titleList in the same order, so title i belongs to template i.
			iaEditorList = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
			for (int i = 0; i < iaEditorList.size(); i++) {
				IAEditor iaEditor = iaEditorList.get(i);
				titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
			}
			queryIaEditorList = iaEditorList;
		} else {
			// Category mode: queryGroupList starts as a copy of groupList, so both lists refer to
			// the same category objects until the first search.
			groupList = HSEQEditorUtils.getIACategoryList(sph);
			queryGroupList.clear();
			queryGroupList.addAll(groupList);
		}
		button1 = (RadioButton) v.findViewById(R.id.buttonIndex1);
		button2 = (RadioButton) v.findViewById(R.id.buttonIndex2);
		button3 = (RadioButton) v.findViewById(R.id.buttonIndex3);
		editButton = (Button) v.findViewById(R.id.buttonEdit);
		dslv = (DragSortListView) v.findViewById(android.R.id.list);
		expandablelistview = (HSEQExpandableListView) v.findViewById(R.id.expandablelistview);
		if(AppConfiguration.IA_CATEGORY){
			expandablelistview.setVisibility(View.VISIBLE);
			expandablelistview.setAdapter(new ExpandableListAdapter());
			dslv.setVisibility(View.GONE);
			// Child positions index groupList, not queryGroupList, so after a search the opened
			// template comes from the list built for the current query.
			expandablelistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					
					hideSoftInput();
					// Without completed setup, a settings dialog is shown and no template opens.
					if (!sph.alreadySetup()) {
						showSettingsDialog();
					} else {
						Intent intent = new Intent(getActivity(), IANewActivity.class);
						intent.putExtra("iaEditor", groupList.get(groupPosition).getIaTypes().get(childPosition));
						getActivity().startActivity(intent);
					}
				return true;
				}
			});
		}
		searchView = (SearchView) v.findViewById(R.id.searchview);
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Matching ignores case because both the query and each title are lowercased, and
				// it is a substring test: query "fi" matches "Fire".
				String query = newText.toLowerCase();
				if(AppConfiguration.IA_CATEGORY){
					// Reloads categories from preferences on every keystroke, so a later query is
					// never filtered against a list already narrowed by an earlier one.
					groupList = HSEQEditorUtils.getIACategoryList(sph);
					queryGroupList = new ArrayList<>(groupList.size());
					queryGroupList.addAll(groupList);
					// An empty query only resets the adapter and leaves the groups collapsed.
					if(StringUtils.isEmpty(query)){
						expandablelistview.setAdapter(new ExpandableListAdapter());
					}else{
						for (int i = 0; i < queryGroupList.size(); i++) {
							IACategory category = queryGroupList.get(i);
							// Walks the children backwards so that removing index j does not shift
							// the children still to be visited. A category left with no matches
							// stays in the list and its header shows a count of 0.
							for (int j = category.getIaTypes().size() - 1; j >= 0; j--) {
								IAEditor iaEditor = category.getIaTypes().get(j);
								String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue().toLowerCase();
								int position = title.indexOf(query);
								if (position == -1) {
									category.getIaTypes().remove(j);
								}
							}
						}
						expandablelistview.setAdapter(new ExpandableListAdapter());
						// After filtering, every group is expanded so the matches are visible
						// without tapping.
						for (int i = 0; i < queryGroupList.size(); i++) {
							expandablelistview.expandGroup(i);
						}
					}
				}else{
					iaEditorList = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
					queryIaEditorList = new ArrayList<>(iaEditorList.size());
					queryIaEditorList.addAll(iaEditorList);
					queryIaEditorList = iaEditorList;
					titleList = new ArrayList<>();
					// Builds titleList while filtering. For templates A, B, C where only A and C
					// match, walking backwards gives titleList [A, C, B], and queryIaEditorList
					// ends as [A, C]. The first entries of titleList therefore match the remaining
					// rows in order.
					for (int i = queryIaEditorList.size() - 1; i >= 0; i--) {
						IAEditor iaEditor = queryIaEditorList.get(i);
						String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
						int position = title.toLowerCase().indexOf(query);
						if (position == -1) {
							titleList.add(title);
							queryIaEditorList.remove(iaEditor);
						} else {
							titleList.add(0, title);
						}
					}
					// Rebuilds tab 0 from the filtered list and the new titles.
					setList();
				}
				return true;
			}
		});

		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is rebuilt only when the tab actually changes, but the search field is
				// shown on every tap.
				if (index != 0) {
					index = 0;
					editButton.setVisibility(View.INVISIBLE);
					if(AppConfiguration.IA_CATEGORY){
						expandablelistview.setVisibility(View.VISIBLE);
						dslv.setVisibility(View.GONE);
					}else{
						// In flat mode, tab 0 uses the drag-sort list, so the cursor must be
						// rebuilt from queryIaEditorList.
						setList();
						expandablelistview.setVisibility(View.GONE);
						dslv.setVisibility(View.VISIBLE);
					}
				}
				searchView.setVisibility(View.VISIBLE);
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 1) {
					index = 1;
					editButton.setVisibility(View.VISIBLE);
					setList();
					expandablelistview.setVisibility(View.GONE);
					dslv.setVisibility(View.VISIBLE);
				}
				// Search applies only to templates, so it is hidden on the report tabs.
				searchView.setVisibility(View.GONE);
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index != 2) {
					index = 2;
					editButton.setVisibility(View.VISIBLE);
					setList();
					expandablelistview.setVisibility(View.GONE);
					dslv.setVisibility(View.VISIBLE);
				}
				searchView.setVisibility(View.GONE);
				
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label shows the action that comes next, so it is set from the old value
				// before isEdit flips.
				if (isEdit) {
					editButton.setText(R.string.Edit);
				} else {
					editButton.setText(R.string.Done);
				}
				if (adapter != null) {
					// Redraws the rows so getView reads the new isEdit and shows or hides the
					// remove handles.
					adapter.notifyDataSetChanged();
				}
				isEdit = !isEdit;
				}
		});
		
				// Runs refresh once at startup by going through the visibility callback.
				onHiddenChanged(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// refresh runs both here and from setUserVisibleHint, so it can run more than once for one
		// visibility change.
		if (!hidden) {
			refresh();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			refresh();
		}
	}

	private void refresh() {
		super.setLanguage();
		// Reruns the base onCreate with no saved state after the language is applied.
		onCreate(null);

		// Only tab 0 in category mode uses the expandable list; every other case rebuilds the
		// cursor list.
		if(index == 0 && AppConfiguration.IA_CATEGORY){
			expandablelistview.setVisibility(View.VISIBLE);
			dslv.setVisibility(View.GONE);
		}else{
			setList();
			expandablelistview.setVisibility(View.GONE);
			dslv.setVisibility(View.VISIBLE);
		}
		// send offline report
		boolean isConnect = CommonUtil.isConnecting(getActivity());
		// The upload runs only when a connection is present and both SYNC and SEND_TO_DB are
		// enabled, and no upload is still running.
		if (isConnect && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB && (mProgressDialog == null || !mProgressDialog.isShowing())) {
			// Picks only IA reports whose upload is 2; the upload thread sets each one it sends
			// successfully to 1.
			offLineReports = Entity.query(Report.class).where(Query.and(Query.eql("upload", 2), Query.eql("module", "ia"))).execute200OrderByIdDesc();
			if (offLineReports != null && offLineReports.size() > 0) {
				// The dialog is shown before the thread starts, which makes the isShowing test in
				// the condition above a guard against a second run.
				mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getActivity().getResources().getString(no.melnebex.mellorautils.R.string.sentingToDatabase));
				mProgressDialog.show();
				new Thread(new UploadOfflineReportsThread()).start();
			}
		}
	}

	/**
	 * Sends one report in two stages: first the report JSON, whose response gives a server id,
	 * then each checkpoint image tagged with that id. A failure in the first stage throws. A
	 * rejected image only marks attr2 as failed and the loop goes on.
	 */
	private void uploadReport(Report ia) throws Exception {
		try {
			// Checkpoints are loaded by report id and reused for both the JSON and the image loop.
			List<Checkpoint> checkpoints = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			List<ReportItem> iaReportItemsList = new ArrayList<ReportItem>();
			// Both the json and projectName fields may hold JSON arrays of ReportItem; a value
			// that is not an array adds nothing.
			JsonElement el = parser.parse(ia.getJson());
			if (el.isJsonArray()) {
				JsonArray array = el.getAsJsonArray();
				for (int i = 0; i < array.size(); i++)
					iaReportItemsList.add(gson.fromJson(array.get(i), ReportItem.class));
			}
			JsonElement el1 = parser.parse(ia.getProjectName());
			if (el1.isJsonArray()) {
				JsonArray array = el1.getAsJsonArray();
				for (int i = 0; i < array.size(); i++)
					iaReportItemsList.add(gson.fromJson(array.get(i), ReportItem.class));
			}			

			String reportJson = HSEQReportsUtils.getIANewJson(ia, checkpoints, getActivity(), iaReportItemsList);
			String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/iaAdd";
			HttpsURLConnectionHelper httpUrl = new HttpsURLConnectionHelper();
			int id = -1;
			String re = httpUrl.getPostData(url, reportJson);
			Log.d("submit", re);
			// The id is the text after the last ':' with the final character dropped. For example,
			// {"id":42} gives 42. A response without "id" is a failed post.
			if (re != null && re.contains("id")) {
				id = Integer.parseInt(re.substring(re.lastIndexOf(":") + 1, re.length() - 1));
			} else {
				throw new Exception(re);
			}
			// These form fields go with every image upload; only the filename differs between
			// files.
			String subuid = new SharedPreferencesHelper(getActivity()).getValue(SharedPreferencesHelper.USER_SUBUID);
			ia.setAttr2("success");
			
			String uid = AppConfiguration.getUserId(getActivity());
			List<Object[]> post = new ArrayList<Object[]>();
			post.add(new String[] { "uid", uid });
			post.add(new String[] { "subuid", subuid });
			post.add(new String[] { "id", id + "" });
			post.add(new String[] { "report", "ia" });
			post.add(new String[] { "sub_report", "checkpoint" });
			for (int s = 0; s < checkpoints.size(); s++) {
				Checkpoint item = checkpoints.get(s);
				if (item.getImagePath() != null && item.getImagePath().length() > 0) {
					// Several image paths are stored in one string, joined by ###.
					String imagePaths[] = item.getImagePath().replaceAll("$$$", "").split("###");
					for (int imageIndex = 0; imageIndex < imagePaths.length; imageIndex++) {
						String imagePath = imagePaths[imageIndex];
						// A path that still carries the $$$ marker is skipped by the upload.
						if (imagePath != null && imagePath.indexOf("$$$") == -1) {
							// Names are built from the server id and the checkpoint dbId. For id
							// 42 and dbId 7, the first image is ia_42_checkpoint_7.jpg and the
							// second is ia_42_checkpoint_7_2.jpg.
							String filename = "ia_" + id + "_checkpoint_" + item.getDbId() + ".jpg";
							if (imageIndex > 0) {
								filename = filename.replace(".jpg", "_" + (imageIndex + 1) + ".jpg");
							}
							byte[] data = CommonUtil.inputStream2Byte(new FileInputStream(new File(imagePath)));
							String resultImage = new HttpsURLConnectionHelper().uploadFile(data, filename, post, "filename");
							// The response is read as JSON, and only a ret value of "ok" counts as
							// accepted.
							CheckReturn status = new Gson().fromJson(resultImage.trim(), CheckReturn.class);
							
							if (status.getRet() == null || !status.getRet().equals("ok")) {
								ia.setAttr2("failed");
								ia.save();
							} else {
								item.getImagePath().replaceAll(imagePath, Matcher.quoteReplacement(imagePath + "$$$"));
								item.save();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The exception reaches the caller, so UploadOfflineReportsThread leaves the report
			// at upload 2 and it is sent again. A rejected image is carried only by attr2, which
			// tab 2 shows with the image_failed icon.
			Log.d("upload picture", e.getMessage());
			ia.setAttr2("failed");
			ia.save();
			throw e;
		}
	}

	/**
	 * Rebuilds the adapter and its MatrixCursor for the current tab. Each call replaces the
	 * adapter, so editButton and getView work on the newest one.
	 */
	private void setList() {
		if (index == 0) {
			editButton.setVisibility(View.INVISIBLE);
		} else if (index == 1) {
			editButton.setVisibility(View.VISIBLE);
		} else if (index == 2) {
			editButton.setVisibility(View.VISIBLE);
		}
		if (index == 0) {
			// Tab 0 rows use a 1-based _id and the localized template name, in queryIaEditorList
			// order.
			String[] from = new String[] { "name" };
			int[] to = new int[] { R.id.text };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			DragSortListView dslv = (DragSortListView) getActivity().findViewById(android.R.id.list);
			dslv.setAdapter(adapter);
			MatrixCursor newCursor = new MatrixCursor(new String[] { "_id", "name" });
			for (int i = 0; i < queryIaEditorList.size(); i++) {
				IAEditor iaEditor = queryIaEditorList.get(i);
				MatrixCursor.RowBuilder row = newCursor.newRow();
				row.add(i + 1);
				row.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
			}
			adapter.changeCursor(newCursor);

		} else if (index == 1) {
			// Report rows put the text "desc - type" in the projectName column; an empty desc
			// gives " - type". The last three columns are left empty.
			String[] from = new String[] { "date", "projectName", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle, R.id.ssubtitle };
			adapter = new MAdapter(getActivity(), R.layout.list_item_click, null, from, to, 0);
			DragSortListView dslv = (DragSortListView) getActivity().findViewById(android.R.id.list);

			dslv.setAdapter(adapter);

			MatrixCursor newCursor = new MatrixCursor(new String[] { "_id", "date", "projectName", "location", "mainTask", "name" });
			// Tab 1 lists IA reports with upload 0; aiList is refreshed here so row positions
			// match it.
			aiList = Entity.query(Report.class).where(Query.and(Query.eql("upload", 0), Query.eql("module", "ia"))).execute200OrderByIdDesc();
			for (Report item : aiList) {
				MatrixCursor.RowBuilder row = newCursor.newRow();
				row.add(item.getId());
				row.add(item.getDate());
				row.add((StringUtils.isEmpty(item.getDesc())?"":item.getDesc()) + " - " + item.getType());
				row.add("");
				row.add("");
				row.add("");
			}
			adapter.changeCursor(newCursor);
		}else if(index == 2){
			String[] from = new String[] { "date", "projectName", "location", "mainTask" };
			int[] to = new int[] { R.id.title, R.id.subtitle, R.id.ssubtitle };
			// Tab 2 uses a layout that has the sync icon that getView updates.
			adapter = new MAdapter(getActivity(), R.layout.list_item_click_ia_sja, null, from, to, 0);
			DragSortListView dslv = (DragSortListView) getActivity().findViewById(android.R.id.list);
			dslv.setAdapter(adapter);
			MatrixCursor newCursor = new MatrixCursor(new String[] { "_id", "date", "projectName", "location", "mainTask", "name" });
			// Tab 2 holds both sent (1) and waiting (2) reports.
			aiList = Entity.query(Report.class).where(Query.and(Query.or(Query.eql("upload", 1), Query.eql("upload", 2)), Query.eql("module", "ia"))).execute200OrderByIdDesc();
			for (Report item : aiList) {
				MatrixCursor.RowBuilder row = newCursor.newRow();
				row.add(item.getId());
				row.add(item.getDate());
				row.add((StringUtils.isEmpty(item.getDesc())?"":item.getDesc()) + " - " + item.getType());
				row.add("");
				row.add("");
				row.add("");
			}
			adapter.changeCursor(newCursor);
			
		}
	}

	/**
	 * Adds tab-specific display, the delete flow and row navigation on top of the cursor adapter.
	 * All of these look up data by row position.
	 */
	private class MAdapter extends ReportDragSortCursorAdapter {
		public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);
			View removeView = v.findViewById(R.id.click_remove);
			View chevron = v.findViewById(R.id.chevron);

			TextView tv = (TextView) v.findViewById(R.id.title);
			View subtitle = v.findViewById(R.id.subtitle);
			View ssubtitle = v.findViewById(R.id.ssubtitle);
			ssubtitle.setVisibility(View.GONE);
			ImageView imageView = (ImageView) v.findViewById(R.id.sent);
			if (index == 0) {
				subtitle.setVisibility(View.GONE);
				tv.setTextSize(16);
				tv.setMaxLines(2);
				tv.setPadding(16, 3, 16, 3);
				// The cursor text is replaced with titleList, which after a search holds the
				// matching titles first.
				tv.setText(titleList.get(position));

			} else {
				if (isEdit) {
					removeView.setVisibility(View.VISIBLE);
					chevron.setVisibility(View.GONE);
					v.setClickable(false);
				} else {
					removeView.setVisibility(View.GONE);
					chevron.setVisibility(View.VISIBLE);
					v.setClickable(true);
				}
			}
			// With SYNC on, tab 2 shows the sync state: upload 1 is sync, 2 is un_sync, and
			// anything else is report_unsent. A sent report whose attr2 is "failed" shows
			// image_failed instead.
			if(index == 2 && AppConfiguration.SYNC && aiList != null){
				Report item = aiList.get(position);
				ImageView syncImageView = (ImageView) v.findViewById(R.id.sync);
				syncImageView.setVisibility(View.VISIBLE);
				
				if(item.getUpload() == 1){
					syncImageView.setImageResource(R.drawable.sync);
				}else if(item.getUpload() == 2){
					syncImageView.setImageResource(R.drawable.un_sync);
				}else{
					syncImageView.setImageResource(R.drawable.report_unsent);
				}
				if(item.getUpload() == 1){
					if(item.getAttr2() != null && item.getAttr2().equals("failed")){
						syncImageView.setImageResource(R.drawable.image_failed);
					}
				}
			}else{
				// Otherwise, tabs 1 and 2 show the sent icon only for upload 1.
				if (index != 0 && imageView != null && aiList != null) {
					Report item = aiList.get(position);
					if (item.getUpload() == 1) {
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
				
			}

			removeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete is on the negative button and Cancel on the positive one; Cancel does
					// nothing.
					new AlertDialog.Builder(getActivity()).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// isEdit is checked again when the dialog button is pressed, so
							// nothing is deleted if edit mode was turned off while the dialog was
							// open.
							if (isEdit) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								Report item = aiList.get(position);
								// Removes each checkpoint of the report and its image file under
								// the files path, then the report itself and its aiList entry, so
								// the positions stay aligned with the adapter.
								List<Checkpoint> items = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(item.getId());
								for (int i = 0; i < items.size(); i++) {
									Checkpoint checkpoint = items.get(i);
									checkpoint.delete();
									String root = CommonUtil.getFilesPath(getActivity());
									if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
										String files = root + checkpoint.getImagePath();
										File ff = new File(files);
										try {
											ff.delete();
										} catch (Exception ex) {
											Log.d("delete image", ex.getMessage());
										}
									}
								}
								item.delete();
								aiList.remove(position);
							}

						}
					}).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
				}
			});
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					// In edit mode, report rows ignore taps; template rows still open.
					if (isEdit) {
						if (index != 0) {
							return;
						}
					}
					hideSoftInput();
					if (index == 0) {
						if (!sph.alreadySetup()) {
							showSettingsDialog();
						} else {
							Intent intent = new Intent(getActivity(), IANewActivity.class);
							intent.putExtra("iaEditor", queryIaEditorList.get(position));
							getActivity().startActivity(intent);
						}
					} else {
						Report item = aiList.get(position);
						Intent intent = new Intent(getActivity(), IANewActivity.class);
						// The report goes to IANewActivity together with its template under
						// "iaEditor".
						intent.putExtra("ia", item);
						boolean isFind = false;
						// A report reopens with the editor whose id equals its dbid. In category
						// mode every category is searched, otherwise the flat list, both
						// unfiltered by the search. If no editor matches, an alert is shown and
						// no activity starts.
						if(AppConfiguration.IA_CATEGORY){
							List<IACategory> allGroups = HSEQEditorUtils.getIACategoryList(sph);
							for (int i = 0; i < allGroups.size(); i++) {
								IACategory category = allGroups.get(i);
								for (int j = 0; j < category.getIaTypes().size(); j++) {
									IAEditor iaEditor = category.getIaTypes().get(j);
									if(iaEditor.getId().equals(item.getDbid())){
										intent.putExtra("iaEditor", iaEditor);
										getActivity().startActivity(intent);
										isFind = true;
										break;
									}
								}
								if(isFind)
									break;
							}
						}else{
							List<IAEditor> allEditors = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
							for (int m = 0; m < allEditors.size(); m++) {
								IAEditor iaEditor = allEditors.get(m);
								if (iaEditor.getId().equals(item.getDbid())) {
									intent.putExtra("iaEditor", iaEditor);
									getActivity().startActivity(intent);
									isFind = true;
									break;
								}
							}
						}
						
						if (!isFind) {
							new AlertDialog.Builder(getActivity()).setTitle("The IAEditor already be deleted/deactived at portal.example").setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							}).create().show();
						}
					}
				}
			});

			return v;
		}
	}
	/**
	 * View holders are stored with setTag, so a recycled row reuses its looked-up TextViews.
	 */
	static class GroupHolder {
		TextView tv_group;
		TextView tv_arrow;
	}

	static class ChildHolder {
		TextView tv_title;
	}
	/**
	 * Reads queryGroupList on each call, so setting a new adapter after a search is enough to show
	 * the filtered groups. Group and child ids are their positions.
	 */
	class ExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return queryGroupList.get(groupPosition).getIaTypes().size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder childHolder;
			if(convertView != null){
				childHolder = (ChildHolder) convertView.getTag();
			}else{
				convertView = View.inflate(getActivity(), R.layout.item_ia_child, null);
				childHolder = new ChildHolder();
				childHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(childHolder);
			}
			IACategory category = queryGroupList.get(groupPosition);
			// The child comes from the filtered category, the same index as the row the user sees.
			IAEditor iaEditor = category.getIaTypes().get(childPosition);
			String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
			childHolder.tv_title.setText(title);
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return queryGroupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return queryGroupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			if(convertView != null){
				groupHolder = (GroupHolder) convertView.getTag();
			}else{
				convertView = View.inflate(IANewMainFragment.this.getActivity(), R.layout.item_ia_group, null);
				groupHolder = new GroupHolder();
				groupHolder.tv_group = (TextView) convertView.findViewById(R.id.tv_group);
				groupHolder.tv_arrow = (TextView) convertView.findViewById(R.id.tv_arrow);
				convertView.setTag(groupHolder);
			}
			IACategory category = queryGroupList.get(groupPosition);
			String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), category.getLabels()).getValue();
			// The header shows the localized label with the type count: label L with 3 types shows
			// L(3), and a null list shows L(0).
			groupHolder.tv_group.setText(title + "(" + ((category.getIaTypes() == null) ? 0 : category.getIaTypes().size()) + ")");
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	/**
	 * Needs a focused view to get the window token; without one it returns without hiding the
	 * keyboard.
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getActivity().getCurrentFocus();
			if(view == null)
				return;
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// Clears the search focus so the keyboard does not come back when the fragment is
			// shown again.
			searchView.clearFocus();
		}
	}
}
