/*
 * Binds a list of Event objects to news rows that show the day, the abbreviated month, the title
 * in the stored language, a thumbnail and an unread marker. The adapter keeps the list it is given
 * and grows it in place through updateEverything. NewsFragment uses that to merge newly queried
 * events before it notifies the list view.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater layoutInflater;
	private List<Event> news;
	/**
	 * Both formatters use the device's default locale, so month names follow the system language
	 * rather than the stored language.
	 */
	private SimpleDateFormat dayFormatter;
	private SimpleDateFormat monthFormatter;
	private String language;

	class ViewHolder {
		TextView day;
		TextView month;
		FixedRatioImageView image;
		TextView title;
		View led;
	}
	
	public NewsAdapter(Context context, List<Event> news) {
		this.context = context;
		this.news = news;
		 
		this.layoutInflater = (LayoutInflater)this.context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		this.dayFormatter = new SimpleDateFormat("dd");
		this.monthFormatter = new SimpleDateFormat("MMMM");
		
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		// The language is read only once, here, so a change made later takes effect only in a
		// newly built adapter.
		language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public Object getItem(int position) {
		return news.get(position);
	}

	@Override
	public long getItemId(int position) {
		return news.get(position).getId();
	}

	/**
	 * For each incoming event not already held, this inserts it at the same index it has in
	 * newsList, and it returns true if anything was inserted. Existing entries are never removed
	 * or reordered. For example, held [B, C] and incoming [A, B, C] insert A at 0, giving [A, B,
	 * C].
	 */
	public boolean updateEverything(List<Event> newsList) {
		boolean madeChanges = false;
		for (int i=0; i<newsList.size(); i++) {
			Event news = newsList.get(i);
			// Whether an event is already present is decided by List.contains, which means by
			// Event.equals.
			if (!this.news.contains(news)) {
				this.news.add(i, news);
				madeChanges = true;
			}
		}
		
		return madeChanges;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Event event = news.get(position);
		ViewHolder holder;
		
		// Rows are recycled: a new row is inflated only when none is offered, and the ViewHolder
		// tag avoids repeating findViewById calls.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.news_row, null);
			 
			holder = new ViewHolder();
			holder.day = (TextView) convertView.findViewById(R.id.day);
			holder.month = (TextView) convertView.findViewById(R.id.month);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.image = (FixedRatioImageView) convertView.findViewById(R.id.image);
			holder.led = convertView.findViewById(R.id.led);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.title.setText(event.getTitle(language));
		holder.day.setText(dayFormatter.format(event.startDate));
		// The full month name is cut to its first three characters, so "January" becomes "Jan".
		holder.month.setText(monthFormatter.format(event.startDate).substring(0, 3));
		// An event whose read equals 1 hides the marker; INVISIBLE keeps the marker's space so the
		// row layout does not shift. Any other value shows it.
		holder.led.setVisibility(event.read == 1 ? View.INVISIBLE : View.VISIBLE);

    	// The placeholder is shown while the thumbnail loads, and a recycled row's previous
    	// Picasso request is replaced by this one.
    	Picasso.with(context) 
		.load(event.photoThumb)
		.placeholder(context.getResources().getDrawable(R.drawable.photo_placeholder))
		.into(holder.image);

		return convertView;
	}
}
