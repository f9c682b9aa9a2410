/*
 * Registers ServicesModule's three singleton API services with Dagger. getBindings contributes one
 * binding per service, keyed by its class name. For each binding, the linker calls attach to look
 * up the RestAdapter binding, getDependencies reports that edge, and get hands the adapter's value
 * to the matching ServicesModule method. Because the RestAdapter binding is itself a singleton,
 * all three services are built from the same adapter.
 */
package com.dornevan.app.modules;

import com.dornevan.app.network.AccountService;
import com.dornevan.app.network.ThreadService;
import com.dornevan.app.user.UserService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RestAdapter;

public final class ServicesModule$$ModuleAdapter extends ModuleAdapter<ServicesModule> {
  /**
   * The "members/" keys name BaseActivity and BaseService as types whose fields this graph can
   * inject.
   */
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.account.BaseActivity", "members/com.dornevan.app.services.BaseService" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * Including RestAdapterModule pulls in the RestAdapter binding, and through it the interceptor
   * binding, so the lookups below can resolve.
   */
  private static final Class<?>[] INCLUDES = {
      RestAdapterModule.class
  };

  public ServicesModule$$ModuleAdapter() {
    super(ServicesModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        false /*complete*/,
        false /*library*/);
  }

  @Override
  public ServicesModule newModule() {
    return new ServicesModule();
  }

  @Override
  public void getBindings(BindingsGroup map, ServicesModule module) {
    map.contributeProvidesBinding("com.dornevan.app.network.AccountService", new ProvidesAccountServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.dornevan.app.user.UserService", new ProvidesUserServiceProvidesAdapter(module));
    map.contributeProvidesBinding("com.dornevan.app.network.ThreadService", new ProvidesThreadServiceProvidesAdapter(module));
  }

  /**
   * Provider for ThreadService. The true flag in its super call makes Dagger cache the first
   * instance it builds.
   */
  public static final class ProvidesThreadServiceProvidesAdapter extends ProvidesBinding<ThreadService>
      implements Provider<ThreadService> {
    private final ServicesModule module;
    /**
     * Null until attach runs, so calling get before linking would throw a NullPointerException.
     */
    private Binding<RestAdapter> restAdapter;

    public ProvidesThreadServiceProvidesAdapter(ServicesModule module) {
      super("com.dornevan.app.network.ThreadService", true, "com.dornevan.app.modules.ServicesModule", "providesThreadService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The key must equal "retrofit.RestAdapter", the key RestAdapterModule's adapter registers,
      // or the binding stays unresolved.
      restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", ServicesModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(restAdapter);
    }

    @Override
    public ThreadService get() {
      return module.providesThreadService(restAdapter.get());
    }
  }

  /**
   * Follows the same pattern as the ThreadService provider and feeds the shared RestAdapter into
   * providesUserService.
   */
  public static final class ProvidesUserServiceProvidesAdapter extends ProvidesBinding<UserService>
      implements Provider<UserService> {
    private final ServicesModule module;
    private Binding<RestAdapter> restAdapter;

    public ProvidesUserServiceProvidesAdapter(ServicesModule module) {
      super("com.dornevan.app.user.UserService", true, "com.dornevan.app.modules.ServicesModule", "providesUserService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      restAdapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", ServicesModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(restAdapter);
    }

    @Override
    public UserService get() {
      return module.providesUserService(restAdapter.get());
    }
  }

  /**
   * Follows the same pattern again for AccountService. Its field is named adapter instead of
   * restAdapter but holds the same kind of binding.
   */
  public static final class ProvidesAccountServiceProvidesAdapter extends ProvidesBinding<AccountService>
      implements Provider<AccountService> {
    private final ServicesModule module;
    private Binding<RestAdapter> adapter;

    public ProvidesAccountServiceProvidesAdapter(ServicesModule module) {
      super("com.dornevan.app.network.AccountService", true, "com.dornevan.app.modules.ServicesModule", "providesAccountService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      adapter = (Binding<RestAdapter>) linker.requestBinding("retrofit.RestAdapter", ServicesModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(adapter);
    }

    @Override
    public AccountService get() {
      // adapter.get() returns the shared singleton RestAdapter, so this service uses the same
      // endpoint and headers as the other two.
      return module.providesAccountService(adapter.get());
    }
  }
}
