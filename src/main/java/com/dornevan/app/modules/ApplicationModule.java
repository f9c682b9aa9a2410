/*
 * Supplies the application-wide singletons for the root graph and injects BryqApplication. The
 * Context passed to the constructor is handed out unchanged under the ForApplication qualifier and
 * is also passed to AnalyticsManager.
 */
package com.dornevan.app.modules;

import android.content.Context;

import com.dornevan.app.BryqApplication;
import com.dornevan.app.managers.AnalyticsManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(
    injects = {
        BryqApplication.class
    },
    library = true
)
public class ApplicationModule {

    private Context context;

    public ApplicationModule(Context context) {
        this.context = context;
    }

    @Provides
    @ForApplication
    @Singleton
    public Context providesApplicationContext() {
        return this.context;
    }

    @Provides @Singleton
    public PhoneNumberUtil providesPhoneUtil() {
        // PhoneNumberUtil.getInstance returns libphonenumber's shared instance, so the @Singleton
        // scope wraps that same shared object.
        return PhoneNumberUtil.getInstance();
    }

    @Provides @Singleton
    public Bus providesBus() {
        return new Bus();
    }

    @Provides @Singleton
    public AnalyticsManager providesAnalyticsManager(@ForApplication Context context) {
        return AnalyticsManager.getInstance(context);
    }
}
