/*
 * Shows, in a grid, the photos of the gallery named by the "photogallery_id" extra, read from the
 * local database newest first. Cached photos are drawn at once. NetworkService is then asked to
 * download the gallery, and the grid is redrawn from the database when that succeeds; a download
 * error is ignored and leaves the current grid. Tapping a cell opens that photo's original-size
 * URL and title full screen.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Photo;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;

public class NewsGalleryActivity extends BaseHSEQActivity {
	
	private GridView gridView;
	private LinearLayout placeholderLayout;
	private NewsGalleryAdapter adapter;
	/**
	 * This field is reassigned on every refresh, and the click handler indexes it by grid
	 * position.
	 */
	private List<Photo> photos;
	private String photogalleryId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_gallery);
		
		setTopColor();
		
		String newsTitle = getIntent().getExtras().getString("news_title");
		photogalleryId = getIntent().getExtras().getString("photogallery_id");
		
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		placeholderLayout = (LinearLayout) findViewById(R.id.empty_placeholder_layout);
		((TextView) placeholderLayout.findViewById(R.id.label1)).setText(R.string.news_photos_unavailable);
		// This first redraw runs before the download starts, so photos cached by an earlier visit
		// appear without waiting for the network.
		refreshListView();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewsGalleryActivity.this, ImageFullScreenActivity.class);
				intent.putExtra("url", photos.get(position).originalUrl);
				intent.putExtra("title", photos.get(position).title);
				startActivity(intent );	
			}
		});
		
		((TextView) findViewById(R.id.navbarTitle)).setText(newsTitle);
		
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		
		NetworkService.getInstance().downloadPhotogallery(new NetworkService.OnPhotogalleryDownloadedListener() {
			@Override
			public void onSuccess(String photogalleryId) {
				refreshListView();
			}

			@Override
			public void onError(String errorMessage) {}
		}, this, photogalleryId);
		
	}
	
	private void refreshListView() {
		// Refresh the list view from local database and display it
		photos = new Select().from(Photo.class).orderBy("creationDate DESC").where("photogalleryId = ?", photogalleryId).execute();
				
		if (photos.size() > 0) {		
			placeholderLayout.setVisibility(View.GONE);
			
			// Update the list view (if neccessary)
			if (adapter == null) {
				adapter = new NewsGalleryAdapter(this, photos);
				gridView.setAdapter(adapter);
			} else {
				if (adapter.updateEverything(photos)) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {				
			// An empty result shows the "photos unavailable" placeholder, whose label was set in
			// onCreate.
			placeholderLayout.setVisibility(View.VISIBLE);
		}
	}	
}
