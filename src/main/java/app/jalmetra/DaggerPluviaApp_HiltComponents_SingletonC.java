/*
 * Builds the app's dependency graph as nested components. The singleton component owns the
 * application context, the database and each store's managers as lazily built, cached providers.
 * The retained, activity, view model, fragment, view and service components each hold a reference
 * back to it and draw their objects from it. The Builder supplies the application context module.
 * From the singleton, retainedComponentBuilder and serviceComponentBuilder open child components,
 * and the activity component opens the view model and fragment components. DAOs are not cached:
 * each accessor asks the database module again, passing the one cached database.
 */
package app.jalmetra;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.GOGGameDao;
import app.jalmetra.db.dao.LibraryPlayHistoryDao;
import app.jalmetra.db.dao.SteamAppDao;
import app.jalmetra.di.AppThemeModule;
import app.jalmetra.di.DatabaseModule;
import app.jalmetra.di.DatabaseModule_ProvideSteamUnlockedBranchDaoFactory;
import app.jalmetra.di.IAppTheme;
import app.jalmetra.html5.host.WebViewScreenViewModel;
import app.jalmetra.html5.host.WebViewScreenViewModel_Factory;
import app.jalmetra.html5.savesync.Html5SaveSyncService;
import app.jalmetra.html5.savesync.Html5SaveSyncService_Factory;
import app.jalmetra.html5.shim.Html5DiagnosticBridge;
import app.jalmetra.html5.shim.Html5DiagnosticBridge_Factory;
import app.jalmetra.service.NotificationHelper;
import app.jalmetra.service.NotificationHelper_Factory;
import app.jalmetra.service.SteamService;
import app.jalmetra.service.SteamService_MembersInjector;
import app.jalmetra.service.amazon.AmazonDownloadManager;
import app.jalmetra.service.amazon.AmazonDownloadManager_Factory;
import app.jalmetra.service.amazon.AmazonManager;
import app.jalmetra.service.amazon.AmazonManager_Factory;
import app.jalmetra.service.amazon.AmazonService;
import app.jalmetra.service.amazon.AmazonService_MembersInjector;
import app.jalmetra.service.epic.EpicDownloadManager;
import app.jalmetra.service.epic.EpicDownloadManager_Factory;
import app.jalmetra.service.epic.EpicManager;
import app.jalmetra.service.epic.EpicManager_Factory;
import app.jalmetra.service.epic.EpicOverlayManager;
import app.jalmetra.service.epic.EpicOverlayManager_Factory;
import app.jalmetra.service.epic.EpicService;
import app.jalmetra.service.epic.EpicService_MembersInjector;
import app.jalmetra.service.gog.GOGDownloadManager;
import app.jalmetra.service.gog.GOGDownloadManager_Factory;
import app.jalmetra.service.gog.GOGManager;
import app.jalmetra.service.gog.GOGManager_Factory;
import app.jalmetra.service.gog.GOGService;
import app.jalmetra.service.gog.GOGService_MembersInjector;
import app.jalmetra.service.gog.api.GOGApiClient;
import app.jalmetra.service.gog.api.GOGApiClient_Factory;
import app.jalmetra.service.gog.api.GOGManifestParser;
import app.jalmetra.service.gog.api.GOGManifestParser_Factory;
import app.jalmetra.ui.model.DownloadsViewModel;
import app.jalmetra.ui.model.DownloadsViewModel_Factory;
import app.jalmetra.ui.model.GogRecommendationsViewModel;
import app.jalmetra.ui.model.GogRecommendationsViewModel_Factory;
import app.jalmetra.ui.model.LibraryViewModel;
import app.jalmetra.ui.model.LibraryViewModel_Factory;
import app.jalmetra.ui.model.MainViewModel;
import app.jalmetra.ui.model.MainViewModel_Factory;
import app.jalmetra.ui.screen.support.SupportViewModel;
import app.jalmetra.ui.screen.xr.ImmersiveXrActivity;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The component tree that PluviaApp_HiltComponents declares, written out by hand in the shape
 * Dagger generates (the build runs no annotation processor). Singletons are memoised here; each
 * view model, manager and service is built through its committed factory or members injector.
 */
