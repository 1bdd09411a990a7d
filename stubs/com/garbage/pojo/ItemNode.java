// Stand-in for the junk-scan SDK (com.garbage), which no registry serves: one row of a scan
// result. It wraps the found junk (a JunkListModel) and the user's tick; a fresh scan ticks it.
package com.garbage.pojo;

public class ItemNode<T> {
    public boolean checkStatus = true;
    private final T content;

    public ItemNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }
}
