/*
 * Runs Lua code interpreted and then with every function compiled. Where operands have
 * metamethods, compiled code must give the interpreter's results. Where operands have the wrong
 * type, it must give the interpreter's error messages.
 */
package kjit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Compiled code hands metamethods and bad operands to the interpreter and gets its answers. */
class SlowPathTest {
    /**
     * Both a + 1 and 2 + a go to __add. Concatenation groups to the right, so __concat first sees
     * a and "t", giving "table&string", and "s" is then joined to that string, giving
     * "stable&string". a <= b calls __le and yields false.
     */
    static final String META = """
        local log = ""
        local mt = {}
        mt.__add = function(a, b) return "add" end
        mt.__concat = function(a, b) return type(a) .. "&" .. type(b) end
        mt.__eq = function(a, b) return true end
        mt.__lt = function(a, b) return true end
        mt.__le = function(a, b) return false end
        mt.__unm = function(a) return "unm" end
        mt.__call = function(self, x, y) return "call", x, y end
        mt.__index = function(t, k) return k .. "!" end
        mt.__newindex = function(t, k, v) log = log .. k .. "=" .. v end
        local function ops(a, b)
          local c1, c2, c3 = a(7, 8)
          a.x = 5
          return a + 1, 2 + a, a .. "s", "s" .. a .. "t", a == b, a < b, a <= b, -a, c1, c2, c3, a.key, log
        end
        local a, b = setmetatable({}, mt), setmetatable({}, mt)
        return ops(a, b)
        """;

    @Test void metamethodsGiveTheInterpretersResults(){
        Object[] interp=Host.run(META, false);
        assertArrayEquals(new Object[]{true, "add", "add", "table&string", "stable&string", true, true, false,
                "unm", "call", 7.0, 8.0, "key!", "x=5"}, interp);
        int entries=KJit.nEntries;
        // Host.run with true compiles the whole tree first. The entry count must grow, so compiled
        // code really ran.
        assertArrayEquals(interp, Host.run(META, true));
        assertTrue(KJit.nEntries > entries);
    }

    /**
     * Each function meets one type error: nil + 1, the length of a number, a string as a for
     * limit, a call of a missing field, and a number compared with a string.
     */
    static final String BAD = """
        local function arith(x) return x + 1 end
        local function len(n) return #n end
        local function loop(s) for i = 1, s do end end
        local function call(t) return t.f() end
        local function cmp(a, b) return a < b end
        return arith, len, loop, call, cmp
        """;

    @Test void badOperandsRaiseTheInterpretersErrors(){
        Object[][] calls={{null}, {5.0}, {"x"}, {new se.krka.kahlua.j2se.KahluaTableImpl()}, {1.0, "x"}};
        String[] msgs={"attempt to perform arithmetic on a nil value", "attempt to get length of a number value",
                "'for' limit must be a number", "attempt to call a nil value", "attempt to compare number with string"};
        // Each pass uses a fresh Host. Only status and message are compared, not the trace.
        for (boolean compiled : new boolean[]{false, true}){
            Host h=new Host();
            Object[] fns=h.run(h.load(BAD));
            for (int i=0;i<msgs.length;i++){
                if (compiled) assertNotNull(KJit.compile(((se.krka.kahlua.vm.LuaClosure) fns[i+1]).prototype));
                Object[] r=h.pcall(fns[i+1], calls[i]);
                assertArrayEquals(new Object[]{false, msgs[i]}, new Object[]{r[0], r[1]});
            }
        }
    }
}
