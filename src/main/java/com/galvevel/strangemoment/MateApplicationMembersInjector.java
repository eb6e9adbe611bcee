/*
 * Dagger members injector that fills five fields of a MateApplication from providers given at
 * construction. create is a static factory that calls the constructor. injectMembers calls each
 * provider's get() once per call and assigns the results in a fixed order.
 */
package com.galvevel.strangemoment;

import com.galvevel.strangemoment.model.User;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.database.ChatDatabaseHelper;
import com.galvevel.strangemoment.util.gifcacheview.GifDiskCache;
import com.galvevel.strangemoment.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects five providers into MateApplication fields.
 */
public final class MateApplicationMembersInjector implements MembersInjector<MateApplication> {
    private final Provider<GifDiskCache> gifCacheProvider;
    private final Provider<ApiClient> apiClientProvider;
    private final Provider<User> userProvider;
    private final Provider<ChatDatabaseHelper> chatDatabaseHelperProvider;
    private final Provider<XmppClient> xmppProvider;

    public MateApplicationMembersInjector(
            Provider<GifDiskCache> gifCacheProvider,
            Provider<ApiClient> apiClientProvider,
            Provider<User> userProvider,
            Provider<ChatDatabaseHelper> chatDatabaseHelperProvider,
            Provider<XmppClient> xmppProvider) {
        // These null checks are Java asserts, which run only when assertions are enabled. When
        // they are off, a null provider is stored and fails with NullPointerException in
        // injectMembers.
        assert gifCacheProvider != null;
        this.gifCacheProvider = gifCacheProvider;
        assert apiClientProvider != null;
        this.apiClientProvider = apiClientProvider;
        assert userProvider != null;
        this.userProvider = userProvider;
        assert chatDatabaseHelperProvider != null;
        this.chatDatabaseHelperProvider = chatDatabaseHelperProvider;
        assert xmppProvider != null;
        this.xmppProvider = xmppProvider;
    }

    public static MembersInjector<MateApplication> create(
            Provider<GifDiskCache> gifCacheProvider,
            Provider<ApiClient> apiClientProvider,
            Provider<User> userProvider,
            Provider<ChatDatabaseHelper> chatDatabaseHelperProvider,
            Provider<XmppClient> xmppProvider) {
        return new MateApplicationMembersInjector(
                gifCacheProvider,
                apiClientProvider,
                userProvider,
                chatDatabaseHelperProvider,
                xmppProvider);
    }

    @Override
    public void injectMembers(MateApplication instance) {
        // A null target is rejected before any provider is called.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Field names differ from the provided types: net gets the ApiClient, settings the User,
        // dbManager the ChatDatabaseHelper and xmppEndPoint the XmppClient. Whether get() returns
        // a shared object or a new one depends on each provider.
        instance.gifCache = this.gifCacheProvider.get();
        instance.net = this.apiClientProvider.get();
        instance.settings = this.userProvider.get();
        instance.dbManager = this.chatDatabaseHelperProvider.get();
        instance.xmppEndPoint = this.xmppProvider.get();
    }
}
