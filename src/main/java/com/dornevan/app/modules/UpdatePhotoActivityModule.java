/*
 * Registers UpdatePhotoActivity for injection in a graph extended from ServicesModule, adding no
 * bindings.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.UpdatePhotoActivity;

import dagger.Module;

@Module(
        injects = {
                UpdatePhotoActivity.class,
        },
        addsTo = ServicesModule.class
)

public class UpdatePhotoActivityModule {
}
