/*
 * Edits the redirect rule text stored in DebugFeatures under RequestManipulator.RedirectRulesKey,
 * checking it as it changes and saving it on demand. A RuleTextWatcher links the editor to the
 * apply button and the error label. The add button opens RedirectRuleDialog and appends the rule
 * it returns. The companion handlers receive the views as arguments and keep no fragment state.
 */
package com.calletro.plugin.xray.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.plugin.xray.R
import com.calletro.plugin.xray.network.RequestManipulator
import dialogs.RedirectRuleDialog

class HttpToolsFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.xray_fragment_http_tools, container, false)
        view.setTag(R.id.fragment_title_tag, "HTTP Manipulator")

        val lblErrors = view.findViewById<TextView>(R.id.lbl_errors)
        val btnApply = view.findViewById<ImageButton>(R.id.btn_apply)
        val edRedirects = view.findViewById<EditText>(R.id.ed_redirects)
        edRedirects.isHorizontalScrollBarEnabled = true
        edRedirects.isVerticalScrollBarEnabled = true
        edRedirects.setHorizontallyScrolling(true)
        // The watcher is attached before setText below, so loading the saved rules already runs
        // validation and sets the apply button and error label.
        edRedirects.addTextChangedListener(RuleTextWatcher(edRedirects, btnApply, lblErrors))

        val lblNotIntercepted = view.findViewById<View>(R.id.lbl_not_intercepted)
        lblNotIntercepted.visibility = (if (DynamicInterceptors.isEnabled()) View.GONE
            else View.VISIBLE)

        // A missing stored value shows as an empty editor rather than failing.
        edRedirects.setText(DebugFeatures.getStringValue(RequestManipulator.RedirectRulesKey) ?: "")

        btnApply.setOnClickListener { view -> saveRedirect(edRedirects, view) }

        view.findViewById<ImageButton>(R.id.btn_add_rule).setOnClickListener { addReplaceRule(edRedirects, it) }

        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(): HttpToolsFragment {
            return HttpToolsFragment()
        }

        private fun saveRedirect(edRedirects: EditText, v: View) {
            // The raw editor text is stored as-is, and the apply button is enabled only while the
            // watcher reports the text valid.
            DebugFeatures.setStringValue(RequestManipulator.RedirectRulesKey, edRedirects.text.toString())
            Toast.makeText(edRedirects.context, "Saved", Toast.LENGTH_SHORT).show()
        }

        private fun addReplaceRule(edRedirects: EditText, v: View) {
            RedirectRuleDialog.show(edRedirects.context, { rule ->
                if (edRedirects.text.isNotEmpty() && !edRedirects.text.endsWith("\n")) {
                    edRedirects.text.append("\n")
                }
                edRedirects.text.append(rule)
            })
        }
    }
}
