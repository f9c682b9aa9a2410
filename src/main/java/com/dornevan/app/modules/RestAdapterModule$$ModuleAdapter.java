/*
 * Tells Dagger how to build the shared RestAdapter. getBindings registers one singleton binding,
 * and the linker then calls attach to look up the RequestInterceptor binding it depends on.
 * getDependencies reports that edge for graph checks, and get passes the interceptor's value into
 * providesRestAdapter.
 */
package com.dornevan.app.modules;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public final class RestAdapterModule$$ModuleAdapter extends ModuleAdapter<RestAdapterModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * Including RequestInterceptorModule brings its interceptor binding into any graph that uses
   * this module.
   */
  private static final Class<?>[] INCLUDES = {
      RequestInterceptorModule.class
  };

  public RestAdapterModule$$ModuleAdapter() {
    super(RestAdapterModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        false /*complete*/,
        true /*library*/);
  }

  @Override
  public RestAdapterModule newModule() {
    return new RestAdapterModule();
  }

  @Override
  public void getBindings(BindingsGroup map, RestAdapterModule module) {
    map.contributeProvidesBinding("retrofit.RestAdapter", new ProvidesRestAdapterProvidesAdapter(module));
  }

  public static final class ProvidesRestAdapterProvidesAdapter extends ProvidesBinding<RestAdapter>
      implements Provider<RestAdapter> {
    private final RestAdapterModule module;
    /**
     * Stays null until attach runs, so get depends on the linker having called attach first.
     */
    private Binding<RequestInterceptor> interceptor;

    public ProvidesRestAdapterProvidesAdapter(RestAdapterModule module) {
      super("retrofit.RestAdapter", true, "com.dornevan.app.modules.RestAdapterModule", "providesRestAdapter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The lookup goes by key string, so this must match the key that RequestInterceptorModule's
      // adapter registers.
      interceptor = (Binding<RequestInterceptor>) linker.requestBinding("retrofit.RequestInterceptor", RestAdapterModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Without this entry, the graph's validation would not see that the rest adapter needs an
      // interceptor.
      getBindings.add(interceptor);
    }

    @Override
    public RestAdapter get() {
      return module.providesRestAdapter(interceptor.get());
    }
  }
}
