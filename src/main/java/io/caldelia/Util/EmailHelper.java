/*
 * Reads the email of the device's first Google-type account from AccountManager, lower-cased, and
 * can also return it Base64-encoded without line breaks. Both public methods return null when no
 * such account exists.
 */
package io.caldelia.Util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

public class EmailHelper {

  public static String getAccountEmail(Context context) {
    AccountManager manager = AccountManager.get(context);
    Account account = findGoogleAccount(manager);

    if(account == null) {
      return null;
    }
    return account.name.toLowerCase();
  }

  public static String getEncodedAccountEmail(Context context) {
    String email = getAccountEmail(context);
    String encoded = null;
    if(email != null) {
      Log.i("EMAIL", email);
      byte[] emailData = email.getBytes();
      encoded = Base64.encodeToString(emailData, Base64.NO_WRAP);
    }
    return encoded;
  }

  private static Account findGoogleAccount(AccountManager manager) {
    // Only the first account listed is used; if there are several Google accounts, the others are
    // ignored.
    Account[] accounts = manager.getAccountsByType("com.google");
    Account account;
    if (accounts.length > 0) {
      account = accounts[0];
    } else {
      account = null;
    }
    return account;
  }

}
