// Stand-in for the virus-scan SDK, which no registry serves: the answer of a cache or cloud scan,
// one com.c.a.b.b_2 per input item, in input order.
package com.c.a.a;

import java.util.List;

public class f {
    private final List list;
    private final boolean success;

    public f(List list, boolean success) {
        this.list = list;
        this.success = success;
    }

    public List getList() {
        return list;
    }

    public boolean isSuccess() {
        return success;
    }
}
