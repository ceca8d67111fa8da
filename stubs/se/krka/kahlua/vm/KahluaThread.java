package se.krka.kahlua.vm;

import java.util.Arrays;

import kjit.Compiled;
import kjit.KJit;

import se.krka.kahlua.stdlib.BaseLib;

import zombie.core.logger.ExceptionLogger;

/**
 * Stand-in for the game's patched Kahlua KahluaThread: a Lua 5.1 interpreter over the current
 * coroutine's stack and call frames. It calls kjit in two places only: call(n) tries KJit.call
 * first, and an interpreted CALL or TAILCALL of a compiled closure runs through KJit.callFromFrame.
 */
public final class KahluaThread {
    public Coroutine currentCoroutine;
    /** Set to stop running Lua; compiled loops check it. */
    public boolean reset;
    private final Platform platform;
    // The error most recently logged, so an outer level does not log it again.
    private Throwable lastLogged;

    private static final String[] EVENTS = {"__add", "__sub", "__mul", "__div", "__mod", "__pow", "__unm"};

    public KahluaThread(Platform platform){
        this.platform=platform; currentCoroutine=new Coroutine(null); currentCoroutine.thread=this;
    }

    public Platform getPlatform(){ return platform; }

    static RuntimeException error(String msg){ return new RuntimeException(msg); }

    public static String type(Object o){
        return o==null ? "nil" : o instanceof Boolean ? "boolean" : o instanceof Double ? "number"
                : o instanceof String ? "string" : o instanceof KahluaTable ? "table"
                : o instanceof LuaClosure || o instanceof JavaFunction ? "function" : "userdata";
    }

    static boolean truth(Object o){ return o!=null && o!=Boolean.FALSE; }

    /** The metamethod of a table's metatable; other values have none. */
    public Object getMetaOp(Object o, String event){
        KahluaTable mt = o instanceof KahluaTable t ? t.getMetatable() : null;
        return mt==null ? null : mt.rawget(event);
    }

    /** An operator's metamethod: the left operand's, else the right one's. */
    private Object binaryMeta(Object a, Object b, String event){
        Object h=getMetaOp(a,event);
        return h!=null ? h : getMetaOp(b,event);
    }

    /** t[k] with __index. */
    public Object tableget(Object t, Object k){
        for (int loop=0;loop<100;loop++){
            if (t instanceof KahluaTable tb){ Object v=tb.rawget(k); if (v!=null) return v; }
            Object h=getMetaOp(t,"__index");
            if (h==null){
                if (t instanceof KahluaTable) return null;
                throw error("attempt to index a "+type(t)+" value");
            }
            if (h instanceof LuaClosure || h instanceof JavaFunction) return call1(h, t, k);
            t=h;
        }
        throw error("loop in gettable");
    }

    /** t[k] = v with __newindex. */
    public void tableSet(Object t, Object k, Object v){
        for (int loop=0;loop<100;loop++){
            if (!(t instanceof KahluaTable tb)) throw error("attempt to index a "+type(t)+" value");
            Object h;
            if (tb.rawget(k)!=null || (h=getMetaOp(t,"__newindex"))==null){ tb.rawset(k,v); return; }
            if (h instanceof LuaClosure || h instanceof JavaFunction){ call1(h, t, k, v); return; }
            t=h;
        }
        throw error("loop in settable");
    }

    /** Calls fn with args and returns its first result. */
    public Object call1(Object fn, Object... args){
        Coroutine co=currentCoroutine; int b=co.getTop();
        co.setTop(b+1+args.length); co.objectStack[b]=fn;
        System.arraycopy(args,0,co.objectStack,b+1,args.length);
        int n=call(args.length);
        Object r = n>0 ? co.objectStack[b] : null;
        co.setTop(b);
        return r;
    }

    /**
     * Calls the function at top-nArgs-1 with the nArgs values above it. The results go from the
     * function's slot on, top ends just past them, and their count is returned.
     */
    public int call(int nArgs){
        int r=KJit.call(this,nArgs);
        if (r!=-1) return r;
        Coroutine co=currentCoroutine;
        int b=co.getTop()-nArgs-1;
        Object fn=co.objectStack[b];
        if (fn instanceof JavaFunction jf) return callJava(jf,b+1,b,nArgs);
        if (fn instanceof LuaClosure cl){
            co.pushNewCallFrame(cl,null,b+1,b,nArgs,false,true).init();
            luaMainloop();
            return co.getTop()-b;
        }
        callMeta(co,b,nArgs);
        return call(nArgs+1);
    }

