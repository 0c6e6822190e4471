/*
 * Runs the sign-in screen, which checks the typed credentials, sends the user name and MD5 hex
 * digest of the password to AuthApi.login, and reacts to the plain-text reply. Control starts in
 * onAttach, which stores the context, the activity and the MainNavigator cast. onViewCreated then
 * binds the views and wires the buttons, and onDetach undoes the navigator flag. A login request
 * runs asynchronously. On a "success" reply the credentials are stored, the host activity is told,
 * and this fragment is replaced by a WebViewFragment opened on a URL built from the login data.
 */
package net.solriren.apps.friendsdiaryapp.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.core.data.base.api.ApiClient;
import app.core.data.base.api.AuthApi;
import app.core.data.base.navigation.MainNavigator;
import app.core.data.base.util.ConnectivityChecker;
import net.solriren.apps.friendsdiaryapp.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInFragment extends Fragment {

    /**
     * Returns the fully qualified class name, which serves as a fragment-manager tag; openRegister
     * uses SignUpFragment's counterpart the same way.
     */
    public static String getFragmentTag() {
        return SignInFragment.class.getName();
    }

    /**
     * activity and context are assigned in onAttach; the later null checks guard navigation and
     * toasts that may run from asynchronous callbacks.
     */
    private FragmentActivity activity;
    private Context context;
    private MainNavigator navigator;
    private TextInputLayout userNameLayout;
    private TextInputLayout passwordLayout;
    private Button loginButton, registerButton, resetPasswordButton, termsButton;
    private TextInputEditText userNameInput, passwordInput;
    private ProgressBar progressBar;
    /**
     * Created in onViewCreated from the attached context; after a successful login it receives the
     * user name and password hash through saveCredentials.
     */
    private ConnectivityChecker credentialStore;

    /**
     * Validates both fields and reports one error at a time. The user-name check runs first, so
     * when both fields are empty only the user-name error appears and the password error is
     * cleared.
     */
    private void attemptLogin() {

        hideKeyboard();
        String userName = userNameInput.getText()
                .toString();
        String password = passwordInput.getText()
                .toString();
        if (TextUtils.isEmpty(userName)) {
            userNameLayout.setError("Please enter user name!");
            passwordLayout.setError(null);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError("Please enter password!");
            userNameLayout.setError(null);
            return;
        }
        userNameLayout.setError(null);
        passwordLayout.setError(null);
        // Only the hex digest leaves this method; signIn never sees the typed password.
        signIn(userName, md5(password));
    }

    /**
     * Swaps SignUpFragment into home_container without addToBackStack, so this transaction cannot
     * be undone with the back key. Nothing happens if the fragment has no activity.
     */
    private void openRegister() {
        String tag = SignUpFragment.getFragmentTag();
        SignUpFragment signUpFragment = SignUpFragment.newInstance();
        if (activity != null) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction
                    .replace(R.id.home_container,
                            signUpFragment,
                            tag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the given link in a WebViewFragment that replaces this screen. The transaction is not
     * added to the back stack.
     */
    private void openPage(String link) {
        String tag = WebViewFragment.getClassName();
        WebViewFragment webViewFragment = WebViewFragment.newInstance(link);
        if (activity != null) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction
                    .replace(R.id.home_container,
                            webViewFragment,
                            tag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Hides the soft keyboard using the window token of whichever view holds focus. If no view has
     * focus, nothing is done.
     */
    private void hideKeyboard() {
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager methodManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (methodManager != null)
                    methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // navigator is set in onAttach, so this relies on the host activity being a MainNavigator;
        // onDetach resets the flag to false.
        navigator.setFragmentShown(true);
        userNameLayout = view.findViewById(R.id.signIn_userName_layout);
        passwordLayout = view.findViewById(R.id.signIn_userPassword_layout);
        registerButton = view.findViewById(R.id.btnRegister);
        loginButton = view.findViewById(R.id.btnLogin);
        resetPasswordButton = view.findViewById(R.id.btn_reset_password);
        termsButton = view.findViewById(R.id.btn_termsofservice);
        userNameInput = view.findViewById(R.id.etEmail);
        passwordInput = view.findViewById(R.id.etPassword);
        progressBar = view.findViewById(R.id.signIn_progress);

        // The store is built here rather than in onAttach, but it still uses the context saved
        // there.
        credentialStore = new ConnectivityChecker(context);

        // Pressing Done or Go on the keyboard triggers the login button's click, so it follows
        // exactly the same path as a tap. Returning true consumes the action; other actions fall
        // through to default handling.
        passwordInput.setOnEditorActionListener((v,
                id,
                event) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
                loginButton.performClick();
                return true;
            }
            return false;
        });
        loginButton.setOnClickListener(v -> attemptLogin());
        registerButton.setOnClickListener(v -> openRegister());
        // Both links open in a WebViewFragment through openPage, which replaces this screen.
        resetPasswordButton.setOnClickListener(v -> openPage("https://www.memobook.example/forgetpass.php"));
        termsButton.setOnClickListener(v -> openPage("https://www.memobook.example/termsmap.php"));
    }

    /**
     * Hides the login button and shows the progress bar for the length of the request. Retrofit
     * then delivers one of the two callbacks, and both restore the button.
     */
    private void signIn(String userName, String passwordHash) {
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        // A Retrofit client and AuthApi are obtained for every attempt; nothing is cached between
        // calls.
        AuthApi authApi = ApiClient.getClient("https://cloud.memobook.example").create(AuthApi.class);
        Call<String> call = authApi.login(userName, passwordHash);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The UI is restored before the response is examined, so every outcome below
                // leaves the button usable again.
                progressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                // A failed HTTP status or an empty body gets the same "Network connection failed!"
                // toast as a transport failure in onFailure.
                if (response.isSuccessful() && response.body() != null) {
                    // The server replies with plain text; only the word "success", in any letter
                    // case, counts as a login, and any other text counts as wrong credentials.
                    if (response.body()
                            .equalsIgnoreCase("success")) {
                        if (context != null)
                            Toast.makeText(context,
                                    "Welcome back " + userName,
                                    Toast.LENGTH_SHORT).show();
                        // The hash is stored, not the typed password, matching what was sent to
                        // the server.
                        credentialStore.saveCredentials(userName, passwordHash);
                        // This cast requires the host activity to be a HomeActivity; MainNavigator
                        // alone is not enough.
                        if (activity != null)
                            ((HomeActivity) activity).onLoggedIn();
                        // Only the user name is URI-encoded, because the hash is already
                        // hexadecimal. The token and who values are read from static fields on
                        // HomeActivity at this moment.
                        String link =
                                "https://www.memobook.example/wap/loginanfinall.php?loguid=" +
                                        Uri.encode(userName) +
                                        "&logpwd=" +
                                        passwordHash +
                                        "&token=" +
                                        HomeActivity.token +
                                        "&who=" +
                                        HomeActivity.who +
                                        "&act=";
                        // Replacing the container removes this fragment, so the web page becomes
                        // the visible screen after login.
                        openPage(link);
                    } else {
                        if (context != null)
                            Toast.makeText(context,
                                    "Wrong username or password",
                                    Toast.LENGTH_SHORT).show();
                    }
                } else if (context != null)
                    Toast.makeText(context,
                            "Network connection failed!",
                            Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                if (context != null)
                    Toast.makeText(context,
                            "Network connection failed!",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    /**
     * Runs before onViewCreated and captures the references everything else depends on. If the
     * activity is not a MainNavigator, the exception is only printed and navigator stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        try {
            navigator = (MainNavigator) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sing_in, container, false);
    }

    /**
     * Clears the shown flag before dropping the reference, so the navigator learns the fragment
     * has gone before it is released.
     */
    @Override
    public void onDetach() {
        navigator.setFragmentShown(false);
        navigator = null;
        super.onDetach();
    }

    // Hex-encoded MD5 digest, left-padded with zeros to 32 characters.
    public String md5(String s) {
        // Stays null if the MD5 algorithm is unavailable, so callers can receive null.
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII passwords hash according to
            // that encoding.
            md.update(s.getBytes());
            // Signum 1 makes the digest a positive number, so toString(16) never emits a minus
            // sign.
            BigInteger i = new BigInteger(1,
                    md.digest());
            digest = i.toString(16);
            // BigInteger drops leading zero nibbles. A digest whose first byte is 0x0f prints as
            // 31 characters, and one "0" is prepended to restore 32.
            while (digest.length() < 32) {
                digest = "0" + digest;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
}
