/*
 * Makes BryqService injectable on top of the ServicesModule graph without adding any providers.
 */
package com.dornevan.app.modules;

import com.dornevan.app.services.BryqService;

import dagger.Module;

@Module(
    injects = {
        BryqService.class
    },
    addsTo = ServicesModule.class
)
public class BryqServiceModule {

    public BryqServiceModule() {
    }
}
