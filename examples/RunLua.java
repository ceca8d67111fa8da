/*
 * Runs the Lua file named by the first argument. It registers the base functions in a fresh
 * environment table, compiles the source with that table as the chunk's environment, calls the
 * chunk through the thread's pcall, and prints kjit's counters whether or not the call failed.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import kjit.KJit;

import se.krka.kahlua.j2se.J2SEPlatform;
import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.Platform;

/** Does the host's part for one Lua file: loads it, runs it under pcall, prints kjit's stats. */
public final class RunLua {
    public static void main(String[] args) throws Exception {
        Platform platform=new J2SEPlatform();
        KahluaTable env=platform.newTable(); BaseLib.register(env);
        KahluaThread th=new KahluaThread(platform);
        Path file=Path.of(args[0]);
        Object[] r=th.pcall(LuaCompiler.loadstring(Files.readString(file),file.getFileName().toString(),env));
        // On failure pcall gives false, the message and the trace. The trace is printed without an
        // added newline.
        if (r[0]!=Boolean.TRUE){ System.out.println("error: "+r[1]); System.out.print(r[2]); }
        System.out.println(KJit.stats());
    }
}
