/*
 * Runs the registration form. It validates the user name and password, requires both the terms and
 * privacy checkboxes, maps five spinner selections to values from string-array resources, and
 * sends everything through AuthApi.register. The server's reply text is shown on the form. When
 * that reply is "success", the fragment chains straight into the same login flow as the sign-in
 * screen, using the MD5 digest of the password. That flow ends by replacing the form with a
 * WebViewFragment. onAttach must run first to supply context, activity and navigator.
 * onViewCreated then builds the shared AuthApi and resource arrays that both requests use.
 */
package net.solriren.apps.friendsdiaryapp.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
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

public class SignUpFragment extends Fragment {

    /**
     * Returns the fully qualified class name; SignInFragment passes it as the tag when it swaps
     * this form in.
     */
    public static String getFragmentTag() {
        return SignUpFragment.class.getName();
    }

    /**
     * Created once in onViewCreated and shared by submitRegistration and signIn, so both requests
     * go through the same client.
     */
    private AuthApi authApi;
    private FragmentActivity activity;
    private Context context;
    private ConnectivityChecker credentialStore;
    private MainNavigator navigator;
    private TextInputLayout userNameLayout;
    private TextInputLayout passwordLayout;
    private AppCompatSpinner daySpinner, monthSpinner, yearSpinner, genderSpinner, countrySpinner;
    private AppCompatCheckBox termsCheckBox, privacyCheckBox;
    private TextView errorText, termsText, policyText;
    private Button registerButton;
    private TextInputEditText userNameInput, passwordInput;
    private ProgressBar progressBar;
    private ImageView backButton;
    /**
     * Filled by submitRegistration and read again inside its callback, which chains into signIn
     * with the same values after a successful registration.
     */
    private String userName, password;

    /**
     * Loaded in onViewCreated; each array is indexed by the matching spinner's selected position,
     * so it needs at least as many entries as that spinner has items.
     */
    private String[] dayNames, monthValues, yearNames, genderValues, countryValues;

