/*
 * Builds the side menu: the background in the configured main colour, an optional logo, the list
 * of modules and the Settings and About buttons. The logo is loaded from a URL kept in preferences
 * and cached again as Base64 PNG under SETTING_LOGO. A module with a class name is created by
 * reflection and handed to MasterActivity.switchToFragment; the DOCUMENTS_DRIVE module instead
 * opens one or two stored document links. A receiver for the "VISIBLE_TABS" broadcast rebuilds the
 * adapter; it is registered in onActivityCreated and unregistered in onDestroy. The host activity
 * must be a MasterActivity.
 */
package com.melnebex.hseq.sidebar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.info.InfoFragment;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.setting.SettingsFragment;

import java.io.ByteArrayOutputStream;

import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASButton;

public class SidebarFragment extends Fragment {

    private ListView listView;
    private ASButton buttonSettings;
    private ASButton buttonInfo;
    private SidebarAdapter adapter;
    private ChangedTabsReceiver changedTabsReceiver; // Changed visible sidebar modules
    private ImageView iv_logo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sidebar, container, false);
        LinearLayout ll_contain = (LinearLayout) view.findViewById(R.id.ll_contain);
        // Color.parseColor throws IllegalArgumentException when the configured colour string
        // cannot be parsed, so the view would not be created.
        ll_contain.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
        this.listView = (ListView) view.findViewById(R.id.listView);
        this.buttonSettings = (ASButton) view.findViewById(R.id.buttonSettings);
        this.buttonInfo = (ASButton) view.findViewById(R.id.buttonInfo);
        iv_logo = (ImageView) view.findViewById(R.id.iv_logo);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AQuery aQuery = new AQuery(getActivity());
        final SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());
        String linkImg = sph.getValue(sph.USER_LOGO);
        if (!StringUtils.isEmpty(linkImg)) {
            // Loaded through AQuery with memory and file caching on; the callback below replaces
            // the default one that would set the image.
            aQuery.id(R.id.iv_logo).image(linkImg, true, true, 0, -1, new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    // Because the default callback is overridden, the bitmap has to be set on the
                    // view here before it is written to preferences as Base64 PNG.
                    iv.setImageBitmap(bm);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] imageInByte = baos.toByteArray();
                    String temp = Base64.encodeToString(imageInByte, Base64.DEFAULT);
                    sph.putValue(sph.SETTING_LOGO, temp);
                    sph.commit();
                }
            });
        }
        this.adapter = new SidebarAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The item at this position comes from the adapter's snapshot of visible
                    // modules.
                    SidebarModule module = (SidebarModule) adapter.getItem(position);
                    Fragment fragment;
                    // The class name must name a Fragment subclass with a public no-argument
                    // constructor; otherwise reflection or the cast throws, the catch below prints
                    // the trace and nothing opens.
                    if (module.getClassName() != null) {
                        fragment = (Fragment) Class.forName(module.getClassName()).newInstance();
                        ((MasterActivity) getActivity()).switchToFragment(fragment, false);
                    } else {
                        // Among modules with no class name, only DOCUMENTS_DRIVE does anything on
                        // a tap; for any other id the tap is ignored.
                        if (module.getId().equals("DOCUMENTS_DRIVE")) {
                            SharedPreferencesHelper shp = new SharedPreferencesHelper(getActivity());
                            final String link = shp.getValue(SharedPreferencesHelper.CD_LINK);
                            final String link2 = shp.getValue(shp.CD_LINK2);
                            // Both links set: a dialog lets the user choose between the two. Only
                            // one set: it opens directly. Neither set: nothing happens.
                            if (!StringUtils.isEmpty(link) && !StringUtils.isEmpty(link2)) {
                                LayoutInflater inflater = getActivity().getLayoutInflater();
                                View view1 = inflater.inflate(R.layout.cd_list, null);
                                Button bt1 = (Button) view1.findViewById(R.id.bt1);
                                Button bt2 = (Button) view1.findViewById(R.id.bt2);
                                bt1.setText(getResources().getString(R.string.Controlled_documents));
                                bt2.setText(getResources().getString(R.string.Other_documents));
                                bt1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((link != null ? link : "")));
                                        startActivity(i);
                                    }
                                });
                                bt2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((link2 != null ? link2 : "")));
                                        startActivity(i);
                                    }
                                });
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getResources().getString(R.string.documents_activity_title));
                                builder.setView(view1);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else if (!StringUtils.isEmpty(link) || !StringUtils.isEmpty(link2)) {
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse((!StringUtils.isEmpty(link) ? link : link2)));
                                startActivity(i);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new SettingsFragment();
                ((MasterActivity) getActivity()).switchToFragment(fragment, false);
            }
        });

        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new InfoFragment();
                ((MasterActivity) getActivity()).switchToFragment(fragment, false);
            }
        });

        // The Settings label comes from the utils library's resources, the About label from the
        // app's own.
        buttonSettings.setText(getResources().getText(no.melnebex.mellorautils.R.string.Settings));
        buttonInfo.setText(getResources().getText(R.string.about));
        // Register broadcast receivers
        this.changedTabsReceiver = new ChangedTabsReceiver();
        // Registered once per onActivityCreated; onDestroy unregisters this same instance, so the
        // field must still hold it then.
        this.getActivity().registerReceiver(changedTabsReceiver, new IntentFilter("VISIBLE_TABS"));
    }

    @Override
    public void onDestroy() {
        // getActivity() must still return the host here, since the receiver was registered on that
        // activity.
        super.onDestroy();

        // Unregister broadcast receivers
        this.getActivity().unregisterReceiver(this.changedTabsReceiver);
    }

    /**
     * Rebuilds the adapter instead of notifying it, because SidebarAdapter reads the visible
     * modules only in its constructor.
     */
    class ChangedTabsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The new adapter is built and set on the UI thread, where list views may be changed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new SidebarAdapter(getActivity());
                    listView.setAdapter(adapter);
                }
            });
        }
    }
}
