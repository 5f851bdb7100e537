package com.bridatra.palabre;

import com.google.android.gms.wearable.MessageEvent;

/** A message as the phone sends it over the data layer. */
public class WearMessage implements MessageEvent {
    private final String path;
    private final byte[] data;

    public WearMessage(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    @Override
    public int getRequestId() {
        return 0;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public String getSourceNodeId() {
        return "phone";
    }
}
