package se.krka.kahlua.stdlib;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.KahluaUtil;
import se.krka.kahlua.vm.LuaCallFrame;

/**
 * Stand-in for the host's base library: Lua's raw equality and the base functions that the example
 * and the tests call.
 */
public final class BaseLib {
    private BaseLib(){}

    /** Raw equality: same object, equal numbers (NaN unequal) or equal strings and booleans. */
    public static boolean luaEquals(Object a, Object b){
        if (a==b) return true;
        if (a instanceof Double x && b instanceof Double y) return x.doubleValue()==y.doubleValue();
        return a!=null && !(a instanceof Double) && a.equals(b);
    }

    static KahluaTable table(Object o, String fn){
        if (o instanceof KahluaTable t) return t;
        throw new RuntimeException("bad argument #1 to '"+fn+"' (table expected, got "+KahluaThread.type(o)+")");
    }

    public static String tostring(KahluaThread th, Object o){
        if (o==null) return "nil";
        if (o instanceof Double d) return KahluaUtil.numberToString(d);
        Object h=th.getMetaOp(o,"__tostring");
        if (h!=null) return String.valueOf(th.call1(h,o));
        if (o instanceof JavaFunction) return "function: 0x"+Integer.toHexString(System.identityHashCode(o));
        return o.toString();
    }

    private static void reg(KahluaTable env, String name, JavaFunction f){ env.rawset(name,f); }

    /**
     * Registers only a handful of Lua's base functions in this stub. The library's register also
     * installs others, such as pcall, tonumber and getmetatable.
     */
    public static void register(KahluaTable env){
        reg(env,"print",(f,n) -> {
            StringBuilder sb=new StringBuilder();
            for (int i=0;i<n;i++) sb.append(i>0 ? "\t" : "").append(tostring(f.coroutine.thread,f.get(i)));
            System.out.println(sb);
            return 0;
        });
        reg(env,"tostring",(f,n) -> { f.push(tostring(f.coroutine.thread,f.arg(0))); return 1; });
        reg(env,"type",(f,n) -> { f.push(KahluaThread.type(f.arg(0))); return 1; });
        reg(env,"pairs",(f,n) -> { KahluaTable t=table(f.arg(0),"pairs"); f.push(t.iterator()); f.push(t); f.push(null); return 3; });
        reg(env,"ipairs",TableLib.ipairs);
        reg(env,"setmetatable",(f,n) -> {
            KahluaTable t=table(f.arg(0),"setmetatable");
            t.setMetatable((KahluaTable) f.arg(1)); f.push(t); return 1;
        });
        reg(env,"error",(f,n) -> { throw new RuntimeException(tostring(f.coroutine.thread,f.arg(0))); });
        reg(env,"select",(f,n) -> {
            Object k=f.arg(0);
            if ("#".equals(k)){ f.push((double) (n-1)); return 1; }
            int from=(int) KahluaUtil.fromDouble(k);
            if (from<1) throw new RuntimeException("bad argument #1 to 'select' (index out of range)");
            for (int i=from;i<n;i++) f.push(f.get(i));
            return Math.max(0,n-from);
        });
        reg(env,"unpack",(f,n) -> {
            KahluaTable t=table(f.arg(0),"unpack");
            int i = f.arg(1)==null ? 1 : (int) KahluaUtil.fromDouble(f.arg(1)),
                j = f.arg(2)==null ? t.len() : (int) KahluaUtil.fromDouble(f.arg(2));
            for (int k=i;k<=j;k++) f.push(t.rawget((double) k));
            return Math.max(0,j-i+1);
        });
    }
}
