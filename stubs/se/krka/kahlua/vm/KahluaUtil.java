package se.krka.kahlua.vm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/** Stand-in for the host's KahluaUtil: number boxing and Lua's number formatting. */
public final class KahluaUtil {
    private KahluaUtil(){}

    public static Double toDouble(double d){ return d; }
    public static double fromDouble(Object o){ return (Double) o; }

    /** Lua's "%.14g": integers print without a fraction, others with 14 significant digits. */
    public static String numberToString(Double n){
        double d=n;
        if (Double.isNaN(d)) return "nan";
        if (Double.isInfinite(d)) return d>0 ? "inf" : "-inf";
        if (d==Math.rint(d) && Math.abs(d)<1e14) return Long.toString((long) d);
        BigDecimal b=new BigDecimal(d).round(new MathContext(14, RoundingMode.HALF_EVEN)).stripTrailingZeros();
        int exp=b.precision()-b.scale()-1;
        if (exp>=-4 && exp<14) return b.toPlainString();
        String m=b.movePointLeft(exp).toPlainString();
        return m+(exp<0 ? "e-" : "e+")+(Math.abs(exp)<10 ? "0" : "")+Math.abs(exp);
    }

    /** Lua's string-to-number coercion for arithmetic: a number, or null. */
    public static Double tonumber(Object o){
        if (o instanceof Double d) return d;
        if (!(o instanceof String s)) return null;
        s=s.trim();
        try {
            if (s.startsWith("0x")||s.startsWith("0X")) return (double) Long.parseLong(s.substring(2),16);
            // Java also reads "NaN", "Infinity" and a trailing d or f, which Lua does not.
            if (s.isEmpty() || Character.isLetter(s.charAt(s.length()-1))) return null;
            return Double.parseDouble(s);
        } catch (NumberFormatException e){ return null; }
    }
}
