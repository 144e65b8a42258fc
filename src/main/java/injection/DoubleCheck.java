package injection;

/**
 * A {@link javax.inject.Provider} wrapper that calls its delegate once and then keeps returning the same
 * {@code T} instance, using double-checked locking.
 *
 * <p>{@code DoubleCheck} is thread-safe, but does not prevent recursive {@link javax.inject.Provider} calls
 * within the {@link #get()} method, as doing so would cause a deadlock for cyclic dependencies.
 *
 * @param <T> the type of object being provided.
 */
public final class DoubleCheck<T> implements javax.inject.Provider<T> {
  /**
   * Sentinel for "not yet computed"; a delegate result of null is therefore stored and returned
   * like any other value, and the delegate is not called again.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile javax.inject.Provider<T> delegate;
  private volatile Object instance = UNINITIALIZED;

  private DoubleCheck(javax.inject.Provider<T> delegate) {
    this.delegate = delegate;
  }

  /**
   * Wraps the given delegate provider so that its result is memoized. A provider that already is a
   * {@code DoubleCheck} is returned as is.
   */
  public static <P extends javax.inject.Provider<T>, T> javax.inject.Provider<T> of(P delegate) {
    dagger.internal.Preconditions.checkNotNull(delegate);
    if (delegate instanceof DoubleCheck) {
      /* Already memoized; don't wrap the provider twice. */
      @SuppressWarnings("unchecked")
      javax.inject.Provider<T> result = (javax.inject.Provider<T>) delegate;
      return result;
    }
    return new DoubleCheck<>(delegate);
  }

  /**
   * Returns the new instance, unless an instance was already stored that differs from it.
   *
   * @param previousInstance the previous instance of the {@link DoubleCheck}'s delegate
   * @param newInstance the new instance of the delegate
   * @throws IllegalStateException if the delegate was invoked recursively and returned a
   *     different result
   */
  public static Object checkRecursiveResult(Object previousInstance, Object newInstance) {
    boolean isInitialized = previousInstance != UNINITIALIZED;
    if (isInitialized && previousInstance != newInstance) {
      // The delegate was invoked recursively during initialization and returned another result.
      throw new IllegalStateException("Scoped provider was invoked recursively returning "
              + "different results: " + previousInstance + " & " + newInstance + ". This is likely "
              + "due to a circular dependency.");
    }
    return newInstance;
  }

  @SuppressWarnings("unchecked")
  @Override public T get() {
    // Read the volatile field once into a local, so the initialized fast path costs a single
    // volatile read and takes no lock.
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        // Re-check under the lock, because another thread may have stored the instance between the
        // unlocked read and acquiring the lock.
        result = instance;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          // Re-read after the delegate returns: the lock is reentrant, so a recursive get() on this
          // thread may already have stored a value, which checkRecursiveResult compares.
          Object currentInstance = instance;
          instance = checkRecursiveResult(currentInstance, result);
          /* Null out the reference to the provider. We are never going to need it again, so we
           * can make it eligible for GC. */
          delegate = null;
        }
      }
    }
    return (T) result;
  }
}
