/*
 * Robolectric tests for the entry screen, EntranceActivity_MJ, run against a local CloudServer.
 * Before each test, a server on a free loopback port offers a small file named mjservice.apk as
 * version 1.2.0, the server property points the app at it, external storage becomes a temporary
 * mounted folder, and any earlier download is deleted. Each test builds the activity and then uses
 * waitFor to await results that arrive later, such as toasts and the button text.
 */
package com.pelnonix.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelnonix.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.CloudServer;

/**
 * All tests share the static external folder, so files under Config.SAVEPATH can outlive a test;
 * startServer deletes only mjservice.apk there.
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {
    /**
     * This is the only package name the server answers for, and installService registers it; any
     * other name gets a non-zero retCode.
     */
    private static final String SERVICE = "com.pelnonix.cloudvr.mjservice";
    private static final byte[] APK = "service apk bytes".getBytes();

    /** One external storage for the whole run, as on a device: Config.SAVEPATH is fixed once read. */
    private static File external;

    private CloudServer server;
    private File apk;

    @Before
    public void startServer() throws Exception {
        // A temporary folder lets the file carry the exact name mjservice.apk, which the server
        // puts in its download URL and the tests look for under Config.SAVEPATH.
        apk = new File(Files.createTempDirectory("srv").toFile(), "mjservice.apk");
        Files.write(apk.toPath(), APK);
        // Port 0 takes any free port, which is read back through address(); 1.2.0 is the version
        // the update tests compare installed versions with.
        server = new CloudServer(0, apk, "1.2.0").start();
        System.setProperty(Config.SERVER_PROPERTY, server.address());
        if (external == null) external = Files.createTempDirectory("external").toFile();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removes a download left by an earlier test; downloadedApkIsInstalled writes the file
        // back on purpose.
        new File(Config.SAVEPATH, apk.getName()).delete();
        // Robolectric keeps this across tests; a device starts without it
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(Config.SERVER_PROPERTY);
    }

    /**
     * Polls for up to ten seconds: each round runs what is queued on the main looper, tests the
     * condition, then sleeps 20 ms. On timeout the error names the latest toast to show where the
     * flow stopped.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Work posted to the main thread from other threads runs only when the test drains the
            // looper, so without this call toasts and view updates would never appear.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out, last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Skips the permission request that onCreate started. */
    private static Intent waitForInstallIntent(EntranceActivity_MJ activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each getNextStartedActivity call removes one started intent. The loop empties the
            // queue, drops non-VIEW intents such as the permission request, and keeps the last
            // VIEW intent. The one-element array lets the lambda store it.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Registers the service package with the given versionName;
     * installedServiceIsCheckedForUpdates calls this twice for the same package, first with 1.2.0
     * and then with 1.1.9.
     */
    private static void installService(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE;
        info.versionName = versionName;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static ViewGroup root(EntranceActivity_MJ activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Button button(EntranceActivity_MJ activity) {
        return (Button) root(activity).getChildAt(3);
    }

    private static int resId(View v) {
        // An ImageView is identified by its drawable and any other view by its background; the
        // shadow reports the resource id the drawable was created from.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void screenShowsImagesButtonAndAsksPermissions() {
        EntranceActivity_MJ activity = Robolectric.buildActivity(EntranceActivity_MJ.class).setup().get();
        ViewGroup root = root(activity);
        assertEquals(R.mipmap.img_logo_mj, resId(root.getChildAt(0)));
        assertEquals(R.mipmap.img_guide, resId(root.getChildAt(1)));
        assertEquals(R.mipmap.img_copyright, resId(root.getChildAt(2)));
        Button button = button(activity);
        // At start the button shows only its hint and has empty text; other tests treat non-empty
        // text as the sign that the version check has answered.
        assertEquals("检 查 更 新", button.getHint().toString());
        assertEquals(R.mipmap.img_btn_release, resId(button));
        long t = SystemClock.uptimeMillis();
        // A press at (1,1) must switch the background to the pressed image, and the release must
        // switch it back.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.mipmap.img_btn_press, resId(button));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(R.mipmap.img_btn_release, resId(button));

        // Both permissions come in one request, storage first and phone state second.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[1]);
    }

    @Test
    public void noServiceInstalledOffersDownload() throws Exception {
        EntranceActivity_MJ activity = Robolectric.buildActivity(EntranceActivity_MJ.class).setup().get();
        // No service package is installed, so this toast is already shown when setup returns,
        // while the button text still needs waitFor.
        assertTrue(ShadowToast.showedToast("请先下载安装\"梦境云VR服务\""));
        waitFor(() -> button(activity).getText().length() > 0);
        assertEquals("安 装 服 务", button(activity).getText().toString());
    }

    @Test
    public void failedCheckKeepsCheckUpdate() throws Exception {
        // the app's query is pushed behind an unknown package name, which answers a non-zero retCode
        System.setProperty(Config.SERVER_PROPERTY, server.address() + "/api/appVersion/getAppByPkgName?pkgName=x&ignored=");
        // The server splits the query on & and keys it by name, so pkgName is x and whatever the
        // app appends becomes the value of ignored; the reply's retMsg, unknown package x, then
        // shows in the toast.
        EntranceActivity_MJ activity = Robolectric.buildActivity(EntranceActivity_MJ.class).setup().get();
        waitFor(() -> ShadowToast.showedToast("系统异常: unknown package x"));
        assertEquals("", button(activity).getText().toString());

        // With the server gone, the request itself fails; this takes a different path from the
        // non-zero retCode above and gives a different toast.
        server.stop(); // unreachable
        EntranceActivity_MJ second = Robolectric.buildActivity(EntranceActivity_MJ.class).setup().get();
        waitFor(() -> ShadowToast.showedToast("服务检查更新失败"));
        assertEquals("", button(second).getText().toString());
    }

    @Test
    public void installedServiceIsCheckedForUpdates() throws Exception {
        // An installed version equal to the server's 1.2.0 only produces an up-to-date toast.
        installService("1.2.0");
        Robolectric.buildActivity(EntranceActivity_MJ.class).setup();
        waitFor(() -> ShadowToast.showedToast("已经是最新版本"));

        // 1.1.9 is older than 1.2.0 at the second number, so the button offers the update and a
        // toast asks for it.
        installService("1.1.9");
        EntranceActivity_MJ activity = Robolectric.buildActivity(EntranceActivity_MJ.class).setup().get();
        waitFor(() -> button(activity).getText().length() > 0);
        assertEquals("更 新 服 务", button(activity).getText().toString());
        assertTrue(ShadowToast.showedToast("服务有新版本,请及时更新!"));
    }

    @Test
    public void downloadThenInstall() throws Exception {
        // Storage is granted but package installs are still refused from startServer, so after the
        // download the activity shows the settings prompt as well as sending the install intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EntranceActivity_MJ activity = Robolectric.buildActivity(EntranceActivity_MJ.class).setup().get();
        waitFor(() -> button(activity).getText().length() > 0);
        button(activity).performClick();
        Intent intent = waitForInstallIntent(activity);

        File saved = new File(Config.SAVEPATH, "mjservice.apk");
        assertTrue(java.util.Arrays.equals(APK, Files.readAllBytes(saved.toPath())));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("前往设置打开应用安装权限", shadowOf(prompt).getTitle().toString());

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The install intent points at a content URI whose authority is the service package name
        // plus .fileprovider.
        assertEquals("content", intent.getData().getScheme());
        assertEquals(SERVICE + ".fileprovider", intent.getData().getAuthority());
    }

    @Test
    public void downloadWithoutStoragePermissionIsRefused() throws Exception {
        // WRITE_EXTERNAL_STORAGE is not granted here, so the click is refused with a toast and
        // nothing is saved.
        EntranceActivity_MJ activity = Robolectric.buildActivity(EntranceActivity_MJ.class).setup().get();
        waitFor(() -> button(activity).getText().length() > 0);
        button(activity).performClick();
        waitFor(() -> ShadowToast.showedToast("请开启存储访问权限"));
        assertFalse(new File(Config.SAVEPATH, "mjservice.apk").exists());
    }

    @Test
    public void downloadedApkIsInstalled() throws Exception {
        // Puts the server's bytes back in the download folder after startServer cleared it and
        // allows package installs, so this test starts with a file already downloaded.
        File dir = new File(Config.SAVEPATH);
        dir.mkdirs();
        Files.write(new File(dir, "mjservice.apk").toPath(), APK);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<EntranceActivity_MJ> controller = Robolectric.buildActivity(EntranceActivity_MJ.class).setup();
        EntranceActivity_MJ activity = controller.get();
        waitFor(() -> button(activity).getText().length() > 0);
        assertEquals("安 装 服 务", button(activity).getText().toString());

        button(activity).performClick();
        waitForInstallIntent(activity);
        installService("1.2.0");
        // With the package now installed, stopping and restarting the activity lets its start path
        // see the service; the toast is asserted without waitFor, so it is shown by the time
        // start() returns.
        controller.pause().stop().start();
        assertTrue(ShadowToast.showedToast("服务安装成功"));
    }
}
