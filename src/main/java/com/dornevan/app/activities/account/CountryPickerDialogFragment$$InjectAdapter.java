/*
 * Dagger 1 binding that both constructs CountryPickerDialogFragment and injects its members.
 * attach requests the Bus binding and the BaseDialogFragment members binding. get creates a
 * fragment with the no-argument constructor and injects it. injectMembers sets bus and then runs
 * the supertype's injection.
 */
package com.dornevan.app.activities.account;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} subclass used to create instances of
 * {@code com.dornevan.app.activities.account.CountryPickerDialogFragment} and to
 * inject fields and methods.
 */
public final class CountryPickerDialogFragment$$InjectAdapter extends Binding<CountryPickerDialogFragment> implements Provider<CountryPickerDialogFragment>, MembersInjector<CountryPickerDialogFragment> {
    private Binding<Bus> bus;
    private Binding<BaseDialogFragment> supertype;

    public CountryPickerDialogFragment$$InjectAdapter() {
        // Unlike BaseActivity's adapter, this passes a provide key, so the graph can also supply
        // new instances of the fragment.
        super("com.dornevan.app.activities.account.CountryPickerDialogFragment", "members/com.dornevan.app.activities.account.CountryPickerDialogFragment", false, CountryPickerDialogFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", CountryPickerDialogFragment.class, getClass().getClassLoader());
        // The extra arguments are false for mustHaveInjections and true for library, so
        // BaseDialogFragment need not declare injectable members of its own.
        supertype = (Binding<BaseDialogFragment>) linker.requestBinding("members/com.dornevan.app.activities.account.BaseDialogFragment", CountryPickerDialogFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(bus);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CountryPickerDialogFragment get() {
        CountryPickerDialogFragment result = new CountryPickerDialogFragment();
        // The returned fragment is already injected, so its bus is set before onCreateDialog can
        // run.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CountryPickerDialogFragment object) {
        object.bus = bus.get();
        // The subclass field is set first, then the supertype's members are injected.
        supertype.injectMembers(object);
    }
}
