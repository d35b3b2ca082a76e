/*
 * Binds a list of MessageContainer items to chat_message rows. Each row shows the sender and the
 * text in a bundled font. The row sits on the right when me is true and on the left otherwise.
 * add_elements is how the fragment appends messages. The context must be non-null by the time rows
 * are bound.
 */
package com.brirorel.ui.fragments.chat

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.brirorel.R

class ChatRecyclerViewAdapter(private var mDataset: MutableList<MessageContainer>?,
                              private var context: Context?) : RecyclerView.Adapter<ChatRecyclerViewAdapter.ViewHolder>() {
    /**
     * If the list is null, nothing is added, but every row is still rebound by the full refresh.
     */
    fun add_elements(item: MessageContainer) {
        mDataset?.add(item)
        notifyDataSetChanged()
    }

    /**
     * The child views are looked up once per holder, not on every bind.
     */
    class ViewHolder(layout: RelativeLayout?) : RecyclerView.ViewHolder(layout) {
        var layout: RelativeLayout? = layout
        var root_layout: RelativeLayout? = layout?.findViewById(R.id.root_layout)
        var text_view_from: TextView? = layout?.findViewById(R.id.from)
        var text_view_message: TextView? = layout?.findViewById(R.id.message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.chat_message, parent, false)

        return ViewHolder(view as RelativeLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text_view_from?.text = mDataset?.get(position)?.from

        holder.text_view_message?.text = mDataset?.get(position)?.message

        // The !! throws if the adapter was built with a null context. The font is fetched on every
        // bind.
        val type_face_message: Typeface? = ResourcesCompat.getFont(context!!, R.font.neucha)
        holder.text_view_message?.typeface = type_face_message

        var layout_params: RelativeLayout.LayoutParams? = holder.root_layout?.layoutParams as RelativeLayout.LayoutParams?

        if (mDataset?.get(position)?.me ?: false) {
            layout_params?.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
            layout_params?.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        } else {
            layout_params?.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            layout_params?.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        }

        holder.layout?.layoutParams = layout_params
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return mDataset?.size?: 0
    }
}
