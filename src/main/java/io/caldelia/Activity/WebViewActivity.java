package io.caldelia.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.caldelia.R;

/**
 * Shows the page whose URL it is started with (extra EXTRA_URL); the close button finishes it.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";

    @BindView(R.id.webView) WebView mWebView;
    @BindView(R.id.closeButton) Button mCloseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ButterKnife.bind(this);

        // Pages and their redirects open here rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @OnClick(R.id.closeButton)
    public void closeWebView() {
        finish();
    }
}
