/*
 * Receives an uploaded APK stream, spools it into a temporary file under the cache directory's
 * "remote-installs" folder, checks it, then copies it into a PackageInstaller session and commits
 * with a broadcast to UpdateResultReceiver. Results are JSON replies with HTTP-style status codes.
 * The preference key "remoteInstallSession" links calls: each commit records its session and the
 * next install abandons that session if it still exists. cleanup empties the spool folder, and
 * uninstall applies similar guards before opening the system's delete screen.
 */
package br.com.dravolix.labtv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/** Controlled remote installation and removal of apps through the package installer. */
public final class ApkInstaller {
  /**
   * The 32 KiB buffer size is shared by the upload read loop and the copy into the session.
   */
  private static final int CHUNK = 32 * 1024;
  /**
   * Wall-clock budget for the whole upload, checked only between reads, so a single blocked read
   * is ended by a SocketTimeoutException instead.
   */
  private static final long READ_DEADLINE_MS = 280_000;

  @NonNull
  public static SupportServer.Reply install(@NonNull Context context, @NonNull InputStream input,
      long declaredSize) {
    File dir = new File(context.getCacheDir(), "remote-installs");
    PackageManager pm = context.getPackageManager();
    // These three values are read by the finally block to decide what to abandon or delete; -1
    // means no session was created.
    File file = null;
    int sessionId = -1;
    boolean committed = false;
    try {
      if (!pm.canRequestPackageInstalls()) {
        return reply(409, "lab.tv is not allowed to install apps");
      }
      if (!dir.isDirectory() && !dir.mkdirs()) {
        return reply(500, "storage unavailable");
      }
      // Room for the uploaded copy, the installer session copy and some headroom.
      if (dir.getUsableSpace() < declaredSize * 2 + 16 * 1024 * 1024) {
        // A declared 50 MiB upload needs at least 50 * 2 + 16 = 116 MiB free.
        return reply(507, "not enough storage");
      }
      file = File.createTempFile("remote", ".apk", dir);
      long total = 0;
      long deadline = System.currentTimeMillis() + READ_DEADLINE_MS;
      try (OutputStream output = new FileOutputStream(file)) {
        byte[] buffer = new byte[CHUNK];
        while (total < declaredSize) {
          if (System.currentTimeMillis() > deadline) {
            return reply(408, "upload timeout");
          }
          // The min keeps each read within both the buffer and the declared size, so the int cast
          // cannot overflow and bytes beyond declaredSize are never consumed.
          int read = input.read(buffer, 0, (int) Math.min(buffer.length, declaredSize - total));
          if (read < 0) {
            // An early end of stream leaves total short, which the size check below reports as
            // 400.
            break;
          }
          output.write(buffer, 0, read);
          total += read;
        }
      }
      if (total != declaredSize) {
        return reply(400, "incomplete upload");
      }
      PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
          PackageManager.GET_SIGNATURES);
      if (archive == null || archive.packageName == null || archive.signatures == null
          || archive.signatures.length == 0) {
        return reply(400, "not a signed apk");
      }
      if (archive.packageName.equals(context.getPackageName())) {
        return reply(409, "lab.tv updates only through downloads.example");
      }
      PackageInfo installed;
      try {
        installed = pm.getPackageInfo(archive.packageName, PackageManager.GET_SIGNATURES);
      } catch (PackageManager.NameNotFoundException missing) {
        installed = null;
      }
      // The comma-joined signature list is only reported in the success body.
      String signature = String.join(",", AppUpdater.signatures(archive.signatures));
      if (installed != null) {
        // An equal versionCode passes, so reinstalling the same version is allowed.
        if (archive.versionCode < installed.versionCode) {
          return reply(409, "downgrade refused");
        }
        if (!AppUpdater.signatures(archive.signatures)
            .equals(AppUpdater.signatures(installed.signatures))) {
          return reply(409, "signature differs from installed app");
        }
      }
      PackageInstaller installer = pm.getPackageInstaller();
      SharedPreferences prefs = context.getSharedPreferences("labtv", Context.MODE_PRIVATE);
      // Any session still open from an earlier call is abandoned, so at most one remote session
      // stays pending.
      int stale = prefs.getInt("remoteInstallSession", -1);
      if (stale >= 0 && installer.getSessionInfo(stale) != null) {
        try {
          installer.abandonSession(stale);
        } catch (Exception ignored) {
        }
      }
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(archive.packageName);
      params.setSize(declaredSize);
      // sessionId is set as soon as the session exists, so any later failure lets finally abandon
      // it.
      sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (InputStream source = new FileInputStream(file);
            OutputStream output = session.openWrite("remote", 0, declaredSize)) {
          byte[] buffer = new byte[CHUNK];
          int read;
          while ((read = source.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
          // Data is flushed to disk before the session is committed.
          session.fsync(output);
        }
        String label = archive.packageName;
        if (archive.applicationInfo != null) {
          try {
            // Pointing the archive's paths at the temp file lets loadLabel read the app's
            // resources; any failure keeps the package name as the label.
            archive.applicationInfo.sourceDir = file.getAbsolutePath();
            archive.applicationInfo.publicSourceDir = file.getAbsolutePath();
            label = String.valueOf(archive.applicationInfo.loadLabel(pm));
          } catch (Exception ignored) {
          }
        }
        // Using sessionId as the request code keeps the PendingIntents of different sessions
        // separate, and FLAG_UPDATE_CURRENT refreshes the label extra when a code repeats.
        PendingIntent callback = PendingIntent.getBroadcast(context,
            sessionId,
            new Intent(context, UpdateResultReceiver.class).putExtra("label", label),
            PendingIntent.FLAG_UPDATE_CURRENT);
        session.commit(callback.getIntentSender());
        // Once committed, finally leaves the session alone; the temp file is still deleted because
        // the session holds its own copy.
        committed = true;
        prefs.edit().putInt("remoteInstallSession", sessionId).apply();
      }
      JSONObject body = new JSONObject();
      body.put("package", archive.packageName);
      body.put("version", archive.versionName == null ? JSONObject.NULL : archive.versionName);
      body.put("versionCode", archive.versionCode);
      body.put("signatureSha256", signature);
      body.put("update", installed != null);
      body.put("bytes", declaredSize);
      // 202 means the commit was accepted; the install outcome arrives later through the
      // broadcast.
      return new SupportServer.Reply(202, body.toString());
    } catch (SocketTimeoutException timeout) {
      return reply(408, "upload stalled");
    } catch (Throwable ignored) {
      return reply(500, "install failed");
    } finally {
      if (!committed && sessionId >= 0) {
        try {
          pm.getPackageInstaller().abandonSession(sessionId);
        } catch (Exception ignored) {
        }
      }
      if (file != null && file.isFile()) {
        file.delete();
      }
    }
  }

