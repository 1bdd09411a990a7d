// Stand-in for the shared library's lock class, which no registry serves (plain stand-in): callers
// only synchronize on SingletonLock.class.
package com.common.sync;

public final class SingletonLock {
    private SingletonLock() {
    }
}
