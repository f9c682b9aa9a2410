/*
 * Registers AccountManagerServiceModule with a Dagger 1 object graph through a ModuleAdapter. The
 * constructor passes the module's metadata to ModuleAdapter, and getBindings contributes one
 * binding keyed by AccountManagerService. That binding asks the linker for a RestAdapter in
 * attach, reports it in getDependencies, and calls the module's provider method with it in get.
 * The graph has to call attach before get, because the adapter field stays null until then.
 */
package com.dornevan.app.modules;

import com.dornevan.app.network.AccountManagerService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class AccountManagerServiceModule$$ModuleAdapter extends ModuleAdapter<AccountManagerServiceModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.account.BaseActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {
      RestAdapterModule.class,
  };

  public AccountManagerServiceModule$$ModuleAdapter() {
    // Arguments follow ModuleAdapter's order: overrides is false, complete is false so the
    // RestAdapter dependency may be left for the including or parent graph to resolve, and library
    // is true so unused bindings are not reported.
    super(AccountManagerServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override
  public AccountManagerServiceModule newModule() {
    return new AccountManagerServiceModule();
  }

  @Override
  public void getBindings(BindingsGroup map, AccountManagerServiceModule module) {
    map.contributeProvidesBinding("com.dornevan.app.network.AccountManagerService", new ProvidesAccountManagerServiceProvidesAdapter(module));
  }

  public static final class ProvidesAccountManagerServiceProvidesAdapter extends ProvidesBinding<AccountManagerService> implements Provider<AccountManagerService> {
    private final AccountManagerServiceModule module;
    private Binding<RestAdapter> adapter;

    public ProvidesAccountManagerServiceProvidesAdapter(AccountManagerServiceModule module) {
      // The second argument marks the binding as a singleton, which matches @Singleton on the
      // module method.
      super("com.dornevan.app.network.AccountManagerService", true, "com.dornevan.app.modules.AccountManagerServiceModule", "providesAccountManagerService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      adapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", AccountManagerServiceModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(adapter);
    }

    @Override
    public AccountManagerService get() {
      return module.providesAccountManagerService(adapter.get());
    }
  }
}
