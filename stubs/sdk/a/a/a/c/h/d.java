/*
 * Stand-in for the ad SDK that calls the wrappers in com.qh.dot.SnakeDottingListeners; it loads and shows no ads.
 * Only the members that the wrappers name. Compiled with the code as a provided dependency, left out of the jar.
 */
package a.a.a.c.h;

/**
 * The ad's load info, five values that the wrappers trace.
 */
public class d {

    private final String a, b, c, d, h;

    public d(String a, String b, String c, String d, String h) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.h = h;
    }

    public String a() {
        return a;
    }

    public String b() {
        return b;
    }

    public String c() {
        return c;
    }

    public String d() {
        return d;
    }

    public String h() {
        return h;
    }
}
