/*
 * Holds the numeric status and text body that ApkInstaller.install returns for the support server.
 */
package br.com.dravolix.labtv;

/** The app's support server; here only the reply that ApkInstaller gives it. */
public final class SupportServer {
  public static final class Reply {
    public final int status;
    public final String body;

    public Reply(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }
}
