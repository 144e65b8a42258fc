package provider;

import android.content.Context;
import injection.b_2;
import injection.d_2;
import y1.a_2;

public final class ContextStringFactory implements b_2<String> {
  private final a_2<Context> contextProvider;

  public ContextStringFactory(a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String a() {
    // The Context is fetched from the provider on every call, then turned into the string.
    return provideContextString(contextProvider.a());
  }

  public static ContextStringFactory create(a_2<Context> contextProvider) {
    return new ContextStringFactory(contextProvider);
  }

  public static String provideContextString(Context context) {
    return d_2.c(ContextModule.provideContext(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
