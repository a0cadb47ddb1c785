/*
 * Binds Photo records to grid cells that show a spinner, an image loaded by Picasso from the
 * device-sized URL, and a title. The adapter keeps the list it is given, and updateEverything
 * grows it in place, matching photos by photoId rather than by object equality.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnebex.hseq.models.Photo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.fairwind.R;

public class NewsGalleryAdapter extends BaseAdapter {
	
	private Context context;	
	private LayoutInflater layoutInflater;
	private Bitmap[] originalBitmaps;
	private List<Photo> photos;
	private LinearLayout[] sharePanels;

	class ViewHolder {
		ProgressBar progressBar;
		ImageView imageView;
		TextView title;
	}
	
	public NewsGalleryAdapter(Context context, List<Photo> photos) {
		this.context = context;			
		layoutInflater = (LayoutInflater)this.context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);			
		this.photos = photos;
		originalBitmaps = new Bitmap[photos.size()];
		sharePanels = new LinearLayout[photos.size()];
	}

	/**
	 * Each feed photo whose photoId matches no held photo is inserted at its index in the feed;
	 * held photos are never removed or reordered. For example, held [p2, p3] and feed [p1, p2, p3]
	 * insert p1 at 0. The result is true if anything was inserted, and NewsGalleryActivity
	 * notifies only then.
	 */
	public boolean updateEverything(List<Photo> feed) {
		boolean isChanged = false;
		
		for (int i=0; i<feed.size(); i++) {
			Photo update = feed.get(i);		
			boolean found = false;
			
			for (Photo photo : photos) {
				// equals is called on the feed photo's photoId, so that id must not be null.
				if (update.photoId.equals(photo.photoId)) {
					found = true;
				}
			}
			
			if (found == false) {
				photos.add(i, update);
				isChanged = true;
			}
		}
		return isChanged;
	}
	
	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return photos.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
			    
		// Cells are recycled, and the ViewHolder tag holds the looked-up child views for reuse.
		if (convertView == null) {
	        convertView = layoutInflater.inflate(R.layout.news_gallery_cell, null);
	    	         
	    	holder = new ViewHolder();
	    	holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
	    	holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
	    	holder.title = (TextView) convertView.findViewById(R.id.title);
	    	convertView.setTag(holder);
	    } else {
	    	holder = (ViewHolder)convertView.getTag();
	    }
	        
		final Photo photo = photos.get(position);
		// A final copy of the progress bar is taken so the anonymous Picasso callback can hide it.
		final ProgressBar finalProgressbar = holder.progressBar;
		
		// Clearing the image first keeps a recycled cell from showing the previous photo while the
		// new one loads.
		holder.imageView.setImageDrawable(null);
				
		Picasso.with(context)
        .load(photo.deviceUrl)
        .into(holder.imageView, new Callback() {
			@Override
			public void onSuccess() {
				// Only a successful load hides the spinner; after an error it stays visible.
				finalProgressbar.setVisibility(View.GONE);
			}
			@Override
			public void onError() {}
		});
		
		holder.title.setText(photo.title);
				
		return convertView;
	}
}
