/*
 * Drives a screen where the user grants the overlay permission, refreshes membership from the
 * server, and starts or stops the floating ball service. Button clicks go to requestOverlay,
 * refreshMember and toggleFloaty. Each of these paths ends in refreshState, which reads the
 * overlay permission, the Session login and member flags and FloatyService.isRunning, then redraws
 * all three cards from them. refreshState also runs in onResume and when the settings page
 * returns, so a permission granted in system settings shows up on return. The binding exists only
 * between onViewCreated and onDestroyView, so refreshMember, refreshState and toggleFloaty test _b
 * before touching views.
 */
package com.midara.gepu.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.midara.gepu.R
import com.midara.gepu.api.ApiClient
import com.midara.gepu.api.ApiResult
import com.midara.gepu.api.Session
import com.midara.gepu.api.me
import com.midara.gepu.databinding.FragmentFloatBinding
import com.midara.gepu.floaty.FloatyService
import kotlinx.coroutines.launch

/**
 * 功能中心：悬浮窗能力集中入口。
 * - 启用悬浮球时强制检查“登录 + 会员”，不满足直接拦截并提示
 */
class FloatFragment : Fragment(R.layout.fragment_float) {

    /**
     * Nulled in onDestroyView; b throws once that happens, so code that can run after the view is
     * gone must test _b instead.
     */
    private var _b: FragmentFloatBinding? = null
    private val b get() = _b!!
    private val act get() = activity as? MainActivity

    /**
     * Prevents overlapping me() requests. It is set before the coroutine starts and cleared when
     * the coroutine resumes, whatever the result.
     */
    private var memberLoading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _b = FragmentFloatBinding.bind(view)

        b.btnPerm.setOnClickListener { requestOverlay() }
        b.btnMember.setOnClickListener { refreshMember() }
        b.btnLaunch.setOnClickListener { toggleFloaty() }

