/*
 * Shows a chat screen with a message list, a text input and a send button, and connects it to a
 * ChatWebSocketClient. Incoming messages arrive through a listener registered on that client and
 * are appended on the UI thread. Outgoing messages are shown in the list at once and then sent to
 * the client as JSON. set_chat_web_socket_client must be called before onCreateView. If it is not,
 * no listener is registered and every send is silently skipped. The host must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package com.brirorel.ui.fragments.chat

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import com.brirorel.R
import com.brirorel.ui.fragments.events.OnFragmentInteractionListener
import com.brirorel.websocket.ChatWebSocketClient
import com.brirorel.websocket.listeners.OnNewMessageListener
import org.json.JSONObject

/**
 * A fragment showing the chat messages and an input for sending new ones.
 * Activities containing this fragment MUST implement the [OnFragmentInteractionListener]
 * interface.
 */
class ChatFragment : Fragment() {
    /**
     * Defaults to 1. onCreate replaces it with the ARG_COLUMN_COUNT argument, and getInt gives 0
     * if the bundle lacks that key.
     */
    private var mColumnCount = 1
    /**
     * Holds the host while the fragment is attached. It is set in onAttach and cleared in
     * onDetach.
     */
    private var mListener: OnFragmentInteractionListener? = null

    var recycler_view: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    var mAdapter: ChatRecyclerViewAdapter? = null

    private var chat_web_socket_client: ChatWebSocketClient? = null

    private  var on_new_message_listener: OnNewMessageListener? = null

    /**
     * Only stores the client. The listener is attached to it later, in onCreateView, so the call
     * order matters.
     */
    fun set_chat_web_socket_client(chat_web_socket_client: ChatWebSocketClient?) {
        this.chat_web_socket_client = chat_web_socket_client
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mColumnCount = it.getInt(ARG_COLUMN_COUNT)
        }

    }

    private  var message_input: EditText? = null
    private  var button_send_message: ImageButton? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)

        recycler_view = view.findViewById(R.id.recycler_view)
        message_input = view.findViewById(R.id.message_input)
        button_send_message = view.findViewById(R.id.button_send_message)

        // Set the layout manager
        mLayoutManager = LinearLayoutManager(activity)
        // Stacking from the end keeps the newest messages at the bottom, next to the input.
        mLayoutManager?.setStackFromEnd(true)

        recycler_view?.layoutManager = mLayoutManager
        mAdapter = ChatRecyclerViewAdapter(ArrayList(), activity)

        // The callback hops to the UI thread, because the adapter and the RecyclerView must only
        // be touched there.
        on_new_message_listener = object: OnNewMessageListener {
            override fun newMessage(message: String) {
                activity.runOnUiThread {
                    // Every incoming message gets the same fixed sender label and me = false, so
                    // the adapter aligns it to the left.
                    mAdapter?.add_elements(MessageContainer(from = "кто-то", message = message, me = false))
                    recycler_view?.smoothScrollToPosition(mAdapter?.itemCount?: 0)
                }
            }
        }

        // This runs on each view creation and gives the client a listener bound to this view's
        // adapter.
        chat_web_socket_client?.set_on_new_message_listener(on_new_message_listener)
        recycler_view?.adapter = mAdapter

        button_send_message?.setOnClickListener({
            // Проверить, есть ли картинка активности с фокусом.
            val view_with_focus: View? = activity.currentFocus
            // Если у экрана есть какой-либо фокус
            if (view_with_focus != null) {
                // снимаем фокус с поля
                message_input?.clearFocus()

                // The nullable cast keeps a missing service from throwing. Hiding the keyboard is
                // then simply skipped.
                val imm: InputMethodManager? = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

                imm?.hideSoftInputFromWindow( view_with_focus.windowToken, 0)
            }

            val message: String = message_input?.text.toString()

            // Only an exactly empty input is ignored. Text made only of spaces is still shown and
            // sent.
            if(message != "") {
                // The message is echoed into the list with me = true before it is sent, so it
                // appears whatever the send outcome.
                mAdapter?.add_elements(MessageContainer(from = "я",
                        message = message,
                        me = true))
                recycler_view?.smoothScrollToPosition(mAdapter?.itemCount?: 0)
                message_input?.setText("")
                val message_json = JSONObject()
                // The payload carries three keys: the "new_msg" state, the target peer id taken
                // from the client, and the text.
                message_json.put("state", "new_msg")
                message_json.put("to_peer_id", chat_web_socket_client?.peer_id)
                message_json.put("msg", message)

                chat_web_socket_client?.send_message(message_json.toString())
            }
        })

        return view
    }

    /**
     * This is the Activity overload for older API levels. Like the Context overload below, it
     * stores the host or throws.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        if (activity is OnFragmentInteractionListener) {
            mListener = activity
        } else {
            throw RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    @RequiresApi(api = 23)
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {

        private const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Stores the column count in the arguments bundle, where onCreate reads it back.
         */
        fun newInstance(columnCount: Int): ChatFragment {
            val fragment = ChatFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, columnCount)
            fragment.arguments = args
            return fragment
        }
    }
}
