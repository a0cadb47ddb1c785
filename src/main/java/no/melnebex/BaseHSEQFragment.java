/*
 * Base fragment that shares the activity's preferences helper, language setting, top-bar colour
 * and settings dialog. onCreateView creates sph and applies the stored language, and
 * onConfigurationChanged applies it again; unlike the activity version, a missing language is not
 * written back to preferences.
 */
package no.melnebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class BaseHSEQFragment extends Fragment
{
	protected SharedPreferencesHelper sph;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    this.sph = new SharedPreferencesHelper(getActivity());
		setLanguage();
		// Looks for Top in the parent container, not in the fragment's own view; subclasses colour
		// their own inflated layout with setTopColor(view).
		View top = container == null ? null : container.findViewById(R.id.Top);
		if (top != null) top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		// Returns whatever the base Fragment builds, so subclasses override this, call super for
		// its side effects and return their own view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void setTopColor(View view)
	{
		View top = view.findViewById(R.id.Top);
		if (top != null) top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		this.setLanguage();
	}

	public void setLanguage()
	{
		// Does nothing until onCreateView has created sph.
		if (this.sph != null)
		{
			String language = this.sph.getValue(SharedPreferencesHelper.LANGUAGE);
			// The default is used for this call only and is not stored.
			if (language == null || language.length() < 1) language = AppConfiguration.DEFAULT_LANG;
			LanguageUtil.setDefaultLocale(getActivity(), language);
		}
	}

	protected interface LoginListener
	{
		void onLoginSucceeded();
	}

	protected void showSettingsDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.PleaseSettingFirst).setCancelable(false).setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{

			}
		}).setNegativeButton(R.string.OpenSettings, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// getActivity() returns null once the fragment is detached, so this relies on the
				// dialog being used while the fragment is attached.
				getActivity().sendBroadcast(new Intent("OPEN_SETTINGS"));
			}
		});
		AlertDialog dialog = alert.create();

		dialog.show();
	}

}
