/*
 * Result buffer; cap swaps in a larger empty array when needed.
 */
package kjit;

/** growable result area. */
public final class Res { public Object[] v = new Object[8];
    public Object[] cap(int n){ if (n>v.length) v=new Object[Math.max(n, v.length*2)]; return v; } }
