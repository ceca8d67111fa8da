package se.krka.kahlua.j2se;

import java.util.LinkedHashMap;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Stand-in for the host's Kahlua table. Its iterator must stay the first anonymous class here
 * (KahluaTableImpl$1): kjit recognises pairs() iterators by that class.
 */
public final class KahluaTableImpl implements KahluaTable {
    private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
    private KahluaTable metatable;

    // -0.0 and 0.0 are one key in Lua, but two to Double.equals.
    private static Object key(Object k){ return k instanceof Double d && d==0 ? (Double) 0.0 : k; }

    public Object rawget(Object k){ return k==null ? null : map.get(key(k)); }

    public void rawset(Object k, Object v){
        if (k==null) throw new RuntimeException("table index is nil");
        if (k instanceof Double d && d.isNaN()) throw new RuntimeException("table index is NaN");
        if (v==null) map.remove(key(k)); else map.put(key(k), v);
    }

    /** Any border will do, as in Lua: doubles past the last non-nil index, then halves back. */
    public int len(){
        int i=0, j=1;
        while (rawget((double) j)!=null){ i=j; j*=2; }
        while (j-i>1){ int m=(i+j)>>>1; if (rawget((double) m)==null) j=m; else i=m; }
        return i;
    }

    public KahluaTable getMetatable(){ return metatable; }
    public void setMetatable(KahluaTable mt){ metatable=mt; }

    /** Walks the keys present now; a key cleared meanwhile is skipped. */
    public KahluaTableIterator iterator(){
        Object[] keys=map.keySet().toArray();
        return new KahluaTableIterator(){
            int i=-1; Object k, v;
            public boolean advance(){
                while (++i<keys.length){ k=keys[i]; v=map.get(k); if (v!=null) return true; }
                k=v=null; return false;
            }
            public Object getKey(){ return k; }
            public Object getValue(){ return v; }
            public int call(LuaCallFrame f, int nArgs){
                if (!advance()) return 0;
                f.push(k); f.push(v); return 2;
            }
        };
    }

    @Override public String toString(){ return "table: 0x"+Integer.toHexString(System.identityHashCode(this)); }
}
