/*
 * Dagger module for MainActivity, built on ActivityModule, whose one provider returns the system
 * LocationManager looked up from the Context passed into it.
 */
package com.galvevel.strangemoment.di.module

import android.content.Context
import android.location.LocationManager
import com.galvevel.strangemoment.di.ActivityModule
import com.galvevel.strangemoment.ui.activity.MainActivity
import dagger.Module
import dagger.Provides

@Module
class LocationModule(activity: MainActivity) : ActivityModule(activity) {
    @Provides
    fun provideLocationManager(context: Context): LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
