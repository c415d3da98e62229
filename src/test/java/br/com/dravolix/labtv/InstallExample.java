/*
 * Runs one install of the APK named by the apk system property through ApkInstaller under
 * Robolectric. It prints the status and body that the support server would send. Install
 * permission is granted first, because without it install answers 409, as ApkInstallerTest shows.
 */
package br.com.dravolix.labtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The support server's part: an upload of -Dapk=FILE, as in the README. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignedApkShadow.class)
public class InstallExample {
  @Test
  public void install() throws Exception {
    Application context = RuntimeEnvironment.getApplication();
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    // Without -Dapk, getProperty returns null and the File constructor throws
    // NullPointerException, so the test fails.
    File apk = new File(System.getProperty("apk"));
    try (InputStream input = new FileInputStream(apk)) {
      // The file's own length is declared, so the size check passes for any readable file.
      SupportServer.Reply reply = ApkInstaller.install(context, input, apk.length());
      System.out.println(reply.status + " " + reply.body);
    }
  }
}
