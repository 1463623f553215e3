package app.jalmetra.ui.screen.xr;

/** Lets the activity component inject ImmersiveXrActivity. */
public interface ImmersiveXrActivity_GeneratedInjector {
  void injectImmersiveXrActivity(ImmersiveXrActivity immersiveXrActivity);
}
