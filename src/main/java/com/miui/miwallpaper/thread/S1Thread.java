package com.miui.miwallpaper.thread;

/** A thread that the thread hook reports. */
public class S1Thread {
    private final long mId;

    public S1Thread(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
