/*
 * Hosts every screen in home_container. It starts on the splash, switches to sign-in after
 * SPLASH_DELAY_MS, and decides where back presses go. Screens replace each other without
 * back-stack entries, so back handling depends on loggedIn and on which screen is current. The
 * delayed switch is posted on every resume and removed on pause, so leaving during the splash
 * restarts the full delay on return. The instanceof check in leaveSplash makes later resumes do
 * nothing.
 */
package net.solriren.apps.friendsdiaryapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.data.base.navigation.MainNavigator;
import net.solriren.apps.friendsdiaryapp.R;

public class HomeActivity extends AppCompatActivity implements MainNavigator {

    public static final long SPLASH_DELAY_MS = 2000;

    // Read into the member-page link by the sign-in and sign-up screens.
    public static String token = "";
    public static String who = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable leaveSplash = () -> {
        if (currentScreen() instanceof SplashFragment) showSignIn();
    };
    private boolean loggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Only on first creation. On recreation the fragment manager restores the current screen,
        // and adding a splash would replace it.
        if (savedInstanceState == null)
            showScreen(SplashFragment.newInstance(), SplashFragment.getFragmentTag());
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(leaveSplash, SPLASH_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(leaveSplash);
        super.onPause();
    }

    @Override
    public void setFragmentShown(boolean shown) {
        findViewById(R.id.home_container).setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    public void onLoggedIn() {
        loggedIn = true;
    }

    @Override
    public void onBackPressed() {
        Fragment screen = currentScreen();
        // Before login, a sign-up or web page with no back-stack entry returns to sign-in instead
        // of closing the activity. Once onLoggedIn has run, the default handling always applies.
        if (!loggedIn
                && getSupportFragmentManager().getBackStackEntryCount() == 0
                && (screen instanceof SignUpFragment || screen instanceof WebViewFragment)) {
            showSignIn();
        } else {
            super.onBackPressed();
        }
    }

    private Fragment currentScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.home_container);
    }

    private void showSignIn() {
        showScreen(SignInFragment.newInstance(), SignInFragment.getFragmentTag());
    }

    /**
     * Because nothing is added to the back stack, the replaced screen is dropped.
     */
    private void showScreen(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, fragment, tag)
                .commit();
    }
}
