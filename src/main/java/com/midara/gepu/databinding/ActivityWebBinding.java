package com.midara.gepu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midara.gepu.R;

/** View binding for layout/activity_web.xml: the views that its screen uses. */
public final class ActivityWebBinding {
    private final View rootView;
    public final TextView tvTitle;
    public final View btnBack;
    public final View btnRefresh;
    public final ProgressBar progress;
    public final WebView webView;

    private ActivityWebBinding(View rootView) {
        this.rootView = rootView;
        tvTitle = rootView.findViewById(R.id.tvTitle);
        btnBack = rootView.findViewById(R.id.btnBack);
        btnRefresh = rootView.findViewById(R.id.btnRefresh);
        progress = rootView.findViewById(R.id.progress);
        webView = rootView.findViewById(R.id.webView);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityWebBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_web, null, false));
    }

    public static ActivityWebBinding bind(View view) {
        return new ActivityWebBinding(view);
    }
}
