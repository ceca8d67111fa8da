package zombie.core.logger;

/** Stand-in for the game's exception logger: writes to stderr. */
public final class ExceptionLogger {
    public static void logException(Throwable e){ System.err.println("ERROR: "+e); }
}
