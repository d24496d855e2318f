/*
 * Adapts a spinner's two-method selection listener to a single position callback.
 */
package extensions

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

/**
 * Calls [listener] with the selected position on every selection; "nothing selected" is ignored.
 */
fun Spinner.onItemSelected(listener: (Int) -> Unit) {
    // Assigning the property replaces any listener set earlier on this spinner.
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        // The row view and id are dropped, so the caller works from the position alone.
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = listener(position)

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
