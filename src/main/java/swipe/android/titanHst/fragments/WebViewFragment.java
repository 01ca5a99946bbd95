/*
 * Shows a web page inside the fragment in one of two modes, chosen by the factory that builds it:
 * a plain page with JavaScript off, or the training portal with JavaScript, storage and an exit
 * menu. onCreateView configures the WebView and loads url. The WebViewClient then sends each
 * navigation either into the view or out to a system app through openSystemWebApp. In
 * training-portal mode the back key walks the page history, and once none is left it asks through
 * an AlertView whether to exit; confirming sets wantsToExitTraining so the following shouldGoBack
 * lets the fragment close.
 */
package swipe.android.titanHst.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

public class WebViewFragment extends BaseFragment{
    private static final String TAG = WebViewFragment.class.getSimpleName();
    private static final String URL_ARGUMENT = "URL";
    private static final String TITLE_ID_ARGUMENT = "TITLE_ID";
    private int titleId;
    private WebView webView;
    private String url;
    private boolean isTrainingPortal =  false;
    /**
     * Set only by the exit prompt's confirm action; while it is false, shouldGoBack keeps a
     * training-portal fragment open.
     */
    private boolean wantsToExitTraining = false;
    /**
     * Kept so showExitTrainingPortalPrompt can tell whether a prompt is already on screen.
     */
    private AlertView exitTrainingPortalPrompt;

    /**
     * Plain-page mode: no exit menu, no back interception, JavaScript off. The url and title also
     * go into the arguments, so a fragment that the system recreates loads the same page.
     */
    public static WebViewFragment newInstance(String url ,  int titleId) {

        WebViewFragment fragment = new WebViewFragment();
        fragment.url = url;
        fragment.titleId = titleId;
        Bundle args = new Bundle();
        args.putString(URL_ARGUMENT, url);
        args.putInt(TITLE_ID_ARGUMENT, titleId);
        fragment.setArguments(args);
        fragment.isTrainingPortal = false;

        return fragment;
    }

    /**
     * Training-portal factory. The portal url is built from the signed-in user's access token, or
     * from null when there is no user manager or no credentials. Unlike the other factory it puts
     * nothing into the arguments, and fromLogin alone decides whether portal mode is on.
     */
    public static WebViewFragment newInstance(boolean fromLogin) {

        WebViewFragment fragment = new WebViewFragment();
        if (UserManager.getInstance() != null && UserManager.getInstance().getCredentials() !=  null) {
            fragment.url = TitanUtils.trainingPortalUrl(UserManager.getInstance().getCredentials().getAccessToken());
        } else {
            fragment.url = TitanUtils.trainingPortalUrl(null);
        }
        fragment.isTrainingPortal = fromLogin;
        fragment.titleId = R.string.training_modules;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments, when present, replace the fields the factory set; they hold the same url and
        // titleId, and they are what survives a recreation by the system.
        if (getArguments() != null) {
            url = getArguments().getString(URL_ARGUMENT);
            titleId = getArguments().getInt(TITLE_ID_ARGUMENT);
        }
        reloadTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        // With a null url no WebView is looked up or configured, so webView stays null and
        // shouldGoBack falls through to the loading check.
        if (url !=  null) {
            webView = rootView.findViewById(R.id.web_view);
            configureWebView(webView);
            webView.loadUrl(url);
        }
        reloadTitle();

        return rootView;
    }

    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();

        if (isTrainingPortal) {
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
            // LOAD_NO_CACHE makes the portal fetch every page from the network even though the app
            // cache is turned on.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSaveFormData(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
        } else {
            webSettings.setJavaScriptEnabled(false);
        }


        webView.setLayerType(View.LAYER_TYPE_HARDWARE,  null);

        webView.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoadingView();
            }

            public void onPageFinished(WebView view, String url) {
                hideLoadingView();
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("WebView", "Your Internet Connection May not be active Or " + error );
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if ( url.startsWith("tel:") ||
                        url.startsWith("mailto:") ||
                        url.endsWith(".pdf") ||
                        url.contains("webinars") ||
                        url.contains("tutorials")){
                    openSystemWebApp(view, url);
                    return true;
                }

                if (Uri.parse(url) != null && Uri.parse(url).getHost() != null) {

                    // Stay in the web view for the vendor's own pages, except the web app host
                    if (!Uri.parse(url).getHost().endsWith("web.portal.example")
                            && Uri.parse(url).getHost().endsWith("portal.example")){
                        return false;
                    }
                    openSystemWebApp(view, url);
                    return true;
                } else {
                    return false;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Returning true marks the console message as handled once it has been logged under
            // TAG.
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d(TAG, "onConsoleMessage: " + message.message());
                return true;
            }
        });
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // The exit item is added only in portal mode, so the exit_item branch in
        // onOptionsItemSelected can only be reached there.
        if (this.isTrainingPortal) {
            inflater.inflate(R.menu.exit_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.exit_item) {
            showExitTrainingPortalPrompt();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts an ACTION_VIEW intent for link and then calls goBack. If startActivity throws, for
     * instance when no app handles the link, the exception is swallowed, goBack is skipped and the
     * fragment stays on the current page.
     */
    private void openSystemWebApp(WebView view, String link) {

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            view.getContext().startActivity(browserIntent);
            goBack();

        } catch (Exception ignore) { }
    }

    @Override
    public int getTitleStringId() {
        return this.titleId;
    }

    /**
     * Navigation tabs are hidden for the training portal.
     */
    public boolean displayNavigationTabs() {
        return !isTrainingPortal;
    }

    @Override
    public boolean shouldGoBack() {

        // In portal mode, back moves through the web history, and at its start it opens the exit
        // prompt. Both cases return false so the fragment stays. After the user confirms exit,
        // wantsToExitTraining is true and the check below applies instead.
        if (isTrainingPortal && webView != null && !wantsToExitTraining) {

            if(webView.canGoBack()){
                webView.goBack();
            } else {
                showExitTrainingPortalPrompt();
            }
            return false;
        }

        // Outside portal mode, or after an exit is confirmed, leaving is allowed only while
        // loadingViewVisible() reports false.
        return !loadingViewVisible();
    }

    private void showExitTrainingPortalPrompt(){
        // Needs an attached activity for resources, and shows at most one prompt at a time: a new
        // AlertView is built only when none exists or the last one is no longer showing.
        if (this.getActivity() != null && (exitTrainingPortalPrompt == null || !exitTrainingPortalPrompt.isShowing())){

            Resources res = this.getActivity().getResources();

            String title = res.getString(R.string.confirm);
            String message = res.getString(R.string.exit_training_portal_prompt);

            AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(res.getString(R.string.cancel) , null);
            AlertView.AlertViewAction exitAction = new AlertView.AlertViewAction(res.getString(R.string.exit) , () -> {
                // The flag is set before goBack, so if goBack consults shouldGoBack it gets the
                // loading check instead of reopening this prompt.
                wantsToExitTraining = true;
                goBack();
            }, AlertView.AlertViewActionColor.RED);

            exitTrainingPortalPrompt = new AlertView(this.getActivity(), AlertView.AlertViewType.INFO, title, message, exitAction, cancelAction);

            exitTrainingPortalPrompt.show();
        }
    }
}
