/*
 * Checks Gen's mutation switches. mutKind picks the kind of change, mutSite picks which matching
 * site is changed, and mutFilter picks which prototypes count. mutCount and mutApplied report the
 * sites seen and the one changed, and RT.mutHits counts runs of the changed code. off resets every
 * switch after each test, so later compiles are unchanged.
 */
package kjit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** Mutation instrumentation. Its code is compiled by no other test, so no cached class hides it. */
class MutationTest {
    @AfterEach void off(){ Gen.mutKind=0; Gen.mutSite=0; Gen.mutCount=0; Gen.mutApplied=null; Gen.mutFilter=null; }

    @Test void addBecomesSubAtTheChosenSite(){
        Host h=new Host();
        LuaClosure chunk=h.load("local z = Z + 1\nlocal function mutant(a, b)\n  return a + b\nend\nreturn mutant");
        Prototype target=chunk.prototype.prototypes[0];
        // Only mutant's prototype passes the filter. Both prototypes compile, but the chunk's own
        // Z + 1 is neither counted nor changed.
        Gen.mutKind=4; Gen.mutSite=0; Gen.mutFilter=p -> p==target;
        h.env.rawset("Z", 1.0);
        assertEquals(2, KJit.compileTree(chunk.prototype));
        assertEquals("kind 4 t.lua:t.lua:3 pc 0", Gen.mutApplied);
        assertEquals(1, Gen.mutCount);
        long hits=RT.mutHits;
        // Running the chunk only creates mutant, so the hit counter stays put.
        Object f=h.run(chunk)[1];
        assertEquals(hits, RT.mutHits);
        // With the addition made a subtraction, 10 and 4 give 6 instead of 14, and the counter
        // moves by one.
        assertArrayEquals(new Object[]{true, 6.0}, h.run(f, 10.0, 4.0));
        assertEquals(hits+1, RT.mutHits);
    }

    @Test void negativeSiteOnlyCounts(){
        Host h=new Host();
        LuaClosure chunk=h.load("local function counted(a, b)\n  return a + b, b + a + 2\nend\nreturn counted");
        // Site -1 counts the three additions (a + b, b + a and the + 2) but changes none, so the
        // results stay 14 and 16.
        Gen.mutKind=4; Gen.mutSite=-1;
        KJit.compileTree(chunk.prototype);
        assertEquals(3, Gen.mutCount);
        assertNull(Gen.mutApplied);
        assertArrayEquals(new Object[]{true, 14.0, 16.0}, h.run(h.run(chunk)[1], 10.0, 4.0));
    }
}
