package app.jalmetra.service.amazon;

/** Lets the service component set AmazonService's injected fields. */
public interface AmazonService_GeneratedInjector {
  void injectAmazonService(AmazonService amazonService);
}
