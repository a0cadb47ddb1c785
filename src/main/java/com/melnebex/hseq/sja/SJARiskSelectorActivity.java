/*
 * Risk-level picker that returns a value to the activity that started it. Each of the three OK
 * buttons returns 1, each Think button returns 2 and each Stop button returns 3, sent under the
 * "riskValue" extra with RESULT_OK. The back button finishes without setting a result, so the
 * caller receives the default cancelled result with no extra.
 */
package com.melnebex.hseq.sja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.fairwind.R;

public class SJARiskSelectorActivity extends BaseHSEQActivity 
{
	private Button ok1,ok2,ok3,think1,think2,think3,stop1,stop2,stop3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_selector_activity);
		setTopColor();
		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finish();
			}
		});
		ok1 = (Button) findViewById(R.id.buttonOK1);
		ok2 = (Button) findViewById(R.id.buttonOK2);
		ok3 = (Button) findViewById(R.id.buttonOK3);
		think1 = (Button) findViewById(R.id.buttonThink1);
		think2 = (Button) findViewById(R.id.buttonThink2);
		think3 = (Button) findViewById(R.id.buttonThink3);
		stop1 = (Button) findViewById(R.id.buttonStop1);
		stop2 = (Button) findViewById(R.id.buttonStop2);
		stop3 = (Button) findViewById(R.id.buttonStop3);
		
		ok1.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(1);
			}
		});
		ok2.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(1);
			}
		});
		ok3.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(1);
			}
		});
		
		think1.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(2);
			}
		});
		think2.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(2);
			}
		});
		think3.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(2);
			}
		});
		
		stop1.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(3);
			}
		});
		stop2.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(3);
			}
		});
		stop3.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				finishSelector(3);
			}
		});
	}
	
	/**
	 * setResult is called before finish so that the caller receives riskValue with RESULT_OK.
	 */
	private void finishSelector(int riskValue)
	{
		Intent i = new Intent();
		i.putExtra("riskValue", riskValue);
		setResult(RESULT_OK, i);
		finish();
	}
}
