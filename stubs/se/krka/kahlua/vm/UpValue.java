package se.krka.kahlua.vm;

/**
 * Stand-in for the host's Kahlua UpValue. Open, it names a stack slot by (coroutine, index), so a
 * grown stack array is still seen; closed (coroutine null), it holds its own value.
 */
public final class UpValue {
    Coroutine coroutine;
    final int index;
    private Object value;

    public UpValue(Coroutine coroutine, int index){ this.coroutine=coroutine; this.index=index; }

    public Object getValue(){ return coroutine==null ? value : coroutine.objectStack[index]; }
    public void setValue(Object v){ if (coroutine==null) value=v; else coroutine.objectStack[index]=v; }

    void close(){ value=coroutine.objectStack[index]; coroutine=null; }
}
