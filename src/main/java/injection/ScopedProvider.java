package injection;

/**
 * A {@link javax.inject.Provider} whose instance is scoped.
 *
 * @param <T> the type of instance returned by this provider
 */
public interface ScopedProvider<T> extends javax.inject.Provider<T> {}
