/*
 * Binds a prototype to an environment, with empty upvalue slots.
 */
package se.krka.kahlua.vm;

/** Stand-in for the host's Kahlua LuaClosure. */
public final class LuaClosure {
    public final Prototype prototype;
    public KahluaTable env;
    public final UpValue[] upvalues;

    public LuaClosure(Prototype prototype, KahluaTable env){
        this.prototype=prototype; this.env=env; upvalues=new UpValue[prototype.numUpvalues];
    }

    @Override public String toString(){ return "function: "+prototype.name; }
}