    /** Puts fn's __call in its slot, with fn as the first argument. */
    private Object callMeta(Coroutine co, int b, int nArgs){
        Object fn=co.objectStack[b], h=getMetaOp(fn,"__call");
        if (h==null) throw error("attempt to call a "+type(fn)+" value");
        co.setTop(b+nArgs+2);
        System.arraycopy(co.objectStack,b,co.objectStack,b+1,nArgs+1);
        co.objectStack[b]=h;
        return h;
    }

    private int callJava(JavaFunction f, int localBase, int returnBase, int nArgs){
        Coroutine co=currentCoroutine;
        co.pushNewCallFrame(null,f,localBase,returnBase,nArgs,false,false);
        int n=f.call(co.currentCallFrame(),nArgs);
        System.arraycopy(co.objectStack,co.getTop()-n,co.objectStack,returnBase,n);
        co.setTop(returnBase+n);
        co.popCallFrame();
        return n;
    }

    /** The metamethod that a and b share for a comparison, else null. */
    private Object getCompMetaOp(Object a, Object b, String event){
        Object x=getMetaOp(a,event);
        return x!=null && x==getMetaOp(b,event) ? x : null;
    }

    /**
     * Runs the Lua frame on top until a frame that was not entered from Lua returns. On an error,
     * every frame down to the one it started with goes into the stack trace and is popped.
     */
    private void luaMainloop(){
        Coroutine co=currentCoroutine;
        LuaCallFrame f=co.currentCallFrame();
        int entry=co.getCallframeTop()-1;
        try {
            while (true){
                LuaClosure cl=f.closure; Prototype p=cl.prototype; Object[] K=p.constants, s=co.objectStack;
                int i=p.code[f.pc++], op=i&0x3F, a=(i>>>6)&0xFF, b=(i>>>23)&0x1FF, c=(i>>>14)&0x1FF, base=f.localBase;
                switch (op){
                    case 0 -> s[base+a]=s[base+b];
                    case 1 -> s[base+a]=K[i>>>14];
                    case 2 -> { s[base+a]=b!=0; if (c!=0) f.pc++; }
                    case 3 -> Arrays.fill(s,base+a,base+b+1,null);
                    case 4 -> s[base+a]=cl.upvalues[b].getValue();
                    case 5 -> f.set(a,tableget(cl.env,K[i>>>14]));
                    case 6 -> f.set(a,tableget(s[base+b],rk(K,s,base,c)));
                    case 7 -> tableSet(cl.env,K[i>>>14],s[base+a]);
                    case 8 -> cl.upvalues[b].setValue(s[base+a]);
                    case 9 -> tableSet(s[base+a],rk(K,s,base,b),rk(K,s,base,c));
                    case 10 -> s[base+a]=platform.newTable();
                    case 11 -> { Object o=s[base+b]; s[base+a+1]=o; f.set(a,tableget(o,rk(K,s,base,c))); }
                    case 12, 13, 14, 15, 16, 17 -> f.set(a,arith(op,rk(K,s,base,b),rk(K,s,base,c)));
                    case 18 -> f.set(a,arith(op,s[base+b],s[base+b]));
                    case 19 -> s[base+a]=!truth(s[base+b]);
                    case 20 -> f.set(a,len(s[base+b]));
                    case 21 -> {
                        // Right to left, as Lua does, so __concat sees the same pairs.
                        Object v=s[base+c];
                        for (int r=c-1;r>=b;r--) v=concat(co.objectStack[base+r],v);
                        f.set(a,v);
                    }
                    case 22 -> f.pc+=(i>>>14)-131071;
                    case 23 -> { if (eq(rk(K,s,base,b),rk(K,s,base,c))!=(a!=0)) f.pc++; }
                    case 24, 25 -> { if (less(rk(K,s,base,b),rk(K,s,base,c),op==25)!=(a!=0)) f.pc++; }
                    case 26 -> { if (truth(s[base+a])!=(c!=0)) f.pc++; }
                    case 27 -> { Object o=s[base+b]; if (truth(o)==(c!=0)) s[base+a]=o; else f.pc++; }
                    case 28, 29 -> {
                        int fb=base+a, n = b!=0 ? b-1 : co.getTop()-fb-1;
                        co.setTop(fb+1+n);
                        Object fn=co.objectStack[fb];
                        while (!(fn instanceof LuaClosure || fn instanceof JavaFunction)) fn=callMeta(co,fb,n++);
                        LuaClosure lc = fn instanceof LuaClosure l ? l : null;
                        Compiled jc = lc!=null && KJit.active(this) ? KJit.of(lc) : null;
                        if (lc!=null && jc==null){
                            if (op==29){
                                // A tail call takes the caller's place, its return base and its kind.
                                co.closeUpvalues(base);
                                int ret=f.returnBase(); boolean fl=f.fromLua();
                                System.arraycopy(co.objectStack,fb,co.objectStack,ret,n+1);
                                co.setTop(ret+1+n);
                                co.popCallFrame();
                                f=co.pushNewCallFrame(lc,null,ret+1,ret,n,fl,true);
                            } else {
                                f.restoreTop(c!=0);
                                f=co.pushNewCallFrame(lc,null,fb+1,fb,n,true,true);
                            }
                            f.init();
                            continue;
                        }
                        JavaFunction jf = jc==null ? (JavaFunction) fn
                                : (fr,na) -> KJit.callFromFrame(jc,this,lc,fr,na);
                        int nr=callJava(jf,fb+1,fb,n);
                        if (op==29){ if ((f=ret(co,f,fb,nr))==null) return; }
                        else if (c!=0) co.setTop(base+p.maxStacksize);
                    }
                    case 30 -> { if ((f=ret(co,f,base+a, b!=0 ? b-1 : co.getTop()-base-a))==null) return; }
                    case 31 -> {
                        double step=forNum(s[base+a+2],"step"), idx=forNum(s[base+a],"initial value")+step,
                                lim=forNum(s[base+a+1],"limit");
                        s[base+a]=idx;
                        if (step>0 ? idx<=lim : idx>=lim){ s[base+a+3]=idx; f.pc+=(i>>>14)-131071; }
                    }
                    case 32 -> {
                        double init=forNum(s[base+a],"initial value");
                        forNum(s[base+a+1],"limit");
                        s[base+a]=init-forNum(s[base+a+2],"step");
                        f.pc+=(i>>>14)-131071;
                    }
                    case 33 -> {
                        int cb=base+a+3;
                        co.setTop(cb+3);
                        System.arraycopy(co.objectStack,base+a,co.objectStack,cb,3);
                        call(2);
                        co.setTop(base+p.maxStacksize);
                        Object v=co.objectStack[cb];
                        if (v!=null) co.objectStack[cb-1]=v; else f.pc++;
                    }
                    case 34 -> {
                        int n = b!=0 ? b : co.getTop()-base-a-1, off=((c!=0 ? c : p.code[f.pc++])-1)*50;
                        KahluaTable t=(KahluaTable) s[base+a];
                        for (int j=1;j<=n;j++) t.rawset((double) (off+j),s[base+a+j]);
                        co.setTop(base+p.maxStacksize);
                    }
                    case 35 -> co.closeUpvalues(base+a);
                    case 36 -> {
                        Prototype np=p.prototypes[i>>>14];
                        LuaClosure nc=new LuaClosure(np,cl.env);
                        // Each upvalue is described by the pseudo-op after CLOSURE: MOVE shares a
                        // register of ours, GETUPVAL one of our upvalues.
                        for (int k=0;k<np.numUpvalues;k++){
                            int ps=p.code[f.pc++], src=(ps>>>23)&0x1FF;
                            nc.upvalues[k] = (ps&0x3F)==0 ? co.findUpvalue(base+src) : cl.upvalues[src];
                        }
                        s[base+a]=nc;
                    }
                    case 37 -> {
                        int nv=f.nVarargs(), vb=f.varargBase(), n = b!=0 ? b-1 : nv;
                        if (b==0) co.setTop(base+a+nv);
                        for (int k=0;k<n;k++) co.objectStack[base+a+k] = k<nv ? co.objectStack[vb+k] : null;
                    }
                    default -> throw error("bad opcode "+op);
                }
            }
        } catch (RuntimeException | Error e){
            if (!KJit.consumeLogged(e) && e!=lastLogged){ lastLogged=e; logError(e,co.currentCallFrame()); }
            while (co.getCallframeTop()>entry){
                LuaCallFrame g=co.currentCallFrame();
                co.addStackTrace(g); co.closeUpvalues(g.localBase); co.popCallFrame();
            }
            throw e;
        }
    }

