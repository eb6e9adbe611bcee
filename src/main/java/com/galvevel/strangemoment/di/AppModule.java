/*
 * Dagger module marking each app-wide object as @Singleton: the application, which also serves as
 * the Context, a GIF disk cache, the chat database helper, the API client, the XMPP client and an
 * empty User. Providers that take a Context get it from the Context binding, which this module
 * supplies as the application.
 */
package com.galvevel.strangemoment.di;

import android.content.Context;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.database.ChatDatabaseHelper;
import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.util.gifcacheview.GifDiskCache;
import com.galvevel.strangemoment.xmpp.XmppClient;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public final class AppModule {

    private final MateApplication app;

    public AppModule(MateApplication app) {
        this.app = app;
    }

    @Provides
    @Singleton
    public final MateApplication provideApplication() {
        return this.app;
    }

    @Provides
    @Singleton
    public final GifDiskCache provideGifCache(Context context) {
        // The size limit works out to 100 * 1024 * 1024 = 104,857,600 bytes, stored under the
        // cache name MyGifCache.
        return new GifDiskCache(context, "MyGifCache", 100 * 1024 * 1024); // 100MB
    }

    @Provides
    @Singleton
    public final Context provideContext() {
        return this.app;
    }

    @Provides
    @Singleton
    public final ChatDatabaseHelper provideStorage(Context context) {
        return new ChatDatabaseHelper(context);
    }

    @Provides
    @Singleton
    public final ApiClient provideApiClient() {
        return new ApiClient();
    }

    @Provides
    @Singleton
    public final XmppClient provideXmppClient(Context context) {
        // The host can be overridden with the strangemoment.xmppHost system property, and a fixed
        // default is used otherwise. 5222 is the standard XMPP client port.
        return new XmppClient(context, System.getProperty("strangemoment.xmppHost", "203.0.113.10"), 5222);
    }

    @Provides
    @Singleton
    public final User provideUser() {
        // The User starts with only its default field values.
        return new User();
    }
}
