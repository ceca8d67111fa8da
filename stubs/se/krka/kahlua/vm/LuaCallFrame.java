package se.krka.kahlua.vm;

/**
 * Stand-in for the host's Kahlua LuaCallFrame. Registers and arguments live in the coroutine's
 * stack from localBase on. Frames are pooled by depth in the Coroutine.
 */
public final class LuaCallFrame {
    public final Coroutine coroutine;
    public LuaClosure closure;
    public JavaFunction javaFunction;
    public int pc, localBase, nArguments;
    /** Kept for the game's debugger; the stand-in's interpreter does not read it. */
    public int localsAssigned;
    /** Kept for the game's coroutines; the stand-in runs none. */
    public boolean canYield;
    // Where the results go, whether a RETURN goes back into an interpreted caller, and whether the
    // caller wants its register window back after the call (CALL with C != 0).
    private int returnBase;
    private boolean fromLua, restoreTop;

    LuaCallFrame(Coroutine coroutine){ this.coroutine=coroutine; }

    void set(LuaClosure cl, JavaFunction jf, int localBase, int returnBase, int nArgs, boolean fromLua, boolean canYield){
        closure=cl; javaFunction=jf; this.localBase=localBase; this.returnBase=returnBase; nArguments=nArgs;
        this.fromLua=fromLua; this.canYield=canYield; pc=0; localsAssigned=0; restoreTop=false;
    }
    int returnBase(){ return returnBase; }
    boolean fromLua(){ return fromLua; }
    boolean restoreTop(){ return restoreTop; }
    void restoreTop(boolean b){ restoreTop=b; }

    /**
     * Opens a Lua frame's register window. A vararg function's arguments stay below it as its
     * varargs, with the fixed parameters copied above them.
     */
    public void init(){
        Prototype p=closure.prototype; Coroutine co=coroutine;
        if (p.isVararg){
            int nb=localBase+nArguments;
            co.setTop(nb+p.maxStacksize);
            for (int i=0;i<p.numParams && i<nArguments;i++) co.objectStack[nb+i]=co.objectStack[localBase+i];
            localBase=nb;
        } else {
            co.setTop(localBase+p.maxStacksize);
            // Lua code takes the registers past the parameters to start as nil.
            for (int i=p.numParams;i<nArguments;i++) co.objectStack[localBase+i]=null;
        }
    }

    /** The number of varargs, and the stack index of the first one. */
    int nVarargs(){ return Math.max(0, nArguments-closure.prototype.numParams); }
    int varargBase(){ return localBase-nArguments+closure.prototype.numParams; }

    public Object get(int i){ return coroutine.objectStack[localBase+i]; }
    public void set(int i, Object v){ coroutine.objectStack[localBase+i]=v; }

    public void push(Object v){ int t=coroutine.getTop(); coroutine.setTop(t+1); coroutine.objectStack[t]=v; }

    /** Argument i of a Java call, nil past the count. */
    public Object arg(int i){ return i<nArguments ? get(i) : null; }
}
