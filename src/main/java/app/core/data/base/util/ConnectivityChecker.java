/*
 * Writes the signed-in user name and password hash to the private "credentials" preferences.
 * apply() updates the in-memory values at once and writes to disk later, so reads in the same
 * process see them immediately.
 */
package app.core.data.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ConnectivityChecker {

    public static final String PREFERENCES = "credentials";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_PASSWORD_HASH = "password_hash";

    private final SharedPreferences preferences;

    public ConnectivityChecker(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void saveCredentials(String userName, String passwordHash) {
        preferences.edit()
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_PASSWORD_HASH, passwordHash)
                .apply();
    }
}
