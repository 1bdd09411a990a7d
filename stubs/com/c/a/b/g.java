// Stand-in for the virus-scan SDK, which no registry serves: the cloud region the engine is built
// for.
package com.c.a.b;

public enum g {
    INTL, CN
}
