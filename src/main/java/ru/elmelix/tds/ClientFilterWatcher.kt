/*
 * Narrows a list of number and name pairs as the user types, refilling the adapter after each
 * edit. The filtered pairs are kept in the shared holder, so a position in the adapter matches the
 * same index in shown.element.
 */
package ru.elmelix.tds

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import kotlin.jvm.internal.Ref

private class ClientFilterWatcher(
    private val shown: Ref.ObjectRef<List<Pair<Int, String>>>,
    private val list: List<Pair<Int, String>>,
    private val adapter: ArrayAdapter<String>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        val value = s.toString().trim()
        // The match ignores case; a blank entry trims to an empty string, which every name
        // contains, so the full list returns.
        shown.element = list.filter { it.second.contains(value, ignoreCase = true) }
        adapter.clear()
        adapter.addAll(shown.element.map { it.second })
        adapter.notifyDataSetChanged()
    }
}
