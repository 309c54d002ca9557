/*
 * Runs the "mine" tab, which shows a login card, the list of saved calculation history and a menu
 * of other screens. onViewCreated looks up the views once, wires the clicks and builds the static
 * menu. The login card and history are read again from UserPrefs and HistoryStore on each onResume
 * and each time the fragment is shown again. History and menu rows are not in the layout; they are
 * inflated in code into containers with spacers between them. Login goes through an
 * activity-result launcher, while logout and clearing history go through confirm dialogs; each
 * path ends by refreshing the affected section.
 */
package com.mirotro.taxcalc.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.mirotro.taxcalc.BuildConfig
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.ui.about.AboutActivity
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.compare.RecentCompareActivity
import com.mirotro.taxcalc.ui.login.LoginActivity
import com.mirotro.taxcalc.ui.policy.PolicyActivity
import com.mirotro.taxcalc.ui.prefs.CalcPrefsActivity
import com.mirotro.taxcalc.ui.widget.TabShell
import com.mirotro.taxcalc.ui.widget.enableCardRipple
import com.mirotro.taxcalc.util.UserPrefs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MineFragment : Fragment() {

    private lateinit var tvUserInfo: TextView
    private lateinit var tvLoginHint: TextView
    private lateinit var llLogout: LinearLayout
    private lateinit var historyContainer: LinearLayout
    private lateinit var historyEmpty: TextView
    private lateinit var historyClear: TextView
    private lateinit var menuContainer: LinearLayout
    /**
     * Lazy because requireContext throws before the fragment is attached, so the first use must
     * come after attach. Inside onCreateView the parameter of the same name shadows this field.
     */
    private val inflater by lazy { LayoutInflater.from(requireContext()) }

    /**
     * registerForActivityResult must be called before the fragment reaches CREATED, so it is done
     * in a field initializer at construction time.
     */
    private val loginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK &&
                result.data?.getBooleanExtra("extra_login_success", false) == true
            ) {
                // Refreshes only when the result is OK and the login activity set the success
                // extra to true. Any other result leaves the card as it was until the next
                // onResume.
                refreshLoginState()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_mine)
        TabShell.bindPromoImmersive(
            view,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_mine_title,
            R.string.tab_promo_mine_subtitle,
        )
        tvUserInfo = view.findViewById(R.id.tv_user_info)
        tvLoginHint = view.findViewById(R.id.tv_login_hint)
        llLogout = view.findViewById(R.id.ll_logout)
        historyContainer = view.findViewById(R.id.history_container)
        historyEmpty = view.findViewById(R.id.tv_history_empty)
        historyClear = view.findViewById(R.id.tv_history_clear)
        menuContainer = view.findViewById(R.id.menu_container)

        // The whole user card acts as a toggle: when logged in it asks to confirm logout,
        // otherwise it opens login.
        view.findViewById<LinearLayout>(R.id.ll_user_info).apply {
            enableCardRipple()
            setOnClickListener { if (UserPrefs.isLoggedIn()) showLogoutConfirm() else goLogin() }
        }
        llLogout.enableCardRipple()
        llLogout.setOnClickListener { showLogoutConfirm() }
        historyClear.enableCardRipple()
        historyClear.setOnClickListener { confirmClearHistory() }
        // The menu does not depend on login or history state, so it is built once per view rather
        // than on every refresh.
        buildMenu()

        view.findViewById<TextView>(R.id.tv_version)
            .text = getString(R.string.mine_version, BuildConfig.VERSION_NAME)
    }

    override fun onResume() {
        super.onResume()
        refreshLoginState()
        refreshHistory()
    }

    /**
     * Fragments switched with hide/show transactions get no onResume when they become visible
     * again, so both sections are refreshed here too.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshLoginState()
            refreshHistory()
        }
    }

    private fun refreshLoginState() {
        // Callbacks from the launcher or the dialogs can arrive when there is no view. The
        // lateinit fields would then still point at views from an earlier layout, so the method
        // returns without touching them.
        if (view == null) return
        if (UserPrefs.isLoggedIn()) {
            val phone = UserPrefs.maskPhone(UserPrefs.getUserPhone())
            val nick = UserPrefs.getNickname()
            // A nickname of "Li" gives "Li · " followed by the masked phone. An empty nickname
            // shows the masked phone alone.
            tvUserInfo.text = if (nick.isNotEmpty()) "$nick · $phone" else phone
            // When logged in, the hint under the name shows the logout wording, matching what a
            // tap on the card does.
            tvLoginHint.text = getString(R.string.mine_logout)
            llLogout.visibility = View.VISIBLE
        } else {
            tvUserInfo.text = getString(R.string.mine_not_logged_in)
            tvLoginHint.text = getString(R.string.mine_login_now)
            llLogout.visibility = View.GONE
        }
    }

    private fun goLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun showLogoutConfirm() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mine_logout_confirm_title)
            .setMessage(R.string.mine_logout_confirm_message)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                UserPrefs.clear()
                // The card is redrawn from UserPrefs after clear(), so it shows whatever state the
                // cleared prefs report.
                refreshLoginState()
                Toast.makeText(requireContext(), R.string.mine_logout_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun refreshHistory() {
        if (view == null) return
        // Records are shown in the order HistoryStore.load returns them. An empty list shows the
        // empty label and hides the clear button.
        val list = HistoryStore.load()
        historyEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        historyClear.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
        // Old rows are dropped first so that repeated refreshes do not stack duplicate rows.
        historyContainer.removeAllViews()
        // A gap goes only between items, so three records add five children: record, gap, record,
        // gap, record.
        list.forEachIndexed { index, rec ->
            if (index > 0) historyContainer.addView(cardGap())
            historyContainer.addView(createHistoryItem(rec))
        }
    }

    private fun createHistoryItem(rec: HistoryRecord): View {
        // Inflating against the container with attachToRoot false makes the XML layout params
        // LinearLayout params; the caller adds the view itself.
        val item = inflater.inflate(R.layout.view_history_item, historyContainer, false)
        item.findViewById<TextView>(R.id.tv_title).text = rec.title
        item.findViewById<TextView>(R.id.tv_summary).text = rec.summary
        item.findViewById<TextView>(R.id.tv_time).text = relativeTime(rec.timestamp)
        item.findViewById<TextView>(R.id.btn_reuse).setOnClickListener { reuse(rec) }
        return item
    }

    private fun reuse(rec: HistoryRecord) {
        // A reuse tap can arrive after the fragment is detached, in which case the method does
        // nothing.
        val ctx = context ?: return
        // Home records put their inputs back into the saved preferences instead of opening a tool
        if (rec.toolId == TaxHomeFragment.TOOL_HOME) {
            // Each input is written only if its key exists in the record, so missing keys keep the
            // current preference values.
            rec.params[TaxHomeFragment.HISTORY_KEY_SALARY]?.let { CalcPrefs.monthlySalary = it }
            rec.params[TaxHomeFragment.HISTORY_KEY_SOCIAL]?.let { CalcPrefs.socialInsuranceMonthly = it }
            rec.params[TaxHomeFragment.HISTORY_KEY_MONTHS]?.let { CalcPrefs.monthsPaid = it.toInt() }
            Toast.makeText(ctx, R.string.mine_history_reused, Toast.LENGTH_SHORT).show()
            return
        }
        // Every other record is matched to a registered tool by id. An id the registry does not
        // know only shows a toast.
        val tool = ToolRegistry.find(rec.toolId)
        if (tool == null) {
            Toast.makeText(ctx, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        // Only the tool id is passed to the calculator screen.
        startActivity(CalculatorActivity.intent(ctx, tool.id))
    }

    private fun confirmClearHistory() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mine_history_clear)
            .setMessage(R.string.mine_history_clear_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                HistoryStore.clear()
                refreshHistory()
                Toast.makeText(requireContext(), R.string.mine_history_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Integer division truncates the values. A diff of 90,000 ms gives 1 minute ago, and 2.5 hours
     * gives 2 hours ago. A diff of 24 hours or more falls back to a month-day date in the default
     * locale. A timestamp in the future has a negative diff and shows "just now".
     */
    private fun relativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        val minute = 60_000L
        val hour = 60 * minute
        val day = 24 * hour
        return when {
            diff < minute -> getString(R.string.time_just_now)
            diff < hour -> getString(R.string.time_minutes_ago, (diff / minute).toInt())
            diff < day -> getString(R.string.time_hours_ago, (diff / hour).toInt())
            else -> SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(timestamp))
        }
    }

    private fun buildMenu() {
        // List order is display order, and each lambda runs when its row is clicked.
        val entries = listOf(
            MenuEntry(
                R.string.shell_recent_compare_title,
                R.string.shell_recent_compare_desc,
            ) { startActivity(Intent(requireContext(), RecentCompareActivity::class.java)) },
            MenuEntry(R.string.mine_prefs_title, R.string.mine_prefs_desc) {
                startActivity(Intent(requireContext(), CalcPrefsActivity::class.java))
            },
            MenuEntry(R.string.mine_policy_title, R.string.mine_policy_desc) {
                startActivity(Intent(requireContext(), PolicyActivity::class.java))
            },
            MenuEntry(R.string.mine_feedback_title, R.string.mine_feedback_desc) {
                sendFeedbackMail()
            },
            MenuEntry(R.string.mine_about_title, R.string.mine_about_desc) {
                startActivity(Intent(requireContext(), AboutActivity::class.java))
            },
        )
        // Cleared first so that a rebuild on a recreated view never doubles the rows.
        menuContainer.removeAllViews()
        entries.forEachIndexed { index, entry ->
            if (index > 0) menuContainer.addView(divider())
            menuContainer.addView(createMenuItem(entry))
        }
    }

    private fun sendFeedbackMail() {
        val subject = getString(R.string.feedback_mail_subject, BuildConfig.VERSION_NAME)
        // The mailto URI has no recipient, only a subject. Uri.encode percent-escapes the subject
        // so that spaces and non-ASCII text survive in the query.
        val mailto = Uri.parse("mailto:?subject=${Uri.encode(subject)}")
        try {
            // With no app to handle the view intent, startActivity throws, and that case is
            // reported with a toast.
            startActivity(Intent(Intent.ACTION_VIEW, mailto))
        } catch (_: Exception) {
            Toast.makeText(requireContext(), R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show()
        }
    }

    @Suppress("unused")
    private fun openAppStoreRating() {
        val marketUri = Uri.parse("market://details?id=${requireContext().packageName}")
        val webUri = Uri.parse("https://app.vendor.example/app")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, marketUri))
        } catch (_: Exception) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, webUri))
            } catch (_: Exception) {
                Toast.makeText(requireContext(), R.string.mine_rating_unavailable, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun createMenuItem(entry: MenuEntry): View {
        // Inflated the same way as history items, so the row gets LinearLayout params from its
        // XML.
        val item = inflater.inflate(R.layout.view_mine_menu_item, menuContainer, false)
        item.findViewById<TextView>(R.id.tv_title).setText(entry.titleRes)
        item.findViewById<TextView>(R.id.tv_summary).setText(entry.summaryRes)
        item.enableCardRipple()
        // The click calls the entry's own lambda, so each row's behavior lives entirely in its
        // MenuEntry.
        item.setOnClickListener { entry.onClick() }
        return item
    }

    private fun divider(): View {
        return View(requireContext()).apply {
            // The 1 in the layout params below is a raw pixel height, not dp, so the line stays
            // one device pixel thick on every screen density.
            setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        }
    }

    private fun cardGap(): View {
        return View(requireContext()).apply {
            // The spacer has no background, so it adds an element_gap-high blank space between
            // history cards.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.element_gap),
            )
        }
    }

    /**
     * Holds a row's title and summary string resource ids and the action it runs when tapped.
     */
    private class MenuEntry(
        val titleRes: Int,
        val summaryRes: Int,
        val onClick: () -> Unit,
    )
}
