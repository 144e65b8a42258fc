/*
 * Checks that DoubleCheck.of calls the wrapped supplier once and keeps returning its first result.
 */
package injection;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class DoubleCheckTest {
    @Test public void deliversOneInstance() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> once = DoubleCheck.of(() -> { calls.incrementAndGet(); return new Object(); });
        assertSame(once.get(), once.get());
        assertEquals(1, calls.get());
        // Wrapping it again must return the same provider, not a new layer.
        assertSame(once, DoubleCheck.of(once));
    }
}
