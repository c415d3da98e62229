/*
 * Turns each signing certificate into its SHA-256 digest as 64 lowercase hex digits, in the order
 * of the input array. An empty array gives an empty list.
 */
package br.com.dravolix.labtv;

import android.content.pm.Signature;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/** The app's self-updater; here only the SHA-256 of each signature, as lowercase hex. */
public final class AppUpdater {
  @NonNull
  public static List<String> signatures(@NonNull Signature[] signatures)
      throws NoSuchAlgorithmException {
    List<String> digests = new ArrayList<>();
    for (Signature signature : signatures) {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
      // Signum 1 reads the digest as unsigned, and %064x keeps leading zeros, so a digest starting
      // with 0x00 still gives 64 digits.
      digests.add(String.format("%064x", new BigInteger(1, digest)));
    }
    return digests;
  }
}