    /**
     * Returns n values from stack index from to f's return base and pops f. Gives the Lua caller
     * to go on with, or null when f was not entered from Lua.
     */
    private LuaCallFrame ret(Coroutine co, LuaCallFrame f, int from, int n){
        co.closeUpvalues(f.localBase);
        int rb=f.returnBase();
        System.arraycopy(co.objectStack,from,co.objectStack,rb,n);
        co.setTop(rb+n);
        co.popCallFrame();
        if (!f.fromLua()) return null;
        LuaCallFrame g=co.currentCallFrame();
        if (g.restoreTop()) co.setTop(g.localBase+g.closure.prototype.maxStacksize);
        return g;
    }

    /** Operand x of an RK field: constant x-256 from 256 up, else register x. */
    private static Object rk(Object[] K, Object[] s, int base, int x){ return x>=256 ? K[x-256] : s[base+x]; }

    private static double forNum(Object o, String what){
        if (o instanceof Double d) return d;
        throw error("'for' "+what+" must be a number");
    }

    private Object arith(int op, Object a, Object b){
        Double x=KahluaUtil.tonumber(a), y=KahluaUtil.tonumber(b);
        if (x!=null && y!=null){
            double u=x, v=y;
            return switch (op){
                case 12 -> u+v; case 13 -> u-v; case 14 -> u*v; case 15 -> u/v;
                // As kjit computes it: the quotient is floored, and a zero divisor gives NaN.
                case 16 -> v==0 ? Double.NaN : u-Math.floor(u/v)*v;
                case 17 -> platform.pow(u,v);
                default -> -u;
            };
        }
        Object h=binaryMeta(a,b,EVENTS[op-12]);
        if (h==null) throw error("attempt to perform arithmetic on a "+type(x==null ? a : b)+" value");
        return call1(h,a,b);
    }

