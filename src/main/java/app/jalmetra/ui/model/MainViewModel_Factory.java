/*
 * Creates MainViewModel objects from an application Context, a SavedStateHandle, an IAppTheme and
 * a play-history DAO, each held as a provider. get() pulls one value from each and hands them to
 * newInstance, which calls the constructor. The two create overloads differ only in whether
 * javax.inject providers are adapted first.
 */
package app.jalmetra.ui.model;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import app.jalmetra.db.dao.LibraryPlayHistoryDao;
import app.jalmetra.di.IAppTheme;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<Context> appContextProvider;

  /**
   * The factory keeps providers, not values, so each get() asks this one again for the state
   * handle to pass on.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<IAppTheme> appThemeProvider;

  private final Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider;

  public MainViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<IAppTheme> appThemeProvider,
      Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider) {
    this.appContextProvider = appContextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.appThemeProvider = appThemeProvider;
    this.libraryPlayHistoryDaoProvider = libraryPlayHistoryDaoProvider;
  }

  @Override
  public MainViewModel get() {
    // Arguments are evaluated left to right, so the Context provider is asked first and the
    // play-history provider last. Each call builds a new view model.
    return newInstance(appContextProvider.get(), savedStateHandleProvider.get(), appThemeProvider.get(), libraryPlayHistoryDaoProvider.get());
  }

  public static MainViewModel_Factory create(javax.inject.Provider<Context> appContextProvider,
      javax.inject.Provider<SavedStateHandle> savedStateHandleProvider,
      javax.inject.Provider<IAppTheme> appThemeProvider,
      javax.inject.Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider) {
    // Wraps each javax.inject provider in Dagger's Provider type to match the stored field types.
    return new MainViewModel_Factory(Providers.asDaggerProvider(appContextProvider), Providers.asDaggerProvider(savedStateHandleProvider), Providers.asDaggerProvider(appThemeProvider), Providers.asDaggerProvider(libraryPlayHistoryDaoProvider));
  }

  public static MainViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<IAppTheme> appThemeProvider,
      Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider) {
    return new MainViewModel_Factory(appContextProvider, savedStateHandleProvider, appThemeProvider, libraryPlayHistoryDaoProvider);
  }

  public static MainViewModel newInstance(Context appContext, SavedStateHandle savedStateHandle,
      IAppTheme appTheme, LibraryPlayHistoryDao libraryPlayHistoryDao) {
    return new MainViewModel(appContext, savedStateHandle, appTheme, libraryPlayHistoryDao);
  }
}
