/*
 * Supplies the rows of the sidebar list from the modules that DataManager reports as visible,
 * taken once when the adapter is constructed. At bind time each row turns the module's title and
 * icon keys into string and drawable resources by name, so new modules need matching resources in
 * the app package. A change in visibility shows only after a new adapter is built, which
 * SidebarFragment does when it gets a broadcast.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.SidebarModule;

import java.util.List;

import no.melnebex.hseq.fairwind.R;

public class SidebarAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private Context context;
    private List<SidebarModule> sidebarModules;

    public SidebarAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is a snapshot; later changes to module visibility do not reach this adapter.
        this.sidebarModules = DataManager.getInstance().getSidebar().getVisibleSidebarModules();
    }

    @Override
    public int getCount() {
        return sidebarModules.size();
    }

    @Override
    public Object getItem(int position) {
        return sidebarModules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id -1, so ids do not tell modules apart; callers go by position and
        // getItem.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; a recycled row gets its
        // holder back from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.sidebar_row, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.textView = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SidebarModule sidebarModule = sidebarModules.get(position);

        // Set title
        int stringResId = context.getResources().getIdentifier(sidebarModule.getTitleKey(), "string", context.getPackageName());
        // getIdentifier returns 0 when the app has no string of that name, and "???" then marks
        // the missing title key.
        if (stringResId != 0) {
            holder.textView.setText(context.getString(stringResId));
        } else {
            holder.textView.setText("???");
        }

        // Set icon
        int drawableResId = context.getResources().getIdentifier(sidebarModule.getIconKey(), "drawable", context.getPackageName());
        // An icon key naming no drawable gives id 0, for which getDrawable would throw
        // Resources.NotFoundException; the row then shows no icon.
        holder.imageView.setImageDrawable(drawableResId != 0 ? context.getResources().getDrawable(drawableResId) : null);


        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
