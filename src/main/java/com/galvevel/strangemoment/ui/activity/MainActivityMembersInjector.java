/*
 * Fills the six injected fields of a MainActivity from providers held since construction. The
 * constructor or `create` stores one Provider per dependency, and `injectMembers` calls `get()` on
 * each and writes the result into the matching field of the activity passed in. The fields are
 * only populated after `injectMembers` has run, so the activity must be injected before it reads
 * any of them.
 */
package com.galvevel.strangemoment.ui.activity;

import android.location.LocationManager;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.database.ChatDatabaseHelper;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {
  /**
   * Each provider field is final and set once in the constructor; `injectMembers` only reads them.
   */
  private final Provider<LocationManager> locationManagerProvider;

  private final Provider<MateApplication> mateApplicationProvider;

  private final Provider<User> userSessionProvider;

  private final Provider<ApiClient> apiClientProvider;

  private final Provider<ChatDatabaseHelper> chatDatabaseHelperProvider;

  private final Provider<XmppClient> xmppServiceProvider;

  public MainActivityMembersInjector(
      Provider<LocationManager> locationManagerProvider,
      Provider<MateApplication> mateApplicationProvider,
      Provider<User> userSessionProvider,
      Provider<ApiClient> apiClientProvider,
      Provider<ChatDatabaseHelper> chatDatabaseHelperProvider,
      Provider<XmppClient> xmppServiceProvider) {
    // These asserts only run when Java assertions are enabled; otherwise a null provider is stored
    // and fails later with a NullPointerException at its `get()` call in `injectMembers`.
    assert locationManagerProvider != null;
    this.locationManagerProvider = locationManagerProvider;
    assert mateApplicationProvider != null;
    this.mateApplicationProvider = mateApplicationProvider;
    assert userSessionProvider != null;
    this.userSessionProvider = userSessionProvider;
    assert apiClientProvider != null;
    this.apiClientProvider = apiClientProvider;
    assert chatDatabaseHelperProvider != null;
    this.chatDatabaseHelperProvider = chatDatabaseHelperProvider;
    assert xmppServiceProvider != null;
    this.xmppServiceProvider = xmppServiceProvider;
  }

  /**
   * Static factory equivalent to the constructor, returning the instance typed as the Dagger
   * MembersInjector interface.
   */
  public static MembersInjector<MainActivity> create(
      Provider<LocationManager> locationManagerProvider,
      Provider<MateApplication> mateApplicationProvider,
      Provider<User> userSessionProvider,
      Provider<ApiClient> apiClientProvider,
      Provider<ChatDatabaseHelper> chatDatabaseHelperProvider,
      Provider<XmppClient> xmppServiceProvider) {
    return new MainActivityMembersInjector(locationManagerProvider, mateApplicationProvider, userSessionProvider, apiClientProvider, chatDatabaseHelperProvider, xmppServiceProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The null check comes first, so no provider is called when there is no target to inject.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Every call to `injectMembers` calls each provider's `get()` again; whether that yields a
    // shared or a fresh object depends on how the provider was built, not on this class.
    instance.locationManager = locationManagerProvider.get();
    instance.app = mateApplicationProvider.get();
    instance.userInfo = userSessionProvider.get();
    instance.netClient = apiClientProvider.get();
    instance.messageStore = chatDatabaseHelperProvider.get();
    instance.xmppEndPoint = xmppServiceProvider.get();
  }

}
