package se.krka.kahlua.vm;

/** Stand-in for the host's Kahlua table interface. */
public interface KahluaTable {
    Object rawget(Object key);
    void rawset(Object key, Object value);
    /** A border: t[n] is non-nil and t[n+1] is nil, or 0. */
    int len();
    KahluaTable getMetatable();
    void setMetatable(KahluaTable mt);
    KahluaTableIterator iterator();
}
