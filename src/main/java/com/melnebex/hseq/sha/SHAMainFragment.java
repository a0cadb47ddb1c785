/*
 * Shows a paged list of SHA records with pull-to-refresh and load-more. Each time the fragment
 * becomes visible it triggers an auto refresh; the refresh listener resets paging and calls
 * getList, and load-more advances the page and calls getList again. getList checks connectivity,
 * requests one page from NetworkService and either replaces or extends entityLists before handing
 * it to the adapter, treating 20 rows as a full page. onCreateView also registers the OneSignal
 * push id with the server for the current user, and row taps come back through open, which starts
 * SHAActivity.
 */
package com.melnebex.hseq.sha;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.SHA;
import com.melnebex.hseq.models.setting.HRSetting;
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
import no.melnebex.views.ASImageButton;

public class SHAMainFragment extends HSEQFragment {
    private Handler handler = new Handler();
    private ASImageButton buttonMenu;
    private SmartRefreshLayout srl_refresh;
    private ListView mListView;
    private TextView tv_nodata;
    private SHAAdapter shaAdapter;
    /**
     * Rows from all loaded pages; after each successful fetch the whole list is handed to the
     * adapter again.
     */
    private List<SHA> entityLists = new ArrayList<>();
    /**
     * Zero-based page index sent to getSHAList; 0 also makes onSuccess replace the list instead of
     * appending to it.
     */
    private int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(R.layout.sha_main_fragment, container, false);
        super.setTopColor(view);
        buttonMenu = (ASImageButton) view.findViewById(R.id.buttonMenu);
        srl_refresh = (SmartRefreshLayout) view.findViewById(R.id.srl_refresh);
        srl_refresh.setEnableRefresh(true);//是否启用下拉刷新功能
        // Load-more stays off until the first refresh turns it on, so no page after 0 can be
        // requested before page 0 has loaded.
        srl_refresh.setEnableLoadmore(false);//是否启用上拉加载功能
        srl_refresh.setRefreshFooter(new BallPulseFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));
        mListView = (ListView) view.findViewById(R.id.lv_checks);
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        mListView = (ListView) view.findViewById(R.id.lv_checks);
        shaAdapter = new SHAAdapter(this);
        mListView.setAdapter(shaAdapter);
        final OSPermissionSubscriptionState  status = OneSignal.getPermissionSubscriptionState();

        // The stored value has the form "<push user id>_<app user id>", e.g. "abc_42"; the server
        // is told again only when nothing is stored or the stored pair differs, as after a change
        // of user or device. Because the pair is saved only on success, a failed call is retried
        // the next time the view is created; the previously stored value is passed as the last
        // argument.
        if (status != null && status.getSubscriptionStatus().getUserId()!=null) {
            String player_id = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
            if (StringUtils.isEmpty(player_id) || !player_id.equals((status.getSubscriptionStatus().getUserId() + "_" + AppConfiguration.getUserId(getActivity())))) {
                NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
                    @Override
                    public void onSuccess(HRSetting hrSetting) {
                        sph.putValue(SharedPreferencesHelper.PLAYER_ID, (status.getSubscriptionStatus().getUserId() + "_" + AppConfiguration.getUserId(getActivity())));
                        sph.commit();
                    }

                    @Override
                    public void onError(String errorText) {
                        Log.d("", errorText);
                    }
                }, getContext(), null, "Push", player_id);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        srl_refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Paging restarts at page 0 and load-more is re-enabled; onSuccess turns it off
                // again if the first page is short.
                page = 0;
                srl_refresh.setEnableLoadmore(true);
                entityLists = new ArrayList<>();
                getList();
            }
        });
        srl_refresh.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // The page is advanced before the request; both failure paths in getList take it
                // back.
                page += 1;
                getList();
            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
        // Runs the same path as being shown, so the language is set and the list auto-refreshes on
        // first display as well.
        onHiddenChanged(false);
    }

    /**
     * Returns false and shows a dialog only when there is no connection and
     * AppConfiguration.SEND_TO_DB is set; with SEND_TO_DB off it returns true even when offline.
     */
    private boolean checkNetwork() {
        if (!CommonUtil.isConnecting(getActivity()) && AppConfiguration.SEND_TO_DB) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.failToDatabase)
                    .setMessage(R.string.noInternet)
                    .setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
            return false;
        }
        return true;
    }

    public void getList() {
        if (!checkNetwork()) {
            // Both spinners are finished because the caller may be either a refresh or a
            // load-more; a load-more's page is taken back so the next one asks for it again.
            if (page > 0) page--;
            srl_refresh.finishRefresh(true);
            srl_refresh.finishLoadmore(true);
            return;
        }
        NetworkService.getInstance().getSHAList(new NetworkService.OnSHAListListener() {
            @Override
            public void onSuccess(List<SHA> _entityLists) {
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                // A result for page 0 replaces the old rows, so a refresh never leaves stale
                // entries in front of the new ones.
                if (page == 0) {
                    entityLists = new ArrayList<>();
                }
                entityLists.addAll(_entityLists);
                shaAdapter.setData(entityLists, true);
                // A total that is not a multiple of 20 means the last page was short, so paging
                // stops; for example, 20 + 20 + 7 = 47 and 47 % 20 = 7. A total that is a multiple
                // of 20, including 0, leaves load-more enabled.
                if (entityLists != null && entityLists.size() % 20 != 0) {
                    srl_refresh.setEnableLoadmore(false);
                }
                // With no rows, the no-data text replaces the list; otherwise the list is shown
                // and the text hidden.
                if (entityLists.size() == 0) {
                    tv_nodata.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    tv_nodata.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String errorText) {
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                // The failed page is taken back, so the next load-more asks for it again.
                if (page > 0) page--;
                // An error hides the list and shows the no-data view.
                tv_nodata.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }, getActivity(),page);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            super.setLanguage();
            // autoRefresh fires the refresh listener set in onActivityCreated, which resets paging
            // and loads page 0.
            srl_refresh.autoRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the whole record as the extra "sha" and its id separately as "shaid" to SHAActivity,
     * started from the host activity.
     */
    public void open(SHA sha){
        Intent intent = new Intent(getActivity(),SHAActivity.class);
        intent.putExtra("sha",sha);
        intent.putExtra("shaid",sha.getId());
        getActivity().startActivity(intent);
    }
}
