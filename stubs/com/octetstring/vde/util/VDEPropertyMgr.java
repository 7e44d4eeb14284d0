// Stand-in for the directory server library's VDEPropertyMgr: only the credential key alias.
package com.octetstring.vde.util;

public class VDEPropertyMgr
{
  public static String getCSFKA()
  {
    return "adminCredential";
  }
}
