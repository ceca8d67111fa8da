package se.krka.kahlua.stdlib;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;

/** Stand-in for the host's table library: the part behind ipairs. */
public final class TableLib {
    private TableLib(){}

    // (t, i) -> i+1, t[i+1] until that is nil. kjit runs it inline when it finds this very object.
    private static final JavaFunction ipairs_iterator = (f, n) -> {
        Double i=(Double) f.arg(1)+1; Object v=((KahluaTable) f.arg(0)).rawget(i);
        if (v==null) return 0;
        f.push(i); f.push(v); return 2;
    };

    static final JavaFunction ipairs = (f, n) -> {
        f.push(ipairs_iterator); f.push(BaseLib.table(f.arg(0),"ipairs")); f.push(0.0); return 3;
    };
}
