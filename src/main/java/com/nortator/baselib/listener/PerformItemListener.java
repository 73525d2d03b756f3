/*
 * Generic callback that pairs an integer action code with a typed item.
 */
package com.nortator.baselib.listener;

public interface PerformItemListener<T> {

    /**
     * Receives the action code together with the item it applies to.
     */
    void onPerformItem(int code, T data);

}
