package com.midara.gepu.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.midara.gepu.R;

/** View binding for layout/fragment_chat.xml: the views that its screen uses. */
public final class FragmentChatBinding {
    public final TextView tvTitle;
    public final View progress;
    public final RecyclerView rvChat;
    public final TextView tvEmpty;
    public final EditText etInput;
    public final Button btnSend;

    private FragmentChatBinding(View rootView) {
        tvTitle = rootView.findViewById(R.id.tvTitle);
        progress = rootView.findViewById(R.id.progress);
        rvChat = rootView.findViewById(R.id.rvChat);
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
        etInput = rootView.findViewById(R.id.etInput);
        btnSend = rootView.findViewById(R.id.btnSend);
    }

    public static FragmentChatBinding bind(View view) {
        return new FragmentChatBinding(view);
    }
}
