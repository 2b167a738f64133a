/*
 * Holds a byte buffer with its length, frame index and type.
 */
package com.pelnonix.cloudgame;

public class NAL {
    public int length = 0;
    public long frameIndex = 0;
    public byte[] buf = null;
    public int type = 0;
}
