// Stand-in for the virus-scan SDK, which no registry serves: the legitimacy verdict on one app
// (a_2.LegitScan). It carries the same app data as a scan verdict.
package com.c.a.b;

public class c_2 extends b_2 {
    public c_2(f item, int score, String virusName, String category, String[] summary, e legitState) {
        super(item, score, virusName, category, summary, legitState);
    }
}