        refreshState()
        refreshMember()
    }

    override fun onResume() {
        super.onResume()
        refreshState()
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started. The result code is ignored; the UI just re-reads the
     * permission.
     */
    private val overlayLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refreshState() }

    private fun hasOverlay(): Boolean {
        val c = context ?: return false
        return Settings.canDrawOverlays(c)
    }

    private fun requestOverlay() {
        val c = context ?: return
        if (hasOverlay()) {
            Snackbar.make(b.root, "悬浮窗权限已开启", Snackbar.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${c.packageName}")
        )
        // launch can throw, for example ActivityNotFoundException when no settings screen handles
        // the intent; that failure shows a hint to enable the permission manually.
        val failed = runCatching { overlayLauncher.launch(intent) }.isFailure
        if (failed && _b != null) {
            Snackbar.make(b.root, "无法打开权限设置页，请手动在系统设置中开启",
                Snackbar.LENGTH_LONG).show()
        }
    }

    /** 刷新会员状态，成功后回写本地 Session */
    fun refreshMember() {
        // Returns silently when the view is gone, the user is logged out, or a request is already
        // running. The button stays disabled until the reply arrives.
        if (_b == null) return
        if (!Session.isLogin()) return
        if (memberLoading) return
        memberLoading = true
        b.btnMember.isEnabled = false
        lifecycleScope.launch {
            // Any thrown exception becomes ApiResult.Err with code -1, so network failures reach
            // the same when branch as server errors.
            val ret = runCatching { ApiClient.me() }
                .getOrElse { ApiResult.Err(-1, "网络异常，请检查网络后重试") }
            memberLoading = false
            // The view may have been destroyed during the request. memberLoading is reset before
            // this check, so a later view can still refresh.
            if (_b == null) return@launch
            when (ret) {
                is ApiResult.Ok -> Session.apply(ret.data)
                is ApiResult.Err -> {
                    // An expired session shows a message and sends the user to login through the
                    // activity; any other error shows the server's message.
                    if (ret.needLogin) {
                        Snackbar.make(b.root, "登录已失效，请重新登录",
                            Snackbar.LENGTH_LONG).show()
                        act?.goLogin()
                    } else {
                        Snackbar.make(b.root, ret.msg, Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
            b.btnMember.isEnabled = true
            refreshState()
        }
    }

    /**
     * Takes one snapshot of the four flags and renders every card from it. Returns early if the
     * view or context is missing or the fragment is detached.
     */
    fun refreshState() {
        val bb = _b ?: return
        val c = context ?: return
        if (!isAdded) return
        val overlay = hasOverlay()
        val login = Session.isLogin()
        val member = Session.isMember
        val running = FloatyService.isRunning()

        // 权限卡
        bb.ivPermCheck.setColorFilter(
            ContextCompat.getColor(c, if (overlay) R.color.ok_green else R.color.text_hint)
        )
        bb.btnPerm.text = getString(
            if (overlay) R.string.floaty_perm_ok else R.string.floaty_perm_grant
        )
        bb.btnPerm.alpha = if (overlay) 0.65f else 1f

        // 会员卡
        bb.ivMemberCheck.setColorFilter(
            ContextCompat.getColor(c, if (member) R.color.vip_gold else R.color.text_hint)
        )
        when {
            !login -> {
                bb.tvMemberTitle.text = "未登录"
                bb.tvMemberDesc.text = getString(R.string.floaty_need_login)
            }
            member -> {
                bb.tvMemberTitle.text = Session.getMemberLabel()
                val exp = Session.expireAt
                bb.tvMemberDesc.text = if (exp != null) {
                    getString(R.string.member_expire, ApiClient.formatExpire(exp))
                } else getString(R.string.member_permanent)
            }
            else -> {
                bb.tvMemberTitle.text = getString(R.string.floaty_need_member)
                bb.tvMemberDesc.text = getString(R.string.floaty_need_member_desc)
            }
        }

        // 状态卡 + 启动按钮
        bb.btnLaunch.text = getString(
            if (running) R.string.floaty_stop else R.string.floaty_launch
        )
        // While the service runs, the button stays enabled so it can always be stopped. Starting
        // needs permission, login and membership. For example, overlay granted and logged in but
        // not a member gives a disabled button at alpha 0.5.
        bb.btnLaunch.isEnabled = (overlay && login && member) || running
        bb.btnLaunch.alpha = if (bb.btnLaunch.isEnabled) 1f else 0.5f

        // The status card takes the first matching case: running, then no permission, then not a
        // member, otherwise ready.
        if (running) {
            bb.tvStatus.text = getString(R.string.floaty_running)
            bb.tvStatusSub.text = "悬浮球已停在屏幕上，点一下即可搜歌"
            bb.statusIcon.setColorFilter(ContextCompat.getColor(c, R.color.ok_green))
            bb.statusHalo.setBackgroundResource(R.drawable.bg_circle_primary)
            // Sets the background drawable's alpha (60 of 255). This is separate from the view
            // alpha animated to 0.28 below.
            bb.statusHalo.background?.alpha = 60
            bb.statusHalo.animate().cancel()
            bb.statusHalo.animate().alpha(0.28f).setDuration(300).start()
        } else when {
            !overlay -> {
                bb.tvStatus.text = getString(R.string.floaty_idle)
                bb.tvStatusSub.text = getString(R.string.floaty_need_perm)
                bb.statusIcon.setColorFilter(ContextCompat.getColor(c, R.color.text_hint))
                // Cancels any running fade first, so it cannot overwrite this fixed alpha.
                bb.statusHalo.animate().cancel()
                bb.statusHalo.alpha = 0.12f
            }
            !member -> {
                bb.tvStatus.text = getString(R.string.floaty_need_member)
                bb.tvStatusSub.text = getString(R.string.floaty_need_member_desc)
                bb.statusIcon.setColorFilter(ContextCompat.getColor(c, R.color.vip_gold))
                bb.statusHalo.animate().cancel()
                bb.statusHalo.alpha = 0.18f
            }
            else -> {
                bb.tvStatus.text = getString(R.string.floaty_idle)
                bb.tvStatusSub.text = "一切就绪，点下方按钮启动"
                bb.statusIcon.setColorFilter(ContextCompat.getColor(c, R.color.primary))
                bb.statusHalo.animate().cancel()
                bb.statusHalo.alpha = 0.22f
            }
        }
    }

    /**
     * Follows the enable rule in refreshState. Stopping ignores membership. Starting checks
     * permission, login, then membership, and shows a hint only for the first one missing; a
     * missing permission also opens the settings page.
     */
    private fun toggleFloaty() {
        if (_b == null) return
        if (FloatyService.isRunning()) {
            act?.stopFloaty()
            refreshState()
            return
        }
        if (!hasOverlay()) {
            Snackbar.make(b.root, getString(R.string.floaty_need_perm),
                Snackbar.LENGTH_SHORT).show()
            requestOverlay()
            return
        }
        if (!Session.isLogin()) {
            Snackbar.make(b.root, getString(R.string.floaty_need_login),
                Snackbar.LENGTH_SHORT).show()
            return
        }
        if (!Session.isMember) {
            Snackbar.make(b.root, "开通会员后即可启动悬浮窗",
                Snackbar.LENGTH_LONG).show()
            return
        }
        act?.startFloatyAndGoBackground()
    }

    /**
     * Drops the binding so the fragment does not keep the destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
    }
}
