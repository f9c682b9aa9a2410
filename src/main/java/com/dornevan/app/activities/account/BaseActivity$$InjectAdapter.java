/*
 * Members injector for BaseActivity under Dagger 1. attach asks the Linker for a binding for each
 * of the six injected service types. getDependencies reports those bindings as members-injection
 * dependencies, and injectMembers copies each binding's get() result into the activity's protected
 * fields. attach must run before injectMembers, because until then every binding field is null.
 */
package com.dornevan.app.activities.account;

import com.dornevan.app.managers.AnalyticsManager;
import com.dornevan.app.network.AccountService;
import com.dornevan.app.network.ThreadService;
import com.dornevan.app.user.UserService;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation which injects the members
 * of {@code com.dornevan.app.activities.account.BaseActivity}.
 */
public final class BaseActivity$$InjectAdapter extends Binding<BaseActivity> implements MembersInjector<BaseActivity> {
    private Binding<AccountService> accountService;
    private Binding<UserService> userService;
    private Binding<ThreadService> threadService;
    private Binding<PhoneNumberUtil> phoneNumberUtil;
    private Binding<Bus> bus;
    private Binding<AnalyticsManager> analyticsManager;

    public BaseActivity$$InjectAdapter() {
        // The provide key is null, so this binding can only inject an existing BaseActivity and
        // never constructs one. The false flag marks it as not a singleton.
        super(null, "members/com.dornevan.app.activities.account.BaseActivity", false, BaseActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is a fully qualified class name, and BaseActivity.class is passed as the class
        // that needs it. The adapter's own class loader resolves the type.
        accountService = (Binding<AccountService>) linker.requestBinding("com.dornevan.app.network.AccountService", BaseActivity.class, getClass().getClassLoader());
        userService = (Binding<UserService>) linker.requestBinding("com.dornevan.app.user.UserService", BaseActivity.class, getClass().getClassLoader());
        threadService = (Binding<ThreadService>) linker.requestBinding("com.dornevan.app.network.ThreadService", BaseActivity.class, getClass().getClassLoader());
        phoneNumberUtil = (Binding<PhoneNumberUtil>) linker.requestBinding("com.google.i18n.phonenumbers.PhoneNumberUtil", BaseActivity.class, getClass().getClassLoader());
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", BaseActivity.class, getClass().getClassLoader());
        analyticsManager = (Binding<AnalyticsManager>) linker.requestBinding("com.dornevan.app.managers.AnalyticsManager", BaseActivity.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The bindings are reported only as members-injection dependencies, because BaseActivity
        // is never built through a provider here.
        injectMembersBindings.add(accountService);
        injectMembersBindings.add(userService);
        injectMembersBindings.add(threadService);
        injectMembersBindings.add(phoneNumberUtil);
        injectMembersBindings.add(bus);
        injectMembersBindings.add(analyticsManager);
    }

    @Override
    public void injectMembers(BaseActivity object) {
        // Each field receives whatever its binding's get() returns, assigned in the same order the
        // bindings were requested in attach.
        object.accountService = accountService.get();
        object.userService = userService.get();
        object.threadService = threadService.get();
        object.phoneNumberUtil = phoneNumberUtil.get();
        object.bus = bus.get();
        object.analyticsManager = analyticsManager.get();
    }
}
