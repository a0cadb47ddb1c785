/*
 * Fetches page 0 of up to 100 broadcastings. It either shows the one named by the extra, or builds
 * a title list of the unread ones. Showing hides the list, fills the title and HTML content, and
 * reports the read to the server without waiting on the result. An error, or nothing to show,
 * toasts and finishes.
 */
package com.melnebex.hseq.broadcasting;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Document;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;

/**
 * Opened by a broadcasting push (extra "broadcastingId"): shows that broadcasting and marks it
 * read on the server. Without the extra it lists the unread broadcastings; tapping one shows it.
 */
public class BroadcastingActivity extends BaseHSEQActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcasting_activity);

        setTopColor();

        listView = (ListView) findViewById(R.id.listView);
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final String broadcastingId = getIntent().getStringExtra("broadcastingId");
        // Only the first 100 are searched; a requested broadcasting beyond them ends as not
        // available.
        NetworkService.getInstance().getBroadcastingList(new NetworkService.OnBroadcastingListener() {
            @Override
            public void onSuccess(List<Broadcasting> list) {
                final List<Broadcasting> unread = new ArrayList<>();
                final List<String> titles = new ArrayList<>();
                for (Broadcasting broadcasting : list) {
                    // A match is shown at once, whether read or not, and no list is built.
                    if (broadcastingId != null && broadcastingId.equals(broadcasting.getId())) {
                        show(broadcasting);
                        return;
                    }
                    // Any has_read other than "yes", ignoring case and including null, counts as
                    // unread.
                    if (!"yes".equalsIgnoreCase(broadcasting.getHas_read())) {
                        unread.add(broadcasting);
                        titles.add(broadcasting.getTitle());
                    }
                }
                // Reached when the requested id was not in the page, or no broadcasting is unread;
                // onError then toasts and finishes.
                if (broadcastingId != null || unread.isEmpty()) {
                    onError(getString(R.string.broadcasting_not_available));
                    return;
                }
                listView.setAdapter(new ArrayAdapter<>(BroadcastingActivity.this, android.R.layout.simple_list_item_1, titles));
                listView.setVisibility(View.VISIBLE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // unread and titles are filled in the same order, so a row position
                        // indexes unread directly.
                        show(unread.get(position));
                    }
                });
            }

            @Override
            public void onError(String error) {
                Toast.makeText(BroadcastingActivity.this, getString(R.string.broadcasting_not_available), Toast.LENGTH_LONG).show();
                finish();
            }
        }, this, 0, 100);
    }

    private void show(Broadcasting broadcasting) {
        listView.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(broadcasting.getTitle());
        ((TextView) findViewById(R.id.content)).setText(Html.fromHtml(broadcasting.getContent()));
        // Both callbacks are empty: the shown text does not depend on whether the read is
        // recorded.
        NetworkService.getInstance().setBroadcastingRead(new NetworkService.OnDocumentListListener() {
            @Override
            public void onSuccess(List<Document> list) {
            }

            @Override
            public void onError(String error) {
            }
        }, this, broadcasting.getId());
    }
}
