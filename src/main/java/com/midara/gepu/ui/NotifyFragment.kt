/*
 * Shows the user's notifications in a pull-to-refresh list and stores the unread count in Session.
 * load runs when the view is created, on swipe and on the retry button. It shows the progress bar,
 * fetches in a coroutine, then sets the list, empty view and retry button depending on whether the
 * result is Ok or Err. The binding exists only between onViewCreated and onDestroyView, so the
 * coroutine re-reads it after the fetch. Tapping a row calls ApiClient.markRead with that row's
 * id.
 */
package com.midara.gepu.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.midara.gepu.R
import com.midara.gepu.api.ApiClient
import com.midara.gepu.api.ApiResult
import com.midara.gepu.api.NotifyItem
import com.midara.gepu.api.Session
import com.midara.gepu.api.markRead
import com.midara.gepu.api.notifications
import com.midara.gepu.databinding.FragmentListBinding
import kotlinx.coroutines.launch

class NotifyFragment : Fragment(R.layout.fragment_list) {
    private var _b: FragmentListBinding? = null
    /**
     * Throws if used outside the view's lifetime, so only use it in code that runs while the view
     * exists.
     */
    private val b get() = _b!!
    /**
     * Created with the fragment rather than the view, so its rows survive a view being destroyed
     * and recreated.
     */
    private val adapter = NotifyAdapter {
        // 点击即标记已读
        lifecycleScope.launch { ApiClient.markRead(it.id) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _b = FragmentListBinding.bind(view)
        b.tvTitle.text = getString(R.string.nav_notify)
        b.rvList.layoutManager = LinearLayoutManager(view.context)
        b.rvList.adapter = adapter
        b.refresh.setColorSchemeResources(R.color.primary, R.color.accent_cyan)
        b.refresh.setOnRefreshListener { load() }
        b.btnRetry.setOnClickListener { load() }
        load()
    }

    private fun load() {
        // Stops early if the view is already gone.
        val binding = _b ?: return
        binding.progress.visibility = View.VISIBLE
        binding.emptyView.visibility = View.GONE
        lifecycleScope.launch {
            // Any thrown error becomes an Err with code -1 and a fixed network message, so it is
            // shown the same way as a failed response.
            val r = try { ApiClient.notifications() } catch (t: Throwable) {
                ApiResult.Err(-1, "网络异常，请检查网络后重试")
            }
            // The fetch suspends and the view may be destroyed in the meantime, so read the
            // binding again and drop the result if it is null.
            val bb = _b ?: return@launch
            when (r) {
                is ApiResult.Ok -> {
                    adapter.submit(r.data)
                    // 更新未读数
                    Session.unread = r.data.count { !it.isRead }
                    bb.progress.visibility = View.GONE; bb.refresh.isRefreshing = false
                    val empty = r.data.isEmpty()
                    bb.emptyView.visibility = if (empty) View.VISIBLE else View.GONE
                    bb.btnRetry.visibility = View.GONE
                    if (empty) bb.tvEmpty.text = "还没有消息"
                }
                is ApiResult.Err -> {
                    bb.progress.visibility = View.GONE; bb.refresh.isRefreshing = false
                    bb.emptyView.visibility = View.VISIBLE
                    bb.tvEmpty.text = r.msg
                    bb.btnRetry.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    private class NotifyAdapter(private val onClick: (NotifyItem) -> Unit) :
        RecyclerView.Adapter<NotifyAdapter.VH>() {
        private val items = ArrayList<NotifyItem>()
        /**
         * Replaces every row and redraws the whole list.
         */
        fun submit(list: List<NotifyItem>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_notify, p, false))
        override fun onBindViewHolder(h: VH, i: Int) {
            val n = items[i]
            // A blank title falls back to a generic label.
            h.title.text = n.title.ifBlank { "通知" }
            h.content.text = n.content
            h.time.text = n.createdAt
            // INVISIBLE rather than GONE keeps the dot's space in the layout for read rows.
            h.dot.visibility = if (n.isRead) View.INVISIBLE else View.VISIBLE
            h.itemView.setOnClickListener { onClick(n) }
        }
        override fun getItemCount() = items.size
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tvTitle)
            val content: TextView = v.findViewById(R.id.tvContent)
            val time: TextView = v.findViewById(R.id.tvTime)
            val dot: View = v.findViewById(R.id.dot)
        }
    }
}
