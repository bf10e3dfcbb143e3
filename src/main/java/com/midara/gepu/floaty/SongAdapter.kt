/*
 * Adapter for the floating window's song list that tracks two markers: the id of the playing song
 * and a set of favourited ids. setItems replaces the list and clears the playing marker, and
 * setFavBatch replaces the favourite set. Both redraw every row. updateFav, removeSong and
 * setPlaying find rows by song id and refresh only those positions. Binding derives each row's
 * indicator, colours and heart tint from the two markers and sends card and heart taps to the
 * constructor callbacks.
 */
package com.midara.gepu.floaty

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.midara.gepu.R
import com.midara.gepu.api.Song

/**
 * 悬浮窗专用列表适配器。
 * 点卡片触发 onItemClick；心形按钮触发 onFavClick。
 * 支持收藏状态标记：通过 [setFavBatch] 批量注入。
 */
class SongAdapter(
    private val onItemClick: (Song) -> Unit,
    private val onFavClick: (Song) -> Unit
) : RecyclerView.Adapter<SongAdapter.VH>() {

    private val items = mutableListOf<Song>()
    /**
     * -1 means nothing is playing. setPlaying refreshes rows only for ids of 0 or more.
     */
    private var playingId: Int = -1
    private val favedIds = mutableSetOf<Int>()   // 已收藏歌曲 id 集合

    fun setItems(list: List<Song>) { items.clear(); items.addAll(list); playingId = -1; notifyDataSetChanged() }

    /** 批量注入收藏状态。 */
    fun setFavBatch(ids: Set<Int>) { favedIds.clear(); favedIds.addAll(ids); notifyDataSetChanged() }

    fun isFaved(id: Int): Boolean = favedIds.contains(id)

    /** 单曲收藏状态变更，局部刷新。 */
    fun updateFav(songId: Int, faved: Boolean) {
        if (faved) favedIds.add(songId) else favedIds.remove(songId)
        // The favourite set changes even when the song is not listed. setItems keeps favedIds, so
        // the state shows if the song appears later.
        val idx = indexOfId(songId); if (idx >= 0) notifyItemChanged(idx)
    }

    /**
     * An unknown id is ignored. favedIds and playingId are not touched.
     */
    fun removeSong(songId: Int) { val idx = indexOfId(songId); if (idx >= 0) { items.removeAt(idx); notifyItemRemoved(idx) } }
    /**
     * Switching from id 5 to id 9 redraws both rows. Passing -1 only redraws the old row, which
     * removes the highlight.
     */
    fun setPlaying(id: Int) { val old = playingId; playingId = id; if (old >= 0) notifyItemChanged(indexOfId(old)); if (id >= 0) notifyItemChanged(indexOfId(id)) }
    /**
     * Returns the first row with this id, or -1 if there is none. With duplicate ids, only the
     * first row is refreshed.
     */
    private fun indexOfId(id: Int) = items.indexOfFirst { it.id == id }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvSinger: TextView = v.findViewById(R.id.tvSinger)
        val ivState: ImageView = v.findViewById(R.id.ivState)
        val ivFav: ImageView = v.findViewById(R.id.ivFav)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_float_song, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val song = items[position]
        holder.tvName.text = song.name
        // 副标题：lyric 非空时优先显示，否则回退歌手。
        holder.tvSinger.text = if (song.lyric.isNotBlank()) song.lyric else song.displaySinger
        val isPlaying = song.id == playingId
        val faved = song.id in favedIds
        holder.ivState.visibility = if (isPlaying) View.VISIBLE else View.GONE
        holder.tvName.setTextColor(ContextCompat.getColor(holder.itemView.context, if (isPlaying) R.color.primary else R.color.text_primary))
        holder.tvSinger.setTextColor(ContextCompat.getColor(holder.itemView.context, if (isPlaying) R.color.primary else R.color.text_hint))
        // 收藏状态：用心形颜色区分。
        holder.ivFav.setImageResource(R.drawable.ic_heart)
        holder.ivFav.setColorFilter(ContextCompat.getColor(holder.itemView.context, if (faved) R.color.accent_pink else R.color.text_hint))
        // Both listeners are set again on every bind, so they capture this position's song rather
        // than a recycled row's earlier one.
        holder.ivFav.setOnClickListener { onFavClick(song) }
        holder.itemView.setOnClickListener { onItemClick(song) }
    }
    override fun getItemCount() = items.size
}
