/*
 * Finds the intent that opens a package, trying the TV launcher's entry before the ordinary
 * launcher's. Null means neither launcher lists the package.
 */
package br.com.dravolix.labtv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The apps that the TV lists: those that the TV launcher, or else the launcher, opens. */
public final class Apps {
  @Nullable
  public static Intent find(@NonNull Context context, @NonNull String packageName) {
    PackageManager pm = context.getPackageManager();
    Intent intent = pm.getLeanbackLaunchIntentForPackage(packageName);
    return intent != null ? intent : pm.getLaunchIntentForPackage(packageName);
  }
}
