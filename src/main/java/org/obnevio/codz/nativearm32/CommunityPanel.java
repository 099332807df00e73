/*
 * Shared view helpers and the two hub dialogs used by the launcher. button and label add styled
 * views to a given layout, and show sizes a dialog to the full window. account opens a summary
 * dialog built from AccountPanel.summary, while open shows the hub site in a full-screen WebView
 * dialog with Close, Refresh and My account buttons. When a WebView cannot be created, open tries
 * an external browser, then a toast showing the address, and shows the account dialog in either
 * case.
 */
package org.obnevio.codz.nativearm32;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class CommunityPanel {
    /**
     * Base address of the hub; the start page and the allowed navigation prefix are both built
     * from it.
     */
    static final String SITE = "https://community.example";

    /**
     * Zero width with weight 1 makes every button in a row take an equal share of its width.
     */
    static Button button(Activity owner, LinearLayout row, String text, Runnable action) {
        Button button = new Button(owner);
        NightTheme.button(button, false);
        button.setText(text);
        button.setTextSize(15);
        button.setOnClickListener(view -> action.run());
        row.addView(button, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    // Shows the dialog filling the whole window.
    static void show(Dialog dialog) {
        dialog.show();
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Padding is given in raw pixels; the view is returned so callers can restyle it.
     */
    static TextView label(Activity owner, LinearLayout layout, String text) {
        TextView view = new TextView(owner);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setTypeface(NightTheme.body);
        view.setPadding(12, 10, 12, 10);
        layout.addView(view);
        return view;
    }

    static void account(Activity owner, HubReporter reporter) {
        LinearLayout content = new LinearLayout(owner);
        content.setOrientation(LinearLayout.VERTICAL);
        label(owner, content, AccountPanel.summary(owner));
        // The hub link line needs a reporter with a non-empty name and is left out on
        // SetupActivity.
        if (reporter != null && !reporter.name().isEmpty()
                && !(owner instanceof SetupActivity)) {
            label(owner, content, "Hub link for " + reporter.name() + ": " + reporter.label());
        }
        label(owner, content,
                "Sign in, sign out or create another account in the launcher's "
                        + "Account tab.");
        Dialog dialog = NightTheme.dialog(
                owner, "Account", content, "Close", null, null);
        show(dialog);
    }

    static void open(Activity owner, HubReporter reporter) {
        WebView web;
        try {
            // WebView creation can throw at runtime, which switches to the fallback chain below.
            web = new WebView(owner);
        } catch (RuntimeException unavailable) {
            try {
                owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE)));
            } catch (RuntimeException noBrowser) {
                Toast.makeText(owner, SITE, Toast.LENGTH_LONG).show();
            }
            account(owner, reporter);
            return;
        }
        WebSettings settings = web.getSettings();
        // File and content access are off and mixed content is refused, while JavaScript stays on
        // for the hub pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptEnabled(true);
        web.setBackgroundColor(-15592683);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the load: SITE plus /hub stays in the view, while another
            // host, or SITE without a following slash, is blocked and not opened anywhere else.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // Keep every navigation on the hub site.
                return !request.getUrl().toString().startsWith(SITE + "/");
            }
            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images or scripts are ignored; only a failed page load shows the
                // toast.
                if (request.isForMainFrame()) {
                    Toast.makeText(owner, "Hub unavailable. You can still play offline.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        Dialog dialog = new Dialog(owner,
                android.R.style.Theme_Material_NoActionBar_Fullscreen);
        NightTheme.edgeToEdge(dialog.getWindow());
        LinearLayout root = new LinearLayout(owner);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(-15592683);
        // On API 28 and later the root is padded by the display cutout's safe insets, and the
        // insets are passed on unchanged.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                view.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
            return insets;
        });
        // Height 0 with weight 1 gives the WebView all height not taken by the control row below
        // it.
        root.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout controls = new LinearLayout(owner);
        root.addView(controls);
        button(owner, controls, "Close", dialog::dismiss);
        button(owner, controls, "Refresh", web::reload);
        button(owner, controls, "My account", () -> account(owner, reporter));
        dialog.setContentView(root);
        // Loading is stopped and the WebView detached from the layout before it is destroyed.
        dialog.setOnDismissListener(ignored -> {
            web.stopLoading();
            root.removeView(web);
            web.destroy();
        });
        show(dialog);
        // The start page is requested only after the dialog is showing.
        web.loadUrl(SITE + "/hub");
    }
}
