package com.galvevel.strangemoment.di;

import com.galvevel.strangemoment.model.User;

import dagger.a.b_2;
import dagger.a.c_2;

/**
 * Produces the blank User from provideChatMessage, a new one on every get().
 */
public final class ChatMessageFactory implements b_2 {

    private final AppModule module;

    public ChatMessageFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public User get() {
        return c_2.a(this.module.provideChatMessage(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Object b() {
        return this.get();
    }

    public static b_2<User> create(AppModule module) {
        return new ChatMessageFactory(module);
    }
}