    private static Object len(Object o){
        if (o instanceof KahluaTable t) return (double) t.len();
        if (o instanceof String s) return (double) s.length();
        throw error("attempt to get length of a "+type(o)+" value");
    }

    private Object concat(Object a, Object b){
        String x = a instanceof String s ? s : a instanceof Double d ? KahluaUtil.numberToString(d) : null,
               y = b instanceof String s ? s : b instanceof Double d ? KahluaUtil.numberToString(d) : null;
        if (x!=null && y!=null) return x.concat(y);
        Object h=binaryMeta(a,b,"__concat");
        if (h==null) throw error("attempt to concatenate a "+type(x==null ? a : b)+" value");
        return call1(h,a,b);
    }

    private boolean eq(Object a, Object b){
        if (BaseLib.luaEquals(a,b)) return true;
        if (!(a instanceof KahluaTable && b instanceof KahluaTable)) return false;
        Object h=getCompMetaOp(a,b,"__eq");
        return h!=null && truth(call1(h,a,b));
    }

    private boolean less(Object a, Object b, boolean orEqual){
        if (a instanceof Double x && b instanceof Double y) return orEqual ? x<=y : x<y;
        if (a instanceof String x && b instanceof String y){ int k=x.compareTo(y); return orEqual ? k<=0 : k<0; }
        Object h=getCompMetaOp(a,b,orEqual ? "__le" : "__lt");
        if (h!=null) return truth(call1(h,a,b));
        // Without __le, a <= b is not (b < a).
        if (orEqual && (h=getCompMetaOp(a,b,"__lt"))!=null) return !truth(call1(h,b,a));
        String ta=type(a), tb=type(b);
        throw error(ta.equals(tb) ? "attempt to compare two "+ta+" values" : "attempt to compare "+ta+" with "+tb);
    }

    /**
     * The host's error boundary: runs fn(args) through call(n). Gives {true, results...}, or
     * {false, message, Lua stack trace}; either way the frames and the stack top are left as found.
     */
    public Object[] pcall(Object fn, Object... args){
        Coroutine co=currentCoroutine;
        int top=co.getTop(), depth=co.getCallframeTop();
        co.stackTrace="";
        co.setTop(top+1+args.length); co.objectStack[top]=fn;
        System.arraycopy(args,0,co.objectStack,top+1,args.length);
        try {
            int n=call(args.length);
            Object[] r=new Object[n+1]; r[0]=Boolean.TRUE;
            System.arraycopy(co.objectStack,top,r,1,n);
            return r;
        } catch (RuntimeException | Error e){
            return new Object[]{Boolean.FALSE, e.getMessage(), co.stackTrace};
        } finally {
            while (co.getCallframeTop()>depth) co.popCallFrame();
            co.closeUpvalues(top); co.setTop(top);
        }
    }

    private void logError(Throwable e, LuaCallFrame f){
        ExceptionLogger.logException(e); debugException(e); doStacktraceProper(f);
    }

    /** The game hands the error to its Lua debugger here; the stand-in has no debugger. */
    public void debugException(Throwable e){}

    /** Writes the Lua frames from f down to stderr. */
    public void doStacktraceProper(LuaCallFrame f){
        if (f==null) return;
        Coroutine co=f.coroutine; StringBuilder sb=new StringBuilder(); boolean below=false;
        for (int d=co.getCallframeTop()-1;d>=0;d--){
            LuaCallFrame g=co.frame(d);
            below|=g==f;
            if (below && g.closure!=null) sb.append("\tat ").append(Coroutine.where(g)).append('\n');
        }
        System.err.print(sb);
    }
}
