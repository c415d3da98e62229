/*
 * Checks that a name has package form before a remote request may use it.
 */
package br.com.dravolix.labtv;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

/** What a remote support request may name. */
public final class OpenPolicy {
  /**
   * At least two dot-joined segments, each a letter then letters, digits or underscores:
   * "com.tv_2" passes, "com.2tv" fails.
   */
  private static final Pattern PACKAGE =
      Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

  public static boolean validPackage(@NonNull String name) {
    return PACKAGE.matcher(name).matches();
  }
}
