/*
 * Shows the account page with the user's name, login state, VIP and quota status and the saved
 * MiMo key, and lets the user log in or out, check for updates and edit the key. onViewCreated
 * wires the buttons and calls refresh, which redraws local Prefs state and, when logged in, loads
 * quota in a coroutine on the view lifecycle scope. The binding exists only between onCreateView
 * and onDestroyView, so refresh and the quota coroutine check _b before touching views. Logout and
 * key saves redraw the page so it shows the new Prefs values.
 */
package com.torvofen.ebook.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.torvofen.ebook.BuildConfig
import com.torvofen.ebook.UpdateChecker
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.logout
import com.torvofen.ebook.databinding.FragmentMineBinding
import com.torvofen.ebook.lib.Prefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class MineFragment : Fragment(), Refreshable {
    private var _b: FragmentMineBinding? = null
    /**
     * Throws if read after onDestroyView, so code that may run late checks _b instead.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentMineBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.mimoKeyBtn.setOnClickListener { showMimoKeyDialog() }
        b.versionStatus.text = "当前版本 v${BuildConfig.VERSION_NAME}（build ${BuildConfig.VERSION_CODE}）"
        b.updateBtn.setOnClickListener { UpdateChecker.check(requireActivity(), true) }
        b.loginBtn.setOnClickListener {
            if (Api.isLoggedIn()) {
                AlertDialog.Builder(requireContext())
                    .setMessage("确定退出登录？")
                    .setPositiveButton("退出") { _, _ ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            Api.logout()
                            Prefs.username = null
                            refresh()
                        }
                    }
                    .setNegativeButton("取消", null).show()
            } else {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            }
        }
        refresh()
    }

    private fun showMimoKeyDialog() {
        val input = EditText(requireContext()).apply {
            setText(Prefs.mimoKey)
            hint = "sk- 开头的 API Key"
            setSingleLine()
        }
        // Converts 16dp to pixels, e.g. density 2.0 gives 32 px side padding and 16 px top
        // padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(requireContext()).apply {
            addView(input)
            setPadding(pad, pad / 2, pad, 0)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("配置 MiMo Key")
            .setView(container)
            .setPositiveButton("保存") { _, _ ->
                Prefs.mimoKey = input.text.toString()
                // The toast reads Prefs.mimoKey back, so a key saved as only spaces is reported as
                // cleared.
                refreshMimoStatus()
                Toast.makeText(requireContext(),
                    if (Prefs.mimoKey.isBlank()) "已清除 MiMo Key" else "已保存 MiMo Key",
                    Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null).show()
    }

    private fun refreshMimoStatus() {
        val k = Prefs.mimoKey
        // Only keys longer than 10 characters show a preview, the first 6 and last 4 characters;
        // e.g. a 20-character key shows 10 of them, and shorter keys show none.
        b.mimoKeyStatus.text = if (k.isBlank()) {
            "MiMo Key：未配置（云端朗读不可用）"
        } else if (k.length > 10) {
            "MiMo Key：已配置（${k.take(6)}…${k.takeLast(4)}）"
        } else {
            "MiMo Key：已配置"
        }
    }

    override fun refresh() {
        // Refreshable callers may invoke this while no view exists; it then does nothing.
        if (_b == null) return
        refreshMimoStatus()
        b.username.text = Prefs.username ?: "未登录"
        b.loginBtn.text = if (Api.isLoggedIn()) "退出登录" else "登录"
        if (!Api.isLoggedIn()) {
            b.vipStatus.text = ""
            b.quota.text = "登录后可查看阅读/下载额度"
            b.ttsQuota.text = ""
            return
        }
        // Placeholder shown until the quota request finishes or fails.
        b.vipStatus.text = "加载中…"
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val q = Api.quota()
                if (_b == null) return@launch            // 已离开页面就别更新 UI
                // The expiry is cut at the first 'T', so a date-time string shows only its date
                // part; a null expiry adds nothing.
                b.vipStatus.text = if (q.isVip) {
                    "VIP 会员" + (q.vipExpiry?.let { "（有效期至 ${it.substringBefore('T')}）" } ?: "")
                } else "普通用户"
                // A null remaining count is shown as unlimited.
                val rr = q.readRemaining?.toString() ?: "不限"
                val dr = q.downloadRemaining?.toString() ?: "不限"
                b.quota.text = "今日剩余：阅读 $rr 本 · 下载 $dr 本"
                // Integer division rounds down, e.g. 119 seconds shows as 1 minute.
                b.ttsQuota.text = "在线朗读剩余 ${q.ttsRemainingSeconds / 60} 分钟"
            } catch (e: CancellationException) {
                // Rethrown so the Throwable catch below does not swallow lifecycle cancellation.
                throw e
            } catch (e: Api.Unauthorized) {
                if (_b == null) return@launch
                b.vipStatus.text = "登录已过期，请重新登录"
                b.quota.text = ""
                b.ttsQuota.text = ""
                // Clearing the saved username makes the next refresh show the not-logged-in name.
                Prefs.username = null
            } catch (e: Throwable) {
                if (_b == null) return@launch
                // ttsQuota is left as it was on a generic failure.
                b.vipStatus.text = ""
                b.quota.text = "额度加载失败"
            }
        }
    }

    /**
     * Clearing _b here is what the null checks in refresh and its coroutine depend on.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
