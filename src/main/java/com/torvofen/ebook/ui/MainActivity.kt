/*
 * Hosts a four-item bottom navigation and swaps one fragment at a time into the container. On a
 * fresh start, onCreate shows the Books fragment. After recreation, it takes the fragment the
 * fragment manager restored and marks the matching pill. Each pill's selected flag is the only
 * record of which item is active. Both select and syncSelection keep exactly one pill selected.
 * The activity schedules an update check after creation, and on every resume it retries pending
 * update work and refreshes the current fragment.
 */
package com.torvofen.ebook.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.torvofen.ebook.R
import com.torvofen.ebook.UpdateChecker
import com.torvofen.ebook.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Holds the fragment in the container; set by show, or after recreation by findFragmentById,
     * which may return null.
     */
    private var current: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-edge: the root keeps its top inset but not the bottom one;
        // the nav container takes only the bottom inset.
        applyEdgeInsets(binding.root, bottom = false)
        applyEdgeInsets(binding.navContainer, top = false)

        val tint = ContextCompat.getColorStateList(this, R.color.nav_item)
        setupNavItem(R.id.navBooks, binding.navBooks.navPill, R.drawable.ic_nav_books, "书库", tint)
        setupNavItem(R.id.navFavorites, binding.navFavorites.navPill, R.drawable.ic_nav_favorites, "收藏", tint)
        setupNavItem(R.id.navDownloads, binding.navDownloads.navPill, R.drawable.ic_nav_downloads, "已下载", tint)
        setupNavItem(R.id.navMine, binding.navMine.navPill, R.drawable.ic_nav_mine, "我的", tint)

        // After recreation the restored fragment is reused rather than replaced, so only the pill
        // state is rebuilt.
        if (savedInstanceState == null) select(R.id.navBooks)
        else {
            current = supportFragmentManager.findFragmentById(R.id.container)
            syncSelection()
        }

        // The update check runs on the main thread 5000 ms after creation, posted through the root
        // view.
        binding.root.postDelayed({ UpdateChecker.check(this) }, 5000)
    }

    private fun setupNavItem(itemId: Int, pill: View, iconRes: Int, label: String, tint: ColorStateList?) {
        pill.setBackgroundResource(R.drawable.nav_pill)
        pill.findViewById<ImageView>(R.id.navIcon).apply {
            setImageResource(iconRes)
            imageTintList = tint
        }
        pill.findViewById<TextView>(R.id.navLabel).apply {
            text = label
            setTextColor(tint)
        }
        // Tapping the already selected pill does nothing, so its fragment is not rebuilt.
        pill.setOnClickListener { if (!pill.isSelected) select(itemId) }
    }

    private fun getNavPills(): List<Pair<Int, LinearLayout>> = listOf(
        R.id.navBooks to binding.navBooks.navPill,
        R.id.navFavorites to binding.navFavorites.navPill,
        R.id.navDownloads to binding.navDownloads.navPill,
        R.id.navMine to binding.navMine.navPill
    )

    private fun select(itemId: Int) {
        // An id outside the four marks no pill as selected and shows no fragment.
        getNavPills().forEach { (id, pill) -> pill.isSelected = id == itemId }
        when (itemId) {
            R.id.navBooks -> show(BooksFragment())
            R.id.navFavorites -> show(FavoritesFragment())
            R.id.navDownloads -> show(DownloadsFragment())
            R.id.navMine -> show(MineFragment())
        }
    }

    private fun syncSelection() {
        // A null or unrecognised fragment falls back to the Books pill.
        val id = when (current) {
            is FavoritesFragment -> R.id.navFavorites
            is DownloadsFragment -> R.id.navDownloads
            is MineFragment -> R.id.navMine
            else -> R.id.navBooks
        }
        getNavPills().forEach { (navId, pill) -> pill.isSelected = navId == id }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one; the refresh applies only when the current
        // fragment implements Refreshable.
        UpdateChecker.retryPending(this)
        (current as? Refreshable)?.refresh()
    }

    private fun show(f: Fragment) {
        current = f
        // Allowing state loss lets a switch go through after state is saved, though such a switch
        // may not survive recreation.
        supportFragmentManager.beginTransaction().replace(R.id.container, f).commitAllowingStateLoss()
    }

    fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
    }
}
