package kjit;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

import zombie.core.Core;

/**
 * JIT for the kahlua Lua VM. Compiles a Prototype to a hidden class, sharing generated classes
 * between prototypes with the same structural hash.
 */
public final class KJit {

    /**
     * Stays on unless the property is exactly "false".
     */
    public static volatile boolean enabled = !"false".equals(System.getProperty("kjit.enabled"));

    /** Compile after this many interpreter-mode entries (avoid JIT cost for one-shot cold code). */
    public static int threshold = Integer.getInteger("kjit.threshold", 2);

    public static boolean quietLog = Boolean.getBoolean("kjit.quietLog");

    /** When true the JIT stays off while Core.debug is set. */
    static final boolean CHECK_DEBUG = !Boolean.getBoolean("kjit.ignoreDebug");

    /** Registry keyed by Prototype identity. */
    static final IdentityHashMap<Prototype, Compiled> REG = new IdentityHashMap<>();
    static final IdentityHashMap<Prototype, String> REFUSED = new IdentityHashMap<>();
    /**
     * A one-element int array is used as a mutable counter, so incrementing needs no map write.
     */
    static final IdentityHashMap<Prototype, int[]> COUNT = new IdentityHashMap<>();
    /** Prototypes marked as stubs; prepare() and compile() skip them. */
    static final Map<Prototype, Boolean> STUBS = Collections.synchronizedMap(new IdentityHashMap<>());
    /** Refusal reasons recorded by prepare(), keyed by Prototype identity. */
    static final Map<Prototype, String> PREP_REFUSED = Collections.synchronizedMap(new IdentityHashMap<>());
    /** Generated classes keyed by SHA-256 of the structural proto dump. */
    static final HashMap<String, MethodHandle> CLASSES = new HashMap<>();
    /**
     * Refusals shared by every prototype with the same structural hash, so identical code is
     * generated and refused only once.
     */
    static final HashMap<String, String> REFUSED_BY_HASH = new HashMap<>();
    static final Object LOCK = new Object();

    static volatile int nCompiled, nRefused, nCacheHits, nEntries;

    /** Direct-mapped 512-slot id->Compiled cache in front of REG. */
    static final Prototype[] CP = new Prototype[512];
    static final Compiled[] CC = new Compiled[512];

    public static Compiled of(Object fn){
        if (!(fn instanceof LuaClosure)) return null;
        Prototype p = ((LuaClosure)fn).prototype;
        // The slot is the low 9 bits of the identity hash. Colliding prototypes overwrite each
        // other, and only hits are cached, so a miss always falls back to REG.
        int i = System.identityHashCode(p) & 511;
        if (CP[i]==p) return CC[i];
        Compiled c = REG.get(p);
        if (c!=null){ CP[i]=p; CC[i]=c; }
        return c;
    }

    static void markStub(Prototype p){ STUBS.put(p,Boolean.TRUE); }

    /**
     * Returns null if p is installed. Otherwise it returns a recorded reason, or checks p again.
     */
    public static String refusal(Prototype p){
        if (REG.containsKey(p)) return null;
        String r = REFUSED.get(p);
        if (r==null) r = PREP_REFUSED.get(p);
        return r!=null ? r : Gen.check(p);
    }

    public static String stats(){
        return "kjit compiled="+nCompiled+" refused="+nRefused+" classCacheHits="+nCacheHits
                +" entries="+nEntries+" classes="+CLASSES.size();
    }

    /**
     * CLASSES, REFUSED_BY_HASH and STUBS are kept, so later prepares can reuse generated classes
     * and hash refusals.
     */
    public static void clear(){
        REG.clear(); REFUSED.clear(); COUNT.clear(); PREP_REFUSED.clear();
        Arrays.fill(CP,null); Arrays.fill(CC,null);
    }

