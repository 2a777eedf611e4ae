/*
 * Shows a document in a WebView, chosen by the "category" extra: one of two bundled HTML pages, or
 * a report URL passed in the "report_url" extra. For the report categories, an English device
 * language adds "&lang=EN" to the URL. When no URL results, an error dialog is shown whose Yes
 * button closes the activity. While a page loads, a progress dialog is shown; SSL errors cancel
 * the load, and links open inside the same view.
 */
package com.evremex.health.main.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.blankj.utilcode.util.StringUtils;
import com.evremex.health.R;
import com.evremex.health.main.BaseActivity;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.Locale;

public class WebViewActivity extends BaseActivity {

    private static final String TAG = "WebViewActivity";

    @BindView(R.id.webView)
    WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected boolean isDisplayHomeAsUp() {
        return true;
    }

    @Override
    protected boolean isLoginRequired() {
        return false;
    }

    private void showErrorDialog() {
        LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        // The dialog cannot be cancelled, so the only way out is Yes, which finishes the activity.
        dialog.setCancelable(false);
        dialog.setTopColorRes(R.color.redDarkest);
        dialog.setButtonsColorRes(R.color.redDarkest);
        dialog.setIcon(R.drawable.ic_delete_white_24dp);
        dialog.setTitle(R.string.file_error_title);
        dialog.setTitleGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setMessage(R.string.file_error_content);
        dialog.setPositiveButton(R.string.yes, v -> finish());
        dialog.show();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Lower-casing here makes every comparison below case-insensitive; an unknown category
        // leaves fileUrl empty and leads to the error dialog.
        String category = getIntent().getStringExtra("category").toLowerCase();
        String fileUrl = "";
        //判断语言是英语还是中文
        String userLan = java.util.Locale.getDefault().getLanguage().trim();
        if (category.trim().equals("user_experience")) {
            setTitleText(getString(R.string.about_user_manual));
            fileUrl = "file:///android_res/raw/wenxin_user_experience.html";

        } else if (category.trim().equals("eula")) {
            setTitleText(getString(R.string.about_eula));
            fileUrl = "file:///android_res/raw/wenxin_eula.html";
        }else if(category.trim().equalsIgnoreCase("diagnose_report")){
            setTitleText(getString(R.string.device_diagnose_report));
            fileUrl = getIntent().getStringExtra("report_url");
            //中英转化
            if(userLan.equalsIgnoreCase("en")){
                // The contains check stops the suffix from being added twice: a URL that already
                // carries "&lang=EN" is loaded unchanged.
                if (fileUrl != null && !fileUrl.contains("&lang=EN")){
                    fileUrl = fileUrl + "&lang=EN";
                }
            }

        }else if(category.trim().equalsIgnoreCase("user_report")) {
            setTitleText(getString(R.string.user_history_record_report));
            fileUrl = getIntent().getStringExtra("report_url");
            if(userLan.equalsIgnoreCase("en")){
                if (fileUrl != null && !fileUrl.contains("&lang=EN")){
                    fileUrl = fileUrl + "&lang=EN";
                }
            }
        }

        // Catches both an unknown category and a missing report_url extra, which leave the URL
        // empty or null.
        if(!StringUtils.isEmpty(fileUrl)) {
            Log.d(TAG, "initView: fileUrl = " + fileUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Colour 0 is fully transparent, so the layout's background shows through.
            webView.setBackgroundColor(0);
            // Clearing the cache, including disk files, and the history means each opening loads
            // the page afresh.
            webView.clearCache(true);
            webView.clearHistory();
            webView.loadUrl(fileUrl);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any certificate problem stops the load instead of going on.
                    handler.cancel();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The progress dialog spans each page load, including pages reached through
                    // links, and onPageFinished closes it.
                    showProgressDialog(getString(R.string.download_file_alter));
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    dismissProgressDialog();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true keeps navigation inside this WebView
                    // rather than handing it to another app.
                    view.loadUrl(url);
                    return true;
                }
            });
        }else {
            showErrorDialog();
        }
    }
}
