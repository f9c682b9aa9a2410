/*
 * Makes MessageService injectable on top of the ServicesModule graph without adding any providers.
 */
package com.dornevan.app.modules;

import com.dornevan.app.services.MessageService;

import dagger.Module;

@Module(
    injects = {
        MessageService.class
    },
    addsTo = ServicesModule.class
)
public class MessageServiceModule {

    public MessageServiceModule() {
    }
}