    /** Build the specialised Compiled for p. Returns null (refused) on bail/verify-fail. */
    public static Compiled prepare(Prototype p){
        // Gen.check runs before hashing, so refused prototypes never pay for the digest.
        if (STUBS.containsKey(p)) return null;
        String reason = Gen.check(p);
        if (reason!=null){ PREP_REFUSED.put(p,reason); nRefused++; return null; }
        try {
            String key = hash(p);
            MethodHandle mh;
            // Generation happens under the lock, so a given hash is generated and defined at most
            // once.
            synchronized (LOCK){
                mh = CLASSES.get(key);
                if (mh==null){
                    String cached = REFUSED_BY_HASH.get(key);
                    if (cached!=null){ PREP_REFUSED.put(p,cached); nRefused++; return null; }
                    Gen g = new Gen(p);
                    byte[] bytes = g.generate();
                    if (g.refusal!=null){ REFUSED_BY_HASH.put(key,g.refusal); PREP_REFUSED.put(p,g.refusal); nRefused++; return null; }
                    // A hidden class defined through this lookup must sit in KJit's package. It is
                    // initialized on definition.
                    MethodHandles.Lookup hidden = MethodHandles.lookup().defineHiddenClass(bytes, true);
                    mh = hidden.findConstructor(hidden.lookupClass(), MethodType.methodType(void.class, Prototype.class));
                    CLASSES.put(key, mh);
                } else nCacheHits++;
            }
            // The class is shared per hash, but each prototype gets its own instance bound to its
            // own constants.
            Compiled c = (Compiled) mh.invoke(p);
            nCompiled++;
            return c;
        } catch (Throwable t){
            PREP_REFUSED.put(p,"codegen failed: "+t); nRefused++;
            if (Boolean.getBoolean("kjit.verbose")) t.printStackTrace();
            return null;
        }
    }

    public static void install(Compiled c){
        Prototype p=c.proto; REFUSED.remove(p); REG.put(p,c);
        // Drops a cached entry for p so the fast path can't return a stale Compiled.
        int i=System.identityHashCode(p)&511; if (CP[i]==p){ CP[i]=null; CC[i]=null; }
    }

    public static void disable(Prototype p){
        // Recording "disabled" in REFUSED keeps call() and compile() from compiling p again.
        REG.remove(p); REFUSED.put(p,"disabled"); COUNT.remove(p);
        int i=System.identityHashCode(p)&511; if (CP[i]==p){ CP[i]=null; CC[i]=null; }
    }

    public static Compiled compile(Prototype p){
        Compiled c = REG.get(p);
        if (c!=null) return c;
        if (REFUSED.containsKey(p)||STUBS.containsKey(p)) return null;
        Compiled c2 = prepare(p);
        if (c2==null){ REFUSED.put(p, refusal(p)); return null; }
        install(c2);
        return c2;
    }

    public static int compileTree(Prototype p){
        int n=0; if (compile(p)!=null) n++;
        if (p.prototypes!=null) for (Prototype s:p.prototypes) n+=compileTree(s);
        return n;
    }

    public static boolean active(KahluaThread th){
        if (!enabled) return false;
        if (CHECK_DEBUG && Core.debug) return false;
        // Only the root coroutine (no parent) runs compiled code.
        return th.currentCoroutine.getParent()==null;
    }

    /**
     * Runs a compiled LuaClosure call here (copying the results back onto the stack), or returns -1
     * to fall through to the interpreter. A closure's prototype is compiled once it has been
     * entered `threshold` times through this path.
     */
    public static int call(KahluaThread th, int nArgs){
        if (!enabled) return -1;
        if (CHECK_DEBUG && Core.debug) return -1;
        Coroutine co = th.currentCoroutine;
        if (co.getParent()!=null || th.reset) return -1;
        // The callee sits just below its arguments.
        Object fn = co.objectStack[co.getTop()-nArgs-1];
        if (!(fn instanceof LuaClosure)) return -1;
        Compiled c = of(fn);
        if (c==null){
            if (threshold==Integer.MAX_VALUE) return -1; // warmup disabled -> interpreter only
            Prototype p = ((LuaClosure) fn).prototype;
            if (REFUSED.containsKey(p)||STUBS.containsKey(p)) return -1;
            int[] cnt = COUNT.get(p); if (cnt==null) COUNT.put(p, cnt=new int[1]);
            // With threshold 2, the first entry returns -1 and the second compiles.
            if (++cnt[0]<threshold) return -1;
            COUNT.remove(p);
            c = compile(p);
            if (c==null) return -1;
        }
        return callCompiled(c,th,nArgs);
    }

