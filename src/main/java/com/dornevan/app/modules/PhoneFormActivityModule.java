/*
 * Makes PhoneFormActivity injectable over the ServicesModule graph, adding no providers of its
 * own.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.account.PhoneFormActivity;

import dagger.Module;

@Module(
    injects = {
        PhoneFormActivity.class
    },
    addsTo = ServicesModule.class
)
public class PhoneFormActivityModule {
}
