package se.krka.kahlua.vm;

/** Stand-in for the host's Kahlua Platform. */
public interface Platform {
    double pow(double a, double b);
    KahluaTable newTable();
}
