/*
 * Wraps a native renderer object from the "vrrenderer" library behind a long handle. initialize
 * must run first, because it stores the handle that every other public method passes to its native
 * counterpart. destroy releases the native side, and each method forwards its arguments unchanged.
 */
package com.pelnonix.cloudgame;

import android.app.Activity;
import android.view.Surface;

public class OvrContext {
    static {
        System.loadLibrary("vrrenderer");
    }

    /**
     * Native value returned by initializeNative. It is zero until initialize runs, and destroy
     * does not reset it, so calls made after destroy still pass the old value.
     */
    private long handle;

    public void initialize(Activity activity, OvrThread streamer, int external_tex, Surface ui) {
        handle = initializeNative(activity, streamer, external_tex, ui);
    }

    public void destroy() {
        destroyNative(handle);
    }

    public void render(long srcFrameIndex) {
        renderNative(handle, srcFrameIndex);
    }

    public void enterVrMode(Surface ui) {
        enterVrModeNative(handle, ui);
    }

    public void leaveVrMode() {
        leaveVrModeNative(handle);
    }

    /**
     * The caller's head and hand arrays and the receiver go to native code as they are, so their
     * sizes must match what the native side uses.
     */
    public void fetchTrackingInfo(UdpReceiverThread receiver, float[] headRotation, float[] handPosition) {

        fetchTrackingInfoNative(handle, receiver, headRotation, handPosition);
    }

    public void onChangeSettings(int enableTestMode) {
        onChangeSettingsNative(handle, enableTestMode);
    }

    public int getSurfaceTextureID() {
        return getSurfaceTextureIDNative(handle);
    }

    public boolean isVrMode() {
        return isVrModeNative(handle);
    }

    public void setFrameGeometry(int width, int height) {
        setFrameGeometryNative(handle, width, height);
    }

    /**
     * Delegates to the private native overload of the same name that takes the handle.
     */
    public boolean isRemoteBackButtonDown() {
        return isRemoteBackButtonDown(handle);
    }

    public void setControllerSwitch(boolean enabled, boolean leftC1, boolean leftC2,boolean right) {
        System.out.println("==xiao java_setControllerSwitch");
        setControllerSwitchNative(handle, enabled, leftC1, leftC2, right);
    }

    /**
     * Each native method below takes the handle as its first argument, except initializeNative,
     * which creates it.
     */
    private native long initializeNative(Activity activity, OvrThread streamer, int external_tex, Surface ui);

    private native void destroyNative(long handle);

    private native void renderNative(long handle, long srcFrameIndex);

    private native void enterVrModeNative(long handle, Surface ui);

    private native void leaveVrModeNative(long handle);

    private native void fetchTrackingInfoNative(long handle, UdpReceiverThread receiver, float[] headRotation, float[] handPosition);

    private native void onChangeSettingsNative(long handle, int enableTestMode);

    private native int getSurfaceTextureIDNative(long handle);

    private native boolean isVrModeNative(long handle);

    private native void setFrameGeometryNative(long handle, int width, int height);

    private native boolean isRemoteBackButtonDown(long handle);

    private native void setControllerSwitchNative(long handle, boolean enabled, boolean leftC1, boolean leftC2,boolean right);
}
