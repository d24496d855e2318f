/*
 * Shows MemorySink's events in a plain ListView, reread each time the page is resumed or unhidden.
 * refresh keeps the reversed list in a field, so a tap at a row's position maps to the event shown
 * in that row. showEvent then builds a dialog that shows the event's data and context as Gson
 * JSON. When any of the subclass's actions applies, the dialog also has an Actions button that
 * opens a second list.
 */
package com.calletro.xray.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.calletro.plugin.xray.R
import com.calletro.plugin.xray.sinks.MemorySink
import com.calletro.xray.core.Event
import com.calletro.xray.core.LogLevel
import com.calletro.xray.ui.utility.GsonHolder

/**
 * The X-Ray event log: the events the in-memory sink holds, newest first. A tap shows the event
 * with its data and context, and offers the actions of [getEventActions] that apply to it.
 */
open class EventLogFragment : Fragment() {

    /**
     * Something that can be done with a logged event, offered under [name] when [isApplicable].
     */
    interface EventAction {
        fun apply(event: Event)
        fun isApplicable(event: Event): Boolean
        fun name(): String
    }

    private lateinit var list: ListView
    /**
     * refresh keeps this in step with the adapter, and a click indexes it directly.
     */
    private var events: List<Event> = emptyList()

    /**
     * Subclasses override this to offer actions; the base class offers none, so no Actions button
     * appears.
     */
    open fun getEventActions(): List<EventAction> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = ListView(inflater.context)
        list.setTag(R.id.fragment_title_tag, "Events")
        // The field is read at click time, so positions match the rows of the latest refresh.
        list.setOnItemClickListener { _, _, position, _ -> showEvent(events[position]) }
        return list
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    // Pages of the log screen are shown and hidden rather than resumed.
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) refresh()
    }

    private fun refresh() {
        events = MemorySink.events().asReversed()
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, events.map {
            "${LogLevel.values()[it.level]} ${it.category} | ${it.subsystem}\n${it.message}"
        })
    }

    private fun showEvent(event: Event) {
        // Filtered once when the dialog opens, so the names shown and the index of the chosen item
        // refer to the same filtered list.
        val actions = getEventActions().filter { it.isApplicable(event) }
        val gson = GsonHolder.gson()
        val dialog = AlertDialog.Builder(requireActivity())
            .setTitle("${event.category} | ${event.subsystem}")
            .setMessage("${event.message}\n\ndata: ${gson.toJson(event.data)}\n\ncontext: ${gson.toJson(event.context)}")
            .setNegativeButton(android.R.string.cancel, null)
        if (actions.isNotEmpty()) {
            dialog.setPositiveButton("Actions") { _, _ ->
                AlertDialog.Builder(requireActivity())
                    .setItems(actions.map { it.name() }.toTypedArray()) { _, which -> actions[which].apply(event) }
                    .show()
            }
        }
        dialog.show()
    }
}
