/*
 * Fills the document screen from the Document passed as the "document" extra: its title, a
 * subtitle of category and type names built by DocumentAdapter.getNames, and its content rendered
 * from HTML.
 */
package com.melnebex.hseq.document;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.melnebex.hseq.models.Document;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;

/**
 * Shows one document (extra "document"): title, category and type, and its HTML content.
 */
public class DocumentActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_activity);
        setTopColor();
        // The caller must put a Document under "document"; a null content is shown as empty text
        // instead of being handed to Html.fromHtml.
        Document document = (Document) getIntent().getSerializableExtra("document");
        ((TextView) findViewById(R.id.tv_title)).setText(document.getTitle());
        ((TextView) findViewById(R.id.tv_subtitle)).setText(DocumentAdapter.getNames(sph, document));
        ((TextView) findViewById(R.id.tv_content)).setText(Html.fromHtml(document.getContent() == null ? "" : document.getContent()));
    }
}
