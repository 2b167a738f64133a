/*
 * Loads the native "vrrenderer" library and exposes three static native calls, each keyed by frame
 * index.
 */
package com.pelnonix.cloudgame;

public class LatencyCollector {
    static {
        System.loadLibrary("vrrenderer");
    }

    public static native void DecoderInput(long frameIndex);

    public static native void DecoderOutput(long frameIndex);

    public static native void Submit(long frameIndex);
}
