/*
 * Lets a class report whether HTTP request lifecycle tracking applies to it.
 */
package com.nortator.baselib.fragment;

public interface HttpCycleOwner {


    boolean isHttpCycleEnabled();

}
