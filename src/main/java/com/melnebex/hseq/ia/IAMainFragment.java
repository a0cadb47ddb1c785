/*
 * Shows IA templates, draft reports and completed reports in three tabs picked by radio buttons,
 * and opens IAActivity for a tapped item with an "iaEditor" extra and, for saved reports, an "ia"
 * extra. The index field selects the tab. setList rebuilds the list adapter from a MatrixCursor,
 * and MAdapter.getView reads index, isEdit, titleList and aiList by row position, so those lists
 * must stay aligned with the cursor rows. When AppConfiguration.IA_CATEGORY is set, tab 0 shows an
 * ExpandableListView fed from queryGroupList instead, and the search box filters either form on
 * every keystroke. Each time the fragment is shown, refresh redraws the current tab and may start
 * LoadThread, which posts pending completed reports and their files to the server and reports back
 * through mHandler on the UI thread. If the stored editor version is "v2", the fragment replaces
 * itself with another fragment loaded by class name.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACategory;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

/**
 * Expects to be hosted by a MasterActivity: the menu button and the v2 switch both cast
 * getActivity() to it.
 */
public class IAMainFragment extends BaseHSEQFragment {
    private ASImageButton buttonMenu;
    private RelativeLayout rl_pop;
    private TextView tv_close;
    /**
     * Selected tab: 0 lists templates, 1 lists drafts (IA rows with upload -1), and 2 lists
     * completed reports (upload 0 or 1). setList, the tab buttons and MAdapter.getView all branch
     * on it.
     */
    private int index = 0;
    private RadioButton button1, button2, button3;
    private Button editButton;
    /**
     * Edit mode, toggled by editButton. While it is true, rows on tabs 1 and 2 show the remove
     * button instead of the chevron and ignore taps. The delete dialog re-checks it before
     * removing anything.
     */
    private boolean isEdit = false;
    private DragSortListView dslv,dslv2;
    private ExpandableListView expandablelistview;
    private ReportDragSortCursorAdapter adapter;
    private SearchView searchView;
    private String[] settingIds;
    private String[] emails;
    private String[] emailNames;
    private String emailJson;
    /**
     * Templates parsed from the "HSEQIAEditor" preference for flat (non-category) mode.
     * queryIaEditorList is what tab 0 shows and what row clicks index. It is assigned the same
     * list object as iaEditorList, not a copy, so removing from one removes from the other.
     */
    private List<IAEditor> iaEditorList = new ArrayList<IAEditor>();
    private List<IAEditor> queryIaEditorList = new ArrayList<IAEditor>();
    /**
     * Category-mode data. queryGroupList is a separate list, but it holds the same IACategory
     * objects as groupList, so filtering a category's getIaTypes() in place shows through both.
     * That is why the child click can index groupList with the positions the adapter drew from
     * queryGroupList.
     */
    private List<IACategory> groupList = new ArrayList<IACategory>();
    private List<IACategory> queryGroupList = new ArrayList<IACategory>();
    /**
     * Reports shown on tab 1 or 2, in the same order as the cursor rows. getView, the row click
     * and the delete dialog all look a report up by adapter position.
     */
    private List<IA> aiList;
    /**
     * Display titles for tab 0. getView reads them by position in place of the cursor's name
     * column.
     */
    private List<String> titleList = new ArrayList<String>();

    /**
     * Non-null and showing while LoadThread runs. In that state refresh won't start another
     * upload. mHandler dismisses it when the upload ends.
     */
    protected AlertDialog mProgressDialog;
    /**
     * Reports picked by refresh for upload, read by LoadThread on its worker thread.
     */
    private List<IA> offLineReports;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        sph.getValue(SharedPreferencesHelper.DEFAULT_MODULE);

