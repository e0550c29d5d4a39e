/*
 * Shows the signed-in user's favorite books as a three-column grid, one server page at a time,
 * with previous, next and jump-to-page controls. Every page change and refresh goes through
 * loadPage, which cancels any pending load and launches a coroutine on the view lifecycle scope.
 * That coroutine writes the returned books to the adapter and the returned page and page count
 * back into the fragment's fields. The loading flag and page fields are shared with
 * updatePagerBar, which disables navigation while a request runs.
 */
package com.torvofen.ebook.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.databinding.FragmentListBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FavoritesFragment : Fragment(), Refreshable {

    private var _b: FragmentListBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so coroutine code goes through
     * the nullable _b instead.
     */
    private val b get() = _b!!

    private val adapter = BookAdapter { openDetail(it) }
    /**
     * Both counters are 1-based and are replaced by the server's values after each successful
     * load, so bounds checks use the last known page count.
     */
    private var page = 1
    private var pages = 1
    private var loading = false
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentListBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.recycler.layoutManager = GridLayoutManager(context, 3)
        b.recycler.adapter = adapter
        b.pagerBar.visibility = View.VISIBLE
        b.prevBtn.setOnClickListener { if (page > 1) loadPage(page - 1) }
        b.nextBtn.setOnClickListener { if (page < pages) loadPage(page + 1) }
        b.jumpBtn.setOnClickListener { jumpToPage() }
        b.pageInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { jumpToPage(); true } else false
        }
        loadPage(1)
    }

    private fun jumpToPage() {
        val target = b.pageInput.text.toString().trim().toIntOrNull()
        // Blank, non-numeric and out-of-range input is rejected; with pages = 5, entering 0 or 7
        // shows the toast and loads nothing.
        if (target == null || target < 1 || target > pages) {
            Toast.makeText(context, "请输入 1~$pages 的页码", Toast.LENGTH_SHORT).show()
            return
        }
        if (target != page) loadPage(target)
    }

    private fun updatePagerBar() {
        b.pageInfo.text = "第 $page/$pages 页"
        b.prevBtn.isEnabled = page > 1 && !loading
        b.nextBtn.isEnabled = page < pages && !loading
        // The input is rewritten only when it differs from the current page.
        if (b.pageInput.text.toString() != page.toString()) b.pageInput.setText(page.toString())
    }

    private fun loadPage(p: Int) {
        // Cancelling the previous job means only the latest request updates the grid, so quick
        // taps on next drop earlier responses.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            loading = true
            updatePagerBar()
            if (!Api.isLoggedIn()) {
                adapter.setData(emptyList())
                _b?.let { it.emptyView.text = "登录后查看收藏"; it.emptyView.visibility = View.VISIBLE }
                loading = false
                return@launch
            }
            try {
                val r = Api.favorites(p)
                _b?.let {
                    adapter.setData(r.books)
                    page = r.page; pages = r.pages
                    b.emptyView.text = "还没有收藏"
                    b.emptyView.visibility = if (r.books.isEmpty()) View.VISIBLE else View.GONE
                    b.recycler.scrollToPosition(0)
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of reaching the Throwable
                // branch and showing an error.
                throw e
            } catch (e: Api.Unauthorized) {
                adapter.setData(emptyList())
                _b?.let { it.emptyView.text = "登录已过期，请到「我的」重新登录"; it.emptyView.visibility = View.VISIBLE }
            } catch (e: Throwable) {
                // Books already shown stay visible on failure; the error text appears only when
                // the grid is empty.
                _b?.let { it.emptyView.text = "加载失败：${e.message ?: "网络异常"}"; it.emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE }
            } finally {
                // Runs on success, failure and cancellation. A cancelled job leaves the flag to the
                // job that replaced it; otherwise the flag is cleared and the buttons refreshed
                // only if the view still exists.
                if (isActive) { loading = false; _b?.let { updatePagerBar() } }
            }
        }
    }

    private fun openDetail(book: Api.BookItem) {
        startActivity(Intent(requireContext(), BookDetailActivity::class.java)
            .putExtra(BookDetailActivity.EXTRA_ID, book.id)
            .putExtra(BookDetailActivity.EXTRA_TITLE, book.title))
    }

    /**
     * A refresh always goes back to page 1.
     */
    override fun refresh() { loadPage(1) }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
