/*
 * Receives the reported S1Thread at four points: create, start, update and buffer swap.
 */
package com.miui.miwallpaper.thread;

public interface OnThreadCreateListener {
    void onThreadUpdate(S1Thread thread);

    void onThreadStart(S1Thread thread);

    void onThreadSwapBuffers(S1Thread thread);

    void onThreadCreate(S1Thread thread);
}
