/*
 * Declares the dependency-injection component tree as nested abstract classes, along with the
 * modules that link them. SingletonC is the root @Component. Its builder modules attach
 * ActivityRetainedC and ServiceC; ActivityRetainedC attaches ActivityC and ViewModelC; ActivityC
 * attaches FragmentC and ViewC; FragmentC attaches ViewWithFragmentC. Each link is a module that
 * names a subcomponent and binds its Builder to the matching Hilt builder interface, which the
 * parent exposes through an entry point so that Hilt's component managers can build children on
 * demand. Interfaces listed on a component make Dagger implement their injection and accessor
 * methods against that component's bindings.
 */
package app.jalmetra;

import app.jalmetra.di.AppThemeModule;
import app.jalmetra.di.DatabaseModule;
import app.jalmetra.html5.host.WebViewScreenViewModel_HiltModules;
import app.jalmetra.html5.savesync.CloudSource;
import app.jalmetra.mods.NexusModManager;
import app.jalmetra.service.SteamService_GeneratedInjector;
import app.jalmetra.service.amazon.AmazonService;
import app.jalmetra.service.amazon.AmazonService_GeneratedInjector;
import app.jalmetra.service.epic.EpicService_GeneratedInjector;
import app.jalmetra.service.gog.GOGService_GeneratedInjector;
import app.jalmetra.sync.FrontendSyncManager;
import app.jalmetra.ui.model.DownloadsViewModel_HiltModules;
import app.jalmetra.ui.model.GogRecommendationsViewModel_HiltModules;
import app.jalmetra.ui.model.LibraryViewModel_HiltModules;
import app.jalmetra.ui.model.MainViewModel_HiltModules;
import app.jalmetra.ui.screen.support.SupportViewModel_HiltModules;
import app.jalmetra.ui.screen.xr.ImmersiveXrActivity_GeneratedInjector;
import app.jalmetra.utils.ContainerStorageManager;
import app.jalmetra.utils.ContainerUtils;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class PluviaApp_HiltComponents {
  /**
   * The class only serves as a namespace for the nested types, so it cannot be instantiated.
   */
  private PluviaApp_HiltComponents() {}

  /**
   * Component for Android services. Implementing the four store service injector interfaces lets
   * those services receive their fields from here. It installs no modules of its own, so it sees
   * only bindings from SingletonC, which reaches it through ServiceCBuilderModule.
   */
  @Subcomponent
  public abstract static class ServiceC implements SteamService_GeneratedInjector,
      AmazonService_GeneratedInjector,
      EpicService_GeneratedInjector,
      GOGService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Dagger implements this builder. SingletonC hands it out through
     * ServiceComponentManager.ServiceComponentBuilderEntryPoint, using the binding in
     * ServiceCBuilderModule.
     */
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Leaf of the tree for views created inside a fragment. It installs no modules and has no
   * children, so it sees only bindings from FragmentC and its ancestors.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Listing the subcomponent here makes its Builder injectable in whichever component installs
   * this module, which here is FragmentC.
   */
  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Exposes the builder under Hilt's interface type, which is the type that FragmentC's
     * ViewWithFragmentComponentBuilderEntryPoint returns.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder impl);
  }

  /**
   * Fragment-level component. It installs the link to ViewWithFragmentC, and its
   * FragmentEntryPoint supplies fragments with the default view model factories.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Installed on ActivityC, so fragment components are always created as children of an activity
   * component.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    /**
     * The concrete Builder is bound to the type that FragmentComponentManager asks ActivityC for.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder impl);
  }

  /**
   * Component for views attached directly to an activity, as opposed to ViewWithFragmentC. It
   * installs no modules.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  @Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder impl);
  }

  /**
   * Component that creates view models. Each BindsModule contributes one view model's binding, and
   * HiltViewModelFactory reads them through ViewModelFactoriesEntryPoint. Each of the six view
   * models listed here also has its KeyModule listed on ActivityRetainedC. Adding a view model
   * means listing it in both places, since the keys and the bindings live in different components.
   */
  @Subcomponent(
      modules = {
          DownloadsViewModel_HiltModules.BindsModule.class,
          GogRecommendationsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LibraryViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          SupportViewModel_HiltModules.BindsModule.class,
          WebViewScreenViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installed on ActivityRetainedC, so each ViewModelC is built under the retained component
   * rather than under ActivityC.
   */
  @Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder impl);
  }

  /**
   * Activity-level component. It implements the injectors for MainActivity and
   * ImmersiveXrActivity, plus the entry points Hilt uses to get the activity's view model
   * factories and the fragment and view component builders, which its two builder modules supply.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ImmersiveXrActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed on ActivityRetainedC, which makes each ActivityC a child of the retained component
   * rather than of SingletonC.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder impl);
  }

  /**
   * Component that survives activity recreation. It holds the view model keys, the
   * SavedStateHandle module and the retained lifecycle binding, and it is the parent of both
   * ActivityC and ViewModelC.
   */
  @Subcomponent(
      modules = {
          DownloadsViewModel_HiltModules.KeyModule.class,
          GogRecommendationsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          LibraryViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          SupportViewModel_HiltModules.KeyModule.class,
          WebViewScreenViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Installed on SingletonC, where the listed ActivityRetainedComponentBuilderEntryPoint reaches
   * this binding.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder impl);
  }

  @Component(
      modules = {
          AppThemeModule.class,
          ApplicationContextModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements PluviaApp_GeneratedInjector,
      CloudSource.StoreManagerEntryPoint,
      NexusModManager.ModDaoEntryPoint,
      AmazonService.AmazonDaoEntryPoint,
      FrontendSyncManager.FrontendSyncEntryPoint,
      ContainerStorageManager.StorageManagerDaoEntryPoint,
      ContainerUtils.Html5SaveSyncEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Declared after SingletonC yet referenced by it. Java allows the forward reference, so
   * declaration order in this file does not matter.
   */
  @Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder impl);
  }
}
