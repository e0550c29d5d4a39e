/*
 * Shows a paged grid of books from Api, filtered by an optional category and search keyword. Every
 * filter change, pull-to-refresh or page button goes through loadPage. It cancels any running
 * load, fetches one page, replaces the grid and syncs the pager bar from the page numbers the
 * server returns. Category chips are rebuilt whenever the selection changes. Coroutines run in the
 * view lifecycle scope and check the nullable binding after each suspension, because the view may
 * be destroyed while they wait.
 */
package com.torvofen.ebook.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.categories
import com.torvofen.ebook.databinding.FragmentBooksBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BooksFragment : Fragment(), Refreshable {

    private var _b: FragmentBooksBinding? = null
    /**
     * Throws outside onCreateView..onDestroyView, so code that resumes after a suspension checks
     * _b instead.
     */
    private val b get() = _b!!

    private val adapter = BookAdapter { openDetail(it) }
    private var categories: List<Api.CategoryItem> = emptyList()
    private var selectedCategory: Int? = null   // null = 全部
    private var keyword: String? = null
    private var page = 1
    /**
     * Total page count from the last successful load; it bounds the next button and page jumps.
     */
    private var pages = 1
    /**
     * True while a load runs, which disables prev/next until the page arrives.
     */
    private var loading = false
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentBooksBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.recycler.layoutManager = GridLayoutManager(context, 3)
        b.recycler.adapter = adapter
        b.refresh.setOnRefreshListener { reload() }
        b.searchBtn.setOnClickListener { doSearch() }
        b.searchInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        b.prevBtn.setOnClickListener { if (page > 1) loadPage(page - 1) }
        b.nextBtn.setOnClickListener { if (page < pages) loadPage(page + 1) }
        b.jumpBtn.setOnClickListener { jumpToPage() }
        b.pageInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { jumpToPage(); true } else false
        }

        reload()
        loadCategories()
    }

    private fun doSearch() {
        val kw = b.searchInput.text.toString().trim()
        // A blank box clears the keyword, so searching with nothing typed shows all books again.
        keyword = kw.ifEmpty { null }
        reload()
    }

    private fun jumpToPage() {
        val target = b.pageInput.text.toString().trim().toIntOrNull()
        // For example, with pages = 5, input 0, 7 or non-numeric text shows the hint, while 3
        // loads page 3 unless it is already shown.
        if (target == null || target < 1 || target > pages) {
            Toast.makeText(context, "请输入 1~$pages 的页码", Toast.LENGTH_SHORT).show()
            return
        }
        if (target == page) return
        loadPage(target)
    }

    /** 同步上一页/下一页按钮与页码输入框的当前状态。 */
    private fun updatePagerBar() {
        b.pageInfo.text = "第 $page/$pages 页"
        b.prevBtn.isEnabled = page > 1 && !loading
        b.nextBtn.isEnabled = page < pages && !loading
        // Rewrites the input only when it differs from the current page.
        if (b.pageInput.text.toString() != page.toString()) b.pageInput.setText(page.toString())
    }

    private fun loadCategories() {
        viewLifecycleOwner.lifecycleScope.launch {
            categories = Api.categories()
            // The view may be gone by the time the categories arrive.
            if (_b != null) renderChips()
        }
    }

    private fun renderChips() {
        val bar = b.categoryChips
        // Chips are rebuilt from scratch so that the highlight follows selectedCategory.
        bar.removeAllViews()
        if (categories.isEmpty()) {
            b.categoryBar.visibility = View.GONE
            return
        }
        b.categoryBar.visibility = View.VISIBLE
        // A null id matches a null selectedCategory, so this chip is highlighted when no category
        // is chosen.
        addChip(bar, null, "全部")
        for (c in categories) addChip(bar, c.id, "${c.name} ${c.count}")
    }

    private fun addChip(bar: ViewGroup, id: Int?, label: String) {
        val chip = TextView(requireContext()).apply {
            text = label
            textSize = 13f
            setPadding(28, 14, 28, 14)
            val active = id == selectedCategory
            setTextColor(if (active) 0xFFFFFFFF.toInt() else 0xFF2E4057.toInt())
            setBackgroundColor(if (active) 0xFF2E4057.toInt() else 0xFFFFFFFF.toInt())
            // Selecting a chip re-renders to move the highlight, then restarts from page 1.
            setOnClickListener {
                selectedCategory = id
                renderChips()
                reload()
            }
        }
        val lp = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = 12 }
        bar.addView(chip, lp)
    }

    /** 从第 1 页开始（切换分类/搜索词/下拉刷新时调用）。 */
    fun reload() = loadPage(1)

    /** 加载指定页并替换显示（同时用于 首次/切换分类/搜索 和 翻页）。 */
    private fun loadPage(p: Int) {
        // Cancels the previous request so that a slower, earlier response cannot overwrite the
        // newer page.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            loading = true; updatePagerBar()
            try {
                val r = Api.books(selectedCategory, keyword, p)
                if (_b == null) return@launch
                adapter.setData(r.books)
                // Takes the page numbers from the server's reply rather than from p.
                page = r.page
                pages = r.pages
                b.emptyView.text = "没有书籍"
                b.emptyView.visibility = if (r.books.isEmpty()) View.VISIBLE else View.GONE
                b.recycler.scrollToPosition(0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _b?.let {
                    it.emptyView.text = "加载失败：${e.message ?: "网络异常"}"
                    // On failure the current list stays, and the error text is visible only when
                    // nothing is loaded.
                    it.emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }
            } finally {
                // Runs on success and failure, ending the refresh spinner and re-enabling the
                // pager; a cancelled job leaves that to the job that replaced it.
                if (isActive) {
                    loading = false
                    _b?.let { it.refresh.isRefreshing = false; updatePagerBar() }
                }
            }
        }
    }

    override fun refresh() {}

    private fun openDetail(book: Api.BookItem) {
        startActivity(
            Intent(requireContext(), BookDetailActivity::class.java)
                .putExtra(BookDetailActivity.EXTRA_ID, book.id)
                .putExtra(BookDetailActivity.EXTRA_TITLE, book.title)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so that views are not held; pending coroutines then see null and skip
        // UI updates.
        _b = null
    }
}