    /**
     * addToBackStack lets the terms and policy pages return to this form with the back key. After
     * login it is false, so back does not reopen the form.
     */
    private void openPage(String link, boolean addToBackStack) {
        String tag = WebViewFragment.getClassName();
        WebViewFragment webViewFragment = WebViewFragment.newInstance(link);
        if (activity != null) {
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction
                    .replace(R.id.home_container,
                            webViewFragment,
                            tag);
            if (addToBackStack) fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Hides the soft keyboard through the focused view's window token; without a focused view
     * nothing happens.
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
        userNameLayout = view.findViewById(R.id.signUp_userName_layout);
        passwordLayout = view.findViewById(R.id.signUp_userPassword_layout);
        userNameInput = view.findViewById(R.id.etEmail);
        passwordInput = view.findViewById(R.id.etPassword);
        daySpinner = view.findViewById(R.id.signUp_spinner_day);
        monthSpinner = view.findViewById(R.id.signUp_spinner_month);
        yearSpinner = view.findViewById(R.id.signUp_spinner_year);
        genderSpinner = view.findViewById(R.id.signUp_spinner_gender);
        countrySpinner = view.findViewById(R.id.signUp_spinner_country);
        termsCheckBox = view.findViewById(R.id.signUp_check_terms);
        termsText = view.findViewById(R.id.signUp_terms_tv);
        privacyCheckBox = view.findViewById(R.id.signUp_check_privacy);
        policyText = view.findViewById(R.id.signUp_policy_tv);
        progressBar = view.findViewById(R.id.signIn_progress);
        errorText = view.findViewById(R.id.signUp_error_tv);
        registerButton = view.findViewById(R.id.btnRegister);
        backButton = view.findViewById(R.id.signUp_back);
        // Depends on navigator having been set in onAttach; onDetach clears the flag again.
        navigator.setFragmentShown(true);
        credentialStore = new ConnectivityChecker(context);
        // The API is built before any listener is wired, so a tap can never reach
        // submitRegistration or signIn while authApi is still null.
        authApi = ApiClient.getClient("https://cloud.memobook.example")
                .create(AuthApi.class);

        // The arrays hold the values actually sent to the server, looked up by position, so what a
        // spinner displays can differ from what is submitted.
        dayNames = getResources()
                .getStringArray(R.array.days);
        monthValues = getResources()
                .getStringArray(R.array.months_value);
        yearNames = getResources()
                .getStringArray(R.array.years);
        genderValues = getResources()
                .getStringArray(R.array.gender_value);
        countryValues = getResources()
                .getStringArray(R.array.country_value);

        registerButton.setOnClickListener(v -> submitRegistration());
        backButton.setOnClickListener(v -> {
            // Delegates to the activity's back handling instead of running a fragment transaction
            // here.
            activity.onBackPressed();
        });
        // Terms and policy open on the back stack, so back returns to the form with its input
        // still present.
        termsText.setOnClickListener(v -> openPage("https://www.memobook.example/termsofservice.php", true));
        policyText.setOnClickListener(v -> openPage("https://www.memobook.example/privacypolicy.php", true));
    }

    /**
     * Runs the same login request and reply handling as in SignInFragment, here reached only after
     * a successful registration. It reuses the shared authApi.
     */
    private void signIn(String userName, String passwordHash) {
        progressBar.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.GONE);
        Call<String> call = authApi.login(userName, passwordHash);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The register button is restored before the reply is inspected, so every branch
                // below leaves the form usable.
                progressBar.setVisibility(View.GONE);
                registerButton.setVisibility(View.VISIBLE);
                if (response.isSuccessful() && response.body() != null) {
                    // Any reply other than "success", in any letter case, falls through to the
                    // wrong-credentials toast.
                    if (response.body()
                            .equalsIgnoreCase("success")) {
                        if (context != null)
                            Toast.makeText(context,
                                    "Welcome back " + userName,
                                    Toast.LENGTH_SHORT).show();
                        // Stores the hash, the same value sent in the login request.
                        credentialStore.saveCredentials(userName, passwordHash);
                        if (activity != null)
                            ((HomeActivity) activity).onLoggedIn();
                        // The user name is URI-encoded; the hash is hex and needs no encoding.
                        // token and who are read from HomeActivity's static fields.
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
                        // false keeps this transaction off the back stack, so the form is not
                        // restored by pressing back after login.
                        openPage(link, false);
                    } else {
                        // This branch also checks isAdded, unlike the success branch, which relies
                        // on the null checks for context and activity.
                        if (isAdded() && context != null) Toast.makeText(context,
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
                registerButton.setVisibility(View.VISIBLE);
                if (context != null)
                    Toast.makeText(context,
                            "Network connection failed!",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    /**
     * Captures the context, activity and navigator the rest of the fragment depends on. A failed
     * MainNavigator cast is only printed, leaving navigator null.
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
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    /**
     * Resets the shown flag before releasing the navigator reference.
     */
    @Override
    public void onDetach() {
        navigator.setFragmentShown(false);
        navigator = null;
        super.onDetach();
    }

    /**
     * Validates the input, then sends the registration. Validation stops at the first problem
     * found: an empty user name, then an empty password, then an unticked checkbox. The spinner
     * lookups only run once every check has passed.
     */
    private void submitRegistration() {
        hideKeyboard();
        // Stored in fields rather than locals because the asynchronous callback later reuses them
        // for signIn.
        userName = userNameInput.getText()
                .toString();
        password = passwordInput.getText()
                .toString();
        // Clears the previous server message so a failed validation does not leave an old reply on
        // screen.
        errorText.setText("");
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
        // Both boxes must be ticked; if either one is unticked the request is never sent.
        if (!(termsCheckBox.isChecked() && privacyCheckBox.isChecked())) {
            Toast.makeText(context,
                    "You must accept Terms & Privacy policy to register!",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Each spinner position picks the entry at the same index. For example, month position 0
        // sends monthValues[0].
        String day = dayNames[daySpinner.getSelectedItemPosition()];
        String month = monthValues[monthSpinner.getSelectedItemPosition()];
        String year = yearNames[yearSpinner.getSelectedItemPosition()];
        String gender = genderValues[genderSpinner.getSelectedItemPosition()];
        String country = countryValues[countrySpinner.getSelectedItemPosition()];
        progressBar.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.GONE);
        // The password typed into the form is passed here as is, while signIn later receives
        // md5(password).
        Call<String> call = authApi.register(userName,
                password,
                day,
                month,
                year,
                gender,
                country);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progressBar.setVisibility(View.GONE);
                registerButton.setVisibility(View.VISIBLE);
                // A failed HTTP status or an empty body falls to the network toast, the same as a
                // transport failure.
                if (response.isSuccessful() && response.body() != null) {
                    // The reply is written to the form only while the fragment is still added,
                    // because errorText belongs to its view.
                    if (isAdded()) {
                        // Every successful reply is shown, including "success", before a possible
                        // login is chained.
                        errorText.setText(response.body());
                        if (response.body()
                                .equalsIgnoreCase("success")) {
                            // Registration success moves straight into login, using the user name
                            // and password kept in the fields.
                            signIn(userName, md5(password));
                        }
                    }
                } else if (isAdded() && context != null)
                    Toast.makeText(context,
                            "Network connection failed!",
                            Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                registerButton.setVisibility(View.VISIBLE);
                if (isAdded() && context != null)
                    Toast.makeText(context,
                            "Network connection failed!",
                            Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Hex-encoded MD5 digest, left-padded with zeros to 32 characters.
    public String md5(String s) {
        // Returns null when MD5 is unavailable, and signIn would then receive null as the hash.
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            BigInteger i = new BigInteger(1,
                    md.digest());
            digest = i.toString(16);
            // Leading zero bytes vanish in toString(16). A digest starting 0x00 0x3a prints as 30
            // characters, and two "0" characters are prepended to restore 32.
            while (digest.length() < 32) {
                digest = "0" + digest;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
}
