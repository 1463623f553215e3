/*
 * Supplies GOGManifestParser objects through one shared factory, since the parser's constructor
 * takes no dependencies.
 */
package app.jalmetra.service.gog.api;

import dagger.internal.Factory;

public final class GOGManifestParser_Factory implements Factory<GOGManifestParser> {
  @Override
  public GOGManifestParser get() {
    return newInstance();
  }

  public static GOGManifestParser_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GOGManifestParser newInstance() {
    return new GOGManifestParser();
  }

  /**
   * Holds the shared factory, created once when create() first touches this class.
   */
  private static final class InstanceHolder {
    static final GOGManifestParser_Factory INSTANCE = new GOGManifestParser_Factory();
  }
}
