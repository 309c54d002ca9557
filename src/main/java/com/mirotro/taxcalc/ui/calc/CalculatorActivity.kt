/*
 * Generic tool page that finds a ToolSpec by the id in the launching intent, builds one
 * FormFieldView per spec field and recalculates on every change. fieldViews feeds values(), which
 * both recompute and save pass to tool.calculate. save stores the first result row as a summary,
 * together with all inputs, in HistoryStore. Start it through intent() so the id extra is set.
 */
package com.mirotro.taxcalc.ui.calc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.tool.ToolSpec
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.util.SystemBars

/**
 * 通用工具计算页：按 [ToolSpec.fields] 生成表单，每次输入变化即重算并渲染结果行。
 */
class CalculatorActivity : AppCompatActivity() {

    private lateinit var tool: ToolSpec
    private lateinit var resultContainer: LinearLayout

    /** 字段 key → 输入控件，保持字段声明顺序。 */
    private val fieldViews = linkedMapOf<String, FormFieldView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or an unknown id shows a toast and finishes before any layout is set, so
        // the code below never reads tool unassigned.
        val found = intent.getStringExtra(EXTRA_TOOL_ID)?.let { ToolRegistry.find(it) }
        if (found == null) {
            Toast.makeText(this, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        tool = found

        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_calculator)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)

        findViewById<TextView>(R.id.toolbar).apply {
            setText(tool.titleRes)
            setOnClickListener { finish() }
        }
        resultContainer = findViewById(R.id.result_container)

        val form = findViewById<LinearLayout>(R.id.form_container)
        tool.fields.forEach { spec ->
            val field = FormFieldView(this)
            field.bind(spec, spec.defaultValue)
            field.setOnValueChanged { recompute() }
            form.addView(field)
            // These keys become the keys of the value map passed to tool.calculate.
            fieldViews[spec.key] = field
        }
        // 税率表、申报日历等无输入字段的工具不显示表单卡片。
        if (tool.fields.isEmpty()) findViewById<View>(R.id.form_card).visibility = View.GONE

        findViewById<View>(R.id.btn_save).setOnClickListener { save() }
        recompute()
    }

    /**
     * Reads the current value of each field, keyed by its spec key.
     */
    private fun values(): Map<String, Double> = fieldViews.mapValues { it.value.value() }

    private fun recompute() {
        ResultRenderer.render(resultContainer, tool.calculate(values()))
    }

    private fun save() {
        val values = values()
        // 摘要取首行结果，如「本次应预扣税额 ¥1,600.00」。
        val summary = tool.calculate(values).firstOrNull()?.let { "${it.label} ${it.value}" }.orEmpty()
        HistoryStore.add(
            HistoryRecord(tool.id, getString(tool.titleRes), summary, System.currentTimeMillis(), values),
        )
        Toast.makeText(this, R.string.calc_saved_to_history, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val EXTRA_TOOL_ID = "tool_id"

        fun intent(context: Context, toolId: String): Intent =
            Intent(context, CalculatorActivity::class.java).putExtra(EXTRA_TOOL_ID, toolId)
    }
}
