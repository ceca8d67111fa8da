package se.krka.kahlua.vm;

/**
 * Stand-in for the host's Kahlua table iterator. It is also the function that pairs() returns, so
 * a generic for can call it.
 */
public interface KahluaTableIterator extends JavaFunction {
    boolean advance();
    Object getKey();
    Object getValue();
}
