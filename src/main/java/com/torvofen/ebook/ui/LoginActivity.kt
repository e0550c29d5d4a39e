/*
 * Shows a captcha image on start and on tap, checks that the three fields are filled, then calls
 * Api.login inside lifecycleScope. A null result closes the screen as a success; any returned
 * string, or a caught exception turned into text, is shown as an error. After a failure the
 * captcha input is cleared and a new image is loaded.
 */
package com.torvofen.ebook.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.fetchCaptcha
import com.torvofen.ebook.api.login
import com.torvofen.ebook.databinding.ActivityLoginBinding
import kotlinx.coroutines.launch

/** 登录：加载验证码并提交登录，失败后自动换一张验证码。 */
class LoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        applyEdgeInsets(b.root)

        b.captchaImg.setOnClickListener { refreshCaptcha() }
        b.loginBtn.setOnClickListener { doLogin() }
        refreshCaptcha()
    }

    private fun refreshCaptcha() {
        lifecycleScope.launch {
            // A failed fetch only shows a toast, so the previous image stays on screen.
            runCatching { b.captchaImg.setImageBitmap(Api.fetchCaptcha()) }
                .onFailure { Toast.makeText(this@LoginActivity, "验证码加载失败，请检查网络", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun doLogin() {
        val u = b.username.text.toString().trim()
        val p = b.password.text.toString()
        val c = b.captcha.text.toString().trim()
        // The password is not trimmed, so its spaces are kept.
        if (u.isEmpty() || p.isEmpty() || c.isEmpty()) {
            Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show(); return
        }
        // Blocks repeat taps while the request runs; it is re-enabled before either outcome is
        // handled.
        b.loginBtn.isEnabled = false
        lifecycleScope.launch {
            val err = runCatching { Api.login(u, p, c) }
                // 任何 Throwable 都转成错误提示
                .getOrElse { "网络异常：" + (it.message ?: it.javaClass.simpleName) }
            b.loginBtn.isEnabled = true
            if (err == null) {
                Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this@LoginActivity, err, Toast.LENGTH_LONG).show()
                // The old answer cannot match the new image that is loaded next.
                b.captcha.text.clear()
                refreshCaptcha()
            }
        }
    }
}
