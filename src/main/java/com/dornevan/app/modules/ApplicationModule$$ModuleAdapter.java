/*
 * Registers ApplicationModule's four root bindings with a Dagger 1 graph: the application Context
 * under the ForApplication qualifier, PhoneNumberUtil, the Otto Bus and AnalyticsManager. Each
 * nested class wraps one provider method of the supplied module instance. Only the
 * AnalyticsManager binding has a dependency, and it links that to the qualified Context binding
 * from this same module. The class has no newModule override and ApplicationModule has no
 * no-argument constructor, so the graph is built from an ApplicationModule instance that already
 * holds a Context.
 */
package com.dornevan.app.modules;

import android.content.Context;

import com.dornevan.app.managers.AnalyticsManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.BryqApplication" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public ApplicationModule$$ModuleAdapter() {
    // complete is true, so every dependency here must resolve within this module; that holds
    // because the only one, the qualified Context, is contributed below. library is true, which
    // silences warnings about bindings that no injection target uses.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup map, ApplicationModule module) {
    // The key string puts the qualifier, written as an annotation with empty parentheses, before
    // the type after a slash. Every request for this Context, in this file and in the other module
    // adapters, must spell it exactly the same or linking cannot find it.
    map.contributeProvidesBinding("@com.dornevan.app.modules.ForApplication()/android.content.Context", new ProvidesApplicationContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.google.i18n.phonenumbers.PhoneNumberUtil", new ProvidesPhoneUtilProvidesAdapter(module));
    // Because this binding is a singleton, every injection point in the graph posts to and
    // subscribes on the same Otto bus.
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvidesBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.dornevan.app.managers.AnalyticsManager", new ProvidesAnalyticsManagerProvidesAdapter(module));
  }

  public static final class ProvidesApplicationContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvidesApplicationContextProvidesAdapter(ApplicationModule module) {
      super("@com.dornevan.app.modules.ForApplication()/android.content.Context", true, "com.dornevan.app.modules.ApplicationModule", "providesApplicationContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.providesApplicationContext();
    }
  }

  public static final class ProvidesPhoneUtilProvidesAdapter extends ProvidesBinding<PhoneNumberUtil> implements Provider<PhoneNumberUtil> {
    private final ApplicationModule module;

    public ProvidesPhoneUtilProvidesAdapter(ApplicationModule module) {
      super("com.google.i18n.phonenumbers.PhoneNumberUtil", true, "com.dornevan.app.modules.ApplicationModule", "providesPhoneUtil");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public PhoneNumberUtil get() {
      return module.providesPhoneUtil();
    }
  }

  public static final class ProvidesBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {
    private final ApplicationModule module;

    public ProvidesBusProvidesAdapter(ApplicationModule module) {
      super("com.squareup.otto.Bus", true, "com.dornevan.app.modules.ApplicationModule", "providesBus");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Bus get() {
      return module.providesBus();
    }
  }

  public static final class ProvidesAnalyticsManagerProvidesAdapter extends ProvidesBinding<AnalyticsManager> implements Provider<AnalyticsManager> {
    private final ApplicationModule module;
    private Binding<Context> context;

    public ProvidesAnalyticsManagerProvidesAdapter(ApplicationModule module) {
      super("com.dornevan.app.managers.AnalyticsManager", true, "com.dornevan.app.modules.ApplicationModule", "providesAnalyticsManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the same qualified key contributed for the Context binding above, so the
      // analytics manager receives the application Context and not some other Context.
      context = (Binding<Context>) linker.requestBinding("@com.dornevan.app.modules.ForApplication()/android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public AnalyticsManager get() {
      return module.providesAnalyticsManager(context.get());
    }
  }
}
