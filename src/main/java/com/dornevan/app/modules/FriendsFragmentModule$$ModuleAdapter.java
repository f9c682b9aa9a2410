/*
 * Registers FriendsFragmentModule's one binding, FriendsListAdapter, and lists FriendsFragment as
 * an injection target. The binding links the ForApplication Context and UserService in attach and
 * reports them in getDependencies so the graph can check that they resolve. In get it passes their
 * values to the module method. Both dependencies come from the graph this module is added to.
 * ContactsActivityModule also includes this module, so the same binding serves its targets too.
 */
package com.dornevan.app.modules;

import android.content.Context;

import com.dornevan.app.lists.FriendsListAdapter;
import com.dornevan.app.user.UserService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class FriendsFragmentModule$$ModuleAdapter extends ModuleAdapter<FriendsFragmentModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.fragments.contacts.FriendsFragment" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public FriendsFragmentModule$$ModuleAdapter() {
    // complete is true, so both linked dependencies must resolve in the combined graph. library is
    // false, so an unused FriendsListAdapter binding can be reported.
    super(FriendsFragmentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public FriendsFragmentModule newModule() {
    return new FriendsFragmentModule();
  }

  @Override
  public void getBindings(BindingsGroup map, FriendsFragmentModule module) {
    map.contributeProvidesBinding("com.dornevan.app.lists.FriendsListAdapter", new ProvidesFriendsAdapterProvidesAdapter(module));
  }

  public static final class ProvidesFriendsAdapterProvidesAdapter extends ProvidesBinding<FriendsListAdapter> implements Provider<FriendsListAdapter> {
    private final FriendsFragmentModule module;
    private Binding<Context> context;
    private Binding<UserService> userService;

    public ProvidesFriendsAdapterProvidesAdapter(FriendsFragmentModule module) {
      // Unscoped: the false flag means each injection point receives a new FriendsListAdapter.
      super("com.dornevan.app.lists.FriendsListAdapter", false, "com.dornevan.app.modules.FriendsFragmentModule", "providesFriendsAdapter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      // Uses the same key string as the application module's Context binding; any difference in
      // spelling would leave this dependency unresolved.
      context = (Binding<Context>) linker.requestBinding("@com.dornevan.app.modules.ForApplication()/android.content.Context", FriendsFragmentModule.class, getClass().getClassLoader());
      userService = (Binding<UserService>) linker.requestBinding("com.dornevan.app.user.UserService", FriendsFragmentModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(userService);
    }

    @Override
    public FriendsListAdapter get() {
      return module.providesFriendsAdapter(context.get(), userService.get());
    }
  }
}
