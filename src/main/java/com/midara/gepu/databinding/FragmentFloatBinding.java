package com.midara.gepu.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.midara.gepu.R;

/** View binding for layout/fragment_float.xml: the views that its screen uses. */
public final class FragmentFloatBinding {
    private final View rootView;
    public final Button btnPerm;
    public final Button btnMember;
    public final Button btnLaunch;
    public final ImageView ivPermCheck;
    public final ImageView ivMemberCheck;
    public final TextView tvMemberTitle;
    public final TextView tvMemberDesc;
    public final TextView tvStatus;
    public final TextView tvStatusSub;
    public final ImageView statusIcon;
    public final View statusHalo;

    private FragmentFloatBinding(View rootView) {
        this.rootView = rootView;
        btnPerm = rootView.findViewById(R.id.btnPerm);
        btnMember = rootView.findViewById(R.id.btnMember);
        btnLaunch = rootView.findViewById(R.id.btnLaunch);
        ivPermCheck = rootView.findViewById(R.id.ivPermCheck);
        ivMemberCheck = rootView.findViewById(R.id.ivMemberCheck);
        tvMemberTitle = rootView.findViewById(R.id.tvMemberTitle);
        tvMemberDesc = rootView.findViewById(R.id.tvMemberDesc);
        tvStatus = rootView.findViewById(R.id.tvStatus);
        tvStatusSub = rootView.findViewById(R.id.tvStatusSub);
        statusIcon = rootView.findViewById(R.id.statusIcon);
        statusHalo = rootView.findViewById(R.id.statusHalo);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentFloatBinding bind(View view) {
        return new FragmentFloatBinding(view);
    }
}
