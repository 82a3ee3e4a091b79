/*
 * An eagerly created singleton that gives every caller the same OkHttpClient, so all requests
 * share its connection pool and threads.
 */
package melrorix.chanburauza.utilities;

import okhttp3.OkHttpClient;

/**
 * Общее хранилище (синглтон).
 */
public class SharedStore {
  private static SharedStore INSTANCE = new SharedStore();

  private OkHttpClient store = new OkHttpClient();

  private SharedStore() {}

  public static SharedStore getInstance() {
    return SharedStore.INSTANCE;
  }

  public OkHttpClient getStore() {
    return this.store;
  }
}
