/*
 * Registers the module's one provider with Dagger's object graph. getBindings hands the graph a
 * single binding under the key "retrofit.RequestInterceptor", and when that binding is asked for a
 * value it calls providesRequestInterceptor on the module instance it was built with.
 */
package com.dornevan.app.modules;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import retrofit.RequestInterceptor;

public final class RequestInterceptorModule$$ModuleAdapter extends ModuleAdapter<RequestInterceptorModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public RequestInterceptorModule$$ModuleAdapter() {
    // The flags say the module includes nothing, needs no bindings from elsewhere (complete) and
    // may offer bindings that nothing uses (library).
    super(RequestInterceptorModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        true /*complete*/,
        true /*library*/);
  }

  @Override
  public RequestInterceptorModule newModule() {
    return new RequestInterceptorModule();
  }

  @Override
  public void getBindings(BindingsGroup map, RequestInterceptorModule module) {
    map.contributeProvidesBinding("retrofit.RequestInterceptor", new ProvidesRequestInterceptorProvidesAdapter(module));
  }

  public static final class ProvidesRequestInterceptorProvidesAdapter extends ProvidesBinding<RequestInterceptor>
      implements Provider<RequestInterceptor> {
    private final RequestInterceptorModule module;

    public ProvidesRequestInterceptorProvidesAdapter(RequestInterceptorModule module) {
      // The true argument makes this a singleton binding, so the graph keeps the first interceptor
      // returned and hands out that same one afterwards.
      super("retrofit.RequestInterceptor", true, "com.dornevan.app.modules.RequestInterceptorModule", "providesRequestInterceptor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public RequestInterceptor get() {
      return module.providesRequestInterceptor();
    }
  }
}
