package kjit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Platform;

import zombie.core.Core;

/** The host's part, as RunLua does it: a thread with the base functions, loading and pcall. */
final class Host {
    final Platform platform = new J2SEPlatform();
    final KahluaTable env = platform.newTable();
    final KahluaThread th = new KahluaThread(platform);

    Host(){
        BaseLib.register(env);
        KJit.clear(); KJit.enabled=true; KJit.threshold=2; KJit.quietLog=false; Core.debug=false;
    }

    LuaClosure load(String src){ return LuaCompiler.loadstring(src, "t.lua", env); }

    /** pcall of fn: {true, results...} or {false, message, trace}. */
    Object[] pcall(Object fn, Object... args){ return th.pcall(fn, args); }

    /** Runs the chunk and gives what it returned, failing the test on a Lua error. */
    Object[] run(Object chunk, Object... args){
        Object[] r=pcall(chunk, args);
        assertEquals(Boolean.TRUE, r[0], () -> r[1]+"\n"+r[2]);
        return r;
    }

    /** Runs src's chunk interpreted (kjit off), or with all its functions compiled first. */
    static Object[] run(String src, boolean compiled){
        Host h=new Host();
        KJit.enabled=compiled;
        LuaClosure chunk=h.load(src);
        if (compiled) KJit.compileTree(chunk.prototype);
        return h.run(chunk);
    }
}
