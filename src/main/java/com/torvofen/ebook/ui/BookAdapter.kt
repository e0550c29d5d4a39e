/*
 * Displays books in a RecyclerView: each row gets a title, author, cover image loaded with Coil,
 * and a colored badge picked from the item's visibility string. The list is replaced with setData
 * or extended with append, and a tap passes the bound item to onClick.
 */
package com.torvofen.ebook.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.Api.BookItem
import com.torvofen.ebook.databinding.ItemBookBinding

class BookAdapter(
    private val onClick: (BookItem) -> Unit
) : RecyclerView.Adapter<BookAdapter.VH>() {

    private val items = mutableListOf<BookItem>()

    fun setData(list: List<BookItem>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    fun append(list: List<BookItem>) {
        // start is read before addAll, so 10 existing rows plus 5 new ones notify positions 10 to
        // 14.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    class VH(val binding: ItemBookBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemBookBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.binding.title.text = item.title
        holder.binding.author.text = item.author
        // A blank cover is passed as null instead of going through Api.absolute; the transparent
        // placeholder and error clear a recycled row's old image.
        holder.binding.cover.load(item.cover.takeIf { it.isNotBlank() }?.let { Api.absolute(it) }) {
            placeholder(android.R.color.transparent)
            error(android.R.color.transparent)
        }
        // Only "vip" and "login" show the badge; every other value hides it, so a recycled row
        // does not keep a stale badge.
        when (item.visibility) {
            "vip" -> { holder.binding.badge.text = "VIP"; holder.binding.badge.setBackgroundColor(0xFFC0392B.toInt()); holder.binding.badge.visibility = View.VISIBLE }
            "login" -> { holder.binding.badge.text = "登录"; holder.binding.badge.setBackgroundColor(0xFF2E4057.toInt()); holder.binding.badge.visibility = View.VISIBLE }
            else -> holder.binding.badge.visibility = View.GONE
        }
        // The listener is set again on each bind, so a tap reports the row's current item.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
