/*
 * Drives HomeActivity end to end under Robolectric against a local AuthServer. Each test starts a
 * server on a free port and points ApiClient at it through the system property. Both are cleared
 * afterwards, so users and URLs don't leak between tests. Retrofit calls run on a real network
 * thread and post their callbacks to the main looper. waitFor therefore polls while idling that
 * looper, and other steps idle it directly. What the app sent is read back through server.user().
 */
package net.solriren.apps.friendsdiaryapp.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.core.data.base.api.ApiClient;
import app.core.data.base.api.AuthApi;
import app.core.data.base.util.ConnectivityChecker;
import net.solriren.apps.friendsdiaryapp.R;
import stubs.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String PASSWORD = "pw443";
    /**
     * The hash the app must both send and store for PASSWORD. Its leading zeros check that the hex
     * is padded to 32 characters.
     */
    private static final String PASSWORD_MD5 = "0082f9c275c90e65622e0462f827f735";
    private static final String PAGES = "https://www.memobook.example/";

    private AuthServer server;
    private HomeActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; port() reports the one actually bound.
        server = new AuthServer("127.0.0.1", 0);
        // The trailing slash is required, since Retrofit rejects base URLs without one.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.port() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
    }

    @Test
    public void startShowsSplashWithGifThenSignIn() throws Exception {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(screen() instanceof SplashFragment);
        ImageView splash = activity.findViewById(R.id.splash_image);
        // Glide loads the GIF off the main thread, so the drawable appears only after polling.
        waitFor(() -> splash.getDrawable() instanceof GifDrawable);
        // Advancing the clock by exactly the delay fires leaveSplash.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(HomeActivity.SPLASH_DELAY_MS));
        assertTrue(screen() instanceof SignInFragment);
        assertTrue(screen().getView().isShown());
    }

    @Test
    public void signInWithRightPasswordSavesCredentialsAndOpensMemberPage() throws Exception {
        register("alice lee");
        startAtSignIn();
        type(R.id.etEmail, "alice lee");
        type(R.id.etPassword, PASSWORD);
        ((TextView) activity.findViewById(R.id.etPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> screen() instanceof WebViewFragment);

        assertEquals("Welcome back alice lee", ShadowToast.getTextOfLatestToast());
        SharedPreferences saved = activity.getSharedPreferences(ConnectivityChecker.PREFERENCES, Context.MODE_PRIVATE);
        assertEquals("alice lee", saved.getString(ConnectivityChecker.KEY_USER_NAME, null));
        assertEquals(PASSWORD_MD5, saved.getString(ConnectivityChecker.KEY_PASSWORD_HASH, null));
        // The space in the name is sent as %20, and the password as its hash. token and who come
        // from HomeActivity's static fields, which these tests never set.
        assertEquals(PAGES + "wap/loginanfinall.php?loguid=alice%20lee&logpwd=" + PASSWORD_MD5 + "&token=&who=&act=",
                loadedUrl());

        // The activity finishes only if loggedIn was set. Otherwise HomeActivity sends a web page
        // back to sign-in.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInRefusalAndUnreachableServerShowTheirToasts() throws Exception {
        register("alice");
        startAtSignIn();
        type(R.id.etEmail, "alice");
        type(R.id.etPassword, "wrong");
        // The toast text belongs to the app, not the server, whose refusal ends with a period.
        clickAndExpectToast(R.id.btnLogin, "Wrong username or password");
        assertTrue(screen() instanceof SignInFragment);

        // With the server stopped, the connection fails and the failure toast appears.
        server.stop();
        clickAndExpectToast(R.id.btnLogin, "Network connection failed!");
    }

    @Test
    public void signUpSendsTheChosenValuesAndSignsIn() throws Exception {
        fillSignUp("bob lee", PASSWORD);
        // Positions map to sent values as the birthDate check shows. Day position 4 sends "5",
        // month position 1 sends "02", and year position 10 sends "2000", giving "2000-02-5".
        select(R.id.signUp_spinner_day, 4);
        select(R.id.signUp_spinner_month, 1);
        select(R.id.signUp_spinner_year, 10);
        select(R.id.signUp_spinner_gender, 1);
        select(R.id.signUp_spinner_country, 2);
        TextView answer = activity.findViewById(R.id.signUp_error_tv);
        click(R.id.btnRegister);
        waitFor(() -> screen() instanceof WebViewFragment);

        // The sign-up screen shows the server's reply even when it is "success".
        assertEquals("success", answer.getText().toString());
        assertEquals("Welcome back bob lee", ShadowToast.getTextOfLatestToast());
        assertEquals(PAGES + "wap/loginanfinall.php?loguid=bob%20lee&logpwd=" + PASSWORD_MD5 + "&token=&who=&act=",
                loadedUrl());
        AuthServer.User bob = server.user("bob lee");
        // The server hashes the password field, so this match proves sign-up sent the plain
        // PASSWORD.
        assertEquals(PASSWORD_MD5, bob.passwordHash());
        assertEquals("2000-02-5", bob.birthDate());
        assertEquals("female", bob.gender());
        assertEquals("Canada", bob.country());
    }

    @Test
    public void signUpWithTakenNameShowsRefusalAndSignsNobodyIn() throws Exception {
        register("carol");
        fillSignUp("carol", "other");
        TextView answer = activity.findViewById(R.id.signUp_error_tv);
        click(R.id.btnRegister);
        waitFor(() -> answer.getText().length() > 0);

        // A refusal sentence is shown verbatim, and no screen change follows.
        assertEquals("The user name carol is already taken.", answer.getText().toString());
        assertTrue(screen() instanceof SignUpFragment);
        // Nothing is saved to the credentials preferences when sign-up is refused.
        assertNull(activity.getSharedPreferences(ConnectivityChecker.PREFERENCES, Context.MODE_PRIVATE)
                .getString(ConnectivityChecker.KEY_USER_NAME, null));

        server.stop();
        clickAndExpectToast(R.id.btnRegister, "Network connection failed!");
    }

    @Test
    public void emptyFieldsAndUntickedBoxesSendNothing() throws Exception {
        startAtSignIn();
        click(R.id.btnLogin);
        // With both fields empty, only the name error shows.
        assertFieldErrors(R.id.signIn_userName_layout, "Please enter user name!", R.id.signIn_userPassword_layout, null);
        type(R.id.etEmail, "dave");
        click(R.id.btnLogin);
        // Filling the name clears its error before the password is checked.
        assertFieldErrors(R.id.signIn_userName_layout, null, R.id.signIn_userPassword_layout, "Please enter password!");

        // The first click opens sign-up; the second submits it with empty fields.
        click(R.id.btnRegister);
        click(R.id.btnRegister);
        assertFieldErrors(R.id.signUp_userName_layout, "Please enter user name!", R.id.signUp_userPassword_layout, null);
        // etEmail and etPassword ids are shared by both screens, so the same helpers fill either
        // one.
        type(R.id.etEmail, "dave");
        click(R.id.btnRegister);
        assertFieldErrors(R.id.signUp_userName_layout, null, R.id.signUp_userPassword_layout, "Please enter password!");
        type(R.id.etPassword, "secret");
        // Ticking only terms, with privacy unticked, must still block sending with a toast.
        click(R.id.signUp_check_terms);
        click(R.id.btnRegister);
        assertEquals("You must accept Terms & Privacy policy to register!", ShadowToast.getTextOfLatestToast());
        assertSentNothing();
    }

    @Test
    public void signUpBackArrowReturnsToSignIn() throws Exception {
        startAtSignIn();
        click(R.id.btnRegister);
        assertTrue(screen() instanceof SignUpFragment);
        click(R.id.signUp_back);
        assertTrue(screen() instanceof SignInFragment);
    }

    @Test
    public void signUpPagesGoOnTheBackStack() throws Exception {
        startAtSignIn();
        click(R.id.btnRegister);
        type(R.id.etEmail, "erin");
        // Sign-up pages go on the back stack, so back restores the same SignUpFragment with "erin"
        // still typed.
        click(R.id.signUp_terms_tv);
        assertEquals(PAGES + "termsofservice.php", loadedUrl());
        activity.onBackPressed();
        // The back-stack pop runs asynchronously and needs the looper idled.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof SignUpFragment);
        assertEquals("erin", ((TextView) activity.findViewById(R.id.etEmail)).getText().toString());
        click(R.id.signUp_policy_tv);
        assertEquals(PAGES + "privacypolicy.php", loadedUrl());
    }

    @Test
    public void signInPagesReturnToSignIn() throws Exception {
        startAtSignIn();
        click(R.id.btn_reset_password);
        assertEquals(PAGES + "forgetpass.php", loadedUrl());
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof SignInFragment);
        click(R.id.btn_termsofservice);
        assertEquals(PAGES + "termsmap.php", loadedUrl());
    }

    @Test
    public void md5IsLowerCaseHexPaddedTo32OnBothScreens() {
        // Both screens must hash alike and match the server's stored hash, or sign-in after
        // sign-up would fail.
        assertEquals(PASSWORD_MD5, new SignInFragment().md5(PASSWORD));
        assertEquals(PASSWORD_MD5, new SignUpFragment().md5(PASSWORD));
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", new SignUpFragment().md5("secret"));
    }

    private void register(String name) throws Exception {
        // The URL given here is ignored, because the property set in startServer overrides it.
        // execute() runs synchronously on the test thread.
        AuthApi api = ApiClient.getClient("http://unused.example").create(AuthApi.class);
        assertEquals("success", api.register(name, PASSWORD, "1", "01", "2000", "male", "Canada").execute().body());
    }

    private void startAtSignIn() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Fires the splash timer so the test begins on sign-in.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(HomeActivity.SPLASH_DELAY_MS));
        assertTrue(screen() instanceof SignInFragment);
    }

    private void fillSignUp(String name, String password) {
        startAtSignIn();
        click(R.id.btnRegister);
        type(R.id.etEmail, name);
        type(R.id.etPassword, password);
        // Both boxes are ticked so that validation lets the request through.
        click(R.id.signUp_check_terms);
        click(R.id.signUp_check_privacy);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    private void click(int id) {
        // The idle runs the fragment transactions and posted work that the click started.
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void clickAndExpectToast(int id, String text) throws InterruptedException {
        // Clearing earlier toasts keeps an old one from satisfying the wait.
        ShadowToast.reset();
        click(id);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void select(int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    private String loadedUrl() {
        assertTrue(screen() instanceof WebViewFragment);
        // Visibility comes from WebViewFragment's setFragmentShown(true) call.
        assertTrue(screen().getView().isShown());
        return shadowOf((WebView) screen().getView()).getLastLoadedUrl();
    }

    private void assertFieldErrors(int nameLayout, String nameError, int passwordLayout, String passwordError) {
        // A null expected value means the layout shows no error.
        assertEquals(nameError, text(((TextInputLayout) activity.findViewById(nameLayout)).getError()));
        assertEquals(passwordError, text(((TextInputLayout) activity.findViewById(passwordLayout)).getError()));
        assertSentNothing();
    }

    // A request shows the progress bar as it is sent.
    private void assertSentNothing() {
        assertEquals(View.GONE, activity.findViewById(R.id.signIn_progress).getVisibility());
    }

    private static String text(CharSequence s) {
        // Converting to String lets assertEquals compare the text itself, and null stays null.
        return s == null ? null : s.toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds, failing with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs callbacks posted by the network thread, then sleeps so that thread
            // can progress.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
