package se.krka.kahlua.j2se;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.Platform;

/** Stand-in for the host's Kahlua platform on plain Java. */
public final class J2SEPlatform implements Platform {
    public double pow(double a, double b){ return Math.pow(a,b); }
    public KahluaTable newTable(){ return new KahluaTableImpl(); }
}
