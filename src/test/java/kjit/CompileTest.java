/*
 * Checks kjit's compile cache and its refusals. Two loads of the same source have distinct
 * prototypes but share one generated class, which shows as cache hits. Hand-built prototypes from
 * proto check refusal texts one by one. One function is used to check clear, disable and stats in
 * turn.
 */
package kjit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** Compiling, refusing and managing compiled prototypes. */
class CompileTest {
    /**
     * f(6, 7) gives 6*7 + 1 = 43 and "67". The chunk and f make two prototypes.
     */
    static final String SRC = "local function f(a, b) return a * b + 1, a .. b end\nreturn f(6, 7)";

    @Test void sameCodeSharesOneClass(){
        Host h=new Host();
        LuaClosure one=h.load(SRC), two=h.load(SRC);
        assertNotSame(one.prototype, two.prototype);
        KJit.compileTree(one.prototype);
        int hits=KJit.nCacheHits, classes=KJit.CLASSES.size();
        // Both prototypes of the second tree hit the cache. No class is added, yet each closure
        // gets its own Compiled object of the shared class.
        assertEquals(2, KJit.compileTree(two.prototype));
        assertEquals(hits+2, KJit.nCacheHits);
        assertEquals(classes, KJit.CLASSES.size());
        assertNotSame(KJit.of(one), KJit.of(two));
        assertSame(KJit.of(one).getClass(), KJit.of(two).getClass());
        assertArrayEquals(new Object[]{true, 43.0, "67"}, h.run(one));
        assertArrayEquals(new Object[]{true, 43.0, "67"}, h.run(two));
    }

    static Prototype proto(int... code){
        Prototype p=new Prototype();
        p.code=code; p.constants=new Object[0]; p.prototypes=new Prototype[0]; p.lines=new int[code.length];
        p.maxStacksize=2; p.name=p.file=p.filename="hand";
        return p;
    }

    /**
     * A refused prototype gets null from compile, a refusal text that starts with reason, and no
     * compiled code for a closure over it.
     */
    static void refused(Prototype p, String reason){
        assertNull(KJit.compile(p));
        String r=KJit.refusal(p);
        assertTrue(r.startsWith(reason), r);
        assertNull(KJit.of(new LuaClosure(p, null)));
    }

    @Test void refusalsGiveTheirReason(){
        Host h=new Host();
        refused(h.load("local c = coroutine return c").prototype, "uses coroutine");
        refused(h.load("local a = ... " + "a = a * a + a ".repeat(400) + "return a").prototype, "generated method too large");
        // A RETURN of register 0 with B = 1, which returns no values.
        int ret=RT.enc(RT.OP_RETURN, 0, 1, 0);
        refused(proto(), "empty");
        // 40 lies past the opcodes of Lua 5.1, which are numbered 0 to 37.
        refused(proto(40, ret), "bad opcode 40");
        // A jump of 5 from pc 0 lands at pc 6, past the two instructions.
        refused(proto(RT.encBx(RT.OP_JMP, 0, 5), ret), "jump out of range");
        // Clearing the 9-bit B field (bits 23 to 31) makes B = 0. That RETURN takes all values up
        // to the stack top, which needs an earlier instruction leaving open results, and there is
        // none.
        refused(proto(ret & ~(0x1FF << 23)), "open consumer without producer at 0");
        // A jump of 0 goes to the next instruction, so it is in range and compiles.
        assertNotNull(KJit.compile(proto(RT.encBx(RT.OP_JMP, 0, 0), ret)));
    }

    @Test void disableClearAndStats(){
        Host h=new Host();
        Prototype f=h.load(SRC).prototype.prototypes[0];
        LuaClosure fn=new LuaClosure(f, h.env);
        Compiled c=KJit.compile(f);
        assertSame(c, KJit.of(fn));
        assertTrue(KJit.stats().contains("compiled="+KJit.nCompiled+" refused="+KJit.nRefused));

        // clear drops the closure's compiled code but not the cached class, so compiling again
        // counts one cache hit.
        KJit.clear();
        assertNull(KJit.of(fn));
        int hits=KJit.nCacheHits;
        assertNotNull(KJit.compile(f));
        assertEquals(hits+1, KJit.nCacheHits);

        KJit.disable(f);
        int entries=KJit.nEntries;
        // Once f is disabled, four calls from Java pass the threshold but never enter compiled
        // code.
        for (int i=0;i<4;i++) assertArrayEquals(new Object[]{true, 7.0, "23"}, h.run(fn, 2.0, 3.0));
        assertEquals(entries, KJit.nEntries);
        assertNull(KJit.compile(f));
        assertEquals("disabled", KJit.refusal(f));
    }
}
