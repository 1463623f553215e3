package app.jalmetra.service.epic;

/** Lets the service component set EpicService's injected fields. */
public interface EpicService_GeneratedInjector {
  void injectEpicService(EpicService epicService);
}
