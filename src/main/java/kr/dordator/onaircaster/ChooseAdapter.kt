/*
 * Shows string choices as list rows whose text is recolored to the accent color passed in and set
 * to 15sp.
 */
package kr.dordator.onaircaster

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** 목록 항목을 강조색·15sp 글자로 보여 주는 어댑터. */
internal class ChooseAdapter(
    a: Activity,
    items: List<String>,
    private val accent: Int
) :
    ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, items) {
    override fun getView(pos: Int, cv: View?, parent: ViewGroup): View {
        // The cast relies on simple_list_item_1 having a TextView as its root view.
        val v = super.getView(pos, cv, parent) as TextView
        v.setTextColor(accent)
        v.textSize = 15f
        return v
    }
}
