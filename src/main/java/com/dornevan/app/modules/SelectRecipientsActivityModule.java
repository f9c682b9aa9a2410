/*
 * Marks SelectRecipientsActivity as an injection root in a graph extended from ServicesModule.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.SelectRecipientsActivity;

import dagger.Module;

@Module(
        injects = {
                SelectRecipientsActivity.class
        },
        addsTo = ServicesModule.class
)

public class SelectRecipientsActivityModule {
}
