package com.baidu.mobads.remote.util;

/**
 * A floating view that the back key takes off the screen.
 */
public interface FloatListener {
}
