/*
 * Builds one list row per document with a file icon, the title and a subtitle naming its category
 * and type, and hands a tapped document back to the owning DocumentMainFragment's open(). getNames
 * turns the stored category and document_type ids into option names through HSEQReportsUtils and
 * the preferences helper. DocumentActivity calls the same method for its subtitle, so both screens
 * show the same names.
 */
package com.melnebex.hseq.document;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.util.HSEQReportsUtils;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

/**
 * One row per document: its title, and its category and type names below; a tap hands the
 * document to the fragment's open().
 */
public class DocumentAdapter extends BaseAdapter<Document> {

    private DocumentMainFragment fragment;
    private SharedPreferencesHelper sph;

    public DocumentAdapter(DocumentMainFragment fragment) {
        super();
        this.fragment = fragment;
        // The helper is built once from the fragment's activity and reused by every row for the
        // name lookups.
        sph = new SharedPreferencesHelper(fragment.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Document document = getData(position);
        // convertView is not reused, so each call inflates a new row and the listener below
        // captures only this row's document.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_sha, parent, false);
        ((IconTextView) view.findViewById(R.id.itv_status)).setText("{fa-file-text-o}");
        ((TextView) view.findViewById(R.id.tv_title)).setText(document.getTitle());
        ((TextView) view.findViewById(R.id.tv_subtitle)).setText(getNames(sph, document));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.open(document);
            }
        });
        return view;
    }

    /** "category - type" by their option names; a missing one is left out. */
    static String getNames(SharedPreferencesHelper sph, Document document) {
        // An id that StringUtils reports as empty skips the lookup and counts as missing.
        String category = StringUtils.isEmpty(document.getCategory()) ? "" : HSEQReportsUtils.getValueByDbId("category", document.getCategory(), sph);
        String type = StringUtils.isEmpty(document.getDocument_type()) ? "" : HSEQReportsUtils.getValueByDbId("document_type", document.getDocument_type(), sph);
        // The dash appears only when both names are non-empty: "Safety" and "Procedure" give
        // "Safety - Procedure", "Safety" and "" give "Safety", and two missing names give "".
        return category.isEmpty() || type.isEmpty() ? category + type : category + " - " + type;
    }
}
