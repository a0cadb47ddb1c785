/*
 * Edits one risk subtask of a risk assessment. A Risk passed in the launching intent is loaded
 * into the form; otherwise a fresh Risk is built from the SJA_id and sort extras. The two rows of
 * green, yellow and red buttons and the yes/no radio group write their choices straight into the
 * shared risk field and swap button images, while the text fields are copied into the risk only by
 * saveRisk. Picks from the risk selector and text from the large text editor come back through
 * onActivityResult. The back button and the back key both go through back(), which asks before
 * discarding unsaved edits, and the quick report button opens a report prefilled from the form.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
import no.melnebex.hseq.fairwind.R;

public class QRASubTaskActivity extends BaseHSEQActivity {

	/**
	 * Request codes for the risk selector: HELP1 returns a value for the first button row and
	 * HELP2 for the second. onActivityResult tells them apart by these numbers, so they must
	 * differ from the large text codes 11 to 13.
	 */
	public final static int HELP1=1;
	public final static int HELP2=2;
	private TextView titleTV;
	private LinearLayout layoutActions;
	private EditText etProcessSteps;
	private EditText etDesc;
	private EditText etActions;
	private EditText etResponsible;
	private LinearLayout linearLayoutNewRiskValue;
	private RadioGroup radioGroup;
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	private ImageButton green1, green2;
	private ImageButton yellow1, yellow2;
	private ImageButton red1, red2;
	private Button saveButton;
	private int sjaId;
	/**
	 * Model being edited. Every colour and radio listener writes into it, and it is replaced by a
	 * new Risk when the user adds the next subtask after saving.
	 */
	private Risk risk;
	/**
	 * True until a Risk arrives in the extras, and it decides which dialog follows a save.
	 */
	private boolean isNew = true;
	/**
	 * Taken from the pid extra and written as the risk's SJA id on every save, replacing the value
	 * set from SJA_id.
	 */
	private int pid;
	/**
	 * Set by colour picks, by selector results and by back() when a text field differs; cleared by
	 * saveRisk.
	 */
	private boolean isChanged = false;
	private ImageButton help1, help2;
	private Button quickReportsButton;
	private String qraDate;
	private String qraProcessReference;
	/**
	 * Sort position for a new risk. It starts at 1 unless the sort extra overrides it, and goes up
	 * by one for each next subtask added, for example 3 then 4.
	 */
	private int sort = 1;
	
		
	/* Richtext large field */
	private final int GET_LARGETEXT_PROCESS_STEPS = 11;
	/**
	 * Request codes handed to setupLargeTextField. The edited text comes back in onActivityResult
	 * under the value extra and replaces the matching field.
	 */
	private final int GET_LARGETEXT_DESC = 12;
	private final int GET_LARGETEXT_ACTIONS = 13;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qra_subtask_activity);

		setTopColor();

		// The on-screen back button shares back() with the hardware back key, so both get the
		// unsaved-changes check.
		findViewById(R.id.buttonBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						back();
					}
				});

		Bundle extras = getIntent().getExtras();

		// Each extra is read only when present, so missing keys leave the defaults: risk null, pid
		// 0, sort 1, and date and reference null.
		if (extras != null) {
			if (extras.get("risk") != null) {
				risk = (Risk) extras.get("risk");
				/* Change it to not being transient */
				risk.setTransient(false);
			}
		}

		if (extras != null) {
			if (extras.get("pid") != null) {
				pid = (Integer) extras.get("pid");
			}
		}

		if (extras != null) {
			if (extras.get("sort") != null) {
				sort = (Integer) extras.get("sort");
			}
		}

		if (extras != null) {
			if (extras.get("date") != null) {
				qraDate = extras.getString("date");
			}
		}
		
		if (extras != null) {
			if (extras.get("processReference") != null) {
				qraProcessReference = extras.getString("processReference");
			}
		}
		
		
		titleTV = (TextView) findViewById(R.id.tvSubSJATitle);
		// A passed risk means editing, so the title switches and isNew turns off; otherwise the
		// layout's own title stays.
		if (risk!=null){
			titleTV.setText(R.string.EditSubTask);
			isNew = false;
		} 

		// Defaults to 0 when the intent has no SJA_id.
		sjaId = getIntent().getIntExtra("SJA_id", 0);

		layoutActions = (LinearLayout) findViewById(R.id.layoutActions);

		etProcessSteps = (EditText) findViewById(R.id.etProcessSteps);
		etDesc = (EditText) findViewById(R.id.etDesc);
		etActions = (EditText) findViewById(R.id.etPreentiveActions);
		etResponsible = (EditText) findViewById(R.id.editTextResponsible);
		linearLayoutNewRiskValue = (LinearLayout) findViewById(R.id.LinearLayoutNewRiskVale);
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupActionPerformed);
		radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
		radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);
		green1 = (ImageButton) findViewById(R.id.buttonGreen1);
		green2 = (ImageButton) findViewById(R.id.buttonGreen2);
		yellow1 = (ImageButton) findViewById(R.id.buttonYellow1);
		yellow2 = (ImageButton) findViewById(R.id.buttonYellow2);
		red1 = (ImageButton) findViewById(R.id.buttonRed1);
		red2 = (ImageButton) findViewById(R.id.buttonRed2);
		
		// Each large field gets its own request code so onActivityResult knows which EditText to
		// fill.
		setupLargeTextField( etProcessSteps,  getString(R.string.QRA_subtask_process_steps), GET_LARGETEXT_PROCESS_STEPS);
		setupLargeTextField( etDesc,  getString(R.string.QRA_subtask_describe_potential_risks), GET_LARGETEXT_DESC);
		setupLargeTextField( etActions,  getString(R.string.QRA_subtask_actions_performed), GET_LARGETEXT_ACTIONS);
		
		// Yes records action 1 and shows the second row. No records 2, resets the new risk value
		// to 0 and clears all three second-row images, so no earlier choice stays saved or shown.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.YesRadioButton:
					linearLayoutNewRiskValue.setVisibility(View.VISIBLE);
					risk.setActionPerformed(1);
					break;
				case R.id.NoRadioButton:
					linearLayoutNewRiskValue.setVisibility(View.GONE);
					risk.setActionPerformed(2);
					risk.setNewRiskValue(0);
					green2.setImageResource(R.drawable.green_normal);
					yellow2.setImageResource(R.drawable.yellow_normal);
					red2.setImageResource(R.drawable.red_normal);
					break;

				}
			}
		});

		// First row: each button acts only when its value isn't already chosen. It stores 1, 2 or
		// 3 in the risk, highlights itself and marks the edit changed; it shows the actions
		// section for yellow or red and hides it for green.
		green1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (risk.getRiskValue() != 1) {
					risk.setRiskValue(1);
					green1.setImageResource(R.drawable.green_selected);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_normal);
					isChanged = true;
					layoutActions.setVisibility(View.GONE);
				}
			}
		});

		yellow1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (risk.getRiskValue() != 2) {
					risk.setRiskValue(2);
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_selected);
					red1.setImageResource(R.drawable.red_normal);
					isChanged = true;
					layoutActions.setVisibility(View.VISIBLE);
				}
			}
		});

		red1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (risk.getRiskValue() != 3) {
					risk.setRiskValue(3);
					green1.setImageResource(R.drawable.green_normal);
					yellow1.setImageResource(R.drawable.yellow_normal);
					red1.setImageResource(R.drawable.red_selected);
					isChanged = true;
					layoutActions.setVisibility(View.VISIBLE);
				}
			}
		});

		// The second row does the same for the new risk value but leaves the actions section
		// alone.
		green2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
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

		// Both help buttons open the same selector; only the request code decides which row the
		// result updates.
		help1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(QRASubTaskActivity.this,
						SJARiskSelectorActivity.class);
				startActivityForResult(intent, HELP1);
			}
		});

		help2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(QRASubTaskActivity.this,
						SJARiskSelectorActivity.class);
				startActivityForResult(intent, HELP2);
			}
		});


		
		/*
		 *  ############## Quick reports ###############
		 */
		
		quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
		quickReportsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				QuickreportDialog dialog = new QuickreportDialog(v.getContext());
				dialog.setListener(new QuickreportDialog.QuickreportListener() {
					
					public void onQuickreportSelected(int sel) {
						
						// The report text is the title, then the process reference and the steps,
						// each only when non-empty and each followed by a newline, then the
						// description. With reference P1, no steps and description Slip, it
						// becomes title, newline, P1, newline, Slip.
						String describeText = "";
						describeText += getString(R.string.QRATitle) + "\n";
						
						if ( qraProcessReference != null && qraProcessReference.length() > 0 )
							describeText += qraProcessReference + "\n";
						
						if ( etProcessSteps.getText().toString().length() > 0)			
							describeText += etProcessSteps.getText().toString() + "\n";
						
						
						describeText += etDesc.getText().toString();
						
						Intent intent = new Intent(
								getApplicationContext(),
								QuickReportActivity.class);
						
						// The selected index, date, text and actions go to the report screen; the
						// date is null when no date extra was given.
						intent.putExtra( "index" , sel);
						intent.putExtra( "date" ,  qraDate);
						intent.putExtra( "describe" ,  describeText);
						intent.putExtra( "actions" ,  etActions.getText().toString() );
						
						startActivity(intent);
						
					}
				});
				dialog.show();
			}
		});
		
		
		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				hideKeyboard();

				// saveRisk runs before the dialog, so the data is stored whichever button is then
				// pressed.
				saveRisk();

				if (isNew) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							QRASubTaskActivity.this);
					builder.setTitle(R.string.SaveSuccess)
							.setCancelable(false)
							.setPositiveButton(R.string.AddNextSubtask,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {

											// Starts the next subtask in the same SJA. The sja id
											// of the saved risk carries over and sort grows by
											// one, for example from 2 to 3. isNew stays true, so
											// later saves offer this again.
											int sja_id = risk.getSja_id();
											risk = new Risk();
											risk.setSja_id(sja_id);
											
											sort = sort+1;
											risk.setSort(sort);
											
											risk.setRiskValue(1);

											// The fields are filled from the fresh risk rather
											// than cleared directly, so they show whatever a new
											// Risk holds.
											etProcessSteps.setText(risk.getSubtask());
											etDesc.setText(risk.getDesc());
											etActions.setText(risk.getWhichActions());
											etResponsible.setText(risk.attr1);

											green1.setImageResource(R.drawable.green_selected);
											yellow1.setImageResource(R.drawable.yellow_normal);
											red1.setImageResource(R.drawable.red_normal);

											green2.setImageResource(R.drawable.green_normal);
											yellow2.setImageResource(R.drawable.yellow_normal);
											red2.setImageResource(R.drawable.red_normal);

											// If this changes the checked button, the group
											// listener runs its No branch and writes action 2 and
											// new risk value 0 into the fresh risk.
											radioButtonYes.setChecked(false);
											radioButtonNo.setChecked(true);

											linearLayoutNewRiskValue.setVisibility(View.GONE);

											layoutActions.setVisibility(View.GONE);

										}
									})
							.setNegativeButton(R.string.OK,
									new DialogInterface.OnClickListener() {
										// OK only closes the dialog and keeps the form open.
										public void onClick(
												DialogInterface dialog, int id) {

										}
									});
					builder.create().show();

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							QRASubTaskActivity.this);
					// For an existing risk, back closes the screen directly with finish(), without
					// going through back().
					builder.setTitle(R.string.SaveSuccess)
							.setCancelable(false)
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
					builder.create().show();
				}

			}
		});

		// Loads an existing risk: texts first, then the first row. The actions section stays
		// hidden unless the value is 2 or 3, and any other value leaves the first-row images as
		// the layout has them.
		if (risk!=null){
			
			etProcessSteps.setText(risk.getSubtask());
			etDesc.setText(risk.getDesc());
			etActions.setText(risk.getWhichActions());
			etResponsible.setText(risk.attr1);
			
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
			
			// Only action 1 restores the second row; any other value checks No, which hides it.
			// Checking a button here can fire the group listener, which writes the same choice
			// back into the risk and, for No, also sets the new risk value to 0.
			if (risk.getActionPerformed() == 1) {
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
				linearLayoutNewRiskValue.setVisibility(View.VISIBLE);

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
				linearLayoutNewRiskValue.setVisibility(View.GONE);
			}
		} else {
			// A new risk starts green (value 1) in the given SJA at the current sort.
			risk = new Risk();
			risk.setSja_id(sjaId);
			risk.setSort(sort);
			risk.setRiskValue(1);
			green1.setImageResource(R.drawable.green_selected);
			yellow1.setImageResource(R.drawable.yellow_normal);
			red1.setImageResource(R.drawable.red_normal);
		}

		// Do not show keyboard
		hideKeyboard();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		 // Large text results return early, before the selector cases and before super, and only
		 // on RESULT_OK; a cancelled editor leaves the field unchanged.
		 if(requestCode == GET_LARGETEXT_PROCESS_STEPS && resultCode == RESULT_OK){
			 		etProcessSteps.setText( data.getExtras().get("value").toString());
			 		 
				 return;
			  }		 
		 

		 if(requestCode == GET_LARGETEXT_DESC && resultCode == RESULT_OK){
			 		etDesc.setText( data.getExtras().get("value").toString());
				 return;
			  }
		 
		 if(requestCode == GET_LARGETEXT_ACTIONS && resultCode == RESULT_OK){
			 		etActions.setText( data.getExtras().get("value").toString());
				 return;
			  }		 
		 

		
		
		// The selector result for the first row mirrors the colour button listeners, but it sets
		// the value and isChanged even when the value matches the current one. A value other than
		// 1 to 3 is stored without changing any image.
		if (requestCode == HELP1) {
			if (resultCode == RESULT_OK) {
				int riskValue = data.getExtras().getInt("riskValue");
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
			// Same for the second row, writing the new risk value and leaving the actions section
			// alone.
			if (resultCode == RESULT_OK) {
				int riskValue = data.getExtras().getInt("riskValue");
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
		// Reached for selector results and for any other or non-OK request.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Closes the screen, first asking whether to discard unsaved edits.
	 */
	private void back() {

		// The result is always RESULT_OK with an empty intent, whether or not anything was saved.
		setResult(RESULT_OK, new Intent());

		/* Check if anything changed */
		if (risk.getId() == 0 && etProcessSteps.getText().toString().length() > 0
				|| risk.getId() > 0 && !etProcessSteps.getText().toString().equals(risk.getSubtask())) {
			// Since && binds tighter than ||, each test reads as follows: a risk with id 0 counts
			// as changed when the field has any text, and a stored risk counts as changed when the
			// text differs from its saved value. For example, id 0 with empty steps and
			// description Slip fails the first test and passes the second. The chain stops at the
			// first hit, and an earlier isChanged from a colour pick stays true regardless.
			isChanged = true;
		} else if (risk.getId() == 0 && etDesc.getText().toString().length() > 0
				|| risk.getId() > 0 && !etDesc.getText().toString().equals(risk.getDesc())) {
			isChanged = true;
		} else if (risk.getId() == 0 && etActions.getText().toString().length() > 0
				|| risk.getId() > 0 && !etActions.getText().toString().equals(risk.getWhichActions())) {
			isChanged = true;
		} else if (risk.getId() == 0 && etResponsible.getText().toString().length() > 0
				|| risk.getId() > 0 && !etResponsible.getText().toString().equals(risk.attr1)) {
			isChanged = true;
		}

		// Back discards the edits, while SaveBack stores them first; both then finish.
		if (isChanged) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					QRASubTaskActivity.this);
			builder.setTitle(R.string.subTaskChangedMessage)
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
									saveRisk();
									finish();
								}
							});
			builder.create().show();
		} else {
			finish();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press acts, not key repeats. The back key is consumed here, so
		// back() alone decides whether the screen closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			back();
		}
		// Other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the three text fields and the responsible field into the risk, sets its SJA id to
	 * pid, stores it, and clears isChanged so that a later back() asks again only after new edits.
	 */
	private void saveRisk(){
		
		risk.setSubtask(etProcessSteps.getText().toString());
		risk.setDesc(etDesc.getText().toString());
		risk.setWhichActions(etActions.getText().toString());
		risk.attr1 = etResponsible.getText().toString();
		risk.setSja_id(pid);

		risk.save();

		isChanged = false;

	}

}
