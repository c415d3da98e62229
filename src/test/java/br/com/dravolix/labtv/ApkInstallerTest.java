/*
 * Robolectric tests for ApkInstaller's install, cleanup and uninstall paths, OpenPolicy's package
 * rule and UpdateResultReceiver's messages. SignedApkShadow makes archive parsing report the
 * fixture's v1 signer, and allowInstalls makes canRequestPackageInstalls true before each test.
 * Helpers feed the fixture through install with a declared length and seed fake installed packages
 * into the shadow PackageManager. Result broadcasts are sent straight to the receiver, and the
 * main looper is drained before asserting.
 */
package br.com.dravolix.labtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignedApkShadow.class)
public class ApkInstallerTest {
  /**
   * The path is relative to the working directory, so the tests must run from the module root.
   */
  private static final File FIXTURE = new File("src/test/resources/fixture.apk");
  private final Application context = RuntimeEnvironment.getApplication();
  private final PackageManager pm = context.getPackageManager();

  @Before
  public void allowInstalls() {
    shadowOf(pm).setCanRequestPackageInstalls(true);
  }

  /**
   * Declares the fixture's real length plus missing: 0 matches the stream, while 1 claims one byte
   * more than it holds, and install answers 400.
   */
  private SupportServer.Reply install(long missing) throws Exception {
    try (InputStream input = new FileInputStream(FIXTURE)) {
      return ApkInstaller.install(context, input, FIXTURE.length() + missing);
    }
  }

