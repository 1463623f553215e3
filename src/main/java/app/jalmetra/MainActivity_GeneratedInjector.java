package app.jalmetra;

/** Lets the activity component inject MainActivity. */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
