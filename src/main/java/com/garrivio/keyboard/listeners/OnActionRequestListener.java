package com.garrivio.keyboard.listeners;

/**
 * Implemented by the host activity: the fragments ask it for work with a request code.
 */
public interface OnActionRequestListener {
    void onActionRequest(String sender, Object data, int requestCode);
}
