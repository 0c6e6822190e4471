/*
 * Shows the link passed to newInstance in a full-screen WebView. The link is stored in the
 * arguments, so it survives recreation. On attach the fragment takes its host as MainNavigator,
 * makes the container visible once its view exists, and hides the container on detach.
 */
package net.solriren.apps.friendsdiaryapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.core.data.base.navigation.MainNavigator;

public class WebViewFragment extends Fragment {

    private static final String ARG_LINK = "link";

    public static String getClassName() {
        return WebViewFragment.class.getName();
    }

    private MainNavigator navigator;

    public static WebViewFragment newInstance(String link) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MainNavigator, or this cast throws ClassCastException.
        navigator = (MainNavigator) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        // Pages that the link leads to open here too, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // requireArguments() throws IllegalStateException if the fragment was built without
        // newInstance.
        webView.loadUrl(requireArguments().getString(ARG_LINK));
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigator.setFragmentShown(true);
    }

    @Override
    public void onDetach() {
        // The container is hidden before the reference is cleared. After detach the navigator is
        // null, so no call may come later.
        navigator.setFragmentShown(false);
        navigator = null;
        super.onDetach();
    }
}
