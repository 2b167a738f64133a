/*
 * Plain JUnit tests. The first drives an OvrContext from initialize through VR mode, tracking,
 * settings and render to destroy. The second captures System.out and checks that LatencyCollector
 * prints one latency line per submitted frame.
 */
package com.pelnonix.cloudgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Plain JVM test: the native stand-in is loaded for real, outside Robolectric's sandbox. */
public class OvrContextTest {
    @Test
    public void contextRunsFromInitializeToDestroy() {
        OvrContext ctx = new OvrContext();
        ctx.initialize(null, new OvrThread(), 42, null);
        assertEquals(42, ctx.getSurfaceTextureID());
        assertFalse(ctx.isVrMode());
        ctx.enterVrMode(null);
        assertTrue(ctx.isVrMode());
        // The arrays are filled with 9, so the assertions prove that fetchTrackingInfo wrote every
        // element: head becomes 0,0,0,1 and hand becomes all zero.
        float[] head = {9, 9, 9, 9};
        float[] hand = {9, 9, 9};
        ctx.fetchTrackingInfo(new UdpReceiverThread(), head, hand);
        assertArrayEquals(new float[]{0, 0, 0, 1}, head, 0f);
        assertArrayEquals(new float[]{0, 0, 0}, hand, 0f);
        assertFalse(ctx.isRemoteBackButtonDown());
        ctx.setControllerSwitch(true, true, false, true);
        ctx.setFrameGeometry(1920, 1080);
        ctx.onChangeSettings(1);
        ctx.render(5);
        ctx.leaveVrMode();
        assertFalse(ctx.isVrMode());
        ctx.destroy();
    }

    @Test
    public void latencyIsReportedPerSubmittedFrame() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, and the finally block restores System.out even if
        // a call throws.
        System.setOut(new PrintStream(out, true));
        try {
            for (long frame = 1; frame <= 2; frame++) {
                LatencyCollector.DecoderInput(frame);
                LatencyCollector.DecoderOutput(frame);
                LatencyCollector.Submit(frame);
            }
            // Frame 3 gets no decoder calls, so its line reports it as not decoded, while frames 1
            // and 2 report decode and total times in milliseconds.
            LatencyCollector.Submit(3);
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString().trim().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].matches("latency frame 1: decode [0-9.]+ ms, total [0-9.]+ ms"));
        assertTrue(lines[1], lines[1].startsWith("latency frame 2: decode "));
        assertEquals("latency frame 3: not decoded", lines[2]);
    }
}
