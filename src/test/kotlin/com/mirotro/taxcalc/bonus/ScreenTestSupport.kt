package com.mirotro.taxcalc.bonus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity's quick-salary tab: taps [button] and returns the intent it started. */
fun intentFromQuickTab(button: Int): Intent {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(button).performClick()
    return shadowOf(main).nextStartedActivity
}

/** Types [texts] into the form's fields in order; null leaves a field as it is. */
fun Activity.type(vararg texts: String?) {
    val form = findViewById<LinearLayout>(R.id.form_container)
    texts.forEachIndexed { i, t -> if (t != null) form.getChildAt(i).findViewById<EditText>(R.id.field_input).setText(t) }
}

/** A ResultRenderer panel (or any row list) as "label=value" lines, dividers skipped. */
fun Activity.rows(container: Int): List<String> {
    val box = findViewById<LinearLayout>(container)
    return (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<LinearLayout>().map { row ->
        (0 until row.childCount).joinToString("=") { (row.getChildAt(it) as TextView).text }
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
