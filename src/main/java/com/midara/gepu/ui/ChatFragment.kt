/*
 * Shows a group chat in a RecyclerView. When the view is created it loads the group name and
 * message history. It then starts a coroutine on the fragment's lifecycleScope that keeps fetching
 * messages after lastId and appends them. Sending posts the text and then fetches from the same
 * lastId, so the poll loop and send share that cursor, and the adapter drops ids it already shows.
 * The binding exists only between onViewCreated and onDestroyView, so each coroutine re-reads _b
 * after suspending and stops when it is null.
 */
package com.midara.gepu.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.midara.gepu.R
import com.midara.gepu.api.ApiClient
import com.midara.gepu.api.ApiResult
import com.midara.gepu.api.ChatMessage
import com.midara.gepu.api.Session
import com.midara.gepu.databinding.FragmentChatBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 群聊：进入拉最新，3 秒轮询增量。 */
class ChatFragment : Fragment(R.layout.fragment_chat) {
    private var _b: FragmentChatBinding? = null
    private val b get() = _b!!
    private val adapter = ChatAdapter()
    /**
     * Cursor passed to chatMessages. It starts at 0 and is only ever set from the server's lastId,
     * never from the last row shown.
     */
    private var lastId = 0
    /**
     * Read once when the fragment is constructed. Rows are styled as "mine" by comparing against
     * this copy, not the current Session value.
     */
    private var meId = Session.userId
    private var pollJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _b = FragmentChatBinding.bind(view)
        val lm = LinearLayoutManager(view.context)
        // Anchors a short list to the bottom of the RecyclerView, the way chat screens usually
        // show their newest messages.
        lm.stackFromEnd = true
        b.rvChat.layoutManager = lm
        b.rvChat.adapter = adapter
        b.btnSend.setOnClickListener { send() }
        loadFirst()
    }

    private fun loadFirst() {
        val binding = _b ?: return
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // A thrown exception becomes Err(-1, …), so network failures share the error branch
            // and show their text in tvEmpty.
            val res = try {
                ApiClient.chatInfo()
            } catch (e: Throwable) {
                ApiResult.Err(-1, "网络异常，请检查网络后重试")
            }
            // The view may have been destroyed while chatInfo was suspended, so the binding is
            // fetched again here.
            val binding = _b ?: return@launch
            when (res) {
                is ApiResult.Ok -> {
                    binding.progress.visibility = View.GONE
                    binding.tvTitle.text = res.data.groupName
                    adapter.submit(res.data.messages)
                    lastId = res.data.lastId
                    binding.tvEmpty.visibility = if (res.data.messages.isEmpty()) View.VISIBLE else View.GONE
                    scrollBottom()
                    // Polling only starts after a successful first load. On Err nothing more is
                    // requested.
                    startPoll()
                }
                is ApiResult.Err -> {
                    binding.progress.visibility = View.GONE
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = res.msg
                }
            }
        }
    }

    private fun startPoll() {
        // Cancelling first keeps at most one poll loop running.
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                // The wait comes before the request, so the first incremental fetch happens 3
                // seconds after the initial load.
                delay(3_000)
                if (_b == null) break
                // With rows shown but no id above 0 recorded, each tick skips the fetch; an empty
                // group polls from 0.
                if (lastId <= 0 && adapter.itemCount > 0) continue
                // Both a thrown exception and a null result skip this tick. An Err result also
                // changes nothing below.
                val res = runCatching { ApiClient.chatMessages(lastId) }.getOrNull() ?: continue
                if (_b == null) break
                if (res is ApiResult.Ok && res.data.messages.isNotEmpty()) {
                    _b?.tvEmpty?.visibility = View.GONE
                    adapter.append(res.data.messages)
                    lastId = res.data.lastId
                    scrollBottom()
                }
            }
        }
    }

    private fun send() {
        val binding = _b ?: return
        val text = binding.etInput.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        binding.etInput.setText("")
        // The button stays disabled until chatSend returns, which stops double taps from posting
        // the same text twice.
        binding.btnSend.isEnabled = false
        lifecycleScope.launch {
            val res = try {
                ApiClient.chatSend(text)
            } catch (e: Throwable) {
                ApiResult.Err(-1, "发送失败，请检查网络")
            }
            val binding = _b ?: return@launch
            if (res is ApiResult.Ok) {
                // Fetching right after a successful send shows the new message without waiting for
                // the next poll tick. Overlap with a poll is removed by append.
                val r = runCatching { ApiClient.chatMessages(lastId) }.getOrNull()
                if (r is ApiResult.Ok && r.data.messages.isNotEmpty()) {
                    binding.tvEmpty.visibility = View.GONE
                    adapter.append(r.data.messages)
                    lastId = r.data.lastId
                    scrollBottom()
                }
                binding.btnSend.isEnabled = true
            } else {
                if (res is ApiResult.Err) {
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.tvEmpty.text = res.msg
                }
                binding.btnSend.isEnabled = true
            }
        }
    }

    private fun scrollBottom() {
        val binding = _b ?: return
        // The guard stops a scroll to position -1 when the list is empty.
        if (adapter.itemCount > 0) binding.rvChat.scrollToPosition(adapter.itemCount - 1)
    }

    override fun onDestroyView() {
        // lifecycleScope follows the fragment, not its view, so the poll loop would otherwise
        // outlive the view. Cancelling it here stops that.
        pollJob?.cancel()
        pollJob = null
        super.onDestroyView()
        _b = null
    }

    private inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.VH>() {
        private val items = mutableListOf<ChatMessage>()

        fun submit(list: List<ChatMessage>) {
            // Replaces every row, which is used only for the initial full load.
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        fun append(all: List<ChatMessage>) {
            // A poll and a send can both fetch from the same lastId; rows already shown are skipped.
            val list = all.filter { m -> items.none { it.id == m.id } }
            if (list.isEmpty()) return
            // Only the new tail range is notified. For example, 10 existing rows plus 3 new ones
            // notify positions 10 to 12.
            val s = items.size; items.addAll(list); notifyItemRangeInserted(s, list.size)
        }

        override fun onCreateViewHolder(p: ViewGroup, v: Int): VH =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_chat_msg, p, false))

        override fun onBindViewHolder(h: VH, i: Int) {
            val m = items[i]
            val mine = m.userId == meId
            // Own messages align to the end, without a name and with the outgoing bubble.
            h.root.gravity = if (mine) Gravity.END else Gravity.START
            h.name.visibility = if (mine) View.GONE else View.VISIBLE
            h.name.text = buildString {
                append(m.nickname.ifBlank { "匿名" })
                if (m.memberLabel.isNotBlank()) append(" · ${m.memberLabel}")
            }
            h.content.text = m.content
            h.content.setBackgroundResource(if (mine) R.drawable.bg_msg_out else R.drawable.bg_msg_in)
            // Shows the last 8 characters of createdAt, such as the time part of a "date time"
            // string. If those characters are blank, the full value is shown instead.
            h.time.text = m.createdAt.takeLast(8).ifBlank { m.createdAt }
        }

        override fun getItemCount() = items.size

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The cast requires the root of item_chat_msg to be a LinearLayout, otherwise it
             * throws when the holder is created.
             */
            val root: LinearLayout = v as LinearLayout
            val name: TextView = v.findViewById(R.id.tvName)
            val content: TextView = v.findViewById(R.id.tvContent)
            val time: TextView = v.findViewById(R.id.tvTime)
        }
    }
}
