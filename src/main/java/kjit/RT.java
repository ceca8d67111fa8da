/*
 * Runtime helpers that JIT-compiled Lua code calls for Kahlua operations. Arithmetic, comparison,
 * concat and length take a fast path when operands are plain numbers or strings. Other operands,
 * non-Java callees and bad for-loop values are run through a small interpreter stub built from the
 * original instruction. Calls go straight to Java functions or compiled closures, or else through
 * the coroutine's object stack. Results come back in a `Res` buffer. Shared static fields
 * (`logged`, `traced`, `escaped`) track which throwable has already been logged or stack-stamped,
 * so that nested calls report each error once.
 */
package kjit;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.stdlib.CoroutineLib;
import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.KahluaUtil;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;
import se.krka.kahlua.vm.UpValue;

import zombie.core.BoxedStaticValues;
import zombie.core.logger.ExceptionLogger;

/**
 * Reflectively-bound Kahlua helpers used by compiled Lua code.
 */
public final class RT {

    /**
     * Handles to private `KahluaThread` methods: the Java-function call, the comparison-metamethod
     * lookup and the interpreter main loop.
     */
    static final MethodHandle CALL_JAVA, COMP_META, MAINLOOP;

    /**
     * Looks up a declared `KahluaThread` method by exact parameter types and opens it for
     * reflection, so `unreflect` can bind a private member.
     */
    private static Method acc(String name, Class<?>... params) throws Exception {
        Method m = KahluaThread.class.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    static {
        // Any lookup failure becomes an `ExceptionInInitializerError`, so `RT` fails to load
        // rather than running with null handles.
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            CALL_JAVA = l.unreflect(acc("callJava", JavaFunction.class, int.class, int.class, int.class));
            COMP_META = l.unreflect(acc("getCompMetaOp", Object.class, Object.class, String.class));
            MAINLOOP  = l.unreflect(acc("luaMainloop"));
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Rethrows any throwable, checked ones included, without wrapping; the cast is erased. The
     * `RuntimeException` return type lets callers write `throw sneaky(t)` so the compiler sees the
     * branch end.
     */
    @SuppressWarnings("unchecked")
    static <E extends Throwable> RuntimeException sneaky(Throwable t) throws E { throw (E) t; }

    // KahluaTableImpl's anonymous iterator class (private); matched by class identity.
    static final Class<?> IMPL_ITER;
    static {
        // Stays null if the class is absent. `f.getClass() == IMPL_ITER` can then never hold,
        // because `tfor` checks `f != null` first, so that fast path is simply skipped.
        Class<?> c = null;
        try { c = Class.forName("se.krka.kahlua.j2se.KahluaTableImpl$1"); } catch (Throwable t) {}
        IMPL_ITER = c;
    }

    // Cached TableLib.ipairs_iterator, recognised by identity in tfor.
    static volatile JavaFunction IPAIRS_IT;
    static {
        try {
            // On any failure `IPAIRS_IT` is null, and the identity test in `tfor` (guarded by `f
            // != null`) never matches.
            Field f = Class.forName("se.krka.kahlua.stdlib.TableLib").getDeclaredField("ipairs_iterator");
            f.setAccessible(true); IPAIRS_IT = (JavaFunction) f.get(null);
        } catch (Throwable t) { IPAIRS_IT = null; }
    }

    static LuaCallFrame reuse;

    /**
     * Pops the `starter` frame only for a Lua closure, only while it is still the current frame,
     * and only when its private `fromLua` flag is set.
     */
    public static void tailPop(KahluaThread th, LuaCallFrame starter, Object fn) {
        if (!(fn instanceof LuaClosure)) return;             // JavaFunction: no-op
        Coroutine t = th.currentCoroutine;
        if (t.currentCallFrame() == starter && (boolean) F_FL.get(starter)) t.popCallFrame();
    }

    public static long mutHits;
    public static void mutHit() { mutHits++; }

    public static final Object[] EMPTY = new Object[0];

    /**
     * Stamps a propagating error onto frame `f` once. If a nested `runStub` already stamped this
     * exact throwable, the mark is cleared and nothing is added. A negative `pc` means no position
     * is known, so no trace entry is added.
     */
    static Throwable unwind(KahluaThread th, Coroutine t, LuaCallFrame f, int pc, Throwable e) {
        if (traced == e) { traced = null; return e; }      // nested RT already stamped
        if (pc >= 0) { f.pc = pc + 1; t.addStackTrace(f); }
        return e;                                                // unwind: still propagating
    }

    public static Throwable logged, traced;
    static final int OP_LOADBOOL = 2, OP_JMP = 22, OP_RETURN = 30;
    /**
     * `VarHandle`s on private `LuaCallFrame` fields; `priv` picks `boolean` for `fromLua` and
     * `restoreTop` and `int` otherwise, and the type must match the field declaration or class
     * init fails.
     */
    static final VarHandle F_RB = priv("returnBase"), F_FL = priv("fromLua"), F_RT = priv("restoreTop");
    private static VarHandle priv(String n) {
        try { return MethodHandles.privateLookupIn(LuaCallFrame.class, MethodHandles.lookup())
              .findVarHandle(LuaCallFrame.class, n, n.equals("fromLua") || n.equals("restoreTop") ? boolean.class : int.class); }
        catch (Throwable t) { throw new ExceptionInInitializerError(t); }
    }

    public static Throwable escaped, errEx; public static int errPc;

    /**
     * Returns null when logging is skipped (`quietLog`) or succeeds; if the logger itself throws,
     * that throwable is returned.
     */
    static Throwable logError(KahluaThread th, Coroutine t, Throwable e) {
        if (KJit.quietLog) return null;
        try { ExceptionLogger.logException(e); th.debugException(e); th.doStacktraceProper(t.currentCallFrame()); return null; }
        catch (Throwable le) { return le; }
    }

    /**
     * Logs each throwable at most once, tracked by identity in `logged`, and records `pc + 1` on
     * the frame. If logging fails, the logger's throwable becomes both `escaped` and `logged` and
     * is returned to the caller.
     */
    static Throwable logLevel(KahluaThread th, Coroutine t, LuaCallFrame f, int pc, Throwable e) {
        if (e == logged) return null;
        logged = e; if (pc >= 0) f.pc = pc + 1;         // log once + stamp
        Throwable le = logError(th, t, e);
        if (le != null) { escaped = le; logged = le; }
        return le;
    }

    public static RuntimeException reset() { return new RuntimeException("lua was reset"); }

    /**
     * Number-only fast path: both operands must already be `Double`. Every other type goes to
     * `stubV`, which runs the original instruction in the interpreter.
     */
    public static Object add(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return KahluaUtil.toDouble(x + y); return stubV(t, s, cl, pc, a, b); }
    public static Object sub(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return KahluaUtil.toDouble(x - y); return stubV(t, s, cl, pc, a, b); }
    public static Object mul(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return KahluaUtil.toDouble(x * y); return stubV(t, s, cl, pc, a, b); }
    public static Object div(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return KahluaUtil.toDouble(x / y); return stubV(t, s, cl, pc, a, b); }
    /**
     * A zero divisor gives NaN. The quotient is floored, as in Lua 5.1: -7 mod 3 = -7 - (-3)*3 = 2.
     */
    public static Object mod(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return y == 0 ? KahluaUtil.toDouble(Double.NaN) : KahluaUtil.toDouble(x - Math.floor(x / y) * y); return stubV(t, s, cl, pc, a, b); }
    /**
     * Goes through the platform's `pow` rather than `Math.pow`.
     */
    public static Object pow(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return KahluaUtil.toDouble(t.getPlatform().pow(x, y)); return stubV(t, s, cl, pc, a, b); }
    public static Object unm(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a) { if (a instanceof Double x) return KahluaUtil.toDouble(-x); return stubV(t, s, cl, pc, a, null); }
    /**
     * Only nil (null) and `false` are falsy, so `not 0` and `not ""` both give `false`.
     */
    public static Object not(Object a) { return (a == null || a == Boolean.FALSE) ? Boolean.TRUE : Boolean.FALSE; }
    /**
     * Tables use `len()`, and strings use the Java `char` count; anything else goes through the
     * interpreter stub.
     */
    public static Object len(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a) { if (a instanceof KahluaTable tb) return KahluaUtil.toDouble(tb.len()); if (a instanceof String str) return KahluaUtil.toDouble(str.length()); return stubV(t, s, cl, pc, a, null); }

    // Two-operand concat: strings and numbers inline, anything else through the interpreter stub.
    public static Object concat2(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) {
        // A number operand is converted with `numberToString`, so `1 .. "x"` gives the same text
        // as the interpreter; any other type leaves `x` or `y` null and sends both values to
        // `stubC`.
        String x = a instanceof String sa ? sa : a instanceof Double da ? KahluaUtil.numberToString(da) : null;
        String y = b instanceof String sb ? sb : b instanceof Double db ? KahluaUtil.numberToString(db) : null;
        return (x != null && y != null) ? x.concat(y) : stubC(t, s, cl, pc, new Object[]{a, b});
    }

    // n-ary concat of strings and numbers.
    public static Object concat(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object[] vals) {
        StringBuilder b = new StringBuilder();
        for (Object o : vals) {
            // The first value that is neither a string nor a number abandons the partial builder
            // and hands the whole list to the stub.
            if (o instanceof String str) b.append(str);
            else if (o instanceof Double d) b.append(KahluaUtil.numberToString(d));
            else return stubC(t, s, cl, pc, vals); // error/meta path → interpreter
        }
        return b.toString();
    }
    public static boolean eq(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) {
        // Numbers compare by primitive value, so NaN is never equal to itself and `0.0` equals
        // `-0.0`.
        if (a instanceof Double x && b instanceof Double y) return x.doubleValue() == y.doubleValue();
        if (a instanceof String x && b instanceof String y) return x.equals(y);
        if (a == b) return true;
        if (a == null || b == null) return false;
        // When `getCompMetaOp` finds no shared `__eq` handler it returns null and `luaEquals`
        // decides; otherwise the stub runs the comparison so the interpreter invokes the
        // metamethod.
        try { if (COMP_META.invoke(t, a, b, "__eq") == null) return BaseLib.luaEquals(a, b); } catch (Throwable th) { throw sneaky(th); }
        return stubB(t, s, cl, pc, a, b);
    }
    /**
     * Strings are ordered by `compareTo`, i.e. by UTF-16 code units.
     */
    public static boolean lt(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return x < y; if (a instanceof String x && b instanceof String y) return x.compareTo(y) < 0; return stubB(t, s, cl, pc, a, b); }
    public static boolean le(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b) { if (a instanceof Double x && b instanceof Double y) return x <= y; if (a instanceof String x && b instanceof String y) return x.compareTo(y) <= 0; return stubB(t, s, cl, pc, a, b); }
    public static boolean truth(Object x) { return x != null && x != Boolean.FALSE; }
    /**
     * Reads result `i`, padding with nil when the callee returned fewer than `i + 1` values.
     */
    public static Object res(Res r, int n, int i) { return i < n ? r.v[i] : null; }

    // JavaFunction → direct; Lua closure → compiled tier or interpreter; anything else → interpreter stub.
    public static int callK(KahluaThread t, Compiled s, LuaClosure cl, int pc, Res r, Object fn, int n, Object c1, Object c2, Object c3, Object c4) {
        // `CoroutineLib` functions are excluded from the direct Java path and reach `stubCall`
        // instead. Up to four arguments travel in `c1`..`c4` without an array.
        if (fn instanceof JavaFunction && !(fn instanceof CoroutineLib)) return javaCall(t, (JavaFunction) fn, r, n, c1, c2, c3, c4, null);
        if (fn instanceof LuaClosure) {
            Compiled ct = KJit.of(fn);
            if (ct != null) return ct.exec(t, (LuaClosure) fn, r, n, c1, c2, c3, c4, null);
            return luaCall(t, fn, r, n, c1, c2, c3, c4, null);
        }
        Object[] a = new Object[n];
        // Only the first `n` inline slots are copied, so callers with more than four arguments
        // must use `callV`.
        if (n > 0) a[0] = c1; if (n > 1) a[1] = c2; if (n > 2) a[2] = c3; if (n > 3) a[3] = c4;
        return stubCall(t, s, cl, pc, r, fn, a, n);
    }
    public static int callV(KahluaThread t, Compiled s, LuaClosure cl, int pc, Res r, Object fn, Object[] a, int n) {
        if (fn instanceof JavaFunction && !(fn instanceof CoroutineLib)) return javaCall(t, (JavaFunction) fn, r, n, null, null, null, null, a);
        if (fn instanceof LuaClosure) {
            Compiled ct = KJit.of(fn);
            if (ct != null) return ct.exec(t, (LuaClosure) fn, r, n, null, null, null, null, a);
            return luaCall(t, fn, r, n, null, null, null, null, a);
        }
        return stubCall(t, s, cl, pc, r, fn, a, n);
    }

    // args via Object[] or slots 1-4. Returns pushed base.
    static int push(Coroutine th, Object fn, int n, Object c1, Object c2, Object c3, Object c4, Object[] a) {
        // Reserves `n + 1` slots at the stack top: the function at `b`, then the arguments at `b +
        // 1`..`b + n`, taken from `a` when present.
        int b = th.getTop(); th.setTop(b + 1 + n);
        Object[] ob = th.objectStack; ob[b] = fn;
        if (a != null) System.arraycopy(a, 0, ob, b + 1, n);
        else { if (n > 0) ob[b+1] = c1; if (n > 1) ob[b+2] = c2; if (n > 2) ob[b+3] = c3; if (n > 3) ob[b+4] = c4; }
        return b;
    }
    static int pop(Coroutine th, int base, int nret, Res r) {
        // Copies `nret` results starting at `base` into `r`, then drops the top back to `base`,
        // discarding the pushed function and arguments.
        Object[] dst = r.cap(nret); System.arraycopy(th.objectStack, base, dst, 0, nret); th.setTop(base); return nret;
    }

    static int javaCall(KahluaThread t, JavaFunction fn, Res r, int n, Object c1, Object c2, Object c3, Object c4, Object[] a) {
        Coroutine th = t.currentCoroutine; int b = push(th, fn, n, c1, c2, c3, c4, a);
        int nret;
        // `invokeExact` needs the call-site type to match the handle exactly, (`KahluaThread`,
        // `JavaFunction`, `int`, `int`, `int`) to `int`, so the `(int)` cast and argument types
        // must stay as they are. The locals start at `b + 1`, and results are returned at `b`.
        try { nret = (int) CALL_JAVA.invokeExact(t, fn, b + 1, b, n); }
        catch (Throwable te) { throw sneaky(te); }
        return pop(th, b, nret, r);
    }

    static int luaCall(KahluaThread t, Object fn, Res r, int n, Object c1, Object c2, Object c3, Object c4, Object[] a) {
        Coroutine th = t.currentCoroutine; int b = push(th, fn, n, c1, c2, c3, c4, a);
        // The throwable is marked as logged before it propagates, so outer `logLevel` calls skip
        // it.
        int nret; try { nret = t.call(n); } catch (Throwable te) { logged = te; throw sneaky(te); } // nested: log once, up the chain
        return pop(th, b, nret, r);
    }

    // Generic-for iterator call; results land in r.v.
    public static int tfor(KahluaThread t, Res r, Object f, Object s, Object ctl) {
        if (f != null) {
            // Table iterator: advancing it directly avoids pushing a call frame; the key and value
            // fill `r.v[0..1]`, and 0 results ends the loop.
            if (f.getClass() == IMPL_ITER) { // KahluaTable iterator: advance directly
                KahluaTableIterator it = (KahluaTableIterator) f;
                if (it.advance()) { r.v[0] = it.getKey(); r.v[1] = it.getValue(); return 2; }
                return 0;
            }
            if (f == IPAIRS_IT && s instanceof KahluaTable tb && ctl instanceof Double d) { // ipairs(t)
                // `ipairs` step: with control value 2.0 the next key is 3.0, and a nil at that key
                // ends the loop with 0 results.
                Double ni = BoxedStaticValues.toDouble(d + 1.0); Object v = tb.rawget(ni); if (v == null) return 0;
                r.v[0] = ni; r.v[1] = v; return 2;
            }
            if (f instanceof LuaClosure) { // compiled iterator closure
                Compiled ct = KJit.of(f);
                // After a successful compiled iteration the coroutine's `stackTrace` string is
                // cleared.
                if (ct != null) { int n = ct.exec(t, (LuaClosure) f, r, 2, s, ctl, null, null, null); t.currentCoroutine.stackTrace = ""; return n; }
            }
        }
        // Generic path: the iterator is called with exactly two arguments (state and control)
        // through the interpreter.
        Coroutine th = t.currentCoroutine; int b = push(th, f, 2, s, ctl, null, null, null);
        // A Lua iterator's error was logged below (interpreter or compiled body), as in luaCall.
        int nret; try { nret = t.call(2); } catch (Throwable te) { if (f instanceof LuaClosure) logged = te; throw sneaky(te); }
        return pop(th, b, nret, r);
    }

    public static Object[] varargs(int from, int n, Object c0, Object c1, Object c2, Object c3, Object[] all) {
        // Returns the values from position `from` to `n - 1`; for example `from = 1` and `n = 3`
        // gives `[c1, c2]`. Without `all`, every position of 3 or more reads `c3`, so `n` must be
        // at most 4 on that path.
        int k = n - from; if (k <= 0) return EMPTY; Object[] out = new Object[k];
        if (all == null) { for (int i = 0; i < k; i++) { int p = from + i; out[i] = p == 0 ? c0 : p == 1 ? c1 : p == 2 ? c2 : c3; } return out; }
        System.arraycopy(all, from, out, 0, k); return out;
    }
    /**
     * Returns argument `i`, or nil when `i` is past the `n` actual arguments.
     */
    public static Object arg(int i, int n, Object[] varargs) { return i < n ? varargs[i] : null; }

    public static Object[] join(Object[] front, Object[] rest, int nrest) {           // [x, f()] flattening
        // Output length is `front.length + nrest`; only the first `nrest` entries of `rest` are
        // used.
        Object[] out = new Object[front.length + nrest];
        System.arraycopy(front, 0, out, 0, front.length); System.arraycopy(rest, 0, out, front.length, nrest); return out;
    }

    // Return pass-through: copy the first nret values into res.
    public static int ret(Res r, Object[] top, int nret) { System.arraycopy(top, 0, r.cap(nret), 0, nret); return nret; }

    // RETURN pass-through with a prefix (f(x, W())): concat prefix+top into R[0..].
    public static int retV(Res r, Object[] pre, Object[] top, int nret) {
        // Writes `pre` and then the first `nret` of `top` into a buffer sized by `r.cap`; the
        // count returned is the total written.
        int n = pre.length + nret; Object[] out = r.cap(n);
        System.arraycopy(pre, 0, out, 0, pre.length); System.arraycopy(top, 0, out, pre.length, nret); return n;
    }

    // SETLIST: stores stack[0..c-1] at indices a+1..a+c.
    public static void setlist(Object tbl, int a, Object[] stack, int c) {
        // Keys start at `a + 1`: for example `a = 50` and `c = 3` stores `stack[0..2]` at 51, 52
        // and 53, using `rawset`, so `__newindex` is not consulted.
        KahluaTable t = (KahluaTable) tbl;
        for (int j = 1; j <= c; j++) t.rawset(KahluaUtil.toDouble(a + j), stack[j - 1]);
    }

    /**
     * The upvalue is built with no stack reference, and its value is set directly.
     */
    public static UpValue box(Object v) { // closed upvalue holding v
        UpValue u = new UpValue(null, 0); u.setValue(v); return u;
    }

    public static Object[] copy(Object[] a, int n) { Object[] b = new Object[n]; System.arraycopy(a, 0, b, 0, n); return b; }

    /**
     * Lua 5.1 instruction layout: the opcode is in bits 0–5, A in bits 6–13, C in bits 14–22 and B
     * in bits 23–31.
     */
    static int enc(int op, int a, int b, int c) { return op | (a << 6) | (c << 14) | (b << 23); }
    /**
     * The signed `bx` is biased by 131071 into the 18 bits above bit 14, so a jump of +2 stores
     * 131073.
     */
    static int encBx(int op, int a, int bx) { return op | (a << 6) | ((bx + 131071) << 14); }

    static int opA(int inst) { return (inst >>> 6) & 0xFF; }
    static int opB(int inst) { return (inst >>> 23) & 0x1FF; }
    static int opC(int inst) { return (inst >>> 14) & 0x1FF; }

    // interp fallback one-op Prototype, built lazily once per PC and reused by every fallback.
    static Prototype mkStub(Prototype p, int pc, int[] code, int numParams) {
        // The stub shares the source prototype's constants and nested prototypes, so RK constant
        // operands (index ≥ 256) and closure creation resolve as in the original.
        Prototype st = new Prototype();
        st.code = code; st.constants = p.constants; st.prototypes = p.prototypes;
        st.numParams = numParams; st.isVararg = false; st.name = p.name; st.file = p.file; st.filename = p.filename;
        // Every stub instruction reports the faulting PC's source line, so interpreter errors
        // point at the original code; if no line table exists, 0 is used.
        int line = (p.lines != null && pc < p.lines.length) ? p.lines[pc] : 0;
        st.lines = new int[code.length]; Arrays.fill(st.lines, line);
        // `numParams` equals the seed length, so the seeded registers arrive as parameters; two
        // extra stack slots are reserved above the larger of the two sizes.
        st.numUpvalues = 0; st.maxStacksize = Math.max(p.maxStacksize, numParams) + 2;
        KJit.markStub(st); return st;
    }

    static int runStub(KahluaThread t, Prototype st, LuaClosure cl, Object[] seed, Res r) {
        // Runs a stub prototype as a fresh call over the `seed` registers and copies its results
        // into `r`. Depth `d` is the frame count after removing the compiled caller's frame.
        Coroutine th = t.currentCoroutine; LuaClosure stubCl = new LuaClosure(st, cl.env); int n = seed.length;
        // Remove the JIT-compiled caller's frame so the stub acts as the top call.
        // We restore it after.
        LuaCallFrame ff = th.currentCallFrame(); int d = th.getCallframeTop() - 1;
        // Every field needed to rebuild the caller's frame is captured, including the private
        // ones, because the frame is popped rather than kept.
        LuaClosure svCl = ff.closure; JavaFunction svJf = ff.javaFunction; int svPc = ff.pc, svLb = ff.localBase, svNa = ff.nArguments,
            svLa = ff.localsAssigned, svRb = (int) F_RB.get(ff);
        boolean svFl = (boolean) F_FL.get(ff), svRt = (boolean) F_RT.get(ff), svCy = ff.canYield;
        th.popCallFrame();
        int b = push(th, stubCl, n, null, null, null, null, seed);
        int nret;
        try {
            // The stub frame is pushed with both boolean flags false, in the same positions where
            // the restore passes the saved `fromLua` and `canYield`, before the main loop runs it.
            LuaCallFrame f = th.pushNewCallFrame(stubCl, null, b + 1, b, n, false, false); f.init();
            MAINLOOP.invokeExact(t);
            // The result count is whatever the stub's RETURN left above base `b`.
            nret = th.getTop() - b; th.stackTrace = "";
        } catch (Throwable te) {
            // The throwable is marked as both logged and traced, so `logLevel` and `unwind` in the
            // compiled caller do not repeat that work.
            logged = te; traced = te;
            // If frames above `d` survive the throw, the interpreter did not unwind them; the
            // error is recorded as `escaped`, and the traced mark is cleared.
            if (th.getCallframeTop() > d) { escaped = te; traced = null; }
            throw sneaky(te);
        } finally { // restore the caller's frame on every path
            while (th.getCallframeTop() > d) th.popCallFrame();
            LuaCallFrame sf = th.pushNewCallFrame(svCl, svJf, svLb, svRb, svNa, svFl, svCy); sf.pc = svPc;
            sf.canYield = svCy; sf.localsAssigned = svLa; F_RT.set(sf, svRt);
        }
        return pop(th, b, nret, r);
    }

    // Lazy stubs — only the faulting PC becomes [(op,A,B,C), (RETURN A 2 0)]; other PCs aren't materialized.

    static Object[] place(int need) { return new Object[need]; }

    /**
     * Builds the stub on first use for this PC as [original op, `RETURN A 2`], which returns only
     * `R(A)`. For example, ADD with A=3, B=1, C=258 needs 4 registers; only `R1` is seeded,
     * because 258 names constant 2.
     */
    static Object stubV(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object b, Object cv) {
        Prototype p = s.proto; int inst = p.code[pc]; int op = inst & 0x3F, a = opA(inst), kb = opB(inst), kc = opC(inst);
        // For UNM and LEN the C field is not an operand, so it must not size or seed a register.
        boolean hasC = op != Gen.OP_UNM && op != Gen.OP_LEN; // C isn't an operand of UNM or LEN
        int need = Math.max(a, Math.max(kb < 256 ? kb : 0, hasC && kc < 256 ? kc : 0)) + 1;
        Prototype st = s.stubs[pc];
        if (st == null) { st = s.stubs[pc] = mkStub(p, pc, new int[]{inst, enc(OP_RETURN, a, 2, 0)}, need); }

        Object[] seed = place(need);
        if (kb < 256) seed[kb] = b;                                    // RK: only registers are seeded
        if (hasC && kc < 256) seed[kc] = cv;
        Res r = new Res(); return runStub(t, st, cl, seed, r) > 0 ? r.v[0] : null;
    }

    /**
     * CONCAT reads consecutive registers `R(B)`..`R(C)`, so `vals` is copied starting at `B`; with
     * B=2 and C=4, three values fill `seed[2..4]`.
     */
    static Object stubC(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object[] vals) {
        Prototype p = s.proto; int inst = p.code[pc]; int a = opA(inst), b = opB(inst), c = opC(inst);
        int need = Math.max(a, c) + 1;
        Prototype st = s.stubs[pc];
        if (st == null) { st = s.stubs[pc] = mkStub(p, pc, new int[]{inst, enc(OP_RETURN, a, 2, 0)}, need); }

        Object[] seed = place(need); // CONCAT: consecutive registers
        System.arraycopy(vals, 0, seed, b, c - b + 1);
        Res r = new Res(); return runStub(t, st, cl, seed, r) > 0 ? r.v[0] : null;
    }

    /**
     * The comparison's own result register is never used; the stub turns the jump into a boolean
     * returned in `R0`.
     */
    static boolean stubB(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object b, Object cv) {
        Prototype p = s.proto; int inst = p.code[pc]; int bk = opB(inst), ck = opC(inst);
        // EQ/LT/LE with A=1, followed by a JMP to the "true" branch.
        int cmp = (inst & ~0x3FC0) | (1 << 6);   // A=1: comparison true → run the next JMP
        int need = Math.max(bk < 256 ? bk : 0, ck < 256 ? ck : 0) + 1;
        Prototype st = s.stubs[pc];
        if (st == null) {
            // Layout: 0 is the compare; 1 jumps +2 to index 4; 2–3 load and return false; 4–5 load
            // and return true. A false comparison lands on index 2.
            st = s.stubs[pc] = mkStub(p, pc, new int[]{ cmp,
                encBx(OP_JMP, 0, 2),                                // skip LOADBOOL false
                enc(OP_LOADBOOL, 0, 0, 0), enc(OP_RETURN, 0, 2, 0),   // A=0 false
                enc(OP_LOADBOOL, 0, 1, 0), enc(OP_RETURN, 0, 2, 0) }, need); } // A=0 true

        Object[] seed = place(need);
        if (bk < 256) seed[bk] = b; if (ck < 256) seed[ck] = cv;
        Res r = new Res(); return runStub(t, st, cl, seed, r) > 0 && r.v[0] == Boolean.TRUE;
    }

    // FORLOOP — numbers inline; non-numeric loop values go through an interpreter stub.
    public static boolean forOk(Object a, Object b, Object c) { return a instanceof Double && b instanceof Double && c instanceof Double; } // index + limit + step
    /**
     * The loop instruction is re-encoded with a jump offset of 0, so it falls straight through to
     * a zero-result RETURN. Any results are discarded; only the interpreter's effects on these
     * three values, such as raising its error, matter.
     */
    public static void forSlow(KahluaThread t, Compiled s, LuaClosure cl, int pc, Object a, Object b, Object c) {
        // A loop needs four registers from A: index, limit, step and the visible loop variable;
        // the first three are seeded.
        Prototype p = s.proto; int inst = p.code[pc]; int a0 = opA(inst), need = a0 + 4;
        Prototype st = s.stubs[pc];
        if (st == null) { st = s.stubs[pc] = mkStub(p, pc, new int[]{ encBx(inst & 0x3F, a0, 0), enc(OP_RETURN, 0, 1, 0) }, need); }
        Object[] seed = new Object[need]; seed[a0] = a; seed[a0 + 1] = b; seed[a0 + 2] = c;
        runStub(t, st, cl, seed, new Res());
    }

    // One-op stub with A..A+n = callee + args, returning all results.
    // One stub per call site and argument count.
    static int stubCall(KahluaThread t, Compiled s, LuaClosure cl, int pc, Res r, Object fn, Object[] a, int n) {
        Prototype p = s.proto; int inst = p.code[pc]; int op = inst & 0x3F, aop = opA(inst);
        // The stub cache key packs the PC above 16 bits and the argument count below, so `n` must
        // stay under 65536 to avoid collisions.
        long key = (((long) pc) << 16) | n;
        Prototype st = s.stubsN.get(key);
        if (st == null) {
            // B = `n + 1` fixes the argument count at `n`, and C = 0 keeps every result; `RETURN A
            // 0` then returns all of them from `R(A)` upward.
            st = mkStub(p, pc, new int[]{ enc(op, aop, n + 1, 0), enc(OP_RETURN, aop, 0, 0) }, aop + n + 1);
            s.stubsN.put(key, st); }
        Object[] seed = new Object[aop + n + 1]; seed[aop] = fn; System.arraycopy(a, 0, seed, aop + 1, n);
        return runStub(t, st, cl, seed, r);
    }

}
