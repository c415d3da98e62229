/*
 * Receives the package installer's result for a committed session and tells the person what
 * happened. If confirmation is pending, the system's confirmation screen is started; otherwise a
 * long toast naming the label extra reports success or failure.
 */
package br.com.dravolix.labtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Hears how an install session that ApkInstaller committed ended. */
public final class UpdateResultReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String label = intent.getStringExtra("label");
    // A broadcast without a status takes the failure branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // A receiver's context is not an activity, so the started screen needs a new task.
      context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      Toast.makeText(context, label + " installed", Toast.LENGTH_LONG).show();
    } else {
      // If no status message is sent, Java string concatenation shows it as "null".
      Toast.makeText(context, label + " not installed: "
          + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), Toast.LENGTH_LONG).show();
    }
  }
}