  /**
   * Deletes every file in the spool folder, including temp files left behind when install never
   * reached its finally block.
   */
  public static void cleanup(@NonNull Context context) {
    File dir = new File(context.getCacheDir(), "remote-installs");
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }
  }

  /**
   * Returns 400 for an invalid name, 409 for this app, system apps or a failed launch, 404 for
   * unknown packages, and 202 once the system delete screen has been started.
   */
  public static int uninstall(@NonNull Context context, @NonNull String packageName) {
    if (!OpenPolicy.validPackage(packageName)) {
      return 400;
    }
    if (packageName.equals(context.getPackageName())) {
      return 409;
    }
    int flags;
    try {
      PackageManager pm = context.getPackageManager();
      flags = pm.getApplicationInfo(packageName, 0).flags;
    } catch (PackageManager.NameNotFoundException missing) {
      return 404;
    }
    // Updated system apps are refused as well as plain system apps.
    if ((flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))
        != 0) {
      return 409;
    }
    if (Apps.find(context, packageName) == null) {
      return 404;
    }
    try {
      context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return 202;
    } catch (Exception ignored) {
      return 409;
    }
  }

  /**
   * Wraps the message as {"error": message}, falling back to "{}" if building the JSON throws.
   */
  @NonNull
  private static SupportServer.Reply reply(int status, @NonNull String message) {
    try {
      return new SupportServer.Reply(status, new JSONObject().put("error", message).toString());
    } catch (Exception ignored) {
      return new SupportServer.Reply(status, "{}");
    }
  }
}
