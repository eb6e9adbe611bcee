package com.galvevel.strangemoment.di;

import android.content.Context;

import com.galvevel.strangemoment.database.ChatDatabaseHelper;

import dagger.a.b_2;
import dagger.a.c_2;

import javax.inject.Provider;

public final class StorageFactory implements b_2 {

    private final AppModule module;
    private final Provider<Context> contextProvider;

    public StorageFactory(AppModule module, Provider<Context> contextProvider) {
        assert module != null;
        this.module = module;
        // Both asserts run only when Java assertions are enabled.
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    /**
     * Each call fetches a context and builds a new ChatDatabaseHelper; this factory never reuses
     * one.
     */
    public ChatDatabaseHelper get() {
        return c_2.a(this.module.provideStorage(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<ChatDatabaseHelper> create(AppModule module, Provider<Context> contextProvider) {
        return new StorageFactory(module, contextProvider);
    }
}
