/*
 * Runs one Lua program twice, first with kjit off and then with every prototype compiled up front,
 * and checks that both runs return the same pcall array. The program covers arithmetic,
 * comparisons, upvalues shared by closures, varargs, tail calls, globals, concatenation, numeric
 * and generic for loops and long table constructors. It gathers every result into one string
 * through emit, so one array comparison checks every line.
 */
package kjit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

/** Every opcode Gen emits, run interpreted and then fully compiled: the output must match. */
class AllOpsTest {
    /**
     * BIG becomes 1, 2, ..., 60, more than Lua 5.1's 50 items per SETLIST, so the constructor
     * needs two batches. The ipairs loop then sums i*i to 73810, unpack(big, 50, 60) yields 11
     * values, and {va(1, 2)} holds 2, 1, 2, 2, 1, 2, so #open is 6.
     */
    static final String SRC = """
        local out = ""
        local function emit(...)
          local n = select("#", ...)
          for i = 1, n do out = out .. tostring((select(i, ...))) .. (i < n and "," or "\\n") end
        end
        local function arith(a, b)
          local t = {}
          t.add, t.sub, t.mul, t.div, t.mod, t.pow = a + b, a - b, a * b, a / b, a % b, a ^ 2
          t.unm, t.len, t.no = -a, #"four", not a
          return t.add, t.sub, t.mul, t.div, t.mod, t.pow, t.unm, t.len, t.no, a == b, a < b, a <= b, a > 1
        end
        local function mod(a, b) return a % b end
        local function many(a, b, c, d, e, f) return a + b + c + d + e + f end
        local function tail(n, acc) if n == 0 then return acc end return tail(n - 1, acc + n) end
        local function counter()
          local n = 0
          local function inc() n = n + 1 return n end
          local function get() return n end
          return inc, get
        end
        local function va(...)
          local a, b = ...
          local t = {...}
          return select("#", ...), a, b, #t, ...
        end
        local function pass(...) return va(...) end
        local function flags(x)
          local y, z
          local w = x or "dflt"
          if not x then y = "no" else z = "yes" end
          local k = 0
          while k < 3 do k = k + 1 end
          return y, z, w, k, x ~= nil
        end
        emit(arith(7, 3))
        emit(mod(-7, 3), mod(7, -3), mod(-5.5, 2), mod(1e12, 7))
        emit(many(1, 2, 3, 4, 5, 6), tail(100, 0))
        local inc, get = counter()
        inc() inc()
        emit(inc(), get())
        local fs = {}
        for i = 1, 3 do local j = i * 10 fs[i] = function() return j + i end end
        emit(fs[1](), fs[2](), fs[3]())
        emit(pass(1, nil, 3))
        emit(flags(nil))
        emit(flags(false))
        emit(flags(4))
        local obj = {v = 5}
        function obj:get(k) return self.v * k end
        emit(obj:get(3))
        G = 1
        G = G + 1
        emit(G, "a" .. 1 .. "b" .. 2.5 .. "c")
        local big = {BIG}
        local s = 0
        for i, v in ipairs(big) do s = s + i * v end
        local sum = 0
        for k, v in pairs({a = 1, b = 2, c = 3}) do sum = sum + v end
        local open = {va(1, 2)}
        emit(#big, big[60], s, sum, #open)
        emit(unpack(big, 50, 60))
        local function upto(n) local i = 0 return function() i = i + 1 if i <= n then return i end end end
        for v in upto(3) do emit(v) end
        return out
        """.replace("BIG", IntStream.rangeClosed(1, 60).mapToObj(Integer::toString).collect(Collectors.joining(", ")));

    /**
     * Counts p plus every nested prototype, recursively. For example, a chunk with two functions,
     * one of which holds a closure, gives 4.
     */
    static int protos(Prototype p){ int n=1; for (Prototype c : p.prototypes) n+=protos(c); return n; }

    @Test void compiledOutputEqualsInterpreted(){
        Host h = new Host();
        // The Host constructor cleared kjit, and with kjit off the reference run may add nothing
        // to KJit.REG.
        KJit.enabled = false;
        Object[] interp = h.pcall(h.load(SRC));
        assertEquals(Boolean.TRUE, interp[0], () -> interp[1]+"\n"+interp[2]);
        assertEquals(0, KJit.REG.size());
        // Lua 5.1's a % b is a - floor(a/b)*b, so the result takes the divisor's sign.
        assertTrue(((String) interp[1]).contains("\n2,-2,0.5,1\n"), (String) interp[1]);

        KJit.enabled = true;
        // The counters are static and other tests may already have moved them, so the checks
        // compare against these snapshots.
        int compiled0 = KJit.nCompiled, refused0 = KJit.nRefused, entries0 = KJit.nEntries;
        LuaClosure chunk = h.load(SRC);
        // A fresh load gives new prototypes. compileTree must compile all of them, so none was
        // refused. On failure the message shows the chunk's refusal text.
        assertEquals(protos(chunk.prototype), KJit.compileTree(chunk.prototype), () -> KJit.refusal(chunk.prototype));
        Object[] jit = h.pcall(chunk);
        // The whole array must match, both the true status and the output string.
        assertArrayEquals(interp, jit, () -> java.util.Arrays.toString(jit));
        assertTrue(KJit.nCompiled > compiled0);
        assertEquals(refused0, KJit.nRefused);
        assertTrue(KJit.nEntries > entries0);
        assertTrue(KJit.stats().contains("refused="+KJit.nRefused));
    }
}
