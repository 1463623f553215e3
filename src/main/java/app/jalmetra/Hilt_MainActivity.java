package app.jalmetra;

/** Base of MainActivity, in the shape Hilt generates: it injects MainActivity. */
public abstract class Hilt_MainActivity extends HiltComponentActivity {
  private boolean injected = false;

  @Override
  protected void inject() {
    if (!injected) {
      injected = true;
      ((MainActivity_GeneratedInjector) generatedComponent()).injectMainActivity((MainActivity) this);
    }
  }
}
