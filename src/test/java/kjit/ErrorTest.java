package kjit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** Errors raised in compiled code: message, stack trace, logging once, and reset. */
class ErrorTest {
    static final String CHAIN = """
        local function leaf(t)
          return t.x
        end
        local function mid(t)
          return (leaf(t))
        end
        local function top(t)
          return (mid(t))
        end
        return top, leaf
        """;

    /** Runs r with stderr captured and gives what was written there. */
    static String stderr(Supplier<Object[]> r, Object[][] out){
        PrintStream old=System.err; ByteArrayOutputStream buf=new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try { out[0]=r.get(); } finally { System.setErr(old); }
        return buf.toString();
    }

    static int count(String s, String part){ return s.split(java.util.regex.Pattern.quote(part), -1).length-1; }

    @Test void errorThroughCompiledInterpretedCompiledIsLoggedOnce(){
        Host h=new Host();
        Object[] fns=h.run(h.load(CHAIN));
        LuaClosure top=(LuaClosure) fns[1];
        KJit.compile(top.prototype); KJit.compile(((LuaClosure) fns[2]).prototype);
        Object[][] r=new Object[1][];
        String err=stderr(() -> h.pcall(top, (Object) null), r);
        assertEquals(Boolean.FALSE, r[0][0]);
        assertEquals("attempt to index a nil value", r[0][1]);
        assertEquals("at t.lua:2\nat t.lua:5\nat t.lua:8\n", r[0][2]);
        assertEquals(1, count(err, "attempt to index a nil value"), err);
        assertEquals(0, h.th.currentCoroutine.getCallframeTop());

        // An error raised inside the interpreter's stub is logged there, and not again by kjit.
        Object[] fn=h.run(h.load("local function f(x)\n  if x then error(x) end\n  return x + 1\nend\nreturn f"));
        KJit.compile(((LuaClosure) fn[1]).prototype);
        err=stderr(() -> h.pcall(fn[1], (Object) null), r);
        assertEquals("at t.lua:3\n", r[0][2]);
        assertEquals(1, count(err, "attempt to perform arithmetic"), err);
        // So is one that a Java function raises under compiled code.
        err=stderr(() -> h.pcall(fn[1], "boom"), r);
        assertArrayEquals(new Object[]{false, "boom", "at t.lua:2\n"}, r[0]);
        assertEquals(1, count(err, "boom"), err);

        // An iterator's error crossing a generic for is logged once: a compiled loop over the
        // interpreted iterator, then the interpreted loop over the iterator warmed up and compiled.
        Object[] loop=h.run(h.load("local function it(s, i)\n  if i == 3 then error(\"it failed\") end\n"
            +"  return i + 1\nend\nreturn function() for i in it, nil, 0 do end end"));
        Prototype lp=((LuaClosure) loop[1]).prototype;
        KJit.threshold=Integer.MAX_VALUE; KJit.compile(lp);
        for (int pass=0;pass<2;pass++){
            err=stderr(() -> h.pcall(loop[1]), r);
            assertArrayEquals(new Object[]{false, "it failed", "at t.lua:2\nat t.lua:5\n"}, r[0]);
            assertEquals(1, count(err, "it failed"), err);
            KJit.threshold=2; KJit.disable(lp);
        }

        KJit.quietLog=true;
        err=stderr(() -> h.pcall(top, (Object) null), r);
        assertEquals("attempt to index a nil value", r[0][1]);
        assertEquals("", err);
    }

    @Test void resetStopsACompiledLoop(){
        Host h=new Host();
        h.env.rawset("stop", (JavaFunction) (f, n) -> { h.th.reset=true; return 0; });
        LuaClosure chunk=h.load("local n = 0\nwhile true do n = n + 1 if n == 10 then stop() end end");
        KJit.compileTree(chunk.prototype);
        Object[][] r=new Object[1][];
        String err=stderr(() -> h.pcall(chunk), r);
        h.th.reset=false;
        // The reset is thrown inside the handler's range: traced at the loop's line and logged once.
        assertArrayEquals(new Object[]{false, "lua was reset", "at t.lua:2\n"}, r[0]);
        assertEquals(1, count(err, "lua was reset"), err);
    }
}
