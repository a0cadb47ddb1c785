/*
 * Lists stored reports, newest first, and lets the user open one or, in edit mode, delete it.
 * onResume reloads the reports every time the screen returns, drops those of the "ia" module, and
 * copies the rest into a MatrixCursor for the drag-sort adapter. The filtered reportList is shared
 * with MAdapter: a row's position indexes both the cursor and the list, so the two must change
 * together. The edit button flips isEdit, which getView reads to swap the chevron for a delete
 * control and to ignore row taps.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivity extends BaseHSEQActivity {

	/**
	 * True while the screen is in edit mode; getView and the delete dialog both read it.
	 */
	private boolean isEdit = false;
	private ReportDragSortCursorAdapter adapter;
	private Button editButton;
	private List<Report> reportList;
	public static final int RES_CODE_FINISH = 102;
	private final int REQ_CODE = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_archive_list);
		setTopColor();
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		editButton = (Button) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The label names the next action: Done while editing, Edit otherwise.
				if (isEdit)
					editButton.setText(R.string.Edit);
				else
					editButton.setText(R.string.Done);
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		String[] from = new String[]{"name", "date", "locationStr"};
		int[] to = new int[]{R.id.title, R.id.subtitle};

		adapter = new MAdapter(this, R.layout.list_item_click_archive, null, from, to, 0);
		DragSortListView lv = (DragSortListView) findViewById(android.R.id.list);
		lv.setAdapter(adapter);
		// CursorAdapter needs a column named "_id". Each row puts the report id there and the
		// report type in the "name" column.
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "date", "locationStr"});
		reportList = Entity.query(Report.class).execute200OrderByIdDesc();
		// Reports of the "ia" module are not listed here
		for (int i = reportList.size() - 1; i >= 0 ; i--)
		{
			// Walking backwards means that removing an entry shifts only indexes already visited.
			Report r = reportList.get(i);

			if(r.getModule()!=null && r.getModule().equals("ia"))
				reportList.remove(i);
		}
		// Rows are added in list order, so cursor position i and reportList.get(i) describe the
		// same report.
		for (Report r : reportList) {
			cursor.newRow().add(r.getId()).add(r.getType()).add(r.getDate()).add(r.getLocationStr());
		}
		adapter.changeCursor(cursor);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this);
		String language = sharedPreferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE);
		if (language == null || language.length() < 1) {
			language = "en";
		}
		LanguageUtil.setDefaultLocale(this, language);
		// Rerunning onCreate reloads the layout and its listeners so that text resources show in
		// the newly applied locale.
		onCreate(null);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE) {
			// A QuickReportActivity started from a row can also close this archive by returning
			// RES_CODE_FINISH.
			if (resultCode == RES_CODE_FINISH) {
				finish();
			}
		}
	}

	private class MAdapter extends ReportDragSortCursorAdapter {

		public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			final View del = view.findViewById(R.id.click_remove);
			final View chevron = view.findViewById(R.id.chevron);
			final ImageView sentImageView = (ImageView) view.findViewById(R.id.sentImageView);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps in edit mode do nothing. Otherwise the report at this row opens for a
					// result, so onActivityResult can react to it.
					if (isEdit == false) {
						Report report = reportList.get(position);
						Intent intent = new Intent(ReportsArchiveActivity.this, QuickReportActivity.class);
						intent.putExtra("report", report);
						startActivityForResult(intent, REQ_CODE);
					}
				}
			});

			// setOnClickListener above makes the view clickable, so clickability is set after it
			// to match the mode.
			if (isEdit == true) {
				del.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				view.setClickable(false);
			} else {
				del.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				view.setClickable(true);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.sync);
			Report report = reportList.get(position);
			// With SYNC on, the upload-state icon is shown and the sent marker is hidden.
			// Otherwise only the sent or unsent marker is set.
			if (AppConfiguration.SYNC) {
				imageView.setVisibility(View.VISIBLE);
				// Upload state: 1 = uploaded, 2 = failed, otherwise in progress
				if (report.getUpload() == 1){
					imageView.setImageResource(R.drawable.sync);
				}
				else if (report.getUpload() == 2){
					imageView.setImageResource(R.drawable.un_sync);
				}
				else{
					imageView.setImageResource(R.drawable.inprogress);
				}
                sentImageView.setVisibility(View.GONE);
			} else {
				if (report.isSent()) {
					sentImageView.setImageDrawable(getResources().getDrawable(R.drawable.report_sent));
				} else {
					sentImageView.setImageDrawable(getResources().getDrawable(R.drawable.report_unsent));
				}
			}
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The delete action sits on the negative button and Cancel on the positive
					// one. Cancel just closes the dialog.
					new AlertDialog.Builder(ReportsArchiveActivity.this)
					.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Edit mode is checked again because it may have been left while the
							// dialog was open. The adapter row is removed first, then the entity
							// is deleted and dropped from reportList, which keeps row positions
							// and list indexes aligned.
							if (isEdit == true) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								reportList.get(position).delete();
								reportList.remove(position);
							}
						}
					})
					.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					}).show();
				}
			});
			return view;
		}
	}
}
