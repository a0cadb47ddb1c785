/*
 * Renders an HTML string passed in the launching intent, under an optional heading from the same
 * intent, with a back button that closes the page. The layout is set first so that each view
 * lookup below can find its view.
 */
package com.melnebex.hseq.ia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;

/**
 * Shows the help page held in the "html" extra in a WebView, under the optional "title" extra.
 */
public class WebActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call, because until the layout is set each lookup
        // returns null.
        setContentView(R.layout.activity_web);
        setTopColor();

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        }

        String html = getIntent().getStringExtra("html");
        WebView webView = (WebView) findViewById(R.id.webView);
        // A missing "html" extra becomes an empty string, so the page loads blank instead of
        // receiving null. No base URL is given, so the markup is rendered on its own.
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
    }
}
