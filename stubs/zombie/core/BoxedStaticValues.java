package zombie.core;

/** Stand-in for the game's boxed number helper. */
public final class BoxedStaticValues {
    public static Double toDouble(double d){ return d; }
}