        View v = inflater.inflate(R.layout.ai_main_fragment, container, false);
        super.setTopColor(v);
        buttonMenu = (ASImageButton) v.findViewById(R.id.menu);
        rl_pop = (RelativeLayout) v.findViewById(R.id.rl_pop);
        tv_close = (TextView) v.findViewById(R.id.tv_close);
        // Hides the rl_pop overlay. While the overlay shows, tapping a saved report copies it into
        // a new report instead of opening it.
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_pop.setVisibility(View.GONE);
            }
        });
        // Flat mode parses the templates and builds titleList in the same order, so title i
        // belongs to queryIaEditorList row i.
        if (!AppConfiguration.IA_CATEGORY) {
            iaEditorList = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
            for (int i = 0; i < iaEditorList.size(); i++) {
                IAEditor iaEditor = iaEditorList.get(i);
                titleList.add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
            }
            queryIaEditorList = iaEditorList;
        } else {
            // In category mode, queryGroupList starts with the same categories as groupList, so
            // the expandable adapter shows everything until a search runs.
            groupList = HSEQEditorUtils.getIACategoryList(sph);
            queryGroupList.clear();
            queryGroupList.addAll(groupList);
        }
        button1 = (RadioButton) v.findViewById(R.id.buttonIndex1);
        button2 = (RadioButton) v.findViewById(R.id.buttonIndex2);
        button3 = (RadioButton) v.findViewById(R.id.buttonIndex3);
        editButton = (Button) v.findViewById(R.id.buttonEdit);
        dslv = (DragSortListView) v.findViewById(android.R.id.list);
        dslv2 = (DragSortListView) v.findViewById(R.id.list);
        expandablelistview = (ExpandableListView) v.findViewById(R.id.expandablelistview);
        // In category mode the expandable list takes the place of dslv for tab 0. The tab switches
        // and refresh keep toggling the two views.
        if (AppConfiguration.IA_CATEGORY) {
            expandablelistview.setVisibility(View.VISIBLE);
            expandablelistview.setAdapter(new ExpandableListAdapter());
            dslv.setVisibility(View.GONE);

            // i is the group position and i1 the child position. Both branches consume the click.
            // No activity starts until sph.alreadySetup() reports that setup is done.
            expandablelistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    hideSoftInput();
                    if (!sph.alreadySetup()) {
                        showSettingsDialog();
                        return true;
                    } else {
                        rl_pop.setVisibility(View.GONE);
                        Intent intent = new Intent(getActivity(), IAActivity.class);
                        // groupList is read here although the adapter draws from queryGroupList.
                        // After a search both hold the same filtered category objects, so group i,
                        // child i1 is the row the user saw.
                        IAEditor iaEditor = groupList.get(i).getIaTypes().get(i1);
                        intent.putExtra("iaEditor", iaEditor);
                        getActivity().startActivity(intent);
                    }
                    return true;
                }
            });
        }
        searchView = (SearchView) v.findViewById(R.id.searchview);
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting does nothing extra, because filtering already happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The query and each title are lower-cased so the substring test ignores case. An
                // indexOf result of -1 means no match.
                s = s.toLowerCase();
                if (AppConfiguration.IA_CATEGORY) {
                    // The categories are re-parsed from the preference on every keystroke. This
                    // undoes the removals made for the previous query, so a shorter query brings
                    // rows back.
                    groupList = HSEQEditorUtils.getIACategoryList(sph.getValue("HSEQIAEditor"));
                    queryGroupList = new ArrayList<IACategory>(groupList.size());
                    queryGroupList.addAll(groupList);
                    // An empty query shows the freshly parsed, unfiltered categories with a new
                    // adapter, and leaves the groups collapsed.
                    if (StringUtils.isEmpty(s)) {
                        expandablelistview.setAdapter(new ExpandableListAdapter());
                        return true;
                    }
                    for (int i = 0; i < queryGroupList.size(); i++) {
                        IACategory iaCategory = queryGroupList.get(i);
                        // Walks the children from the end, so removing index j doesn't shift the
                        // ones not yet checked. Each removal edits the category object itself,
                        // which groupList shares.
                        for (int j = iaCategory.getIaTypes().size() - 1; j >= 0; j--) {
                            IAEditor iaEditor = iaCategory.getIaTypes().get(j);
                            String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
                            title = title.toLowerCase();
                            if (title.indexOf(s) == -1) {
                                iaCategory.getIaTypes().remove(j);
                            }
                        }
                    }
                    // A new adapter makes the list re-read queryGroupList. Expanding every group
                    // then shows the surviving matches at once; groups left with no matches stay
                    // listed with a count of 0.
                    expandablelistview.setAdapter(new ExpandableListAdapter());

                    for (int i = 0; i < queryGroupList.size(); i++) {
                        expandablelistview.expandGroup(i);
                    }

                } else {
                    // queryIaEditorList ends up referring to the freshly parsed iaEditorList, so
                    // non-matching templates are removed from that list. The next keystroke parses
                    // a full list again.
                    iaEditorList = HSEQEditorUtils.getIAEditorChecklists(sph.getValue("HSEQIAEditor"));
                    queryIaEditorList = new ArrayList<IAEditor>(iaEditorList.size());
                    queryIaEditorList.addAll(iaEditorList);
                    queryIaEditorList = iaEditorList;
                    titleList = new ArrayList<String>();
                    // Walking backwards, a match is inserted at the front of titleList and a miss
                    // is appended, so matching titles come first in their original order. For
                    // templates A, B and C with A and C matching: C gives [C]; B gives [C, B] and
                    // B is removed; A gives [A, C, B]. queryIaEditorList is then [A, C], and rows
                    // 0 and 1 read titles A and C.
                    for (int i = queryIaEditorList.size() - 1; i >= 0; i--) {
                        IAEditor iaEditor = queryIaEditorList.get(i);
                        String title = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue();
                        if (title.toLowerCase().indexOf(s) == -1) {
                            titleList.add(title);
                            queryIaEditorList.remove(iaEditor);
                        } else {
                            titleList.add(0, title);
                        }
                    }
                    // Rebuilds the cursor for the current tab. The tab buttons hide the search
                    // view on tabs 1 and 2, so this normally runs with index 0.
                    setList();
                }
                return true;
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        // Tab 0. The rebuild is skipped when the tab is already selected, but the search view is
        // shown either way. In category mode nothing is rebuilt, because the expandable adapter
        // already holds its data.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index != 0) {
                    index = 0;
                    editButton.setVisibility(View.INVISIBLE);
                    if (AppConfiguration.IA_CATEGORY) {
                        expandablelistview.setVisibility(View.VISIBLE);
                        dslv.setVisibility(View.GONE);
                    } else {
                        setList();
                        expandablelistview.setVisibility(View.GONE);
                        dslv.setVisibility(View.VISIBLE);
                    }
                }
                searchView.setVisibility(View.VISIBLE);
            }
        });

        // Tabs 1 and 2 reload their reports from the database on every switch, show the edit
        // button and hide the search view, since search filters only templates.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index != 1) {
                    index = 1;
                    editButton.setVisibility(View.VISIBLE);
                    setList();
                    expandablelistview.setVisibility(View.GONE);
                    dslv.setVisibility(View.VISIBLE);
                }
                searchView.setVisibility(View.GONE);
            }
        });

        // Same as tab 1, but setList lists completed reports with upload-state icons.
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index != 2) {
                    index = 2;
                    editButton.setVisibility(View.VISIBLE);
                    setList();
                    expandablelistview.setVisibility(View.GONE);
                    dslv.setVisibility(View.VISIBLE);
                }
                searchView.setVisibility(View.GONE);
            }
        });

        // The label shows the action of the next press: Done while editing, Edit otherwise.
        // notifyDataSetChanged only schedules the rows to be redrawn, so getView runs after isEdit
        // is flipped below and sees the new mode.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit){
                    editButton.setText(R.string.Edit);
                }else {
                    editButton.setText(R.string.Done);
                }
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
                isEdit = !isEdit;
            }
        });

        // Runs the same show-time path once at creation, either the v2 switch or refresh.
        onHiddenChanged(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Acts only when the fragment becomes shown; hiding does nothing here.
        if (!hidden) {
            String version = sph.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION);

            // The v2 editor replaces this fragment with one created by class name through
            // reflection. A missing or non-instantiable class only prints a stack trace, and in
            // that case nothing is refreshed.
            if (!StringUtils.isEmpty(version) && version.equals("v2")) {
                try {
                    Class mClass;
                    Fragment mF;

                    mClass = Class.forName("com.melnebex.hseq.ianew.IANewMainFragment");
                    mF = (Fragment) mClass.newInstance();
                    ((MasterActivity) getActivity()).switchToFragment(mF, false);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                }
            } else {
                refresh();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes whenever the fragment is reported visible to the user; onHiddenChanged handles
        // show and hide transactions.
        if (isVisibleToUser) {
            refresh();
        }
    }

    /**
     * Reloads the current tab. If the device is online and both sync and database sending are
     * enabled, it also uploads completed reports that haven't been sent (complete 1, upload 0) on
     * a worker thread behind a progress dialog, unless that upload is still running.
     */
    private void refresh() {
        super.setLanguage();
        onCreate(null);
        // Tab 0 in category mode keeps the expandable list. Every other case, including tab 0 in
        // flat mode, rebuilds the DragSortListView cursor.
        if (index == 0 && AppConfiguration.IA_CATEGORY) {
            setExpandList();
            expandablelistview.setVisibility(View.VISIBLE);
            dslv.setVisibility(View.GONE);
        } else {
            setList();
            expandablelistview.setVisibility(View.GONE);
            dslv.setVisibility(View.VISIBLE);
        }
        if (CommonUtil.isConnecting(getActivity())&&AppConfiguration.SYNC&&AppConfiguration.SEND_TO_DB&&(mProgressDialog == null || !mProgressDialog.isShowing())){
            // Pending reports are those with complete 1 and upload 0, newest id first. Drafts
            // (upload -1) and sent reports (upload 1) are not picked.
            offLineReports = Entity.query(IA.class).where(Query.and(Query.eql("upload", 0), Query.eql("complete", 1))).execute200OrderByIdDesc();
            if (offLineReports != null && offLineReports.size() > 0) {
                mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getActivity().getResources().getString(R.string.sentingToDatabase));
                mProgressDialog.show();
                // The dialog stays up until mHandler receives LoadThread's result.
                new Thread(new LoadThread()).start();
            }
        }
    }

    private void setExpandList(){
    }

    /**
     * Sends one report. First the report JSON goes to the server, then signature images, then
     * checkpoint images. A failed post is thrown to the caller, which then leaves the report
     * unsent. A failed file upload is recorded only as attr2 = "failed".
     */
    private void uploadReport(IA ia) throws Exception {
        try {
            // Checkpoints are loaded once, by report id in sort order. They feed both the JSON
            // body and the image loop below.
            List<Checkpoint> checkpoints = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
            String json = HSEQReportsUtils.getIAJson(ia, checkpoints, getActivity());

            HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
            String ret = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_ia", json);
            Log.d("submit", ret);

            // The server id names the uploaded files and goes in the form fields. A reply without
            // "id" is a failed post.
            int iaId = -1;
            if (ret != null && ret.contains("id")) {
                // The id is the text after the last colon, minus the final character; for a reply
                // {"id":42} that is 42. A reply that holds "id" but no number there throws
                // NumberFormatException, which the outer catch rethrows just like a failed post.
                iaId = Integer.parseInt(ret.substring(ret.lastIndexOf(":") + 1, ret.length() - 1));
            } else {
                throw new Exception(ret);
            }

            // A local helper shadows the fragment's sph field here, only to read the sub-user id.
            SharedPreferencesHelper sph = new SharedPreferencesHelper(getActivity());
            String subUid = sph.getValue(SharedPreferencesHelper.USER_SUBUID);

            // Set before any file goes up, and overwritten only by a file failure. It reaches the
            // database through the ia.save() calls below or through the save in LoadThread after
            // this method returns.
            ia.setAttr2("success");

            String uid = AppConfiguration.getUserId(getActivity());

            // File uploads start only if at least one signature path is set. Both signatures are
            // sent with the same form fields, which tie each file to the server id and mark it as
            // a sign upload.
            if ((ia.getSignature1() != null && ia.getSignature1().length() > 0) || (ia.getSignature2() != null && ia.getSignature2().length() > 0)) {
                List<String[]> signatureParams = new ArrayList<String[]>();
                signatureParams.add(new String[]{"uid", uid});
                signatureParams.add(new String[]{"subuid", subUid});
                signatureParams.add(new String[]{"id", iaId + ""});
                signatureParams.add(new String[]{"report", "ia"});
                signatureParams.add(new String[]{"sub_report", "sign"});
                String filesPath = CommonUtil.getFilesPath(getActivity());
                try {
                    // A "$$$" suffix marks a signature already sent, so a retry after a partial
                    // failure skips it. An "ok" reply appends the suffix and saves. Any other
                    // reply marks the report failed, and the second signature is still tried.
                    if (ia.getSignature1() != null && ia.getSignature1().length() > 0 && ia.getSignature1().indexOf("$$$") == -1) {
                        String signatureName = "ia_" + iaId + "_sign1.jpg";
                        // Stored signature values are joined to the app's files directory path to
                        // locate the image.
                        String signaturePath = filesPath + ia.getSignature1();
                        byte[] picBytesSign1 = CommonUtil.inputStream2Byte(new FileInputStream(new File(signaturePath)));
                        String retSignature = new HttpsURLConnectionHelper().uploadFile(picBytesSign1, signatureName, signatureParams, "filename");
                        // The reply is parsed as CheckReturn JSON, and only a ret of "ok" counts
                        // as success. A reply that can't be parsed throws into the catch below,
                        // which marks the report failed.
                        CheckReturn checkReturn = new Gson().fromJson(retSignature.trim(), CheckReturn.class);
                        if (checkReturn.getRet() != null && checkReturn.getRet().equals("ok")) {
                            ia.setSignature1(ia.getSignature1() + "$$$");
                            ia.save();
                        } else {
                            ia.setAttr2("failed");
                            ia.save();
                        }
                    }
                    // Same steps for the second signature, uploaded as ia_<id>_sign2.jpg.
                    if (ia.getSignature2() != null && ia.getSignature2().length() > 0 && ia.getSignature2().indexOf("$$$") == -1) {
                        String signatureName = "ia_" + iaId + "_sign2.jpg";
                        String signaturePath = filesPath + ia.getSignature2();
                        byte[] picBytesSign2 = CommonUtil.inputStream2Byte(new FileInputStream(new File(signaturePath)));
                        String retSignature = new HttpsURLConnectionHelper().uploadFile(picBytesSign2, signatureName, signatureParams, "filename");
                        CheckReturn checkReturn = new Gson().fromJson(retSignature.trim(), CheckReturn.class);
                        if (checkReturn.getRet() != null && checkReturn.getRet().equals("ok")) {
                            ia.setSignature2(ia.getSignature2() + "$$$");
                            ia.save();
                        } else {
                            ia.setAttr2("failed");
                            ia.save();
                        }
                    }

                    // Checkpoint images use the same user, sub-user and id fields, with sub_report
                    // set to checkpoint.
                    List<String[]> imageParams = new ArrayList<String[]>();
                    imageParams.add(new String[]{"uid", uid});
                    imageParams.add(new String[]{"subuid", subUid});
                    imageParams.add(new String[]{"id", iaId + ""});
                    imageParams.add(new String[]{"report", "ia"});
                    imageParams.add(new String[]{"sub_report", "checkpoint"});
                    for (int i = 0; i < checkpoints.size(); i++) {
                        Checkpoint checkpoint = checkpoints.get(i);
                        if (checkpoint.getImagePath()!=null&&checkpoint.getImagePath().length()>0){
                            // A checkpoint can hold several image paths joined by "###". Each path
                            // is uploaded on its own.
                            String[] allImagePath = checkpoint.getImagePath().replaceAll("$$$","").split("###");
                            for (int j = 0;j<allImagePath.length;j++){
                                String imagePath = allImagePath[j];
                                if (imagePath!=null&&imagePath.indexOf("$$$")==-1){
                                    // Names follow the server id and the checkpoint's DbId. The
                                    // first image keeps the base name, and later ones get a
                                    // 1-based index: with server id 42, DbId 7 and j = 1 the name
                                    // becomes ia_42_checkpoint_7_2.jpg.
                                    String imageName= "ia_" + iaId + "_checkpoint_" + checkpoint.getDbId() + ".jpg";
                                    if (j > 0){
                                        imageName = imageName.replace(".jpg", "_" + (j + 1) + ".jpg");
                                    }
                                    // Image paths are read as stored, without the files-directory
                                    // prefix that signatures get.
                                    byte[] picBytes = CommonUtil.inputStream2Byte(new FileInputStream(new File(imagePath)));
                                    String retImage = new HttpsURLConnectionHelper().uploadFile(picBytes, imageName, imageParams, "filename");
                                    CheckReturn checkReturn = new Gson().fromJson(retImage.trim(), CheckReturn.class);
                                    if (checkReturn.getRet() != null && checkReturn.getRet().equals("ok")) {
                                        checkpoint.getImagePath().replaceAll(imagePath,Matcher.quoteReplacement(imagePath + "$$$"));
                                        checkpoint.save();
                                    } else {
                                        ia.setAttr2("failed");
                                        ia.save();
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    Log.d("upload picture",e.getMessage());
                    ia.setAttr2("failed");
                    ia.save();
                }
            }
        } catch (Exception e) {
            Log.d("upload reports",e.getMessage());
            throw e;
        }
    }

    /**
     * The handler is built with no looper argument, so it binds to the thread that creates the
     * fragment, and handleMessage runs there. what 1 means every pending report was posted, and 0
     * means one failed. The activity check covers a fragment that was detached while the upload
     * ran. The dialog is dismissed in both cases.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1 && getActivity() != null) {
                CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.successToDatabase));
            } else if (msg.what == 0 && getActivity() != null) {
                CommonUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.failToDatabase));
            }
            mProgressDialog.dismiss();
        }
    };

    /**
     * Uploads every pending report off the main thread, since uploadReport does network and file
     * I/O. A report is marked upload = 1 even when its files failed. That state shows as the
     * failed icon in tab 2. A failed post stops the loop and leaves that report at upload 0.
     */
    private class LoadThread implements Runnable {
        public void run() {
            Message msg = new Message();
            try {
                // Reports go up in query order, newest first. An exception from uploadReport ends
                // the loop, so that report and any after it stay at upload 0 until a later
                // refresh.
                for (int i = 0; i < offLineReports.size(); i++) {
                    IA ia = offLineReports.get(i);
                    uploadReport(ia);
                    // This save also persists the attr2 value that uploadReport set.
                    ia.setUpload(1);
                    ia.save();
                }
                msg.what = 1;
            } catch (Exception e) {
                msg.what = 0;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Tab 2 rows: reports still waiting to be sent (upload 0) and sent ones (upload 1). Drafts at
     * -1 are left out.
     */
    private List<IA> getCompletedList() {
        return Entity.query(IA.class).where(Query.or(Query.eql("upload", 0), Query.eql("upload", 1))).execute200OrderByIdDesc();
    }

    /**
     * Each call sets a new MAdapter on the list and fills it through changeCursor with a
     * MatrixCursor. The cursor adapter needs the _id column.
     */
    private void setList() {
        if (index == 0) {
            editButton.setVisibility(View.INVISIBLE);
        } else {
            if (index == 1) {
                editButton.setVisibility(View.VISIBLE);
            } else if (index == 2) {
                editButton.setVisibility(View.VISIBLE);
            }
        }
        if (index == 0) {
            // titles are listed
            String[] from = new String[] { "name" };
            int[] to = new int[] { R.id.text };
            adapter = new MAdapter(getActivity(),
                    R.layout.list_item_click, null, from, to, 0);
            DragSortListView listView = (DragSortListView) getActivity().findViewById(android.R.id.list);
            listView.setAdapter(adapter);

            // The _id values are 1-based row numbers. Clicks on tab 0 pick from queryIaEditorList
            // by row position, not by this id.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
            for (int i = 0; i < queryIaEditorList.size(); i++) {
                IAEditor iaEditor = queryIaEditorList.get(i);
                cursor.newRow().add(i + 1).add(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
            }
            adapter.changeCursor(cursor);
        } else if (index == 1) {
            // filled templates, not completed
            String[] from = new String[] { "date", "projectName", "location",
                    "mainTask" };
            int[] to = new int[] { R.id.title, R.id.subtitle, R.id.ssubtitle };
            adapter = new MAdapter(getActivity(),
                    R.layout.list_item_click, null, from, to, 0);
            DragSortListView listView = (DragSortListView) getActivity().findViewById(android.R.id.list);

            listView.setAdapter(adapter);
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
                    "date", "projectName", "location", "mainTask", "name" });

            // Drafts are reports saved with upload -1.
            aiList = Entity.query(IA.class).where(Query.eql("upload", -1)).execute200OrderByIdDesc();

            for (IA ia : aiList) {
                // Values sit one column off their names: the title goes in "date", the date in
                // "projectName" and the location in "location". The title and subtitle views
                // therefore show title and date; ssubtitle is hidden in getView.
                cursor.newRow().add(ia.getId()).add(ia.getTitle()).add(ia.getDate()).add(ia.getLocation()).add("").add("");
            }
            adapter.changeCursor(cursor);
        } else if (index == 2) {
            // completed reports
            String[] from = new String[] { "date", "projectName", "location",
                    "mainTask" };
            int[] to = new int[] { R.id.title, R.id.subtitle, R.id.ssubtitle };
            adapter = new MAdapter(getActivity(),
                    R.layout.list_item_click_ia_sja, null, from, to, 0);
            DragSortListView listView = (DragSortListView) getActivity().findViewById(android.R.id.list);
            listView.setAdapter(adapter);

            MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
                    "date", "projectName", "location", "mainTask", "name" });

            aiList = getCompletedList();

            for (IA ia : aiList) {
                cursor.newRow().add(ia.getId()).add(ia.getTitle()).add(ia.getDate()).add(ia.getLocation()).add("").add("");
            }
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Row views for all three tabs. On top of the cursor binding it sets the title text, the
     * edit-mode controls, the upload-state icons, the delete dialog and the click handling.
     */
    private class MAdapter extends ReportDragSortCursorAdapter {
        public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);

            final View removeButton = v.findViewById(R.id.click_remove);
            View chevron = v.findViewById(R.id.chevron);
            final TextView textView = (TextView) v.findViewById(R.id.title);
            View subtitle = v.findViewById(R.id.subtitle);
            View ssubtitle = v.findViewById(R.id.ssubtitle);
            // The third text line is hidden on every tab.
            ssubtitle.setVisibility(View.GONE);

            ImageView sent = (ImageView) v.findViewById(R.id.sent);
            // On tab 0, while the overlay is hidden, the title comes from titleList by position
            // and replaces the bound name. The edit controls are not touched on this branch.
            if (index == 0 && rl_pop.getVisibility() != View.VISIBLE) {
                subtitle.setVisibility(View.GONE);
                textView.setTextSize(16);
                textView.setMaxLines(2);
                textView.setPadding(16, 3, 16, 3);
                textView.setText(titleList.get(position));
            } else if (isEdit) {
                removeButton.setVisibility(View.VISIBLE);
                chevron.setVisibility(View.GONE);
                v.setClickable(false);
            } else {
                removeButton.setVisibility(View.GONE);
                chevron.setVisibility(View.VISIBLE);
                v.setClickable(true);
            }

            // Tab 2 icons. With SYNC on, sync marks a sent report (upload 1), un_sync a pending
            // one (upload 0), and report_unsent any other value. With SYNC off, rows show
            // report_sent.
            if (index == 2) {
                if (aiList != null) {
                    IA ia = aiList.get(position);
                    if (AppConfiguration.SYNC) {
                        ImageView sync = (ImageView) v.findViewById(R.id.sync);
                        sync.setVisibility(View.VISIBLE);
                        if (ia.getUpload() == 1) {
                            sync.setImageResource(R.drawable.sync);
                        } else if (ia.getUpload() == 0 && AppConfiguration.SYNC) {
                            sync.setImageResource(R.drawable.un_sync);
                        } else {
                            sync.setImageResource(R.drawable.report_unsent);
                        }
                    }else {
                        sent.setVisibility(View.VISIBLE);
                        sent.setImageResource(R.drawable.report_sent);
                    }
                    // A sent report whose file uploads failed (attr2 "failed") shows image_failed
                    // in the sent view, next to the sync icon.
                    if(ia.getUpload() == 1 && ia.getAttr2() != null && ia.getAttr2().equals("failed")){
                        sent.setVisibility(View.VISIBLE);
                        sent.setImageResource(R.drawable.image_failed);
                    }
                }
            }

            // The confirmation dialog puts Delete on the negative button and Cancel on the
            // positive one.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setNegativeButton(
                                    R.string.delete,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Re-checked because edit mode may have been turned
                                            // off while the dialog was open.
                                            if (isEdit) {
                                                adapter.remove(position);
                                                adapter.notifyDataSetChanged();
                                                // The report's checkpoints and their image files are
                                                // deleted first, then both signature files, then the
                                                // report row. A failed file delete is only logged.
                                                IA ia = aiList.get(position);
                                                List<Checkpoint> checkpoints = Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
                                                for (Checkpoint checkpoint : checkpoints) {
                                                    checkpoint.delete();
                                                    String filesPath = CommonUtil.getFilesPath(getActivity());
                                                    if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
                                                        String imagePath = filesPath + checkpoint.getImagePath();
                                                        File imageFile = new File(imagePath);
                                                        try {
                                                            imageFile.delete();
                                                        } catch (Exception e) {
                                                            Log.d("delete image", e.getMessage());
                                                        }
                                                    }
                                                }

                                                String filesPath = CommonUtil.getFilesPath(getActivity());
                                                if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
                                                    String signPath = filesPath + ia.getSignature1();
                                                    File signFile = new File(signPath);
                                                    try {
                                                        signFile.delete();
                                                    } catch (Exception e) {
                                                        Log.d("delete signature", e.getMessage());
                                                    }
                                                }
                                                if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
                                                    String signPath = filesPath + ia.getSignature2();
                                                    File signFile = new File(signPath);
                                                    try {
                                                        signFile.delete();
                                                    } catch (Exception e) {
                                                        Log.d("delete signature", e.getMessage());
                                                    }
                                                }
                                                ia.delete();
                                                // Keeps aiList aligned with the adapter rows,
                                                // because later getView and click calls index it by
                                                // position.
                                                aiList.remove(position);
                                            }
                                        }
                                    })
                            .setPositiveButton(
                                    R.string.Cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored in edit mode on tabs 1 and 2 so they don't compete with the
                    // remove button.
                    if (isEdit&&(index != 0)) {
                        return;
                    }
                    hideSoftInput();
                    // With rl_pop showing, a saved report is reused as the start of a new one: its
                    // id, completion and upload state are reset to a draft's values. iaTemp and ia
                    // are the same object, so the entry in aiList changes too.
                    if (rl_pop.getVisibility() == View.VISIBLE) {
                        IA iaTemp = aiList.get(position);
                        IA ia = iaTemp;
                        ia.setId(-1);
                        ia.setComplete(0);
                        ia.setUpload(-1);
                        rl_pop.setVisibility(View.GONE);

                        Intent intent = new Intent(getActivity(), IAActivity.class);
                        intent.putExtra("ia", ia);
                        // The template is found by matching its id against the report's DbId, in
                        // the possibly search-filtered queryIaEditorList or in groupList. The
                        // first match starts IAActivity and returns; without a match the alert
                        // below is shown.
                        if (!AppConfiguration.IA_CATEGORY) {
                            for (int i = 0; i < queryIaEditorList.size(); i++) {
                                IAEditor iaEditor = queryIaEditorList.get(i);
                                if (iaEditor.getId().equals(ia.getDbId())) {
                                    intent.putExtra("iaEditor", iaEditor);
                                    getActivity().startActivity(intent);
                                    return;
                                }
                            }
                        } else {
                            for (int i = 0; i < groupList.size(); i++) {
                                IACategory iaCategory = groupList.get(i);
                                for (int j = 0; j < iaCategory.getIaTypes().size(); j++) {
                                    IAEditor iaEditor = iaCategory.getIaTypes().get(j);
                                    if (iaEditor.getId().equals(ia.getDbId())) {
                                        intent.putExtra("iaEditor", iaEditor);
                                        getActivity().startActivity(intent);
                                        return;
                                    }
                                }
                            }
                        }

                        // no matching editor found
                        new AlertDialog.Builder(getActivity())
                                .setTitle("The IAEditor already be deleted/deactived at portal.example")
                                .setPositiveButton(getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).create().show();
                    } else {
                        if (index == 0) {
                            // choose from pre-fill
                            if(!sph.alreadySetup()){
                                showSettingsDialog();
                                return;
                            }else {
                                rl_pop.setVisibility(View.GONE);
                                Intent intent = new Intent(getActivity(), IAActivity.class);
                                // position indexes queryIaEditorList because tab 0's cursor rows
                                // were built from it in the same order.
                                intent.putExtra("iaEditor", queryIaEditorList.get(position));
                                getActivity().startActivity(intent);
                            }

                        } else {
                            // filled template

                            rl_pop.setVisibility(View.GONE);
                            // Opens the saved report with its template, found the same way as
                            // above. Without a match the same alert appears and nothing opens.
                            IA ia = aiList.get(position);

                            Intent intent = new Intent(getActivity(), IAActivity.class);
                            intent.putExtra("ia", ia);

                            if (!AppConfiguration.IA_CATEGORY) {
                                for (int i = 0; i < queryIaEditorList.size(); i++) {
                                    IAEditor iaEditor = queryIaEditorList.get(i);
                                    if (iaEditor.getId().equals(ia.getDbId())) {
                                        intent.putExtra("iaEditor", iaEditor);
                                        getActivity().startActivity(intent);
                                        return;
                                    }
                                }
                            } else {
                                for (int i = 0; i < groupList.size(); i++) {
                                    IACategory iaCategory = groupList.get(i);
                                    for (int j = 0; j < iaCategory.getIaTypes().size(); j++) {
                                        IAEditor iaEditor = iaCategory.getIaTypes().get(j);
                                        if (iaEditor.getId().equals(ia.getDbId())) {
                                            intent.putExtra("iaEditor", iaEditor);
                                            getActivity().startActivity(intent);
                                            return;
                                        }
                                    }
                                }
                            }

                            new AlertDialog.Builder(getActivity())
                                    .setTitle("The IAEditor already be deleted/deactived at portal.example")
                                    .setPositiveButton(getString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            }).create().show();
                        }
                    }
                }
            });

            return v;
        }
    }

    /**
     * Hides the keyboard from whichever view has focus, then clears the search field's focus. With
     * no focused view it returns before clearing focus.
     */
    private void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null) {
            View view = getActivity().getCurrentFocus();
            if(view == null) {
                return;
            }
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
        }
    }

    /**
     * Reads queryGroupList on every call instead of copying it, so setting a new instance after a
     * search shows the current filtered categories. Groups and children use their positions as
     * ids.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            // Reuses the holder stored in a recycled view's tag, so findViewById runs only when a
            // row is first inflated.
            ChildHolder holder;
            if (convertView != null) {
                holder = (ChildHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(), R.layout.item_ia_child, null);
                holder = new ChildHolder();
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            }

            IACategory iaCategory = queryGroupList.get(groupPosition);
            IAEditor iaEditor = iaCategory.getIaTypes().get(childPosition);

            holder.tv_title.setText(HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaEditor.getLabels()).getValue());
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return queryGroupList.get(groupPosition).getIaTypes().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return queryGroupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return queryGroupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            GroupHolder holder;
            if (convertView != null) {
                holder = (GroupHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivity(), R.layout.item_ia_group, null);
                holder = new GroupHolder();
                holder.tv_group = (TextView) convertView.findViewById(R.id.tv_group);
                holder.tv_arrow = (TextView) convertView.findViewById(R.id.tv_arrow);
                convertView.setTag(holder);
            }

            IACategory iaCategory = queryGroupList.get(groupPosition);
            String label = HSEQEditorUtils.getLanguageLabelByLabels(getActivity(), iaCategory.getLabels()).getValue();
            // The header shows the category label followed by its template count, so a label with
            // three templates reads "label(3)". A null type list counts as 0.
            holder.tv_group.setText(label + "(" + (iaCategory.getIaTypes() != null ? iaCategory.getIaTypes().size() : 0) + ")");

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }

        @Override
        public Object getChild(int i, int i1) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
    }

    /**
     * View holders that the expandable adapter caches in each row's tag.
     */
    static class GroupHolder{
        TextView tv_group;
        TextView tv_arrow;
    }

    static class ChildHolder{
        TextView tv_title;
    }
}
