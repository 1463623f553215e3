/*
 * Binds IAppTheme as one process-wide instance, an empty object because the interface has no
 * members.
 */
package app.jalmetra.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Provides [IAppTheme] to the graph. */
@Module
@InstallIn(SingletonComponent::class)
class AppThemeModule {
    @Provides
    @Singleton
    fun provideAppTheme(): IAppTheme = object : IAppTheme {}
}
