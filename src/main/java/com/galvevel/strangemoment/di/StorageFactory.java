/*
 * Builds the chat database helper for the Dagger graph. Each get call takes a Context from the
 * provider and passes it to AppModule.provideStorage, and a null result throws
 * NullPointerException. The factory keeps no instance, so every get call creates a new helper.
 */
package com.galvevel.strangemoment.di;

import android.content.Context;

import com.galvevel.strangemoment.database.ChatDatabaseHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StorageFactory implements Factory<ChatDatabaseHelper> {

    private final AppModule module;
    private final Provider<Context> contextProvider;

    public StorageFactory(AppModule module, Provider<Context> contextProvider) {
        // These asserts only run when assertions are enabled; with them off, a null argument fails
        // only when get is called.
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public ChatDatabaseHelper get() {
        return Preconditions.checkNotNull(this.module.provideStorage(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }


    public static Factory<ChatDatabaseHelper> create(AppModule module, Provider<Context> contextProvider) {
        return new StorageFactory(module, contextProvider);
    }
}
