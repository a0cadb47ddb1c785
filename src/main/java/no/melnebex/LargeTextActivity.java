/*
 * Full-screen editor for one piece of text, opened by setupLargeTextField. It shows the "title"
 * and "value" extras, and on OK returns the edited text as the "value" extra with RESULT_OK. The
 * back button finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package no.melnebex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.HSEQUtils;

public class LargeTextActivity extends BaseHSEQActivity
{
	private EditText editText;
	private Button okButton;
	private String title, defaultValue;
	private TextView textView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.largetext_activity);
		setTopColor();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		// Both extras must be present: getExtras() is null when the intent carries none, and the
		// cast fails for values that are not strings.
		title = (String) getIntent().getExtras().get("title");
		defaultValue = (String) getIntent().getExtras().get("value");

		okButton = (Button) findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// editText is assigned further down in onCreate, before any click can reach this
				// listener.
				Intent result = new Intent();
				result.putExtra("value", editText.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		textView = (TextView) findViewById(R.id.tv_title);
		textView.setText(title);

		editText = (EditText) findViewById(R.id.editText);
		editText.setText(defaultValue);

		HSEQUtils.showSoftInputFromWindow(this, editText);

		// Places the caret after the existing text, so typing appends to it.
		Selection.setSelection(editText.getText(), editText.getText().length());

		editText.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Same touch handling as setupLargeTextField: the caret goes to the end, the
				// parent is kept from intercepting until ACTION_UP, and false is returned so the
				// EditText still processes the event.
				if (v.getId() == R.id.editText)
				{
					Selection.setSelection(editText.getText(), editText.getText().length());

					v.getParent().requestDisallowInterceptTouchEvent(true);
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
					{
						v.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});


	}
}
