/*
 * Lists the books saved on the device, opens each in the reader for its format, and deletes one
 * after the user confirms. onViewCreated wires the adapter's row tap and delete callbacks, then
 * load() reads Library.list() into the adapter and shows or hides the empty hint. Deleting and
 * refresh() both run load() again, so the list always mirrors the library's current contents. The
 * view binding exists only between onCreateView and onDestroyView.
 */
package com.torvofen.ebook.ui

import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.databinding.FragmentListBinding
import com.torvofen.ebook.databinding.ItemDownloadBinding
import com.torvofen.ebook.lib.Library
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 已下载的本地书籍列表。 */
class DownloadsFragment : Fragment(), Refreshable {
    private var _b: FragmentListBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _b, so use it only while the view exists.
     */
    private val b get() = _b!!
    private lateinit var adapter: DownloadAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        _b = FragmentListBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, s: Bundle?) {
        // The first callback handles a tap on a row, the second a tap on its delete button.
        adapter = DownloadAdapter({ open(it) }, { confirmDelete(it) })
        b.recycler.layoutManager = LinearLayoutManager(context)
        b.recycler.adapter = adapter
        // Returning true consumes a long press on the empty hint, and nothing else happens.
        b.emptyView.setOnLongClickListener { true }
        load()
    }

    /**
     * Replaces the whole list rather than applying a diff, so it can be called again after any
     * change.
     */
    private fun load() {
        val list = Library.list()
        adapter.setData(list)
        if (list.isEmpty()) {
            b.emptyView.text = "还没有下载书籍\n（书籍详情页点「下载并阅读」）"
            b.emptyView.visibility = View.VISIBLE
        } else b.emptyView.visibility = View.GONE
    }

    private fun open(book: Library.LocalBook) {
        // Matches the exact lowercase format string; any other value only shows a toast.
        when (book.fmt) {
            "epub" -> ReaderActivity.start(requireContext(), book.id, book.title)
            "txt" -> TxtReaderActivity.start(requireContext(), book.id, book.title)
            else -> Toast.makeText(requireContext(), "该格式暂不支持阅读", Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmDelete(book: Library.LocalBook) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除本地下载")
            .setMessage("《${book.title}》\n删除后需重新下载才能阅读。")
            .setPositiveButton("删除") { _, _ -> Library.remove(book.id); load() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Satisfies Refreshable by rereading the library.
     */
    override fun refresh() = load()

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment stops holding the destroyed view.
        _b = null
    }

    class DownloadAdapter(
        val onClick: (Library.LocalBook) -> Unit,
        val onDelete: (Library.LocalBook) -> Unit,
    ) : RecyclerView.Adapter<DownloadAdapter.VH>() {
        private val items = mutableListOf<Library.LocalBook>()
        /**
         * Shows month, day and time without a year.
         */
        private val dayFmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

        fun setData(list: List<Library.LocalBook>) {
            items.clear(); items.addAll(list); notifyDataSetChanged()
        }

        class VH(val binding: ItemDownloadBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemDownloadBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val book = items[position]
            holder.binding.title.text = book.title
            holder.binding.info.text =
                "${book.author} · ${book.fmt.uppercase()} · ${Formatter.formatShortFileSize(holder.itemView.context, book.size)} · ${dayFmt.format(Date(book.addedAt))}"
            // A blank cover becomes a null model, so only the transparent error drawable shows;
            // otherwise the path goes through Api.absolute first.
            holder.binding.cover.load(book.cover.ifBlank { null }?.let { c -> Api.absolute(c) }) {
                placeholder(android.R.color.transparent)
                error(android.R.color.transparent)
            }
            // Listeners are set again on every bind, so a recycled holder acts on the book it
            // currently shows.
            holder.itemView.setOnClickListener { onClick(book) }
            holder.binding.delete.setOnClickListener { onDelete(book) }
        }
    }
}
