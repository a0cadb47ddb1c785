/*
 * Builds one list row per SHA record for the fragment that owns the adapter. The row title joins
 * three fields of the record, the subtitle shows the record's date, and the status icon depends on
 * the star flag and is tinted with the configured main colour. Tapping a row passes that row's
 * record back to SHAMainFragment.open. Records come from getData of the BaseAdapter superclass,
 * which SHAMainFragment fills through setData.
 */
package com.melnebex.hseq.sha;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.SHA;
import com.melnebex.hseq.util.HSEQReportsUtils;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class SHAAdapter extends BaseAdapter<SHA> {

    private SHAMainFragment fragment;
    protected SharedPreferencesHelper sph;

    public SHAAdapter(SHAMainFragment fragment) {
        super();
        this.fragment = fragment;
        // The helper is built from the fragment's activity, so the fragment must already be
        // attached when the adapter is created; getCategory and getType use it for their lookups.
        sph = new SharedPreferencesHelper(fragment.getActivity());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SHA sha = getData(position);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_sha, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        StringBuffer sb = new StringBuffer();
        // Null fields become empty strings, so the brackets and dash always appear; for example,
        // reference "P1", design planning "A" and a null execution give "P1(A - )".
        sb.append(sha.getProject_reference()!=null?sha.getProject_reference():"").append("(").append(sha.getDesign_planning()!=null?sha.getDesign_planning():"").append(" - ").append(sha.getExecution()!=null?sha.getExecution():"").append(")");
        holder.tv_title.setText(sb.toString());

        // The date is shown exactly as stored and only when it is non-empty; otherwise the
        // subtitle keeps whatever text the layout gives it.
        if (!StringUtils.isEmpty(sha.getSha_date())) {
            try {
                holder.tv_subtitle.setText(sha.getSha_date());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
        // Iconify tokens drawn by IconTextView: starred records get the outline star glyph and all
        // others the PDF-file glyph.
        holder.iv_status.setText(sha.isStar()?"{fa-star-o}":"{fa-file-pdf-o}");
        holder.iv_status.setTextColor(Color.parseColor(AppConfiguration.getMainColor(fragment.getActivity())));
        // The listener captures this row's final record, so a tap always opens the record the row
        // was built for, whatever position the list has scrolled to.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.open(sha);
            }
        });

        return view;
    }

    /**
     * Looks up the row's child views by id once, when the holder is built from the inflated row.
     */
    class ViewHolder {
        View rootView;
        IconTextView iv_status;
        TextView tv_title;
        TextView tv_subtitle;
        LinearLayout ll_root;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.iv_status = (IconTextView) findView(R.id.itv_status);
            this.tv_title = (TextView) findView(R.id.tv_title);
            this.tv_subtitle = (TextView) findView(R.id.tv_subtitle);
            this.ll_root = (LinearLayout) findView(R.id.ll_root);
        }

        public View findView(int id) {
            return rootView.findViewById(id);
        }
    }

    void log(String msg) {
        Log.d(TAG, "" + msg);
    }

    /**
     * Maps a database id to its display text in the "category" lookup through HSEQReportsUtils; a
     * null or empty id returns "" without any lookup.
     */
    private String getCategory(String id) {
        if (StringUtils.isEmpty(id)) {
            return "";
        }
        return HSEQReportsUtils.getValueByDbId("category", id, sph);
    }

    /**
     * Same as getCategory, but resolves the id in the "document_type" lookup.
     */
    private String getType(String id) {
        if (StringUtils.isEmpty(id)) {
            return "";
        }
        return HSEQReportsUtils.getValueByDbId("document_type", id, sph);
    }

    private static final String TAG = "SHAAdapter";
}
