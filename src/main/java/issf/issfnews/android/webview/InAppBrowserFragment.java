package issf.issfnews.android.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Fragment that contains an in-app web browser.
 * 
 */
public class InAppBrowserFragment extends Fragment {

    /* DI */
    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    WebViewClientFactory _webViewClientFactory;

    /* Member variables */

    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;
    private String _url = null;

    /* Constructor */

    public InAppBrowserFragment() {
        // Injection runs in the constructor, so the three injected fields are set before any
        // lifecycle callback uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /*
     * OnXXX methods
     */

    @Override
    public void onDestroy() {
        // Loading a blank page before destruction replaces the current page, so its scripts and
        // media stop running.
        if (_webView != null) {
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    /**
     * The container view is built once and kept. Later calls detach it from its old parent and
     * return it, so the WebView keeps its page and history instead of loading again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        /*
         * Inflate R.layout.in_app_browser_container_view. This element contains
         * the ability to use the in-app browser, including the web view and the
         * progress bar.
         */
        if (_containerView != null) {
            // Detach container view from existing parents.
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }

            // The action bar belongs to the activity, so its custom view and buttons are rebuilt
            // even when the container is reused.
            updateActionBar(inflater);
            return _containerView;
        }

        /* Find members */
        _containerView = (ViewGroup) inflater
                .inflate(R.layout.in_app_browser_container_view, null);

        _webView = (WebView) _containerView.findViewById(R.id.in_app_browser_web_view);
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.in_app_browser_progress);

        // updateActionBar reads the WebView's progress and history, so it must run after _webView
        // is found.
        updateActionBar(inflater);

        _webViewUtils.applyViewerConfig(_webView);

        /*
         * Scale web page to fit in a scaled out screen.
         */
        _webView.getSettings().setLoadWithOverviewMode(true);

        /* Use width of a desktop-sized screen */
        _webView.getSettings().setUseWideViewPort(true);

        /* Support zoom gestures */
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);

        /*
         * Do not display the zoom controls. This means that you can only use
         * two fingers to resize the web view.
         */
        _webView.getSettings().setDisplayZoomControls(false);

        // Both clients are set before loadUrl, so the first page load already reports progress and
        // goes through the in-app client.
        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(_webChromeClient);

        /*
         * Get the URL from the intent, and set it into the WebView.
         */
        _url = this.getActivity().getIntent().getExtras().getString("url");
        // The hosting activity's intent must carry extras with a "url" string.
        _webView.loadUrl(_url);

        return _containerView;
    }

    /*
     * Helper methods
     */

    private void updateActionBar(LayoutInflater inflater) {

        // Assumes the hosting activity has an action bar.
        ActionBar actionBar = getActivity().getActionBar();
        /* Hide the home and title for this view */
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        // Each call clears only the flag named in its mask and leaves the other display options as
        // they were.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        /*
         * Use a layout:
         * res/layout/in_app_browser_action_bar_button_group.xml. This layout
         * contains the buttons: "Back," "Forward," Cancel/Refresh," and "Open
         * in External Browser".
         */
        actionBar.setDisplayShowCustomEnabled(true);

        // Inflate our custom view
        View inflatedView = inflater.inflate(R.layout.in_app_browser_action_bar_button_group, null);
        // This replaces any custom view from an earlier call, and the button fields are reassigned
        // below to the new view's buttons.
        actionBar.setCustomView(inflatedView);

        // Wire up the back button.
        _backButton = (ImageButton) inflatedView.findViewById(R.id.in_app_browser_back);
        _backButton.setOnClickListener(_goBackClickListener);

        // Wire up the forward button.
        _forwardButton = (ImageButton) inflatedView.findViewById(R.id.in_app_browser_forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        // This runs only after both navigation buttons are assigned, because it dereferences them.
        this.updateNavigationButtons();

        // Wire up the refresh/cancel button
        _cancelRefreshButton = (ImageButton) inflatedView
                .findViewById(R.id.in_app_browser_refresh_cancel);
        // The cancel/refresh button is wired before the progress update below, because
        // updateProgress writes to it.
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // Set state appropriately.
        this.updateProgress(_webView.getProgress());

        // Wire up the external button
        _externalButton = (ImageButton) inflatedView.findViewById(R.id.in_app_browser_open_remote);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    /**
     * Requires _webView and both navigation buttons to be set, which holds only after
     * updateActionBar has run.
     */
    private void updateNavigationButtons() {
        // Set back/forward button status.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    /**
     * Update the progress bar and the cancel/refresh button. The progress bar
     * is shown while loading and hidden once progress reaches 100.
     * 
     * @param newProgress
     *            Number between 0 and 100 to represent current progress.
     */
    private void updateProgress(int newProgress) {
        /*
         * Skip the update when the fragment is not attached to an activity,
         * since getResources() needs one.
         */
        if (!this.isAdded()) {
            return;
        }

        // The bar is shown and the icon switched to cancel only on the change from hidden. For
        // progress 10, 40, 100: the bar shows at 10, moves at 40 and hides at 100.
        if (newProgress < 100 && _progressBar.getVisibility() == View.GONE) {
            _progressBar.setVisibility(View.VISIBLE);
            // Make the Cancel icon
            _cancelRefreshButton.setImageResource(R.drawable.cancel);
            _cancelRefreshButton.setContentDescription(getResources()
                    .getString(R.string.in_app_browser_description_cancel));
        }

        // Progress is also set for 100, just before the bar is hidden.
        _progressBar.setProgress(newProgress);

        if (newProgress == 100) {
            _progressBar.setVisibility(View.GONE);
            // Make the refresh icon
            _cancelRefreshButton.setImageResource(R.drawable.refresh);
            _cancelRefreshButton.setContentDescription(getResources()
                    .getString(R.string.in_app_browser_description_refresh));
        }
    }

    /*
     * Callbacks.
     */

    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is reported for every page load, including back and forward, so the
            // navigation buttons are refreshed here too.
            InAppBrowserFragment.this.updateProgress(newProgress);

            // When we go to a new page, we need to update these.
            InAppBrowserFragment.this.updateNavigationButtons();
        }
    };

    /**
     * This opens the page currently shown, which can differ from _url after the user follows
     * links.
     */
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Use ExternalIntentHandler to send an intent at what we're loading.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            // Button state is read right away, and it is read again from onProgressChanged as the
            // page loads.
            InAppBrowserFragment.this.updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            InAppBrowserFragment.this.updateNavigationButtons();
        }
    };

    /**
     * The action is chosen from the WebView's own progress, which matches the icon set by
     * updateProgress at 100.
     */
    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Refresh if progress is 100%. Otherwise, cancel loading.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    /*
     * Lifecycle.
     */

    @Override
    public void onPause() {
        super.onPause();

        // Pause WebView
        if (_webView != null) {
            // _webView stays null until the first onCreateView.
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume WebView
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
