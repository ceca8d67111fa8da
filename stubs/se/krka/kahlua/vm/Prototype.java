package se.krka.kahlua.vm;

/** Stand-in for the host's Kahlua Prototype: one compiled Lua function, as LuaCompiler fills it. */
public final class Prototype {
    public int[] code;
    public Object[] constants;
    public Prototype[] prototypes;
    public int numParams;
    public boolean isVararg;
    public int maxStacksize;
    public int numUpvalues;
    public int[] lines;
    public String name, file, filename;
}