public final class DaggerPluviaApp_HiltComponents_SingletonC {
  /**
   * Not instantiable; the graph is reached through builder(), whose Builder creates the singleton
   * component.
   */
  private DaggerPluviaApp_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns a new, empty builder. Its build() throws unless
   * applicationContextModule(...) was called first.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * The only source of the application Context for the whole graph. build() refuses to run while
     * it is still null.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // Rejects null at this call, so a null module fails where it was passed rather than later
      // inside build().
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public PluviaApp_HiltComponents.SingletonC build() {
      // Throws IllegalStateException when applicationContextModule(...) was never called. The
      // database and theme modules take no arguments, so they are created here and not through the
      // builder.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule, new DatabaseModule(), new AppThemeModule());
    }
  }

  /**
   * The root of the graph. Every child component keeps a reference to this instance to reach its
   * providers and DAO accessors, so child components built from one singleton share its cached
   * objects.
   */
  private static final class SingletonCImpl extends PluviaApp_HiltComponents.SingletonC {
    private final Context context;

    private final DatabaseModule databaseModule;

    /**
     * Every Provider field below wraps its lambda in DoubleCheck. The object is built on the first
     * get(), and the same instance is returned on every later get(), with the first creation done
     * under a lock.
     */
    private final Provider<PluviaDatabase> database;

    /**
     * Built by the theme module on first use and then shared; MainViewModel receives this
     * instance.
     */
    private final Provider<IAppTheme> appTheme;

    /**
     * Shared by every AmazonService injection.
     */
    private final Provider<NotificationHelper> notificationHelper;

    private final Provider<EpicManager> epicManager;

    private final Provider<EpicDownloadManager> epicDownloadManager;

    private final Provider<EpicOverlayManager> epicOverlayManager;

    private final Provider<GOGManifestParser> gogManifestParser;

    private final Provider<GOGApiClient> gogApiClient;

    private final Provider<GOGManager> gogManager;

    private final Provider<GOGDownloadManager> gogDownloadManager;

    private final Provider<AmazonManager> amazonManager;

    private final Provider<AmazonDownloadManager> amazonDownloadManager;

    private final Provider<Html5SaveSyncService> html5SaveSyncService;

    private final Provider<Html5DiagnosticBridge> html5DiagnosticBridge;

    /**
     * Nothing is built here; only the providers are set up, and each lambda runs on its first
     * get(). For example, the first epicOverlayManager.get() builds epicManager, which opens the
     * database through epicGameDao(). It then builds epicDownloadManager with that same
     * epicManager, and then the overlay manager. Later gets of any of the three return those
     * instances.
     */
    SingletonCImpl(ApplicationContextModule applicationContextModule, DatabaseModule databaseModule,
        AppThemeModule appThemeModule) {
      this.context = ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule);
      this.databaseModule = databaseModule;
      // The database is opened lazily with the application context. Every DAO accessor and
      // injection below goes through this provider, so all DAOs come from one database instance.
      this.database = DoubleCheck.provider(() -> databaseModule.provideDatabase(context));
      this.appTheme = DoubleCheck.provider(appThemeModule::provideAppTheme);
      this.notificationHelper = DoubleCheck.provider(() -> NotificationHelper_Factory.newInstance(context));
      // epicGameDao() is called inside the lambda, so the database is not opened until the Epic
      // manager is first requested.
      this.epicManager = DoubleCheck.provider(() -> EpicManager_Factory.newInstance(epicGameDao()));
      this.epicDownloadManager = DoubleCheck.provider(
          () -> EpicDownloadManager_Factory.newInstance(epicManager.get(), context));
      this.epicOverlayManager = DoubleCheck.provider(
          () -> EpicOverlayManager_Factory.newInstance(epicManager.get(), epicDownloadManager.get()));
      // The parser is shared: the API client and the GOG download manager both receive this same
      // instance.
      this.gogManifestParser = DoubleCheck.provider(GOGManifestParser_Factory::newInstance);
      this.gogApiClient = DoubleCheck.provider(
          () -> GOGApiClient_Factory.newInstance(context, gogManifestParser.get()));
      this.gogManager = DoubleCheck.provider(() -> GOGManager_Factory.newInstance(gogGameDao(), context));
      // On the first get(), any of the four dependencies not yet created is built, in argument
      // order; the first three are cached singletons themselves.
      this.gogDownloadManager = DoubleCheck.provider(() -> GOGDownloadManager_Factory.newInstance(
          gogApiClient.get(), gogManifestParser.get(), gogManager.get(), context));
      this.amazonManager = DoubleCheck.provider(() -> AmazonManager_Factory.newInstance(amazonGameDao(), context));
      this.amazonDownloadManager = DoubleCheck.provider(
          () -> AmazonDownloadManager_Factory.newInstance(amazonManager.get()));
      this.html5SaveSyncService = DoubleCheck.provider(() -> Html5SaveSyncService_Factory.newInstance(context));
      this.html5DiagnosticBridge = DoubleCheck.provider(() -> Html5DiagnosticBridge_Factory.newInstance(context));
    }

    /**
     * Not cached: each call asks the database module for the DAO again, passing the one cached
     * database. The same holds for the accessors below.
     */
    SteamAppDao steamAppDao() {
      return databaseModule.provideSteamAppDao(database.get());
    }

    GOGGameDao gogGameDao() {
      return databaseModule.provideGOGGameDao(database.get());
    }

    EpicGameDao epicGameDao() {
      return databaseModule.provideEpicGameDao(database.get());
    }

    /**
     * Declared by the singleton component, so code outside the graph can fetch this DAO. The other
     * accessors are package-private helpers for the child components.
     */
    @Override
    public AmazonGameDao amazonGameDao() {
      return databaseModule.provideAmazonGameDao(database.get());
    }

    LibraryPlayHistoryDao libraryPlayHistoryDao() {
      return databaseModule.provideLibraryPlayHistoryDao(database.get());
    }

    /**
     * Field-injects four DAOs into the application; Hilt_PluviaApp calls this once, from onCreate.
     */
    @Override
    public void injectPluviaApp(PluviaApp pluviaApp) {
      PluviaApp_MembersInjector.injectGogGameDao(pluviaApp, gogGameDao());
      PluviaApp_MembersInjector.injectAmazonGameDao(pluviaApp, amazonGameDao());
      // There is no accessor for the app-info DAO here, so it is requested from the database
      // module directly.
      PluviaApp_MembersInjector.injectAppInfoDao(pluviaApp, databaseModule.provideAppInfoDao(database.get()));
      PluviaApp_MembersInjector.injectEpicGameDao(pluviaApp, epicGameDao());
    }

    @Override
    public app.jalmetra.db.dao.ModDao modDao() {
      // Declared by the singleton component; uncached, like the other DAOs.
      return databaseModule.provideModDao(database.get());
    }

    @Override
    public Html5SaveSyncService html5SaveSyncService() {
      // Returns the cached save-sync service, the same instance that WebViewScreenViewModel
      // receives.
      return html5SaveSyncService.get();
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returns an empty set on every call, so no value is contributed for this setting.
      return Collections.emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // A new builder per call; each retained component built from it shares this singleton.
      return new ActivityRetainedCBuilder(this);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // A new builder per call; each service component built from it shares this singleton.
      return new ServiceCBuilder(this);
    }
  }

  private static final class ActivityRetainedCBuilder implements PluviaApp_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonC;

    private SavedStateHandleHolder savedStateHandleHolder;

    ActivityRetainedCBuilder(SingletonCImpl singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
      // The holder is null-checked here. build() then requires that it was set, but the retained
      // component receives only the singleton.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonC);
    }
  }

  private static final class ActivityRetainedCImpl extends PluviaApp_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonC;

    /**
     * Created on first use and cached per retained component instance.
     */
    private final Provider<ActivityRetainedLifecycle> lifecycle = DoubleCheck.provider(
        ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory::provideActivityRetainedLifecycle);

    ActivityRetainedCImpl(SingletonCImpl singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each activity component gets the singleton; the retained component is passed to the
      // builder, but the built component keeps only the singleton.
      return new ActivityCBuilder(singletonC, this);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return lifecycle.get();
    }
  }

  private static final class ActivityCBuilder implements PluviaApp_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonC;

    private final ActivityRetainedCImpl activityRetainedC;

    private Activity activity;

    ActivityCBuilder(SingletonCImpl singletonC, ActivityRetainedCImpl activityRetainedC) {
      this.singletonC = singletonC;
      this.activityRetainedC = activityRetainedC;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Null-checked here and required by build(); the built component does not keep it.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonC);
    }
  }

  /**
   * Its injection methods leave the activities' fields untouched. Its role is to hand out view
   * model, fragment and view builders over the singleton.
   */
  private static final class ActivityCImpl extends PluviaApp_HiltComponents.ActivityC {
    private final SingletonCImpl singletonC;

    ActivityCImpl(SingletonCImpl singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    @Override
    public void injectImmersiveXrActivity(ImmersiveXrActivity immersiveXrActivity) {
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Pairs the view model key set with a new view model builder. Hilt's default factory uses
      // the keys to recognise which requested classes it must build through a view model
      // component.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
          getViewModelKeys(), new ViewModelCBuilder(singletonC));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Rebuilt on each call from VIEW_MODELS, and every value is true. Adding a view model means
      // adding its class there and a provider in getHiltViewModelMap.
      Map<Class<?>, Boolean> keys = new HashMap<>();
      for (Class<?> viewModel : ViewModelCImpl.VIEW_MODELS) {
        keys.put(viewModel, true);
      }
      return keys;
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonC);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonC);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // View components carry no bindings, so the builder needs no reference to the graph.
      return new ViewCBuilder();
    }
  }

  /**
   * Both the saved state handle and the lifecycle must be set before build(). Only the handle
   * reaches the component, where MainViewModel receives it.
   */
  private static final class ViewModelCBuilder implements PluviaApp_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonC;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    ViewModelCBuilder(SingletonCImpl singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonC, savedStateHandle);
    }
  }

  private static final class ViewModelCImpl extends PluviaApp_HiltComponents.ViewModelC {
    /**
     * Kept in step with the keys of getHiltViewModelMap, since getViewModelKeys reads this array
     * to build the key set. Both currently hold the same six classes.
     */
    static final Class<?>[] VIEW_MODELS = {
        DownloadsViewModel.class, GogRecommendationsViewModel.class, LibraryViewModel.class,
        MainViewModel.class, SupportViewModel.class, WebViewScreenViewModel.class,
    };

    private final SingletonCImpl singletonC;

    private final SavedStateHandle savedStateHandle;

    ViewModelCImpl(SingletonCImpl singletonC, SavedStateHandle savedStateHandle) {
      this.singletonC = singletonC;
      this.savedStateHandle = savedStateHandle;
    }

    /**
     * The map is rebuilt on each call, and each provider makes a new view model on every get().
     * The theme and services passed in are the cached singletons, while DAOs are fetched anew
     * through the accessors. For example, two MainViewModels from separate view model components
     * get different saved state handles but the same appTheme instance.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      SingletonCImpl s = singletonC;
      Map<Class<?>, javax.inject.Provider<ViewModel>> map = new HashMap<>();
      map.put(DownloadsViewModel.class, () -> DownloadsViewModel_Factory.newInstance(
          s.context, s.steamAppDao(), s.epicGameDao(), s.gogGameDao(), s.amazonGameDao()));
      map.put(GogRecommendationsViewModel.class, () -> GogRecommendationsViewModel_Factory.newInstance(
          s.libraryPlayHistoryDao(), s.gogGameDao(), s.epicGameDao(), s.amazonGameDao(), s.context));
      map.put(LibraryViewModel.class, () -> LibraryViewModel_Factory.newInstance(
          s.libraryPlayHistoryDao(), s.steamAppDao(), s.gogGameDao(), s.epicGameDao(), s.amazonGameDao(), s.context));
      map.put(MainViewModel.class, () -> MainViewModel_Factory.newInstance(
          s.context, savedStateHandle, s.appTheme.get(), s.libraryPlayHistoryDao()));
      // SupportViewModel takes no dependencies, so its constructor serves as the provider.
      map.put(SupportViewModel.class, SupportViewModel::new);
      // Both HTML5 services are the cached singletons, so every WebViewScreenViewModel shares
      // them.
      map.put(WebViewScreenViewModel.class, () -> WebViewScreenViewModel_Factory.newInstance(
          s.context, s.html5SaveSyncService.get(), s.html5DiagnosticBridge.get()));
      return map;
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Empty: no view model is registered for assisted creation.
      return Collections.emptyMap();
    }
  }

  private static final class FragmentCBuilder implements PluviaApp_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonC;

    FragmentCBuilder(SingletonCImpl singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      // The fragment is only null-checked. It is not stored, and build() succeeds even if this was
      // never called.
      Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.FragmentC build() {
      return new FragmentCImpl(singletonC);
    }
  }

  private static final class FragmentCImpl extends PluviaApp_HiltComponents.FragmentC {
    private final SingletonCImpl singletonC;

    FragmentCImpl(SingletonCImpl singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates to a newly created activity component over the same singleton, so fragments get
      // the same view model keys and providers as activities.
      return new ActivityCImpl(singletonC).getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder();
    }
  }

  private static final class ViewCBuilder implements PluviaApp_HiltComponents.ViewC.Builder {
    @Override
    public ViewCBuilder view(View view) {
      // The view is null-checked and dropped.
      Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ViewC build() {
      // An empty anonymous component: there is nothing to inject into views.
      return new PluviaApp_HiltComponents.ViewC() {
      };
    }
  }

  private static final class ViewWithFragmentCBuilder implements PluviaApp_HiltComponents.ViewWithFragmentC.Builder {
    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // As with ViewCBuilder, the view is null-checked and dropped, and build() returns an empty
      // component.
      Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ViewWithFragmentC build() {
      return new PluviaApp_HiltComponents.ViewWithFragmentC() {
      };
    }
  }

  private static final class ServiceCBuilder implements PluviaApp_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonC;

    ServiceCBuilder(SingletonCImpl singletonC) {
      this.singletonC = singletonC;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // The service is only null-checked and not stored. build() does not require it.
      Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public PluviaApp_HiltComponents.ServiceC build() {
      return new ServiceCImpl(singletonC);
    }
  }

  /**
   * Field injection for the four store services. Each method reads the singleton's providers and
   * database module directly.
   */
  private static final class ServiceCImpl extends PluviaApp_HiltComponents.ServiceC {
    private final SingletonCImpl s;

    ServiceCImpl(SingletonCImpl singletonC) {
      this.s = singletonC;
    }

    @Override
    public void injectSteamService(SteamService steamService) {
      // The database is fetched once and passed both to the service and to each DAO factory below,
      // so all of them use one instance.
      PluviaDatabase db = s.database.get();
      DatabaseModule m = s.databaseModule;
      SteamService_MembersInjector.injectDb(steamService, db);
      SteamService_MembersInjector.injectLicenseDao(steamService, m.provideSteamLicenseDao(db));
      SteamService_MembersInjector.injectAppDao(steamService, s.steamAppDao());
      SteamService_MembersInjector.injectChangeNumbersDao(steamService, m.provideChangeNumbersDao(db));
      SteamService_MembersInjector.injectAppInfoDao(steamService, m.provideAppInfoDao(db));
      SteamService_MembersInjector.injectFileChangeListsDao(steamService, m.provideFileChangeListsDao(db));
      SteamService_MembersInjector.injectSteamFileHashCacheDao(steamService, m.provideSteamFileHashCacheDao(db));
      SteamService_MembersInjector.injectCachedLicenseDao(steamService, m.provideCachedLicenseDao(db));
      SteamService_MembersInjector.injectEncryptedAppTicketDao(steamService, m.provideEncryptedAppTicketDao(db));
      SteamService_MembersInjector.injectDownloadingAppInfoDao(steamService, m.provideDownloadingAppInfoDao(db));
      // This DAO comes from the module's static factory instead of a module method, but it
      // receives the same module and database.
      SteamService_MembersInjector.injectSteamUnlockedBranchDao(steamService,
          DatabaseModule_ProvideSteamUnlockedBranchDaoFactory.provideSteamUnlockedBranchDao(m, db));
    }

    @Override
    public void injectAmazonService(AmazonService amazonService) {
      // Each Amazon service receives the cached helper and managers, the same objects other
      // components get from these providers.
      AmazonService_MembersInjector.injectNotificationHelper(amazonService, s.notificationHelper.get());
      AmazonService_MembersInjector.injectAmazonManager(amazonService, s.amazonManager.get());
      AmazonService_MembersInjector.injectAmazonDownloadManager(amazonService, s.amazonDownloadManager.get());
    }

    @Override
    public void injectEpicService(EpicService epicService) {
      EpicService_MembersInjector.injectEpicManager(epicService, s.epicManager.get());
      EpicService_MembersInjector.injectEpicDownloadManager(epicService, s.epicDownloadManager.get());
      // The overlay manager injected here wraps the same epicManager and epicDownloadManager
      // injected just above.
      EpicService_MembersInjector.injectEpicOverlayManager(epicService, s.epicOverlayManager.get());
    }

    @Override
    public void injectGOGService(GOGService gOGService) {
      // The GOG download manager carries the same gogManager injected on the line above.
      GOGService_MembersInjector.injectGogManager(gOGService, s.gogManager.get());
      GOGService_MembersInjector.injectGogDownloadManager(gOGService, s.gogDownloadManager.get());
    }
  }
}
