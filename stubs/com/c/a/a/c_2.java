// Stand-in for the virus-scan SDK, which no registry serves: the answer of a legitimacy scan, one
// verdict per input item, in input order.
package com.c.a.a;

import java.util.List;

public class c_2 {
    private final List<com.c.a.b.c_2> appLegitList;

    public c_2(List<com.c.a.b.c_2> appLegitList) {
        this.appLegitList = appLegitList;
    }

    public List<com.c.a.b.c_2> getAppLegitList() {
        return appLegitList;
    }
}