    public static int callCompiled(Compiled c, KahluaThread th, int nArgs){
        Coroutine co = th.currentCoroutine;
        // Example: top=10 and nArgs=3 give fb=6 with arguments at 7..9. Results overwrite from the
        // function slot 6, and top becomes 6+nR.
        int fb = co.getTop()-nArgs-1;
        LuaClosure cl = (LuaClosure) co.objectStack[fb];
        nEntries++;
        Object[] stack = co.objectStack;
        Res r = new Res();
        int nR;
        try {
            // Up to four arguments are passed in registers. Any more are copied into an array.
            if (nArgs<=4) nR = c.exec(th,cl,r,nArgs, nArgs>0?stack[fb+1]:null, nArgs>1?stack[fb+2]:null,
                                       nArgs>2?stack[fb+3]:null, nArgs>3?stack[fb+4]:null,null);
            else {
                Object[] pv=new Object[nArgs];
                System.arraycopy(stack,fb+1,pv,0,nArgs);
                nR = c.exec(th,cl,r,nArgs,null,null,null,null,pv);
            }
        } catch (Throwable e){
            // Clears stale per-thread state before propagating. RT.logged stays, so the
            // interpreter's consumeLogged sees that the body logged e already.
            if (RT.escaped==e) RT.escaped=null;
            RT.traced=null;
            throw RT.sneaky(e);
        }
        co.setTop(fb+nR);
        System.arraycopy(r.v,0,co.objectStack,fb,nR);
        // A successful call resets the coroutine's stack trace text.
        co.stackTrace="";
        return nR;
    }

    /**
     * Runs a compiled function on an existing interpreter call frame, reading the arguments from
     * that frame and pushing the results onto it. Returns the result count.
     */
    public static int callFromFrame(Compiled c, KahluaThread th, LuaClosure cl,
                                    LuaCallFrame f, int nArgs){
        nEntries++;
        Res r = new Res(); int nR;
        // Tells exec to reuse f. The finally clears it even if exec never consumed it.
        RT.reuse = f;
        try {
            if (nArgs>4){
                Object[] pv=new Object[nArgs];
                for (int i=0;i<nArgs;i++) pv[i]=f.get(i);
                nR = c.exec(th,cl,r,nArgs,null,null,null,null,pv);
            } else {
                nR = c.exec(th,cl,r,nArgs, nArgs>0?f.get(0):null, nArgs>1?f.get(1):null,
                                             nArgs>2?f.get(2):null, nArgs>3?f.get(3):null,null);
            }
        } finally { RT.reuse=null; }
        // write results into the caller frame
        Object[] rv=r.v;
        for (int i=0;i<nR;i++) f.push(rv[i]);
        return nR;
    }


    /**
     * True exactly when `e` is the non-null throwable recorded in RT.logged (which is then consumed),
     * false for any other throwable. Clears the per-thread state slots so they don't go stale.
     */
    public static boolean consumeLogged(Throwable e){
        boolean own = RT.logged==e && e!=null;
        if (own) RT.logged=null;
        if (RT.escaped==e) RT.escaped=null;
        RT.traced=null;
        return own;
    }

    static String hash(Prototype p) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        feed(md, p);
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void feed(MessageDigest md, Prototype p){
        StringBuilder sb = new StringBuilder();
        sb.append("P").append(p.numParams).append(',').append(p.isVararg).append(',')
          .append(p.maxStacksize).append(',').append(p.numUpvalues).append('|');
        // Instructions, line info and constants all enter the key, so any difference yields a
        // separate class.
        for (int inst: p.code) sb.append(inst).append(',');
        sb.append("|L");
        if (p.lines!=null) for (int l: p.lines) sb.append(l).append(',');
        sb.append('|');
        for (Object k: p.constants){
            // Strings are length-prefixed so their contents can't run into the next field. Doubles
            // use raw bits, which keeps -0.0 apart from 0.0. Other constant types count only by
            // class name.
            if (k==null) sb.append("n;");
            else if (k instanceof String) sb.append("s").append(((String)k).length()).append(':')
                    .append(k).append(';');
            else if (k instanceof Double) sb.append("d").append(Double.doubleToRawLongBits((Double)k)).append(';');
            else if (k instanceof Boolean) sb.append("b").append(k).append(';');
            else sb.append("o").append(k.getClass().getName()).append(';');
        }
        sb.append('|').append(p.prototypes==null?0:p.prototypes.length).append('|');
        md.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        // Children are fed depth-first after the parent's child count.
        if (p.prototypes!=null) for (Prototype s: p.prototypes) feed(md,s);
    }
}
