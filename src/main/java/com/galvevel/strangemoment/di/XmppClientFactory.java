package com.galvevel.strangemoment.di;

import android.content.Context;

import com.galvevel.strangemoment.xmpp.XmppClient;

import dagger.a.b_2;
import dagger.a.c_2;

import javax.inject.Provider;

public final class XmppClientFactory implements b_2 {

    private final AppModule module;
    private final Provider<Context> contextProvider;

    public XmppClientFactory(AppModule module, Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        // Both asserts run only when Java assertions are enabled.
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    public XmppClient get() {
        // Each call fetches a context and builds a new XmppClient for the fixed host and port; no
        // reuse here.
        return c_2.a(this.module.provideXmppClient(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<XmppClient> create(AppModule module, Provider<Context> contextProvider) {
        return new XmppClientFactory(module, contextProvider);
    }
}
