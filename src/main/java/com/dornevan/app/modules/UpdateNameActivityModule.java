/*
 * Marks UpdateNameActivity as an injection root in a graph built on top of ServicesModule.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.UpdateNameActivity;

import dagger.Module;

@Module(
        injects = {
                UpdateNameActivity.class,
        },
        addsTo = ServicesModule.class
)

public class UpdateNameActivityModule {
}
