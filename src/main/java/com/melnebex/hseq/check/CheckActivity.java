/*
 * Drives one check record and its list of check-in/check-out entries. It is seeded from a
 * "CheckList" intent extra or, if none is given, prefilled from settings. The header section
 * collects employer, organisation number, site and builder. In connected mode the site and builder
 * come from cascading spinners (reference, then site, then builder), and the choices are written
 * straight into the shared check. Item rows call back into checkin, checkout and delete, which
 * send the check and item through NetworkService and update local state when the callback arrives.
 * When anything was saved, the back button or back key returns the check and its items to the
 * caller.
 */
package com.melnebex.hseq.check;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckItem;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.models.CheckReturn;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseReportActivity;
import no.melnebex.hseq.fairwind.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckActivity extends BaseReportActivity {

	/**
	 * The check's entries, newest first: addNewItem always inserts at index 0.
	 */
	private ListView lv_check;
	private CheckItemAdapter itemAdapter;
	private List<CheckItem> checkItems = new ArrayList<CheckItem>();
	private ASImageButton addSubTaskButton;
	/**
	 * Edit mode, toggled by the Edit button; delete only acts while this is true.
	 */
	private boolean edit = false;
	/**
	 * Set only after a successful server upload or delete; it decides whether a result is handed
	 * back on exit.
	 */
	private boolean changed;
	private Button editButton;
	private EditText editTextEmployer;
	private EditText editTextOrganizationNumber;
	private EditText editTextBuilder;
	private EditText editTextSite;
	private Spinner spinner_ref;
	private Spinner spinner_site;
	private Spinner spinner_builder;
	/**
	 * Header record shared by the spinner listeners, the upload and the returned result; it is
	 * never null once onCreate has finished.
	 */
	private Check check;
	private Button pushButton;
	private LinearLayout ll_topsection;
	/**
	 * Tracks whether the top section is shown, so the push button can flip between collapsing and
	 * expanding it.
	 */
	private boolean isOpen = true;
    private Button sendButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.check_activity);
		super.setTopColor();
		findViewById(R.id.CenterTitle).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("CheckList")) {
			CheckList checkList = (CheckList) getIntent().getExtras().get("CheckList");
			check = checkList.getCheck();
			checkItems = checkList.getInouts();
		}

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The caller gets a result only when something was actually saved; items are
				// copied into an ArrayList so they can travel as an intent extra.
				if (changed)
					setResult(RESULT_OK, new Intent().putExtra("Check", check).putExtra("CheckItems", new ArrayList<CheckItem>(checkItems)));

				CheckActivity.this.finish();
			}
		});
		ll_topsection = (LinearLayout) findViewById(R.id.ll_topsection);
		pushButton = (Button) findViewById(R.id.buttonPush);
		pushButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						 RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				// Collapses or expands the header and swaps the arrow image to match the new
				// state.
				if (isOpen) {
					pushButton.setBackgroundResource(R.drawable.push_down);
					ll_topsection.setVisibility(View.GONE);
				} else {
					pushButton.setBackgroundResource(R.drawable.push_up);
					ll_topsection.setVisibility(View.VISIBLE);
				}
				isOpen = !isOpen;
			}
		});

		addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
		addSubTaskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addNewItem();
			}
		});
		editButton = (Button) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every item is stamped with the edit flag and its current position before the
				// list is redrawn, so rows pick up the new mode together.
				edit = !edit;
				editButton.setText(edit ? R.string.Done : R.string.Edit);
				for (int i = 0; i < checkItems.size(); i++) {
					CheckItem checkItem = checkItems.get(i);
					checkItem.setEdit(edit);
					checkItem.setIndex(i);
				}
				itemAdapter.notifyDataSetChanged();
			}
		});
		editTextEmployer = (EditText) findViewById(R.id.editTextEmployer);
		editTextOrganizationNumber = (EditText) findViewById(R.id.editTextOrganizationNumber);
		editTextSite = (EditText) findViewById(R.id.editTextSite);

		editTextBuilder = (EditText) findViewById(R.id.editTextBuilder);

		spinner_ref = (Spinner) findViewById(R.id.spinner_ref);
		spinner_site = (Spinner) findViewById(R.id.spinner_site);
		spinner_builder = (Spinner) findViewById(R.id.spinner_builder);
		if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			findViewById(R.id.ll_normal).setVisibility(View.GONE);
			findViewById(R.id.ll_connected).setVisibility(View.VISIBLE);
			final List<String> refTitleList = HSEQReportsUtils.getRefTitleList(sph);
			final List<HSEQOption> refOptionArray = HSEQReportsUtils.getRefOptionList(sph);
			String[] refArray = refTitleList.toArray(new String[refTitleList.size()]);
			ArrayAdapter<String> refAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, refArray);
			refAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_ref.setAdapter(refAdapter);
			int refIndex = 0;
			// Only a check that already has a server id restores its saved reference; a new check
			// starts at position 0, and a lookup result of -1 leaves the spinner at its default.
			if (check != null && check.getId() != null && check.getId().length() > 0) {
				refIndex = HSEQReportsUtils.getRefIndexByDbId(check.getProject_reference(), sph);
			}
			if (refIndex > -1)
				spinner_ref.setSelection(refIndex);
			spinner_ref.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					hideKeyboard();
					// Position 0 is the empty first entry: the site spinner is reduced to one
					// blank item and the reference is cleared. The builder spinner then resets
					// through the site listener.
					if (position == 0) {
						String[] siteArray = new String[] { "" };
						ArrayAdapter<String> siteAdapter = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, siteArray);
						siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_site.setAdapter(siteAdapter);
						check.setProject_reference(null);
					} else {
						// Assumes the option list lines up index for index with the title list
						// shown in the spinner.
						check.setProject_reference(refOptionArray.get(position).getId());
						List<String> siteTitleList = HSEQReportsUtils.getSiteTitleList(check.getProject_reference(), sph);
						String[] siteArray = siteTitleList.toArray(new String[siteTitleList.size()]);
						ArrayAdapter<String> siteAdapter = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, siteArray);
						siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_site.setAdapter(siteAdapter);
					}
					// The site index is restored after the site adapter is rebuilt, and
					// bounds-checked against the new adapter because it can be shorter than the
					// stored index implies.
					int siteIndex = HSEQReportsUtils.getSiteIndexByDbId(check.getProject_reference(), check.getConstruction_site(), sph);
					if (siteIndex > -1 && siteIndex < spinner_site.getAdapter().getCount())
						spinner_site.setSelection(siteIndex);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spinner_site.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					hideKeyboard();
					if (position == 0) {
						String[] builderArray = new String[] { "" };
						ArrayAdapter<String> builderAdapter = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, builderArray);
						builderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_builder.setAdapter(builderAdapter);
					} else {
						List<HSEQOption> siteOptionList = HSEQReportsUtils.getSiteOptionList(check.getProject_reference(), sph);
						// The site options are fetched again for the current reference, so the
						// position maps to the matching id.
						check.setConstruction_site(siteOptionList.get(position).getId());
						List<String> builderTitleList = HSEQReportsUtils.getBuilderTitleList(check.getProject_reference(), check.getConstruction_site(), sph);
						String[] builderArray = builderTitleList.toArray(new String[builderTitleList.size()]);
						ArrayAdapter<String> builderAdapter = new ArrayAdapter<String>(CheckActivity.this, android.R.layout.simple_spinner_item, builderArray);
						builderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner_builder.setAdapter(builderAdapter);
					}
					int builderIndex = HSEQReportsUtils.getBuilderIndexByDbId(check.getProject_reference(), check.getConstruction_site(), check.getBuilder(), sph);
					if (builderIndex > -1 && builderIndex < spinner_builder.getAdapter().getCount())
						spinner_builder.setSelection(builderIndex);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			spinner_builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Choosing the first entry leaves the stored builder unchanged rather than
					// clearing it.
					if (position > 0) {
						List<HSEQOption> builderOptionList = HSEQReportsUtils.getBuilderOptionList(check.getProject_reference(), check.getConstruction_site(), sph);
						check.setBuilder(builderOptionList.get(position).getId());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			findViewById(R.id.ll_normal).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_connected).setVisibility(View.GONE);
		}

		lv_check = (ListView) findViewById(R.id.lv_check);
		itemAdapter = new CheckItemAdapter(this);
		lv_check.setAdapter(itemAdapter);

		hideKeyboard();

		// A new check takes name, birthdate, card number, employer and organisation number from
		// settings, and starts with one blank entry ready for check-in.
		if (check == null) {
			check = new Check();
			// Prefill with info from Settings
			String name1 = sph.getValue(SharedPreferencesHelper.SETTING1);
			String name2 = sph.getValue(SharedPreferencesHelper.SETTING2);
			check.setName("" + name1 + " " + name2);
			check.setBirthdate(sph.getValue(SharedPreferencesHelper.SETTING201));
			check.setCardnumber(sph.getValue(SharedPreferencesHelper.SETTING202));

			check.setEmployer(sph.getValue(SharedPreferencesHelper.SETTING3));
			editTextEmployer.setText(check.getEmployer());
			check.setOrganization_number(sph.getValue(SharedPreferencesHelper.SETTING203));
			editTextOrganizationNumber.setText(check.getOrganization_number());
			CheckHelpDialog.showIfNeeded(this, true);
			addNewItem();
		} else {
			editTextEmployer.setText(check.getEmployer());
			editTextOrganizationNumber.setText(check.getOrganization_number());
			editTextSite.setText(check.getConstruction_site());
			editTextBuilder.setText(check.getBuilder());

			// An existing check keeps its header locked so it cannot drift from what the server
			// already holds.
			editTextEmployer.setEnabled(false);
			editTextOrganizationNumber.setEnabled(false);
			editTextSite.setEnabled(false);
			editTextBuilder.setEnabled(false);
			
			spinner_ref.setEnabled(false);
			spinner_site.setEnabled(false);
			spinner_builder.setEnabled(false);

			if (checkItems != null && checkItems.size() > 0) {
				itemAdapter.setData(checkItems, true);
			}
			// A fresh blank entry is added unless the check is currently "in" with entries. An
			// open check-in keeps its row for the checkout instead.
			if (check.getStatus() == null || check.getStatus().equals("out") || check.getStatus().equals("out_auto") || checkItems == null
					|| checkItems.size() == 0) {
				addNewItem();
			}
		}
	}

	private void addNewItem() {
		CheckItem checkItem = new CheckItem();
		// Inserting at the front keeps the blank entry at the top of the list.
		checkItems.add(0, checkItem);
		itemAdapter.setData(checkItems, true);
	}

	public void delete(final CheckItem item) {
		// The destructive action sits on the negative button, and Cancel does nothing.
		new AlertDialog.Builder(CheckActivity.this).setMessage(R.string.delete_alert_message).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (edit) {
					// An entry that was never checked in exists only locally and is removed
					// without a network call; otherwise the server delete is requested.
					if (StringUtils.isEmpty(item.getCheck_in())) {
						checkItems.remove(item);
						itemAdapter.setData(checkItems, true);
					} else {
						deleteItem(item);
					}
				}
			}
		}).setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	private boolean checkNetwork() {
		// The offline alert blocks only when sending to the database is enabled; with SEND_TO_DB
		// off this returns true even without a connection.
		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(CheckActivity.this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet).setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			return false;
		}
		return true;
	}

	public void checkin(final CheckItem item) {
		uploadItem(item, true);
	}

	public void checkout(final CheckItem item) {
		uploadItem(item, false);

	}

	private void deleteItem(final CheckItem item) {
		if (!checkNetwork())
			return;
		// The non-cancelable progress dialog stays up until one of the callbacks dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(CheckActivity.this);
		progressDialog.show();
		progressDialog.setCancelable(false);
		NetworkService.getInstance().deleteCheck(check, item, new NetworkService.OnCheckListener() {
			@Override
			public void onUploadSuccess(CheckReturn result) {
			}

			@Override
			public void onError(String message) {
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, getString(R.string.failToDatabase), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onDeleteSuccess(CheckReturn result) {
				// After a server delete the entry is removed, a new blank entry is added at the
				// top, and changed is set so the caller learns of it.
				progressDialog.dismiss();
				checkItems.remove(item);
				itemAdapter.setData(checkItems, true);
				addNewItem();
				changed = true;
			}
		}, this);

	}

	/**
	 * Copies the header inputs into the check, validates them, blocks a second concurrent
	 * check-in, then uploads. On success it stores the server ids and timestamps.
	 */
	public void uploadItem(final CheckItem item, final Boolean checkin) {
		// In connected mode site and builder are already set by the spinners, so only the
		// free-text mode reads them from the edit fields.
		if (!AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			check.setConstruction_site(editTextSite.getText().toString());
			check.setBuilder(editTextBuilder.getText().toString());
		}
		check.setEmployer(editTextEmployer.getText().toString());
		check.setOrganization_number(editTextOrganizationNumber.getText().toString());
		// Aborts with a toast in three cases: the organisation number is blank; connected mode has
		// no reference chosen (position 0, or -1 when nothing is selected); or the builder text is
		// blank and no builder past the first entry is chosen.
		if (editTextEmployer.getText().toString() == null || editTextOrganizationNumber.getText().toString().trim().length() == 0
				|| (AppConfiguration.CHECK_CONNECTED_DROPDOWN && spinner_ref.getSelectedItemPosition() <= 0)
				|| (editTextSite.getText().toString() == null && spinner_site.getSelectedItemPosition() <= 0)
				|| (editTextBuilder.getText().toString().trim().length() == 0 && spinner_builder.getSelectedItemPosition() <= 0)) {
			Toast.makeText(this, getResources().getString(R.string.empty_message), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!checkNetwork())
			return;
		if (checkin) {
			// Saved check lists are stored as a JSON array of JSON strings, each decoded with Gson
			// into a CheckList.
			String savedJson = sph.getValue(SharedPreferencesHelper.SETTING_CHECKLIST);
			if (savedJson != null) {
				try {
					JSONArray jsonArray = new JSONArray(savedJson);
					Gson gson = new Gson();
					for (int i = 0; i < jsonArray.length(); i++) {
						CheckList savedList = gson.fromJson(jsonArray.getString(i), CheckList.class);
						Check savedCheck = savedList.getCheck();
						if (savedCheck.getStatus() != null && savedCheck.getStatus().equals("in")) {
							// Any other saved check still "in" blocks this check-in. For example,
							// a saved check with id "A" and status "in" blocks a check-in on check
							// "B", and also one on a new check whose id is still null.
							if (!savedCheck.getId().equals(check.getId()))
							{
								String checkinfailedTitle = getResources().getString(R.string.check_cannot_checkin);
								String checkedinName = savedCheck.getConstruction_site();
								if (AppConfiguration.CHECK_CONNECTED_DROPDOWN){
									// The message names the open check by its site text, or in
									// connected mode by its reference title, substituted for the
									// "%@" placeholder.
									checkedinName = HSEQReportsUtils.getRefByDbId(savedCheck.getProject_reference(), sph);
								}
								checkinfailedTitle = checkinfailedTitle.replace("%@", checkedinName);	
								new AlertDialog.Builder(CheckActivity.this).setMessage(checkinfailedTitle).setNegativeButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
								
								return;
								
							}							
						}
					}

				} catch (JSONException e) {
					// Unreadable saved data is only logged, and the upload goes ahead.
					e.printStackTrace();
				}
			}
		}

		final ProgressDialog progressDialog = new ProgressDialog(CheckActivity.this);
		progressDialog.setMessage(getString(checkin ? R.string.check_checkin_sending : R.string.check_checkout_sending));
		progressDialog.show();
		progressDialog.setCancelable(false);

		NetworkService.getInstance().uploadCheck(check, item, new NetworkService.OnCheckListener() {
			@Override
			public void onUploadSuccess(CheckReturn result) {
				progressDialog.dismiss();
				itemAdapter.setData(checkItems, true);
				// The server's ids are kept so later checkout or delete calls refer to the same
				// records.
				check.setId(result.getId());
				item.setId(result.getInout_id());
				// Only non-null timestamps are copied, so a checkout response does not wipe the
				// stored check-in time.
				if (result.getCheck_in() != null)
					item.setCheck_in(result.getCheck_in());
				if (result.getCheck_out() != null)
					item.setCheck_out(result.getCheck_out());
				changed = true;

				AlertDialog.Builder builder = new AlertDialog.Builder(CheckActivity.this);
				builder.setTitle(checkin ? R.string.check_checkin_success : R.string.check_checkout_success).setCancelable(false)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {

							}
						});
				final AlertDialog alert = builder.create();

				alert.show();

				// After any successful send the header is locked, matching the state of a reopened
				// existing check.
				editTextEmployer.setEnabled(false);
				editTextOrganizationNumber.setEnabled(false);
				editTextSite.setEnabled(false);
				editTextBuilder.setEnabled(false);
				
				spinner_ref.setEnabled(false);
				spinner_site.setEnabled(false);
				spinner_builder.setEnabled(false);
				// After checkout a new blank entry is added for the next check-in; after check-in
				// the same row stays for its checkout.
				if (!checkin) {
					addNewItem();
				}
			}

			@Override
			public void onError(String message) {
				progressDialog.dismiss();
				Toast.makeText(CheckActivity.this, getString(R.string.check_send_fail), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onDeleteSuccess(CheckReturn result) {
			}
		}, this);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String fileURIString = CommonUtil.getFilesPath(this);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press returns the same result as the back button, when something was
		// saved; repeats of a held key are passed straight to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (changed)
				setResult(RESULT_OK, new Intent().putExtra("Check", check).putExtra("CheckItems", new ArrayList<CheckItem>(checkItems)));

			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

}
