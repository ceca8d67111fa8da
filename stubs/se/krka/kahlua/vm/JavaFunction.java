package se.krka.kahlua.vm;

/**
 * Stand-in for the host's Kahlua JavaFunction: reads its arguments with frame.get, pushes its
 * results with frame.push and returns their count.
 */
public interface JavaFunction {
    int call(LuaCallFrame frame, int nArgs);
}
