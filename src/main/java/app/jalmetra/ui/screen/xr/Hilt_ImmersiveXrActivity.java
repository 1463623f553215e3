package app.jalmetra.ui.screen.xr;

import app.jalmetra.HiltComponentActivity;

/** Base of ImmersiveXrActivity, in the shape Hilt generates: it injects ImmersiveXrActivity. */
public abstract class Hilt_ImmersiveXrActivity extends HiltComponentActivity {
  private boolean injected = false;

  @Override
  protected void inject() {
    if (!injected) {
      injected = true;
      ((ImmersiveXrActivity_GeneratedInjector) generatedComponent()).injectImmersiveXrActivity((ImmersiveXrActivity) this);
    }
  }
}
