package melrorix.chanburauza.utilities;

import b.w;

/**
 * Общее хранилище (синглтон).
 */
public class SharedStore {
  /**
   * Created eagerly at class load; every caller gets this one instance and its single store.
   */
  private static SharedStore INSTANCE = new SharedStore();

  private w store = new w();

  private SharedStore() {}

  public static SharedStore getInstance() {
    return SharedStore.INSTANCE;
  }

  public w getStore() {
    return this.store;
  }
}
