/*
 * Gives Dagger a members-injection binding for BaseService. attach looks up the ThreadService and
 * AnalyticsManager bindings by key, getDependencies reports both as members dependencies, and
 * injectMembers copies each binding's current value into the service's protected fields. attach
 * must run before injectMembers, because both binding fields start out null.
 */
package com.dornevan.app.services;

import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.network.ThreadService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.dornevan.app.services.BaseService}.
 */
public final class BaseService$$InjectAdapter extends Binding<BaseService>
        implements MembersInjector<BaseService> {
    private Binding<AnalyticsManager> analyticsManager;
    private Binding<ThreadService> threadService;

    public BaseService$$InjectAdapter() {
        // The null provide key makes this binding members-only, so it can fill an existing
        // instance but cannot construct one. The false argument marks it as not a singleton.
        super(null, "members/com.dornevan.app.services.BaseService", false,
                BaseService.class);
    }

    @Override
    public void attach(Linker linker) {
        threadService = (Binding<ThreadService>) linker.requestBinding(
                "com.dornevan.app.network.ThreadService", BaseService.class,
                getClass().getClassLoader()
        );
        analyticsManager = (Binding<AnalyticsManager>) linker.requestBinding(
                "com.dornevan.app.managers.AnalyticsManager", BaseService.class,
                getClass().getClassLoader()
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Both go into the members set and none into getBindings, because they are only used for
        // field injection.
        injectMembersBindings.add(threadService);
        injectMembersBindings.add(analyticsManager);
    }

    @Override
    public void injectMembers(BaseService object) {
        // The assignments reach protected fields directly, which works because the adapter is in
        // the same package as BaseService.
        object.threadService = threadService.get();
        object.analyticsManager = analyticsManager.get();
    }
}
