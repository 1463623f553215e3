package app.jalmetra.service.gog;

/** Lets the service component set GOGService's injected fields. */
public interface GOGService_GeneratedInjector {
  void injectGOGService(GOGService gOGService);
}
