package app.exception;

import l5.f_2;

/**
 * Attaches an exception to a cause via {@link Throwable#addSuppressed(Throwable)}.
 */
public class SuppressingThrowableStrategy extends g5.a_2 {

    /**
     * Both arguments are checked first, so a missing value fails before anything is attached to
     * the cause.
     */
    @Override
    public void a(Throwable cause, Throwable exception) {
        f_2.e(cause, "cause");
        f_2.e(exception, "exception");
        cause.addSuppressed(exception);
    }
}
