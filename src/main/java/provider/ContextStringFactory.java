/*
 * Supplies the package name string for dependency injection: get pulls a Context from the held
 * provider and hands it to providePackageName, which delegates to ContextModule and rejects a null
 * result.
 */
package provider;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextStringFactory implements Factory<String> {
  private final Provider<Context> contextProvider;

  public ContextStringFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    // The Context is fetched from the provider on every call, then asked for its package name.
    return providePackageName(contextProvider.get());
  }

  public static ContextStringFactory create(Provider<Context> contextProvider) {
    return new ContextStringFactory(contextProvider);
  }

  public static String providePackageName(Context context) {
    // checkNotNull throws a NullPointerException carrying this message when the module returns
    // null.
    return Preconditions.checkNotNull(ContextModule.providePackageName(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
