/*
 * Shows a grid of cards; each card opens WebActivity with a fixed URL constant and a title passed
 * as intent extras. The binding is created in onViewCreated and cleared in onDestroyView.
 */
package com.midara.gepu.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.midara.gepu.R
import com.midara.gepu.databinding.FragmentHomeBinding

/**
 * 曲库：功能入口宫格。
 * 点击卡片在 App 内的 WebActivity 打开对应页面。
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    private var _b: FragmentHomeBinding? = null
    private val b get() = _b!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _b = FragmentHomeBinding.bind(view)

        b.cardSearch.setOnClickListener { open(WebActivity.URL_SEARCH, "曲库搜歌") }
        b.cardFav.setOnClickListener { open(WebActivity.URL_FAV, "我的收藏") }
        b.cardMine.setOnClickListener { open(WebActivity.URL_MY_SONGS, "我的曲库") }
        b.cardMember.setOnClickListener { open(WebActivity.URL_MEMBER, "开通会员") }
        b.cardShop.setOnClickListener { open(WebActivity.URL_SHOP, "商城") }
    }

    /**
     * Called from card clicks. The URL and title are stored under WebActivity's EXTRA_URL and
     * EXTRA_TITLE keys.
     */
    private fun open(url: String, title: String) {
        startActivity(
            Intent(requireContext(), WebActivity::class.java)
                .putExtra(WebActivity.EXTRA_URL, url)
                .putExtra(WebActivity.EXTRA_TITLE, title)
        )
    }

    /**
     * Clearing the binding stops the fragment from holding the destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }
}
