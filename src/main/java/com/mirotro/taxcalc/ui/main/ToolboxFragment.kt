/*
 * Tool list tab that rebuilds its rows from ToolRegistry.allForToolbox whenever the search text
 * changes. showTools filters on the trimmed query against each tool's resolved title and summary.
 * It inflates one clickable row per match that opens CalculatorActivity with the tool id, then
 * updates the count and the empty-state view. The three view fields are set in onViewCreated
 * before the first showTools call.
 */
package com.mirotro.taxcalc.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.widget.TabShell
import com.mirotro.taxcalc.ui.widget.enableCardRipple

/** 工具箱页签：全部工具列表，可按标题与说明搜索。 */
class ToolboxFragment : Fragment() {

    private lateinit var listContainer: LinearLayout
    private lateinit var countView: TextView
    private lateinit var emptyView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_toolbox, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_toolbox)
        TabShell.bindPromo(
            view,
            R.drawable.img_tab_promo_toolbox,
            R.string.tab_promo_toolbox_title,
            R.string.tab_promo_toolbox_subtitle,
        )

        listContainer = view.findViewById(R.id.list_container)
        countView = view.findViewById(R.id.tv_count)
        emptyView = view.findViewById(R.id.tv_empty)

        val search = view.findViewById<EditText>(R.id.et_search)
        search.addTextChangedListener(object : TextWatcher {
            // Only afterTextChanged is used; the other two callbacks do nothing.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = showTools(s?.toString().orEmpty())
        })
        // Setting empty text fires afterTextChanged, which shows every tool again.
        view.findViewById<View>(R.id.tv_clear).setOnClickListener { search.setText("") }
        showTools("")
    }

    /** 按关键字（忽略大小写，匹配标题或说明）重建列表、计数与空态。 */
    private fun showTools(query: String) {
        val q = query.trim()
        val tools = ToolRegistry.allForToolbox().filter {
            // Matching uses the localized strings, so results follow the app language. An empty or
            // blank query keeps every tool.
            q.isEmpty() || getString(it.titleRes).contains(q, ignoreCase = true) ||
                getString(it.summaryRes).contains(q, ignoreCase = true)
        }
        // Rows are removed and re-inflated on each change instead of being reused.
        listContainer.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        tools.forEach { tool ->
            val item = inflater.inflate(R.layout.view_tool_list_item, listContainer, false)
            item.findViewById<ImageView>(R.id.iv_icon).setImageResource(tool.iconRes)
            item.findViewById<TextView>(R.id.tv_title).setText(tool.titleRes)
            item.findViewById<TextView>(R.id.tv_summary).setText(tool.summaryRes)
            item.enableCardRipple()
            item.setOnClickListener { startActivity(CalculatorActivity.intent(requireContext(), tool.id)) }
            listContainer.addView(item)
        }
        countView.text = getString(R.string.toolbox_count, tools.size)
        // Shown only when no tool matches.
        emptyView.visibility = if (tools.isEmpty()) View.VISIBLE else View.GONE
    }
}
