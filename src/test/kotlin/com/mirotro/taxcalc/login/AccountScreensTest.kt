/*
 * Robolectric tests of the account flow: logging in from the mine tab, refusing a login without
 * the privacy box ticked or with a wrong code, logging out, masking the phone, and opening the
 * mine menu's pages. login() fills the phone number, taps send, reads the code SmsAuthStub
 * recorded for that number, and can swap it for a different six-digit code. It then sets the
 * agreement box and taps login. Login state is read back through UserPrefs.isLoggedIn and through
 * the mine tab's user line.
 */
package com.mirotro.taxcalc.login

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.stub.SmsAuthStub
import com.mirotro.taxcalc.ui.login.LoginActivity
import com.mirotro.taxcalc.ui.main.MainActivity
import com.mirotro.taxcalc.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * The one number used by every test. Masking keeps its first three and last four digits:
     * 138****5678.
     */
    private val phone = "13812345678"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call builds a new MainActivity and switches it to the mine tab.
     */
    private fun mineTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        return main
    }

    private fun userInfo(main: Activity) = main.findViewById<TextView>(R.id.tv_user_info).text.toString()

    /** Fills the login form with the code read from the stand-in (or another one) and taps login. */
    private fun login(login: LoginActivity, agree: Boolean, wrongCode: Boolean = false) {
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<TextView>(R.id.btn_send_code).performClick()
        // The code must exist before it is read below, so the work posted by the send tap runs
        // first.
        idle()
        println("send button: " + login.findViewById<TextView>(R.id.btn_send_code).text)
        // The !! ends the test at this line if the send tap produced no code for this number.
        val sent = SmsAuthStub.lastCodeFor(phone)!!
        // For a wrong code, the helper picks one that cannot match: 111111 if 000000 was sent,
        // otherwise 000000.
        val code = if (!wrongCode) sent else if (sent == "000000") "111111" else "000000"
        login.findViewById<EditText>(R.id.et_code).setText(code)
        // The checkbox is set after the code so the privacy check is the only thing that differs
        // between the agree and refuse tests.
        login.findViewById<CheckBox>(R.id.cb_privacy).isChecked = agree
        login.findViewById<TextView>(R.id.btn_login).performClick()
        idle()
    }

    @Test
    fun loginFromMineTabShowsMaskedPhone() {
        val main = mineTab()
        println("mine before: " + userInfo(main))
        main.findViewById<View>(R.id.ll_user_info).performClick()
        val started = shadowOf(main).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        login(login, agree = true)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertTrue(login.isFinishing)
        // Robolectric does not return results by itself, so the login screen's result is handed to
        // the mine tab here. The tab then shows the masked number.
        shadowOf(main).receiveResult(started, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        idle()
        println("mine after: " + userInfo(main))
        assertEquals("138****5678", userInfo(main))
    }

    @Test
    fun loginWithoutAgreementIsRefused() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login(login, agree = false)
        println("toast: " + ShadowToast.getTextOfLatestToast())
        // The refusal toast is compared against the string resource rather than literal text.
        assertEquals(login.getString(R.string.login_privacy_required), ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertFalse(UserPrefs.isLoggedIn())
    }

    @Test
    fun loginWithWrongCodeIsRefused() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login(login, agree = true, wrongCode = true)
        val error = login.findViewById<TextView>(R.id.tv_error)
        println("error: " + error.text)
        // isShown is true only if the error view and all its parents are visible.
        assertTrue(error.isShown)
        assertFalse(login.isFinishing)
        assertFalse(UserPrefs.isLoggedIn())
    }

    @Test
    fun logoutReturnsToNotLoggedIn() {
        // Saving a login before the tab is built makes the tab open in the logged-in state.
        UserPrefs.saveLogin(phone, nickname = "")
        val main = mineTab()
        main.findViewById<View>(R.id.ll_logout).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        println("mine after logout: " + userInfo(main))
        // After the confirm dialog's positive button, the user line shows the not-logged-in text
        // again.
        assertEquals(main.getString(R.string.mine_not_logged_in), userInfo(main))
    }

    @Test
    fun maskPhoneKeepsShortNumbers() {
        // A number too short to mask is returned unchanged.
        assertEquals("12345", UserPrefs.maskPhone("12345"))
        assertEquals("138****5678", UserPrefs.maskPhone(phone))
    }

    @Test
    fun policyAndAboutOpenFromMineMenu() {
        val main = mineTab()
        val menu = main.findViewById<LinearLayout>(R.id.menu_container)
        // Entries are separated by dividers: entry 2 (policy) is child 4, entry 4 (about) child 8.
        for ((index, expected) in listOf(4 to "LPR", 8 to "1.0.0")) {
            // Each click starts a page that has to be built from its intent to be read.
            menu.getChildAt(index).performClick()
            val intent = shadowOf(main).nextStartedActivity
            val page = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            val content = page.findViewById<LinearLayout>(R.id.content_container)
            // Every child of content_container is cast to TextView, so any other view type there
            // would throw.
            val texts = (0 until content.childCount).map { (content.getChildAt(it) as TextView).text.toString() }
            val title = page.findViewById<TextView>(R.id.toolbar).text
            println("$title: " + texts.joinToString(" | "))
            // The policy page must mention LPR and the about page must show 1.0.0.
            assertTrue(texts.any { expected in it })
        }
    }
}
