package injection;

/**
 * A {@link y1.a_2} whose instance is scoped.
 *
 * @param <T> the type of instance returned by this provider
 */
public interface ScopedProvider<T> extends y1.a_2<T> {}
