/*
 * Implements AppComponent by wiring AppModule factories into providers that are built once in
 * initialize. Those providers then inject the application and, through the inner
 * ActivityComponentImpl, a MainActivity. A Builder must receive an AppModule before build, or
 * build throws IllegalStateException. Most app-level providers are wrapped in DoubleCheck, so each
 * hands out one shared instance for the life of this component. Each activity subcomponent reuses
 * those same providers and adds its own context and LocationManager providers, which are single
 * only within that subcomponent.
 */
package com.galvevel.strangemoment.di.app;

import android.content.Context;
import android.location.LocationManager;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.MateApplicationMembersInjector;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.database.ChatDatabaseHelper;
import com.galvevel.strangemoment.di.ActivityContextFactory;
import com.galvevel.strangemoment.di.ApiClientFactory;
import com.galvevel.strangemoment.di.AppApplicationFactory;
import com.galvevel.strangemoment.di.AppContextFactory;
import com.galvevel.strangemoment.di.AppModule;
import com.galvevel.strangemoment.di.GifCacheFactory;
import com.galvevel.strangemoment.di.StorageFactory;
import com.galvevel.strangemoment.di.UserFactory;
import com.galvevel.strangemoment.di.XmppClientFactory;
import com.galvevel.strangemoment.di.module.LocationManagerFactory;
import com.galvevel.strangemoment.di.module.LocationModule;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.ui.activity.MainActivity;
import com.galvevel.strangemoment.ui.activity.MainActivityMembersInjector;
import com.galvevel.strangemoment.util.gifcacheview.GifDiskCache;
import com.galvevel.strangemoment.xmpp.XmppClient;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Shared by the gif cache, storage and XMPP factories, so all three receive the same Context
   * instance.
   */
  private Provider<Context> contextProvider;

  private Provider<GifDiskCache> gifCacheProvider;

  private Provider<ApiClient> apiClientProvider;

  private Provider<User> userProvider;

  private Provider<ChatDatabaseHelper> chatDatabaseHelperProvider;

  private Provider<XmppClient> xmppClientProvider;

  /**
   * Not memoized: each inject call writes the current instances from the five providers into the
   * given application object.
   */
  private MembersInjector<MateApplication> mateApplicationMembersInjector;

  /**
   * Not used by the application injector; it is only passed to the activity subcomponent for
   * MainActivity.
   */
  private Provider<MateApplication> mateApplicationProvider;

  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: contextProvider must be assigned before any factory that reads it, since each
   * factory captures the provider object passed to it at creation.
   */
  private void initialize(final Builder builder) {

    this.contextProvider =
        DoubleCheck.provider(AppContextFactory.create(builder.appModule));

    this.gifCacheProvider =
        DoubleCheck.provider(GifCacheFactory.create(builder.appModule, contextProvider));
    this.apiClientProvider =
        DoubleCheck.provider(ApiClientFactory.create(builder.appModule));
    this.userProvider =
        DoubleCheck.provider(UserFactory.create(builder.appModule));
    this.chatDatabaseHelperProvider =
        DoubleCheck.provider(StorageFactory.create(builder.appModule, contextProvider));
    this.xmppClientProvider =
            DoubleCheck.provider(XmppClientFactory.create(builder.appModule, contextProvider));
    this.mateApplicationMembersInjector =
        MateApplicationMembersInjector.create(
            gifCacheProvider, apiClientProvider, userProvider, chatDatabaseHelperProvider, xmppClientProvider);
    this.mateApplicationProvider =
        DoubleCheck.provider(AppApplicationFactory.create(builder.appModule));
  }

  /**
   * Each call builds a fresh ActivityComponentImpl, so activity-level providers are new per call
   * while app-level singletons are shared.
   */
  @Override
  public ActivitySubcomponent activitySubcomponent(LocationModule locationModule) {
    return new ActivityComponentImpl(locationModule);
  }

  @Override
  public void inject(MateApplication application) {
    mateApplicationMembersInjector.injectMembers(application);
  }

  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    /**
     * Fails fast with IllegalStateException when appModule was never set, naming the missing
     * module class in the message.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    /**
     * Rejects null immediately through Preconditions.checkNotNull, so a null module fails here
     * rather than at build.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }

  /**
   * Inner, non-static class: it reads the enclosing component's providers directly, so activity
   * injection gets the same singletons as the application.
   */
  private final class ActivityComponentImpl implements ActivitySubcomponent {
    private final LocationModule locationModule;

    private Provider<Context> activityContextProvider;

    private Provider<LocationManager> locationManagerProvider;

    private MembersInjector<MainActivity> mainActivityMembersInjector;

    private ActivityComponentImpl(LocationModule locationModule) {
      this.locationModule = Preconditions.checkNotNull(locationModule);
      initialize();
    }

    private void initialize() {

      this.activityContextProvider =
          DoubleCheck.provider(ActivityContextFactory.create(locationModule));

      this.locationManagerProvider =
          DoubleCheck.provider(LocationManagerFactory.create(locationModule, activityContextProvider));
      // Combines the subcomponent's own LocationManager provider with five providers borrowed from
      // the enclosing component.
      this.mainActivityMembersInjector =
          MainActivityMembersInjector.create(
              locationManagerProvider,
              DaggerAppComponent.this.mateApplicationProvider,
              DaggerAppComponent.this.userProvider,
              DaggerAppComponent.this.apiClientProvider,
              DaggerAppComponent.this.chatDatabaseHelperProvider,
              DaggerAppComponent.this.xmppClientProvider);
    }

    @Override
    public void inject(MainActivity mainActivity) {
      mainActivityMembersInjector.injectMembers(mainActivity);
    }
  }
}
