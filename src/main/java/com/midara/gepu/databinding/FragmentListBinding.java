package com.midara.gepu.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.midara.gepu.R;

/** View binding for layout/fragment_list.xml: the views that its screen uses. */
public final class FragmentListBinding {
    public final TextView tvTitle;
    public final SwipeRefreshLayout refresh;
    public final RecyclerView rvList;
    public final View progress;
    public final View emptyView;
    public final TextView tvEmpty;
    public final Button btnRetry;

    private FragmentListBinding(View rootView) {
        tvTitle = rootView.findViewById(R.id.tvTitle);
        refresh = rootView.findViewById(R.id.refresh);
        rvList = rootView.findViewById(R.id.rvList);
        progress = rootView.findViewById(R.id.progress);
        emptyView = rootView.findViewById(R.id.emptyView);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        btnRetry = rootView.findViewById(R.id.btnRetry);
    }

    public static FragmentListBinding bind(View view) {
        return new FragmentListBinding(view);
    }
}
