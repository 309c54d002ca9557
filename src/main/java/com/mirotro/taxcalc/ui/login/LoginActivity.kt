/*
 * Phone number and SMS code login page. sendCode checks the phone against PHONE, asks SmsAuthStub
 * to send a code and starts a 60-second CountDownTimer that disables the send button. login
 * requires the privacy checkbox, a valid phone and a six-digit code accepted by
 * SmsAuthStub.verify. It then saves the login in UserPrefs and finishes with RESULT_OK. All errors
 * share the tvError view, and onDestroy cancels the timer.
 */
package com.mirotro.taxcalc.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.stub.SmsAuthStub
import com.mirotro.taxcalc.util.SystemBars
import com.mirotro.taxcalc.util.UserPrefs

/**
 * 手机号 + 短信验证码登录。成功后记录登录状态，返回 RESULT_OK 并带 extra_login_success = true。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSendCode: TextView
    private lateinit var cbPrivacy: CheckBox
    private lateinit var tvError: TextView
    /**
     * Kept so onDestroy can cancel it; otherwise ticks would keep updating the button after the
     * page is destroyed.
     */
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_login)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)

        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        cbPrivacy = findViewById(R.id.cb_privacy)
        tvError = findViewById(R.id.tv_error)

        btnSendCode.setOnClickListener { sendCode() }
        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    private fun phone() = etPhone.text.toString().trim()

    private fun sendCode() {
        val phone = phone()
        // An invalid phone returns early through showError, so no code is sent and no countdown
        // starts.
        if (!PHONE.matches(phone)) return showError(R.string.login_phone_hint)
        hideError()
        SmsAuthStub.sendCode(phone)
        Toast.makeText(this, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
        startCountdown()
    }

    /** 60 秒内不能重发；结束后按钮恢复。 */
    private fun startCountdown() {
        btnSendCode.isEnabled = false
        // The disabled button stops a second timer from starting while one is counting down.
        timer = object : CountDownTimer(60_000L, 1_000L) {
            // Example: a tick with 59,400 ms left shows (59,400 + 999) / 1000 = 60.
            override fun onTick(millisUntilFinished: Long) {
                // 向上取整，首次显示 60 而不是 59。
                btnSendCode.text = getString(R.string.login_countdown, ((millisUntilFinished + 999) / 1000).toInt())
            }

            override fun onFinish() {
                btnSendCode.isEnabled = true
                btnSendCode.setText(R.string.login_send_code)
            }
        }.start()
    }

    private fun login() {
        if (!cbPrivacy.isChecked) {
            Toast.makeText(this, R.string.login_privacy_required, Toast.LENGTH_SHORT).show()
            return
        }
        val phone = phone()
        val code = etCode.text.toString().trim()
        if (!PHONE.matches(phone)) return showError(R.string.login_phone_hint)
        // The format check runs first, so verify is only called with a six-digit code.
        if (!CODE.matches(code) || !SmsAuthStub.verify(phone, code)) return showError(R.string.login_code_hint)
        UserPrefs.saveLogin(phone, nickname = "")
        Toast.makeText(this, R.string.login_success_toast, Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK, Intent().putExtra("extra_login_success", true))
        finish()
    }

    private fun showError(res: Int) {
        tvError.setText(res)
        tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        tvError.visibility = View.GONE
    }

    private companion object {
        /**
         * Eleven digits starting with 1; matches requires the whole trimmed string to fit.
         */
        val PHONE = Regex("1\\d{10}")
        val CODE = Regex("\\d{6}")
    }
}
