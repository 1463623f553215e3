package app.jalmetra;

/** Lets the app component set PluviaApp's injected fields. */
public interface PluviaApp_GeneratedInjector {
  void injectPluviaApp(PluviaApp pluviaApp);
}
