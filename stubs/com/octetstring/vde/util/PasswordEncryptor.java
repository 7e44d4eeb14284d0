// Stand-in for the directory server library's PasswordEncryptor. The masking here is this
// stand-in's own, not the server's scheme: "{OMASK}" followed by the password in Base64.
package com.octetstring.vde.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PasswordEncryptor
{
  private static final String MASK = "{OMASK}";

  /** The clear password of a masked value. */
  public static String d(String masked)
  {
    return new String(Base64.getDecoder().decode(masked.substring(MASK.length())),
        StandardCharsets.UTF_8);
  }

  /** The SHA-256 digest of text, in hex. */
  public static String doSHA(String text) throws NoSuchAlgorithmException
  {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(text.getBytes(StandardCharsets.UTF_8));
    return String.format("%064x", new BigInteger(1, digest));
  }
}
