/*
 * Shows one remote image full screen under a title, both taken from the "url" and "title" extras
 * that NewsDetailsActivity and NewsGalleryActivity put on the intent. Picasso loads the image into
 * a zoomable view. The progress bar gives way to the image only when loading succeeds, and the
 * back button closes the screen.
 */
package com.melnebex.hseq.news;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.views.TouchImageView;

public class ImageFullScreenActivity extends BaseHSEQActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_fullscreen);
				
		setTopColor();
		
		// Both extras are read without a check, and getExtras() returns null if the launching
		// intent carried no extras.
		String url = getIntent().getExtras().getString("url");
		String title = getIntent().getExtras().getString("title");
				
        ((TextView)findViewById(R.id.formName)).setText(title);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		final TouchImageView imageView = (TouchImageView) findViewById(R.id.image);
		
		Log.d("URL", url);
		Picasso.with(this).load(url).into(imageView, new com.squareup.picasso.Callback() {			
			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
				// The image view only becomes visible here, so until a load succeeds the user sees
				// only the spinner.
				imageView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onError() {
				// After a failure the spinner stays visible and the image stays hidden; only the
				// toast tells the user.
				Toast.makeText(ImageFullScreenActivity.this, getString(R.string.news_image_error), Toast.LENGTH_SHORT).show();
			}
		});
		
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});			
	}
}
