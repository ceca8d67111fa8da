/*
 * Loads a chunk returning f, which takes five arguments, and g, which calls f, and checks when
 * calls enter compiled code. From Java, the second call compiles f under the threshold of 2 that
 * Host sets. From an interpreted caller, a callee compiled beforehand is entered. No call enters
 * compiled code while Core.debug is set or a child coroutine is current. KJit.of tells whether a
 * closure has compiled code, and nEntries counts the entries.
 */
package kjit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.LuaClosure;

import zombie.core.Core;

/** How calls reach compiled code: warm-up from Java, interpreted callers, and the switches. */
class CallTest {
    static final String SRC = """
        local function f(a, b, c, d, e) return a + e, b .. c, d end
        local function g(n) local x, y, z = f(n, "p", "q", true, 1) return x, y, z end
        return f, g
        """;

    @Test void secondCallFromJavaCompiles(){
        Host h=new Host();
        LuaClosure f=(LuaClosure) h.run(h.load(SRC))[1];
        Object[] args={2.0, "x", "y", false, 5.0};
        int entries=KJit.nEntries;
        Object[] first=h.run(f, args);
        // After one call f is neither compiled nor entered. The second call compiles it and runs
        // it compiled, which counts one entry.
        assertNull(KJit.of(f));
        assertEquals(entries, KJit.nEntries);
        Object[] second=h.run(f, args);
        assertNotNull(KJit.of(f));
        assertEquals(entries+1, KJit.nEntries);
        // The result follows from 2 + 5 = 7, "x" .. "y" and the false passed as d, after pcall's
        // true.
        assertArrayEquals(new Object[]{true, 7.0, "xy", false}, first);
        assertArrayEquals(first, second);
    }

    @Test void interpretedCallerRunsCompiledCallee(){
        Host h=new Host();
        LuaClosure chunk=h.load(SRC);
        Object[] fg=h.run(chunk);
        // Only f is compiled. g stays interpreted, so its call to f makes the single entry, and
        // g(3) gives 3 + 1 = 4, "pq" and true.
        assertNotNull(KJit.compile(((LuaClosure) fg[1]).prototype));
        int entries=KJit.nEntries;
        assertArrayEquals(new Object[]{true, 4.0, "pq", true}, h.run(fg[2], 3.0));
        assertNull(KJit.of(fg[2]));
        assertEquals(entries+1, KJit.nEntries);
    }

    @Test void switchesKeepCodeInTheInterpreter(){
        Host h=new Host();
        Object[] fg=h.run(h.load(SRC));
        KJit.enabled=false;
        // Three calls exceed the threshold, yet with kjit disabled f stays uncompiled.
        for (int i=0;i<3;i++) h.run(fg[1], 1.0, "a", "b", null, 2.0);
        assertNull(KJit.of(fg[1]));
        KJit.enabled=true;
        // f is compiled by hand, so the checks below measure only the two switches.
        assertNotNull(KJit.compile(((LuaClosure) fg[1]).prototype));
        int entries=KJit.nEntries;
        try {
            // While Core.debug is set, neither g's call to f nor a direct call to f may enter
            // compiled code. The finally block restores the flag even when an assertion fails.
            Core.debug=true;
            assertFalse(KJit.active(h.th));
            assertArrayEquals(new Object[]{true, 2.0, "pq", true}, h.run(fg[2], 1.0));
            h.run(fg[1], 1.0, "a", "b", null, 2.0);
        } finally { Core.debug=false; }
        Coroutine root=h.th.currentCoroutine;
        try {
            // Making a child coroutine current has the same effect. The root is put back
            // afterwards.
            h.th.currentCoroutine=new Coroutine(root);
            assertFalse(KJit.active(h.th));
            assertArrayEquals(new Object[]{true, 2.0, "pq", true}, h.run(fg[2], 1.0));
            h.run(fg[1], 1.0, "a", "b", null, 2.0);
        } finally { h.th.currentCoroutine=root; }
        // Neither switch let an entry through. Once both are off, g(1) enters the compiled f
        // exactly once.
        assertEquals(entries, KJit.nEntries);
        assertTrue(KJit.active(h.th));
        h.run(fg[2], 1.0);
        assertEquals(entries+1, KJit.nEntries);
    }
}
