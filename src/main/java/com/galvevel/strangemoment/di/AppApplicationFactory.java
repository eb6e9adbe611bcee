/*
 * Hands the MateApplication held by an AppModule to the Dagger graph. get throws
 * NullPointerException with a fixed message if the module returns null.
 */
package com.galvevel.strangemoment.di;

import com.galvevel.strangemoment.MateApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppApplicationFactory implements Factory<MateApplication> {

    private final AppModule module;

    public AppApplicationFactory(AppModule module) {
        // The assert only runs when assertions are enabled; without them, a null module surfaces
        // as a NullPointerException at the first get.
        assert module != null;
        this.module = module;
    }

    @Override
    public MateApplication get() {
        return Preconditions.checkNotNull(this.module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
    }


    public static Factory<MateApplication> create(AppModule module) {
        return new AppApplicationFactory(module);
    }
}
