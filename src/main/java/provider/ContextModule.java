package provider;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

@Module
public final class ContextModule {
  /** The name of the app's package, taken from the context. */
  @Provides
  static String providePackageName(Context context) {
    return context.getPackageName();
  }
}