  /**
   * Registers a fake installed package with the given versionCode, ApplicationInfo flags and
   * signers; the uninstall tests pass no signers.
   */
  private void seed(String name, int versionCode, int flags, Signature... signatures) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.versionCode = versionCode;
    info.signatures = signatures;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.flags = flags;
    shadowOf(pm).installPackage(info);
  }

  private Signature fixtureSigner() {
    // Reads the signer through SignedApkShadow, so a package seeded with it looks signed by the
    // same key as the upload.
    return pm.getPackageArchiveInfo(FIXTURE.getPath(), PackageManager.GET_SIGNATURES).signatures[0];
  }

  @Test
  public void installsSignedApk() throws Exception {
    // For a first install, update is false because no copy of the package is seeded, and bytes
    // equals the file length because missing is 0.
    assertEquals("{\"package\":\"com.example.fixture\",\"version\":\"1.3\",\"versionCode\":3,"
        + "\"signatureSha256\":\"ec03380d3da4999329c7b6cfc92f837feb52c346735df321725bb5265f62b966\","
        + "\"update\":false,\"bytes\":" + FIXTURE.length() + "}", install(0).body);
    // install saves its session id in these preferences; the default of -1 is used only if nothing
    // was saved.
    int id = context.getSharedPreferences("labtv", 0).getInt("remoteInstallSession", -1);
    assertNotNull(pm.getPackageInstaller().getSessionInfo(id));
    // The first broadcast carries the label read from the APK, which the receiver's toasts show.
    assertEquals("Fixture", shadowOf(context).getBroadcastIntents().get(0).getStringExtra("label"));
    // The uploaded copy must be gone from the cache directory once the session holds the bytes.
    assertEquals(0, new File(context.getCacheDir(), "remote-installs").list().length);
  }

  @Test
  public void refusesUnfitUploads() throws Exception {
    // Each check makes exactly one condition fail: without install permission the answer is 409,
    // and a 9-byte non-APK or a length one byte too long gives 400.
    shadowOf(pm).setCanRequestPackageInstalls(false);
    assertEquals(409, install(0).status);
    shadowOf(pm).setCanRequestPackageInstalls(true);
    assertEquals(400, ApkInstaller.install(context, new ByteArrayInputStream(new byte[9]), 9).status);
    assertEquals(400, install(1).status);
    // A seeded copy with versionCode 4 from the same signer blocks the fixture's 3, since that
    // would be a downgrade.
    seed("com.example.fixture", 4, 0, fixtureSigner());
    assertEquals(409, install(0).status);
    // A copy with versionCode 3 under an unrelated signature is refused with 409 as well.
    seed("com.example.fixture", 3, 0, new Signature("0102"));
    assertEquals(409, install(0).status);
  }

  @Test
  public void updatesOlderCopyFromSameSigner() throws Exception {
    // versionCode 2 is below the fixture's 3 and has the same signer, so the install is accepted
    // and reported as an update.
    seed("com.example.fixture", 2, 0, fixtureSigner());
    assertTrue(install(0).body.contains("\"update\":true"));
  }

  @Test
  public void cleanupRemovesLeftovers() throws Exception {
    File dir = new File(context.getCacheDir(), "remote-installs");
    dir.mkdirs();
    // A file already in the upload directory must be deleted by cleanup.
    File leftover = File.createTempFile("remote", ".apk", dir);
    ApkInstaller.cleanup(context);
    assertFalse(leftover.exists());
  }

  @Test
  public void uninstallOpensSystemScreenForListedApps() {
    // The category string is reused as the package name, so each pass seeds an app that only that
    // launcher category lists; both kinds count as listed.
    for (String app : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
      seed(app, 1, 0);
      ComponentName main = new ComponentName(app, "Main");
      shadowOf(pm).addActivityIfNotPresent(main);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(app);
      shadowOf(pm).addIntentFilterForActivity(main, filter);
      // 202: uninstall removes nothing itself; it starts the system DELETE screen for a package:
      // URI in a new task.
      assertEquals(202, ApkInstaller.uninstall(context, app));
      assertEquals("package:" + app + "#Intent;action=android.intent.action.DELETE;"
          + "launchFlags=0x10000000;end", shadowOf(context).getNextStartedActivity().toUri(0));
    }
  }

  @Test
  public void uninstallRefusals() {
    // com.system has no launcher entry either, yet it gets 409, so the system check runs before
    // the launcher lookup.
    seed("com.system", 1, ApplicationInfo.FLAG_SYSTEM);
    seed("com.hidden", 1, 0);
    assertEquals(400, ApkInstaller.uninstall(context, "not a package"));
    assertEquals(409, ApkInstaller.uninstall(context, "br.com.dravolix.labtv"));
    assertEquals(409, ApkInstaller.uninstall(context, "com.system"));
    assertEquals(404, ApkInstaller.uninstall(context, "com.absent"));
    // com.hidden is installed but has no launcher activity, so Apps.find gives null and uninstall
    // answers 404.
    assertEquals(404, ApkInstaller.uninstall(context, "com.hidden"));
  }

  @Test
  public void validPackageRule() {
    assertTrue(OpenPolicy.validPackage("com.tv_2"));
    // Each name breaks one rule: a single segment, an empty segment, a segment starting with a
    // digit or an underscore, and a hyphen.
    for (String name : new String[] {"tv", "com..tv", "com.2tv", "com._tv", "com.t-v"}) {
      assertFalse(name, OpenPolicy.validPackage(name));
    }
  }

  /**
   * Sends the result straight to UpdateResultReceiver with the label, then idles the main looper
   * so onReceive has run before the caller asserts.
   */
  private void deliver(int status, Intent result) {
    context.sendBroadcast(result.setClass(context, UpdateResultReceiver.class)
        .putExtra("label", "Fixture").putExtra(PackageInstaller.EXTRA_STATUS, status));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void installResultReachesThePerson() {
    // When confirmation is pending, the nested EXTRA_INTENT is started as given, with only
    // NEW_TASK (0x10000000) added.
    deliver(PackageInstaller.STATUS_PENDING_USER_ACTION,
        new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
    assertEquals("#Intent;action=confirm;launchFlags=0x10000000;end",
        shadowOf(context).getNextStartedActivity().toUri(0));
    deliver(PackageInstaller.STATUS_SUCCESS, new Intent());
    assertEquals("Fixture installed", ShadowToast.getTextOfLatestToast());
    // Any status other than pending or success shows the failure toast with EXTRA_STATUS_MESSAGE
    // appended.
    deliver(PackageInstaller.STATUS_FAILURE_CONFLICT,
        new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
    assertEquals("Fixture not installed: conflict", ShadowToast.getTextOfLatestToast());
  }
}
