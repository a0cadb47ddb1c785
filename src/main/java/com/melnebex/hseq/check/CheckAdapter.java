/*
 * Renders each saved CheckList as a row for CheckMainFragment. The row shows a status icon and
 * either looked-up titles in connected dropdown mode or the raw site and builder text. Tapping a
 * row passes its CheckList to the fragment's open method.
 */
package com.melnebex.hseq.check;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.util.HSEQReportsUtils;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class CheckAdapter extends BaseAdapter<CheckList> {
	private static final String TAG = "CheckAdapter";
	private final CheckMainFragment fragment;


	public CheckAdapter(CheckMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CheckList checkList = getData(position);
		// A new row is inflated on every call, and convertView is not used.
		View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_check, parent, false);
		ViewHolder holder = new ViewHolder(rowView);
		Check check = checkList.getCheck();
		// "out" and "out_auto" each get their own icon; any other status, including null, shows
		// the check-in icon.
		if (check.getStatus() != null && check.getStatus().equals("out")) {
			holder.iv_status.setImageResource(no.melnebex.mellorautils.R.drawable.check_out);
		}else if (check.getStatus() != null && check.getStatus().equals("out_auto")) {
			holder.iv_status.setImageResource(R.drawable.check_out_auto);
		} else {
			holder.iv_status.setImageResource(no.melnebex.mellorautils.R.drawable.check_in);
		}
		if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			// In connected mode the stored database ids are turned into display titles, and site
			// and builder share the subtitle separated by two spaces.
			SharedPreferencesHelper sph = new SharedPreferencesHelper(fragment.getActivity());
			String refTitle = HSEQReportsUtils.getRefByDbId(check.getProject_reference(), sph);
			String siteTitle = HSEQReportsUtils.getSiteByDbId(check.getProject_reference(), check.getConstruction_site(), sph);
			String builderTitle = HSEQReportsUtils.getBuilderByDbId(check.getProject_reference(), check.getConstruction_site(), check.getBuilder(), sph);
			holder.tv_title.setText(refTitle);
			holder.tv_subtitle.setText(siteTitle + "  " + builderTitle);
		} else {
			holder.tv_title.setText(check.getConstruction_site());
			holder.tv_subtitle.setText(check.getBuilder());
		}
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fragment.open(checkList);
			}
		});

		rowView.setTag(holder);
		return rowView;

	}

	/**
	 * Caches the three child views of a row, which are looked up through the row's root view.
	 */
	class ViewHolder {
		View rootView;
		ImageView iv_status;
		TextView tv_title;
		TextView tv_subtitle;
		

		public ViewHolder(View rootView) {
			this.rootView = rootView;
			iv_status = (ImageView) findView(R.id.iv_status);
			tv_title = (TextView) findView(R.id.tv_title);
			tv_subtitle = (TextView) findView(R.id.tv_subtitle);
		}

		public View findView(int resid) {
			return rootView.findViewById(resid);
		}
	}




	/**
	 * Concatenating with "" makes a null argument log as "null".
	 */
	void log(final String text) {
		Log.d(TAG, "" + text);
	}
}
