/*
 * Supplies the Kotlin platform hook for attaching suppressed exceptions: it rejects null
 * arguments, then delegates to the JVM's Throwable.addSuppressed.
 */
package app.exception;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

/**
 * Attaches an exception to a cause via {@link Throwable#addSuppressed(Throwable)}.
 */
public class SuppressingThrowableStrategy extends PlatformImplementations {

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        cause.addSuppressed(exception);
    }
}
