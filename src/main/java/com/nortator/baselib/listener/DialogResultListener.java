/*
 * Callback interface through which a dialog passes back one integer result.
 */
package com.nortator.baselib.listener;

public interface DialogResultListener {

    /**
     * Receives the code a dialog closed with, e.g. BaseDialog.CODE_DESTROY_VIEW.
     */
    void onResult(int resultCode);

}
