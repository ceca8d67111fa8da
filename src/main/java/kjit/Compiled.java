/*
 * Base class for generated function bodies. exec wraps the abstract body in an interpreter call
 * frame. It either takes the frame left in RT.reuse or pushes a new one, and afterwards restores
 * or pops that frame. When the body fails with the error recorded in RT.errEx, exec logs it
 * through RT.logLevel, moves the frames above this one into the coroutine stack trace, and throws
 * the result of RT.unwind. run passes up to four fixed arguments and runV passes an array.
 */
package kjit;

import java.util.HashMap;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

public abstract class Compiled {

    public final Prototype proto;
    public final Object[] K;

    final Prototype[] stubs; // one slot per instruction of the prototype
    final HashMap<Long, Prototype> stubsN = new HashMap<>();

    protected Compiled(Prototype p){
        proto=p; K=p.constants; stubs = new Prototype[p.code.length];
    }

    /**
     * Generated body. Returns the number of result values and stores them into r.
     */
    protected abstract int body(KahluaThread th, LuaClosure cl, Res r, int nArgs, Object p1,Object p2,Object p3,Object p4,Object[] pv);

    /** Runs the body with an interpreter-visible call frame so stack traces stay correct. */
    public final int exec(KahluaThread th, LuaClosure cl, Res r, int nArgs, Object p1,Object p2,Object p3,Object p4,Object[] pv){
        Coroutine co = th.currentCoroutine;
        LuaCallFrame f = RT.reuse;
        JavaFunction old=null; boolean esc=false;
        if (f!=null){
            // A reused frame keeps its javaFunction in old so the finally block can restore it. A
            // non-null old also marks the frame as borrowed rather than pushed.
            RT.reuse=null; old=f.javaFunction; f.javaFunction=null;
            f.closure = cl; f.pc=0;
        } else {
            int base = co.getTop();
            f = co.pushNewCallFrame(cl,null,base,base,nArgs,true,false);
            f.pc=0;
        }
        // Index of this call's frame. Error handling pops down to it, and the finally block pops
        // only when it is still on top.
        int fd = co.getCallframeTop()-1;
        try {
            return body(th,cl,r,nArgs,p1,p2,p3,p4,pv);
        } catch (Throwable e){
            // Setting esc makes the finally block leave the frame untouched.
            if (e==RT.escaped){ esc=true; RT.errEx=null; throw e; }
            if (RT.errEx!=e) throw e;   // not ours: propagate as-is
            RT.errEx=null;

            int pcErr=RT.errPc;

            Throwable logFailure = RT.logLevel(th,co,f,pcErr,e);
            if (logFailure!=null){ esc=true; throw RT.sneaky(logFailure); }

            // Frames the body pushed above this one are added to the stack trace before being
            // popped.
            while (co.getCallframeTop()-1 > fd){
                co.addStackTrace(co.currentCallFrame());
                co.popCallFrame();
            }
            throw RT.sneaky(RT.unwind(th,co,f,pcErr,e));
        } finally {
            if (!esc){
                if (old!=null){
                    f.closure = null;
                    f.javaFunction=old;
                } else if (co.getCallframeTop()-1==fd){
                    co.popCallFrame();
                }
            }
        }
    }

    /**
     * The argument count travels in nArgs, as in the callers in KJit.
     */
    public final int run(KahluaThread th, LuaClosure cl, Res r, int nArgs, Object p1,Object p2,Object p3,Object p4){
        return exec(th,cl,r,nArgs,p1,p2,p3,p4,null);
    }
    public final int runV(KahluaThread th, LuaClosure cl, Res r, Object[] pv, int n){
        return exec(th,cl,r,n,null,null,null,null,pv);
    }

    @Override public String toString(){
        return "kjit:"+proto.name+":"+(proto.lines!=null&&proto.lines.length>0?proto.lines[0]:-1);
    }
}
