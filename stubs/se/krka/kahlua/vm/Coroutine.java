package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the host's Kahlua Coroutine: the value stack, the call frames (pooled by depth)
 * and the open upvalues of one Lua thread. The stand-in never resumes one; a child made with a
 * parent only marks code as running inside a coroutine.
 */
public final class Coroutine {
    public Object[] objectStack = new Object[256];
    public String stackTrace = "";
    /** The thread it runs on: given to the root by KahluaThread, inherited by a child. */
    public KahluaThread thread;
    private int top;
    private LuaCallFrame[] frames = new LuaCallFrame[16];
    private int callFrameTop;
    private final Coroutine parent;
    private final ArrayList<UpValue> open = new ArrayList<>(); // ordered by stack index

    public Coroutine(Coroutine parent){ this.parent=parent; if (parent!=null) thread=parent.thread; }

    public Coroutine getParent(){ return parent; }

    public int getTop(){ return top; }

    /** Grows the stack when needed; slots at and above the new top are cleared. */
    public void setTop(int t){
        if (t>objectStack.length) objectStack=Arrays.copyOf(objectStack, Math.max(t, objectStack.length*2));
        if (t<top) Arrays.fill(objectStack, t, top, null);
        top=t;
    }

    public LuaCallFrame pushNewCallFrame(LuaClosure cl, JavaFunction jf, int localBase, int returnBase, int nArgs,
                                         boolean fromLua, boolean canYield){
        if (callFrameTop==frames.length) frames=Arrays.copyOf(frames, frames.length*2);
        LuaCallFrame f=frames[callFrameTop];
        if (f==null) f=frames[callFrameTop]=new LuaCallFrame(this);
        callFrameTop++;
        f.set(cl, jf, localBase, returnBase, nArgs, fromLua, canYield);
        return f;
    }

    public LuaCallFrame currentCallFrame(){ return callFrameTop==0 ? null : frames[callFrameTop-1]; }
    public int getCallframeTop(){ return callFrameTop; }
    public void popCallFrame(){ callFrameTop--; }

    LuaCallFrame frame(int depth){ return frames[depth]; }

    /** Adds a Lua frame's current line (that of pc - 1) to stackTrace; Java frames add nothing. */
    public void addStackTrace(LuaCallFrame f){ if (f.closure!=null) stackTrace+="at "+where(f)+"\n"; }

    static String where(LuaCallFrame f){
        Prototype p=f.closure.prototype;
        return p.name+":"+(p.lines!=null && f.pc>0 && f.pc<=p.lines.length ? p.lines[f.pc-1] : -1);
    }

    /** The open upvalue on stack slot index, made on first use, so closures share it. */
    UpValue findUpvalue(int index){
        int i=open.size();
        while (i>0 && open.get(i-1).index>=index){ if (open.get(i-1).index==index) return open.get(i-1); i--; }
        UpValue u=new UpValue(this,index); open.add(i,u); return u;
    }

    /** Closes the open upvalues on slots from index up. */
    void closeUpvalues(int index){
        while (!open.isEmpty() && open.get(open.size()-1).index>=index) open.remove(open.size()-1).close();
    }
}
