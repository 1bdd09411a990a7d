// Stand-in for the virus-scan SDK, which no registry serves: an app's legitimacy. FAKE marks an
// app that passes itself off as another (a sham app).
package com.c.a.b;

public enum e {
    GOOD, FAKE, UNKNOWN
}
