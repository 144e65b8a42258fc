package provider;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

@Module
public final class ContextModule {
  /** The name of the app's package, the string that the context stands for. */
  @Provides
  static String provideContext(Context context) {
    return context.getPackageName();
  }
}
