/*
 * Rechecks the whole rule text after every edit, enables the button only when it is valid, and
 * lists each reported error in the label.
 */
package com.calletro.plugin.xray.ui.fragments

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.calletro.plugin.xray.network.RequestManipulator

class RuleTextWatcher(private val text: EditText, private val button: ImageButton, private val label: TextView)
    : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        val sb = StringBuilder()
        // Each callback adds one line such as "L3: Error in rule 'x': reason". Valid text leaves
        // the builder empty, so the label is both hidden and cleared.
        val isValid = RequestManipulator.validateRuleList(text.text.toString()) { lineNumber, rule, error -> sb.append("L$lineNumber: Error in rule '$rule': $error\n") }
        button.isEnabled = isValid
        label.visibility = if (isValid) View.GONE else View.VISIBLE
        label.text = sb.toString()
    }
}
