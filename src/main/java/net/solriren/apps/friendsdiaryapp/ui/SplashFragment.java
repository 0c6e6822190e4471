/*
 * Shows the splash screen, which plays a raw animated resource in an ImageView through Glide.
 * onAttach stores the context and MainNavigator, and onViewCreated uses the context for Glide's
 * request. onViewCreated also marks the fragment as shown on the navigator, and onDetach clears
 * that flag before releasing the reference.
 */
package net.solriren.apps.friendsdiaryapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import app.core.data.base.navigation.MainNavigator;
import net.solriren.apps.friendsdiaryapp.R;

public class SplashFragment extends Fragment {

  public static String getFragmentTag() {
    return SplashFragment.class.getName();
  }

  /**
   * Assigned in onAttach from getActivity() and used only as the source for the navigator cast.
   */
  private FragmentActivity activity;
  private MainNavigator navigator;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    navigator.setFragmentShown(true);
    ImageView spImage = view.findViewById(R.id.splash_image);

    // Glide is bound to the context saved in onAttach, so this works only because onAttach has
    // already run. DrawableImageViewTarget lets the animated drawable play in the view.
    Glide.with(context)
            .load(R.raw.ic_gif_flash)
            .into(new DrawableImageViewTarget(spImage));
  }

  public static SplashFragment newInstance() {
    return new SplashFragment();
  }

  /**
   * Must run before onViewCreated, which reads both the context and the navigator.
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

  /**
   * Declared after the methods that use it but assigned in onAttach, which runs before
   * onViewCreated.
   */
  private Context context;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_splash, container, false);
  }

  /**
   * Clears the shown flag and drops the navigator, mirroring onViewCreated.
   */
  @Override
  public void onDetach() {
    navigator.setFragmentShown(false);
    navigator = null;
    super.onDetach();
  }
}
