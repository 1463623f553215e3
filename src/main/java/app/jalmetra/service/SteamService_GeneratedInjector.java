package app.jalmetra.service;

/** Lets the service component set SteamService's injected fields. */
public interface SteamService_GeneratedInjector {
  void injectSteamService(SteamService steamService);
}
