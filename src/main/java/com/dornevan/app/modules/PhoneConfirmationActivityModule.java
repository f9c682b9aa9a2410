/*
 * Makes PhoneConfirmationActivity injectable over the ServicesModule graph, adding no providers of
 * its own.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.account.PhoneConfirmationActivity;

import dagger.Module;

@Module(
    injects = {
        PhoneConfirmationActivity.class
    },
    addsTo = ServicesModule.class
)
public class PhoneConfirmationActivityModule {
}
