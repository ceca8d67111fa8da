package se.krka.kahlua.luaj.compiler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.compiler.LuaC;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/**
 * Stand-in for the host's Lua source loader. LuaJ's Lua 5.1 compiler does the compiling; its
 * bytecode has Kahlua's instruction layout and opcode numbers, so only the Prototype is copied.
 */
public final class LuaCompiler {
    private LuaCompiler(){}

    public static LuaClosure loadstring(String source, String chunkName, KahluaTable env){
        try {
            return new LuaClosure(convert(LuaC.compile(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), chunkName), chunkName), env);
        } catch (IOException e){ throw new UncheckedIOException(e); }
    }

    private static Prototype convert(org.luaj.vm2.Prototype lp, String chunkName){
        Prototype p=new Prototype();
        p.code=lp.code; p.lines=lp.lineinfo; p.numUpvalues=lp.nups; p.numParams=lp.numparams;
        p.isVararg=(lp.is_vararg & 2)!=0; p.maxStacksize=lp.maxstacksize;
        p.name=p.file=p.filename=chunkName;
        p.constants=new Object[lp.k.length];
        for (int i=0;i<lp.k.length;i++){
            LuaValue k=lp.k[i];
            p.constants[i] = switch (k.type()){
                case LuaValue.TNUMBER -> (Object) k.todouble();
                case LuaValue.TSTRING -> k.tojstring();
                case LuaValue.TBOOLEAN -> k.toboolean();
                default -> null;
            };
        }
        p.prototypes=new Prototype[lp.p.length];
        for (int i=0;i<lp.p.length;i++) p.prototypes[i]=convert(lp.p[i],chunkName);
        return p;
    }
}
