/*
 * Replaces PackageManager.getPackageArchiveInfo so parsed APKs carry a signer. Robolectric parses
 * the package, then the first certificate of AndroidManifest.xml's JAR signature becomes the only
 * signature. Any failure yields null, as an unreadable or unsigned archive does.
 */
package br.com.dravolix.labtv;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Test stand-in for the platform reading an APK's signer: Robolectric's parse + v1 certificate. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedApkShadow extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    // The caller's flags are dropped and 0 is passed, so signatures come only from the JAR
    // certificate below.
    PackageInfo info = super.getPackageArchiveInfo(path, 0);
    try (JarFile jar = new JarFile(path)) {
      JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
      try (InputStream in = jar.getInputStream(entry)) {
        // A JarEntry's certificates are available only after its stream has been read to the end;
        // without this read, getCertificates returns null.
        in.readAllBytes();
      }
      // Only v1 JAR signing is seen: if the entry has no certificates, the access throws and the
      // catch returns null.
      info.signatures = new Signature[] {new Signature(entry.getCertificates()[0].getEncoded())};
      return info;
    } catch (Exception unsigned) {
      return null;
    }
  }
}
