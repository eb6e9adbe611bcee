/*
 * Builds the XMPP client for the Dagger graph. Each get call takes a Context from the provider and
 * passes it to AppModule.provideXmppClient, and a null result throws NullPointerException. The
 * factory keeps no instance, so every get call creates a new client.
 */
package com.galvevel.strangemoment.di;

import android.content.Context;

import com.galvevel.strangemoment.xmpp.XmppClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class XmppClientFactory implements Factory<XmppClient> {

    private final AppModule module;
    private final Provider<Context> contextProvider;

    public XmppClientFactory(AppModule module, Provider<Context> contextProvider) {
        // These asserts only run when assertions are enabled; with them off, a null argument fails
        // only when get is called.
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public XmppClient get() {
        return Preconditions.checkNotNull(this.module.provideXmppClient(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }


    public static Factory<XmppClient> create(AppModule module, Provider<Context> contextProvider) {
        return new XmppClientFactory(module, contextProvider);
    }
}
