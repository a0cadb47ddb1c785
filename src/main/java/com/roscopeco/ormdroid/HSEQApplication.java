package com.roscopeco.ormdroid;

import com.activeandroid.ActiveAndroid;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * Base application: opens ORMDroid's default database (for the Entity models) and initialises
 * ActiveAndroid (for the news models), and registers the FontAwesome icons of the {fa-...} texts. It sits in ORMDroid's package to reach its database field.
 */
public class HSEQApplication extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Entity.sDb = openOrCreateDatabase("ormdroid.db", MODE_PRIVATE, null);
        ActiveAndroid.initialize(this);
        Iconify.with(new FontAwesomeModule());
    }
}
