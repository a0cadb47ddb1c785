/*
 * Shows a paged, filterable list of documents fetched over the network, and starts
 * DocumentActivity for a chosen document through open. onCreateView builds the filter panel with
 * one radio button per category and per document type, and registers the device's push
 * subscription. onActivityCreated wires pull-to-refresh and load-more, then starts the first load
 * through onHiddenChanged. Every load goes through getList, which sends the current page number
 * and the shared documentFilter and appends the results to entityLists. Filter controls change
 * documentFilter and call autoRefresh, and the refresh listener resets page to 0 before loading.
 */
package com.melnebex.hseq.document;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class DocumentMainFragment extends HSEQFragment {

    private ASImageButton buttonMenu;
    private ListView mListView;
    private TextView tv_nodata;
    private SmartRefreshLayout srl_refresh;
    private IconButton ib_filter, ib_search, ib_clear;
    private LinearLayout ll_filter;
    private Spinner sp_type, sp_category, sp_doctype;
    private EditText et_title, et_content;
    private RadioGroup rg_category, rg_type;

    private DocumentAdapter documentAdapter;
    private Handler handler = new Handler();
    /**
     * Rows gathered over all pages loaded since the last refresh; the whole list is handed to the
     * adapter after each successful load.
     */
    private List<Document> entityLists = new ArrayList<>();

    /**
     * Zero-based page index passed to getDocumentList; refresh sets it to 0, load-more raises it,
     * and a failed load-more lowers it again.
     */
    private int page = 0;

    /**
     * Shared filter: the radio listeners write category and document type, the search button
     * writes title and content, and getList reads it on every load. Clear replaces the object, so
     * the listeners read this field each time rather than keeping a reference.
     */
    private Document documentFilter = new Document();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.document_main_fragment, container, false);
        super.setTopColor(view);

        buttonMenu = (ASImageButton)view.findViewById(R.id.buttonMenu);

        // Filters start empty each time the view is built, so a recreated view does not keep the
        // previous filter.
        documentFilter = new Document();

        ib_filter = (IconButton) view.findViewById(R.id.ib_filter);
        ll_filter = (LinearLayout) view.findViewById(R.id.ll_filter);
        ib_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter button only shows or hides the panel; it does not load anything.
                ll_filter.setVisibility(ll_filter.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
        ib_search = (IconButton) view.findViewById(R.id.ib_search);
        ib_search.setText(" {fa-search} " + getResources().getString(R.string.search));
        ib_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entityLists = new ArrayList<>();
                // The text fields are read only here, so typing alone never changes the filter;
                // category and type are already in documentFilter from the radio listeners.
                documentFilter.setTitle(et_title.getText().toString());
                documentFilter.setContent(et_content.getText().toString());

                ll_filter.setVisibility(View.GONE);
                // autoRefresh runs the refresh listener set in onActivityCreated, which resets
                // page to 0 and calls getList with the updated filter.
                srl_refresh.autoRefresh();
                setFilterIcon();
            }
        });
        ib_clear = (IconButton) view.findViewById(R.id.ib_clear);
        ib_clear.setText(" {fa-eraser} " + getResources().getString(no.melnebex.mellorautils.R.string.clear));
        ib_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                entityLists = new ArrayList<>();
                // A fresh Document empties all four filter values at once.
                documentFilter = new Document();

                et_content.setText("");
                et_title.setText("");

                // clearCheck fires the listener with -1 and checking the first child fires it
                // again with 0; both set the value to empty, and each call starts a refresh.
                rg_category.clearCheck();
                ((RadioButton)rg_category.getChildAt(0)).setChecked(true);

                rg_type.clearCheck();
                ((RadioButton)rg_type.getChildAt(0)).setChecked(true);

                ll_filter.setVisibility(View.GONE);

                srl_refresh.autoRefresh();
                setFilterIcon();
            }
        });

        // Used only to size the dividers placed between the radio buttons.
        float density = Utils.dpFromPx(getActivity(), 1);

        rg_category = (RadioGroup) view.findViewById(R.id.rg_category);
        rg_type = (RadioGroup) view.findViewById(R.id.rg_type);

        rg_category.removeAllViews();
        rg_type.removeAllViews();

        sp_category = (Spinner) view.findViewById(R.id.sp_category);
        List<String> catList = HSEQReportsUtils.getTitleList("category", sph);
        // The first title entry is replaced by the "All" label while later positions keep their
        // index, and the listener uses that same index to look up categoryList.
        catList.remove(0);
        catList.add(0, getResources().getString(R.string.doc_All));
        final List<HSEQOption> categoryList = HSEQReportsUtils.getOptionList("category", sph);

        sp_doctype = (Spinner) view.findViewById(R.id.sp_doctype);
        List<String> doctypeList = HSEQReportsUtils.getTitleList("document_type", sph);
        final List<HSEQOption> doctypeOptionsList = HSEQReportsUtils.getOptionList("document_type", sph);
        doctypeList.remove(0);
        doctypeList.add(0, getResources().getString(R.string.doc_All));

        // Button ids are the list positions; position 0 stands for "All"
        for (int i=0; i < catList.size(); i++) {
            RadioButton newView = (RadioButton) LayoutInflater.from(rg_category.getContext()).inflate(R.layout.view_doc_type, rg_category, false);
            // The listener set further down is registered after these buttons are created, so
            // checking button 0 here starts no load.
            newView.setId(i);
            if(i==0) {
                newView.setChecked(true);
            }

            newView.setText(catList.get(i));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            rg_category.addView(newView, layoutParams);

            // A divider follows every button except the last, so children alternate button and
            // divider and child 0 is always the "All" button. With three entries the group holds
            // five children: button, divider, button, divider, button.
            if(i != (catList.size()-1)) {
                View lineView = LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type_line, rg_category, false);
                // The divider width is 1 and the margins are 6, each divided by density and
                // truncated to an int.
                layoutParams = new LinearLayout.LayoutParams((int)(1/density), LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin  = layoutParams.topMargin = (int)(6/density);
                rg_category.addView(lineView, layoutParams);
            }
        }

        // Same construction as the category group: button ids are list positions, position 0 is
        // "All", and dividers sit between buttons.
        for (int i=0; i < doctypeList.size(); i++) {
            RadioButton newView = (RadioButton) LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type, rg_type, false);
            newView.setId(i);
            if(i==0) {
                newView.setChecked(true);
            }
            newView.setText(doctypeList.get(i));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rg_type.addView(newView, layoutParams);
            if(i != (doctypeList.size()-1)) {
                View lineView = LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type_line, rg_type, false);
                layoutParams = new LinearLayout.LayoutParams((int)(1/density), LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.bottomMargin  = layoutParams.topMargin = (int)(6/density);
                rg_type.addView(lineView, layoutParams);
            }
        }

        rg_category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is -1 after clearCheck and 0 for "All", and both clear the category;
                // pressing the button with id 2 stores categoryList.get(2).getId().
                if(checkedId < 1) {
                    documentFilter.setCategory("");
                } else {
                    documentFilter.setCategory(categoryList.get(checkedId).getId());
                }

                setFilterIcon();
                srl_refresh.autoRefresh();
            }
        });

        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same mapping as the category listener, but indexing doctypeOptionsList and
                // setting the document type.
                if(checkedId < 1) {
                    documentFilter.setDocument_type("");
                } else {
                    documentFilter.setDocument_type(doctypeOptionsList.get(checkedId).getId());
                }

                setFilterIcon();
                srl_refresh.autoRefresh();
            }
        });

        et_title = (EditText) view.findViewById(R.id.et_title);
        et_content = (EditText) view.findViewById(R.id.et_content);

        srl_refresh = (SmartRefreshLayout) view.findViewById(R.id.srl_refresh);
        srl_refresh.setEnableRefresh(true);
        // Load-more stays off until the first refresh turns it on, so no page beyond 0 is
        // requested before the list exists.
        srl_refresh.setEnableLoadmore(false);
        srl_refresh.setRefreshFooter(new BallPulseFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));
        mListView = (ListView) view.findViewById(R.id.lv_checks);
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);

        mListView = (ListView) view.findViewById(R.id.lv_checks);
        documentAdapter = new DocumentAdapter(this);
        mListView.setAdapter(documentAdapter);

        final OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();

        // The stored PLAYER_ID is the OneSignal user id and the app user id joined by "_", so a
        // change in either one resends customer info.
        if (status != null && status.getSubscriptionStatus().getUserId() != null) {
            String playerId = sph.getValue(SharedPreferencesHelper.PLAYER_ID);

            if(StringUtils.isEmpty(playerId) || !playerId.equals(status.getSubscriptionStatus().getUserId() + "_" + AppConfiguration.getUserId(getActivity()))) {
                NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
                    @Override
                    public void onSuccess(HRSetting setting) {
                        // The combined value is stored only on success, so after a failure the
                        // check runs again the next time the view is built.
                        sph.putValue(SharedPreferencesHelper.PLAYER_ID, status.getSubscriptionStatus().getUserId() + "_" + AppConfiguration.getUserId(getActivity()));
                        sph.commit();
                    }

                    @Override
                    public void onError(String error) {
                        Log.d("", error);
                    }
                }, getContext(), null, "Push", playerId);
            }
        }


        return view;
    }

    private void setFilterIcon() {
        // The plain search icon means all four filter values are empty; any non-empty value
        // switches to the search-plus icon.
        if(StringUtils.isEmpty(documentFilter.getTitle()) && StringUtils.isEmpty(documentFilter.getContent())  && StringUtils.isEmpty(documentFilter.getCategory())  && StringUtils.isEmpty(documentFilter.getDocument_type())) {
            ib_filter.setText(" {fa-search} ");
        } else {
            ib_filter.setText(" {fa-search-plus} ");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );

        // The listeners are set here, after onCreateView has created srl_refresh and the filter
        // controls they use.
        srl_refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                page = 0;
                // Each refresh turns load-more back on, since an earlier short page may have
                // turned it off.
                srl_refresh.setEnableLoadmore(true);
                entityLists = new ArrayList<>();
                getList(documentFilter);
            }
        });

        srl_refresh.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // The page is raised before loading; getList lowers it again when the load fails.
                page++;
                getList(documentFilter);
            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity)getActivity()).toggle();
            }
        });

        // Starts the first load: setLanguage runs and autoRefresh triggers the refresh listener
        // set above.
        this.onHiddenChanged(false);
    }

    private boolean checkNetwork() {
        // The request is blocked only when the device is offline and AppConfiguration.SEND_TO_DB
        // is true; otherwise getList goes ahead.
        if(!CommonUtil.isConnecting(getActivity()) && AppConfiguration.SEND_TO_DB) {
            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.failToDatabase).setMessage(R.string.noInternet).
                    setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
            return false;
        }

        return true;
    }

    public void getList(Document filter) {
        if(!checkNetwork()) {
            // Both are finished because either a refresh or a load-more could have started this
            // call; a load-more's page is taken back so the next one asks for it again.
            if (page > 0) page--;
            srl_refresh.finishRefresh(true);
            srl_refresh.finishLoadmore(true);
            return;
        }

        // A null filter is replaced by an empty Document, so the request always gets a filter
        // object.
        if (filter == null) {
            filter = new Document();
        }

        NetworkService.getInstance().getDocumentList(new NetworkService.OnDocumentListListener() {
            @Override
            public void onSuccess(List<Document> entities) {
                // Both are finished because either a refresh or a load-more may have started this
                // request.
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);

                // Page 0 discards rows from earlier pages, so a refresh never appends to the old
                // list.
                if(page == 0) {
                    entityLists = new ArrayList<>();
                }

                entityLists.addAll(entities);

                documentAdapter.setData(entityLists, true);

                // Load-more is turned off once the total is not a multiple of 20: page 0 with 20
                // rows keeps it on, then page 1 with 7 rows gives 27 and turns it off. A total
                // that is a multiple of 20 leaves it on.
                if (entityLists != null && entityLists.size() % 20 != 0) {
                    srl_refresh.setEnableLoadmore(false);
                }

                // The empty-state text replaces the list whenever the gathered total is zero.
                if(entityLists.size() == 0) {
                    tv_nodata.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    tv_nodata.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                // The failed page is taken back, so the next load-more asks for it again.
                if (page > 0) page--;

                // An error shows the empty-state text and hides the list, even when earlier pages
                // had loaded.
                tv_nodata.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }

        }, getActivity(), page, filter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged( hidden );

        // Each time the fragment is shown again, the language is reapplied and the list reloads
        // from page 0 with the current filter.
        if(!hidden) {
            super.setLanguage();
            srl_refresh.autoRefresh();
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void open(Document item) {
        Intent intent = new Intent(getActivity(), DocumentActivity.class);
        // The whole Document and its id are both sent as extras; putExtra with an object compiles
        // only when Document is Serializable or Parcelable.
        intent.putExtra("document", item);
        intent.putExtra("documentId", item.getId());
        getActivity().startActivity(intent);
    }
}
