/*
 * Lets the user create or edit one SJA sub-task, held as a Risk with its subtask text, responsible
 * person, description, actions, a first risk level and, when actions were performed, a new risk
 * level. onCreate reads the launching intent's extras and wires every view. It then either fills
 * the views from a passed Risk (edit mode) or builds a fresh Risk (new mode). Click handlers and
 * onActivityResult write levels and the action flag straight into the shared risk field, while the
 * four text fields reach it only through saveRisk. back() compares the fields with the model to
 * decide whether to ask before closing.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.fairwind.R;

public class SJASubTaskActivity extends BaseHSEQActivity {

	private LinearLayout layoutActions;
	private TextView titleTV;
	private EditText subTaskET;
	private EditText responsibleET;
	private EditText descET;
	private EditText whichActionsET;
	private RadioGroup radioGroup;
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	private Button quickReportsButton;
	private Button saveButton;
	/**
	 * The first row of buttons sets riskValue and the second sets newRiskValue; 1 is green, 2
	 * yellow and 3 red, and the selected drawable marks the current value.
	 */
	private ImageButton green1, green2, yellow1, yellow2, red1, red2;
	/**
	 * Shown only while the Yes radio button is checked, so a new risk level is offered only when
	 * actions were performed.
	 */
	private LinearLayout linearLayoutNewRiskValue;
	/**
	 * The model that every handler writes into; it is non-null once onCreate has finished, either
	 * from the "risk" extra or newly built.
	 */
	private Risk risk;
	private String sjaMainTask;
	/**
	 * False only when a "risk" extra was passed; it picks which dialog follows a save and never
	 * changes afterwards, so every "add next" save offers another one.
	 */
	private boolean isNew = true;
	/**
	 * Set by level clicks and selector results, cleared by saveRisk, and read by back() together
	 * with its own field comparisons.
	 */
	private boolean isChanged = false;

	private int sjaId;
	/**
	 * Taken from the "pid" extra (0 when absent) and written into the risk's sja_id by every
	 * saveRisk call.
	 */
	private int pid;
	/**
	 * Starts at 1 or the "sort" extra and is incremented for each "add next subtask", e.g. 1
	 * becomes 2 for the second risk.
	 */
	private int sort = 1;
	private String sjaDate;

	private ImageButton help1, help2;
	/**
	 * Request codes 1, 2, 11 and 12 are all distinct, so onActivityResult can tell which child
	 * screen answered.
	 */
	public static final int HELP1 = 1;
	public static final int HELP2 = 2;
    private final int GET_LARGETEXT1 = 11;
    private final int GET_LARGETEXT2 = 12;


    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sja_subtask_activity);
		
		setTopColor();
		
		// The on-screen back button goes through the same change check as the hardware back key.
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});

		Bundle bundle = this.getIntent().getExtras();
		// Each extra is read only when present, so the defaults (pid 0, sort 1, null date and main
		// task) remain otherwise.
		if (bundle != null && bundle.get("risk") != null) {
			risk = (Risk) bundle.get("risk");
			risk.setTransient(false);
		}
		if (bundle != null && bundle.get("pid") != null) {
			pid = (Integer) bundle.get("pid");
		}
		if (bundle != null && bundle.get("sort") != null) {
			sort = (Integer) bundle.get("sort");
		}
		if (bundle != null && bundle.get("date") != null) {
			sjaDate = bundle.getString("date");
		}
		if (bundle != null && bundle.get("mainTask") != null) {
			sjaMainTask = bundle.getString("mainTask");
		}
		titleTV = (TextView) findViewById(R.id.tvSubSJATitle);
		// A passed Risk switches the screen to edit mode and its title to the edit text.
		if (risk != null) {
			titleTV.setText(R.string.EditSubTask);
			isNew = false;
		}
        // Read with default 0 and used only when a new Risk is built further down.
        sjaId = getIntent().getIntExtra("SJA_id", 0);

		layoutActions = (LinearLayout) findViewById(R.id.layoutActions);
		subTaskET = (EditText) findViewById(R.id.editTextSubtask);
		responsibleET = (EditText) findViewById(R.id.editTextResponsible);
		descET = (EditText) findViewById(R.id.editTextDesc);
		// On touch the cursor jumps to the end and the parent is asked not to intercept until
		// ACTION_UP, so a scrolling parent does not take the gesture; returning false lets the
		// click listener still run.
		descET.setOnTouchListener(new View.OnTouchListener() {

			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			            if (v.getId() == R.id.editTextDesc) {
			            	Selection.setSelection(descET.getText(), descET.getText().length());
			                v.getParent().requestDisallowInterceptTouchEvent(true);
			                switch (event.getAction() & MotionEvent.ACTION_MASK) {
			                    case MotionEvent.ACTION_UP:
			                            v.getParent().requestDisallowInterceptTouchEvent(false);
			                            break;
			                }
			            }
			            return false;
			    }
			});		
		// Opens LargeTextActivity with the current text under "value"; the edited text comes back
		// in onActivityResult under GET_LARGETEXT1.
		descET.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LargeTextActivity.class);
				i.putExtra("title", getString(R.string.SubtaskDesc));
				i.putExtra("value", descET.getText().toString());
				startActivityForResult(i, GET_LARGETEXT1);
			}
		});		
		
		whichActionsET = (EditText) findViewById(R.id.editTextwhichActions);
		whichActionsET.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		            if (v.getId() == R.id.editTextwhichActions) {
		            	Selection.setSelection(whichActionsET.getText(), whichActionsET.getText().length());
		                v.getParent().requestDisallowInterceptTouchEvent(true);
		                switch (event.getAction() & MotionEvent.ACTION_MASK) {
		                    case MotionEvent.ACTION_UP:
		                            v.getParent().requestDisallowInterceptTouchEvent(false);
		                            break;
		                }
		            }
		            return false;
		    }
		});
		whichActionsET.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LargeTextActivity.class);
				i.putExtra("title", getString(R.string.whichActions));
				i.putExtra("value", whichActionsET.getText().toString());
				startActivityForResult(i, GET_LARGETEXT2);
			}
		});

		linearLayoutNewRiskValue = (LinearLayout) findViewById(R.id.LinearLayoutNewRiskVale);
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupActionPerformed);
		radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
		radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);
		// The listener writes into risk, so it also fires for the setChecked calls made while
		// filling the views below, whenever the check actually changes.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.YesRadioButton:
							linearLayoutNewRiskValue
									.setVisibility(LinearLayout.VISIBLE);
							// Yes is stored as actionPerformed 1 and reveals the second level row.
							risk.setActionPerformed(1);
							break;
						case R.id.NoRadioButton:
							linearLayoutNewRiskValue
									.setVisibility(LinearLayout.GONE);
							// No is stored as 2, and the new level is reset to 0 with all three
							// second-row buttons unselected, so no stale new level survives.
							risk.setActionPerformed(2);
							risk.setNewRiskValue(0);
							green2
									.setImageResource(R.drawable.green_normal);
							yellow2
									.setImageResource(R.drawable.yellow_normal);
							red2.setImageResource(R.drawable.red_normal);
							break;
						}
					}
				});

		green1 = (ImageButton) findViewById(R.id.buttonGreen1);
		green2 = (ImageButton) findViewById(R.id.buttonGreen2);
		yellow1 = (ImageButton) findViewById(R.id.buttonYellow1);
		yellow2 = (ImageButton) findViewById(R.id.buttonYellow2);
		red1 = (ImageButton) findViewById(R.id.buttonRed1);
		red2 = (ImageButton) findViewById(R.id.buttonRed2);

		green1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the level already held does nothing, so isChanged stays as it was.
				if (risk.getRiskValue() != 1) {
					risk.setRiskValue(1);

					green1
							.setImageResource(R.drawable.green_selected);
					yellow1
							.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_normal);
					isChanged = true;
					// Green hides layoutActions while yellow and red show it, the same rule used
					// when loading a risk and in the HELP1 result.
					layoutActions.setVisibility(View.GONE);
				}
			}
		});

		yellow1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (risk.getRiskValue() != 2) {
					risk.setRiskValue(2);
					green1
							.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_selected);
					red1.setImageResource(R.drawable.red_normal);
					isChanged = true;
					layoutActions.setVisibility(View.VISIBLE);
				}
			}
		});

		red1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (risk.getRiskValue() != 3) {
					risk.setRiskValue(3);
					green1
							.setImageResource(R.drawable.green_normal);
					yellow1
							.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_selected);
					isChanged = true;
					layoutActions.setVisibility(View.VISIBLE);
				}
			}
		});

		green2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The second row changes only newRiskValue and leaves layoutActions alone.
				if (risk.getNewRiskValue() != 1) {
					risk.setNewRiskValue(1);
					green2.setImageResource(R.drawable.green_selected);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
					isChanged = true;
				}
			}
		});

		yellow2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (risk.getNewRiskValue() != 2) {
					risk.setNewRiskValue(2);
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_selected);
					red2.setImageResource(R.drawable.red_normal);
					isChanged = true;
				}
			}
		});

		red2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (risk.getNewRiskValue() != 3) {
					risk.setNewRiskValue(3);
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_selected);
					isChanged = true;
				}
			}
		});

		help1 = (ImageButton) findViewById(R.id.buttonHelp1);
		help2 = (ImageButton) findViewById(R.id.buttonHelp2);

		// Both help buttons open the same selector; the request code alone decides which row
		// receives the chosen level.
		help1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						SJARiskSelectorActivity.class);
				startActivityForResult(i, HELP1);
			}
		});
		help2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						SJARiskSelectorActivity.class);
				startActivityForResult(i, HELP2);
			}
		});
		
		quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
		quickReportsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    QuickreportDialog quickreportDialog = new QuickreportDialog(v.getContext());
			    quickreportDialog.setListener(new QuickreportDialog.QuickreportListener() {
                    @Override
                    public void onQuickreportSelected(int index) {
                        // Builds the description line by line and skips empty parts, e.g. main
                        // task "Lift", subtask "Rig" and description "Check" give the SJA title,
                        // "Lift", "Rig" and "Check" on four lines.
                        String s = getString(R.string.SJATitle) + "\n";
                        if(sjaMainTask != null && sjaMainTask.length() > 0) {
                            s += sjaMainTask + "\n";
                        }
                        if(subTaskET.getText().toString().length() > 0) {
                            s += subTaskET.getText().toString() + "\n";
                        }
                        s += descET.getText().toString();

                        // The report starts with the chosen dialog index, the SJA date and the
                        // actions text; nothing from this screen is saved first.
                        Intent i = new Intent(getApplicationContext(), QuickReportActivity.class);
                        i.putExtra("index", index);
                        i.putExtra("date", sjaDate);
                        i.putExtra("describe", s);
                        i.putExtra("actions", whichActionsET.getText().toString());
                        startActivity(i);
                    }
                });
			    quickreportDialog.show();
			}
		});
		
		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The model is saved before either dialog appears, so both dialog buttons act on a
				// stored risk.
				hideKeyboard();
				saveRisk();
				if (isNew) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SJASubTaskActivity.this);
					builder.setTitle(R.string.SaveSuccess).setCancelable(false)
							.setPositiveButton(R.string.AddNextSubtask,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Keeps the saved risk's sja_id, which saveRisk has
											// just set to pid, and starts a fresh Risk with the
											// next sort number and the green first level.
											int sja_id = risk.getSja_id();
											risk = new Risk();
											risk.setSja_id(sja_id);
											sort++;
											risk.setSort(sort);
											risk.setRiskValue(1);
											// The text fields are refilled from the new Risk's
											// getters, so they show whatever a fresh Risk holds.
											subTaskET.setText(risk.getSubtask());
											descET.setText(risk.getDesc());
											whichActionsET.setText(risk.getWhichActions());
                                            responsibleET.setText(risk.attr1);
											green1
													.setImageResource(R.drawable.green_selected);
											yellow1
													.setImageResource(R.drawable.yellow_normal);
											red1
													.setImageResource(R.drawable.red_normal);
											green2
													.setImageResource(R.drawable.green_normal);
											yellow2
													.setImageResource(R.drawable.yellow_normal);
											red2
													.setImageResource(R.drawable.red_normal);
											radioButtonYes
													.setChecked(false);
											// Checking No runs the radio listener when the check
											// changes, which also stores actionPerformed 2 and
											// newRiskValue 0 in the new risk.
											radioButtonNo
													.setChecked(true);
											linearLayoutNewRiskValue
													.setVisibility(LinearLayout.GONE);
											layoutActions
													.setVisibility(View.GONE);
										}
									})
							.setNegativeButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SJASubTaskActivity.this);
					// In edit mode the positive button closes the screen; OK leaves it open for
					// further edits.
					builder.setTitle(R.string.SaveSuccess).setCancelable(false)
							.setPositiveButton(R.string.back,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									})
							.setNegativeButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		if (risk != null) {
			subTaskET.setText(risk.getSubtask());
			descET.setText(risk.getDesc());
			whichActionsET.setText(risk.getWhichActions());
            responsibleET.setText(risk.attr1);
	        // Hidden first and shown again only for levels 2 and 3, so a level outside 1 to 3
	        // leaves the actions hidden and no first-row button selected.
	        layoutActions.setVisibility(View.GONE);
			if (risk.getRiskValue() == 1) {
				green1.setImageResource(R.drawable.green_selected);
				yellow1.setImageResource(R.drawable.yellow_normal);
				red1.setImageResource(R.drawable.red_normal);
			} else if (risk.getRiskValue() == 2) {
				green1.setImageResource(R.drawable.green_normal);
				yellow1.setImageResource(R.drawable.yellow_selected);
				red1.setImageResource(R.drawable.red_normal);
		        layoutActions.setVisibility(View.VISIBLE);
			} else if (risk.getRiskValue() == 3) {
				green1.setImageResource(R.drawable.green_normal);
				yellow1.setImageResource(R.drawable.yellow_normal);
				red1.setImageResource(R.drawable.red_selected);
		        layoutActions.setVisibility(View.VISIBLE);
			}
			// Only actionPerformed 1 shows the second row; any other stored value checks No, which
			// can rewrite the flag to 2 through the listener.
			if (risk.getActionPerformed() == 1) {
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
				linearLayoutNewRiskValue.setVisibility(LinearLayout.VISIBLE);

				if (risk.getNewRiskValue() == 1) {
					green2.setImageResource(R.drawable.green_selected);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
				} else if (risk.getNewRiskValue() == 2) {
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_selected);
					red2.setImageResource(R.drawable.red_normal);
				} else if (risk.getNewRiskValue() == 3) {
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_selected);
				}
			} else {
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
				linearLayoutNewRiskValue.setVisibility(LinearLayout.GONE);
			}
		} else {
			// A new risk starts with the SJA_id extra, the current sort and level 1 (green).
			risk = new Risk();
			risk.setSja_id(sjaId);
			risk.setSort(sort);
			risk.setRiskValue(1);
			green1.setImageResource(R.drawable.green_selected);
			yellow1.setImageResource(R.drawable.yellow_normal);
			red1.setImageResource(R.drawable.red_normal);
		}
		
		hideKeyboard();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// See which child activity is calling us back.
		switch (requestCode) {
		case (GET_LARGETEXT1): {
			if (resultCode == RESULT_OK) {
				Bundle bundle = intent.getExtras();
				// The edited text replaces the field, and the return skips the super call at the
				// end.
				descET.setText(bundle.get("value").toString());
				return;
			}
		}
		case (GET_LARGETEXT2): {
			if (resultCode == RESULT_OK) {
				Bundle bundle = intent.getExtras();
				whichActionsET.setText(bundle.get("value").toString());
				return;
			}
		}
	
		}
		
		// The selector answers with "riskValue"; the level is stored even if it lies outside 1 to
		// 3, in which case the buttons and layoutActions keep their look.
		if (requestCode == HELP1) {
			if (resultCode == RESULT_OK) {
				Bundle b = intent.getExtras();
				int riskValue = b.getInt("riskValue");
				risk.setRiskValue(riskValue);
				isChanged = true;
				switch (riskValue) {
				case 1:
					green1.setImageResource(R.drawable.green_selected);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_normal);
			        layoutActions.setVisibility(View.GONE);
					break;
				case 2:
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_selected);
					red1.setImageResource(R.drawable.red_normal);
			        layoutActions.setVisibility(View.VISIBLE);
					break;
				case 3:
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_selected);
			        layoutActions.setVisibility(View.VISIBLE);
					break;
				}
			}
		} else if (requestCode == HELP2) {
			if (resultCode == RESULT_OK) {
				Bundle b = intent.getExtras();
				int riskValue = b.getInt("riskValue");
				// Same as HELP1 but for newRiskValue, and layoutActions is not touched.
				risk.setNewRiskValue(riskValue);
				isChanged = true;
				switch (riskValue) {
				case 1:
					green2.setImageResource(R.drawable.green_selected);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
					break;
				case 2:
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_selected);
					red2.setImageResource(R.drawable.red_normal);
					break;
				case 3:
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_selected);
					break;
				}
			}
		}
		// Reached for the HELP codes, for unknown codes and for results that are not RESULT_OK.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void back()
	{
		// Set before any dialog, so the caller gets RESULT_OK whether the user later saves,
		// discards or leaves without changes.
		setResult(RESULT_OK, new Intent());
		
		// For an unsaved risk (id 0), any non-empty field counts as a change. For a stored risk, a
		// field counts only if it differs from the saved value. The chain stops at the first
		// changed field, and isChanged may already be true from a button press or a level picked
		// in the selector.
		if ((risk.getId() == 0 && subTaskET.getText().toString().length() > 0)
				|| (risk.getId() > 0 && !subTaskET.getText().toString().equals(
						risk.getSubtask()))) {
			isChanged = true;
		} else if ((risk.getId() == 0 && descET.getText().toString().length() > 0)
				|| (risk.getId() > 0 && !descET.getText().toString().equals(
						risk.getDesc()))) {
			isChanged = true;
		} else if ((risk.getId() == 0 && whichActionsET.getText().toString().length() > 0)
				|| (risk.getId() > 0 && !whichActionsET.getText().toString().equals(
						risk.getWhichActions()))) {
			isChanged = true;
		}
        else if ((risk.getId() == 0 && responsibleET.getText().toString().length() > 0)
                || (risk.getId() > 0 && !responsibleET.getText().toString().equals(
                risk.attr1)))  {
            isChanged = true;
        }

		// With no change the screen closes at once; otherwise the user chooses between leaving
		// without saving and saving first.
		if (isChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(R.string.subTaskChangedMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.back,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							})
					.setNegativeButton(R.string.SaveBack,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Saving here runs the same saveRisk as the save button before
									// the screen closes.
									saveRisk();
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means that holding the key down opens the dialog only once. The back
		// key is consumed here, so back() alone decides whether the screen closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			back();			
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the four text fields into the model, sets its sja_id to pid and stores it; it is
	 * called from the save button and from the back dialog.
	 */
	private void saveRisk() {
		risk.setSubtask(subTaskET.getText().toString());
		risk.setDesc(descET.getText().toString());
		risk.setWhichActions(whichActionsET.getText().toString());
        risk.attr1 = responsibleET.getText().toString();
		risk.setSja_id(pid);
		risk.save();
		// Cleared after saving, so a later back() counts only new level clicks or field
		// differences against the saved model.
		isChanged = false;
	}
}
