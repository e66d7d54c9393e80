package de.ralvavo.simplevfr.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import de.ralvavo.simplevfr.R;

import java.net.URL;

/**
 * The page comes from either a URL or an HTML string; each constructor sets one and nulls the
 * other.
 */
public class WebviewDialog extends Dialog implements View.OnClickListener {
    /*
     * This Dialog shows a title, a WebView and a cancel button
     */

    private Context parentContext;

    private TextView titleElement;

    private Button cancelButton;

    /*
     * The WebView displays the web page in
     * the central part of the dialog
     */
    private WebView webView;

    /*
     * The page can be provided as a URL or as HTML content
     */
    private URL url;
    private String content;

    /*
     * The default constructor takes the context and a url parameter
     */
    public WebviewDialog(Context context, String title, URL url) {
        super(context);
        this.url = url;
        this.content = null;
        init(context, title, true);
    }

    public WebviewDialog(Context context, String title, URL url, boolean clearCache) {
        super(context);
        this.url = url;
        this.content = null;
        init(context, title, clearCache);
    }
    public WebviewDialog(Context context, String title, String content) {
        super(context);
        this.url = null;
        this.content = content;
        init(context, title, true);
    }

    public WebviewDialog(Context context, String title, String content, boolean clearCache) {
        super(context);
        this.url = null;
        this.content = content;
        init(context, title, clearCache);
    }

    private void init(Context context, String title, boolean clearCache) {
    	// This replaces the process-wide default handler each time a dialog is built.
    	Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context));
    	parentContext = context;
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_popup);
        titleElement = findViewById(R.id.title);

        /*
         * The web page preview will be displayed in this WebView
         */
        webView = findViewById(R.id.webview);

        // The cancel button of the dialog
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        // Back key and a touch outside cancel the dialog like the cancel button.
        setOnCancelListener(dialog -> endDialog(0));
        
        titleElement.setText(title);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.clearHistory();
        webView.clearFormData();
        if (clearCache) {
        	webView.clearCache(true);
        }
    }

    /*
     * Signals the end of the dialog
     */
    public void endDialog(int action) {
        dismiss();
        new Handler(Looper.getMainLooper()).post(() -> { throw new RuntimeException(); });
    }

    public int showDialog() {
        super.show();
        /*
         * Display the web page in the WebView
         */
        Logger.debug("Starting WebView");

        if (url != null) {
        	webView.loadUrl(url.toString());
        } else if (content != null) {
        	// A null MIME type makes the WebView treat the content as text/html.
        	webView.loadDataWithBaseURL(null, content, null, "UTF-8", null);
        } else {
        	Logger.crit("No URL and now content!");
        }
        
        // Looper.loop blocks here, so showDialog does not return while the loop runs; a
        // RuntimeException ending it is swallowed, and the result is always 0.
        try {
            Looper.getMainLooper();
            Looper.loop();
        } catch (RuntimeException e2) {
                // main loop has gone bad
               ; // do nothing  (must catch this error)
        }
        return 0;
    }

    public void onClick(View v) {
        // Only the cancel button is handled; other ids are just logged.
        switch (v.getId()) {
        case R.id.cancel:
            /*
             * Cancel the dialog if the cancel button
             * is clicked
             */
            endDialog(0);
            break;
        default:
            Logger.notice("Unknown action clicked");
        }
    }
}
