package zombie.core;

/** Stand-in for the game's Core: only its debug switch, which keeps kjit off while set. */
public final class Core {
    public static boolean debug;
}
