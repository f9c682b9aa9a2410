/*
 * Makes NamePhotoActivity injectable over the ServicesModule graph, adding no providers.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.account.NamePhotoActivity;

import dagger.Module;

@Module(
    injects = NamePhotoActivity.class,
    addsTo = ServicesModule.class
)
public class NamePhotoActivityModule {
}
