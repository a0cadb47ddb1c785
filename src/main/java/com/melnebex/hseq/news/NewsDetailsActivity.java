/*
 * Shows one news event, found in the local ActiveAndroid table by the "eventId" extra, and marks
 * it as read in that table. If the read has not yet been reported, it reports it through
 * NetworkService. Title, date and content use the language taken from the inherited sph helper.
 * Tapping the device-sized photo opens the original-size photo full screen, and the gallery button
 * opens the event's photo gallery.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsDetailsActivity extends BaseHSEQActivity {
		
	private Event event;	
	private FixedRatioImageView imageView;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details);
		
		setTopColor();
		
		// Any failure here, such as missing extras or a query error, is swallowed and leaves event
		// null, which the check below handles.
		try {
			String eventId = getIntent().getExtras().getString("eventId");
			event = new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (event == null) {
			Toast.makeText(this, getString(R.string.news_not_available), Toast.LENGTH_LONG).show();
			finish();
			// The return is needed because finish() does not stop onCreate, and every later line
			// dereferences event.
			return;
		}

		// Saving read = 1 before anything is drawn means that when NewsFragment.onResume rebuilds
		// the list, this row's unread marker is hidden.
		event.read = 1;
		event.save();
		
		findViewById(R.id.scrollView).setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		((TextView)findViewById(R.id.title)).setText(event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
		((TextView)findViewById(R.id.day)).setText(new SimpleDateFormat("dd").format(event.startDate));
		((TextView)findViewById(R.id.month)).setText(new SimpleDateFormat("MMMM").format(event.startDate).substring(0, 3));
		((TextView)findViewById(R.id.content)).setText(event.getContent(sph.getValue(SharedPreferencesHelper.LANGUAGE)));

		progressBar = (ProgressBar) findViewById(R.id.progress);
		imageView = (FixedRatioImageView) findViewById(R.id.image);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no original photo URL, a tap does nothing.
				if (event.photoOriginal != null) {
					Intent intent = new Intent(NewsDetailsActivity.this, ImageFullScreenActivity.class);
					intent.putExtra("url", event.photoOriginal);
					intent.putExtra("title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
					startActivity(intent );						
				}	
			}
		});
		
		// With no device photo, the spinner is hidden at once. When a load fails, onError does
		// nothing and the spinner stays visible.
		if (event.photoDevice != null) {
			Picasso.with(this)
	        .load(event.photoDevice)
	        .placeholder(getResources().getDrawable(R.drawable.photo_placeholder))
	        .into(imageView, new com.squareup.picasso.Callback() {			
				@Override
				public void onSuccess() {
					progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onError() {
				}
			});	
		} else {
			progressBar.setVisibility(View.GONE);
		}
							
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		
		findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewsDetailsActivity.this, NewsGalleryActivity.class);
				intent.putExtra("news_title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
				intent.putExtra("photogallery_id", event.photogalleryId);
				startActivity(intent );
			}
		});	
		
		// sent = 0 means the read has not been reported yet. It becomes 1 only in the success
		// callback, so a failed report is tried again the next time the event is opened.
		if (event.sent == 0) {
			NetworkService.getInstance().trackNewsRead(this, event.eventId, new NetworkService.TrackReadListener() {
				@Override
				public void onSuccess() {
					event.sent = 1;
					event.save();
				}
			});
		}
	}
}
