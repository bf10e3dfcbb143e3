package com.midara.gepu.databinding;

import android.view.View;

import com.midara.gepu.R;

/** View binding for layout/fragment_home.xml: the views that its screen uses. */
public final class FragmentHomeBinding {
    public final View cardSearch;
    public final View cardFav;
    public final View cardMine;
    public final View cardMember;
    public final View cardShop;

    private FragmentHomeBinding(View rootView) {
        cardSearch = rootView.findViewById(R.id.cardSearch);
        cardFav = rootView.findViewById(R.id.cardFav);
        cardMine = rootView.findViewById(R.id.cardMine);
        cardMember = rootView.findViewById(R.id.cardMember);
        cardShop = rootView.findViewById(R.id.cardShop);
    }

    public static FragmentHomeBinding bind(View view) {
        return new FragmentHomeBinding(view);
    }
}
