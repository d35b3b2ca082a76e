/*
 * Connects to a WebSocket chat server and turns its JSON messages into listener callbacks.
 * connect_to_server builds a ws URI and a client whose onMessage reads the "state" field, updates
 * online_number, my_id or peer_id, and then notifies the listeners. close sends a client_closed
 * notice carrying my_id before it closes the socket. send_message drops anything sent while the
 * socket is not open.
 */
package com.brirorel.websocket

import com.brirorel.utils.WEBSOCKET_SERVER_ADDRESS
import com.brirorel.utils.WEBSOCKET_SERVER_PORT
import com.brirorel.websocket.listeners.OnClientConnectedListener
import com.brirorel.websocket.listeners.OnNewMessageListener
import java.net.URI
import java.net.URISyntaxException
import java.util.HashMap
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

class ChatWebSocketClient (
    private var on_client_connected_listener: OnClientConnectedListener? = null
) {

    internal var online_number: Int = 0
    private var web_socket_client: WebSocketClient? = null
    internal var my_id: String = ""
    internal var peer_id: String = ""
    private var on_new_message_listener: OnNewMessageListener? = null

    fun set_on_new_message_listener(
            on_new_message_listener: OnNewMessageListener?
    ) {
        this.on_new_message_listener = on_new_message_listener
    }

    fun connect_to_server() {
        var uri: URI? = null

        try {
            // A system property named websocket_server_address overrides the built-in address,
            // while the port always comes from the constant.
            val server_address: String = System.getProperty("websocket_server_address", WEBSOCKET_SERVER_ADDRESS)
            val server_port: String = WEBSOCKET_SERVER_PORT
            uri = URI("ws://$server_address:$server_port")
        } catch (e: URISyntaxException) {}

        web_socket_client = object : WebSocketClient(uri, Draft_6455(), HashMap<String, String>(), 0) {

            override fun onOpen(handshakedata: ServerHandshake?) {
                on_client_connected_listener?.onClientConnected()
            }

            // Messages whose state is absent or unrecognized match no branch and are ignored.
            override fun onMessage(message: String?) {
                val json_message: JSONObject = JSONObject(message)
                val state: String = json_message.optString("state", "")

                if (state == "online_number") {
                    // A missing or non-numeric count becomes 0.
                    online_number = json_message.optInt("online_number", 0)
                    on_client_connected_listener?.onOnlineNumberUpdated()
                } else if (state == "new_client_id") {
                    // my_id changes only when the key is present, so close() later sends the last
                    // id assigned.
                    if (json_message.has("new_client_id"))
                        my_id = json_message.optString("new_client_id", "")
                } else if (state == "client_closed") {
                    on_client_connected_listener?.onClientClosed()
                } else if (state == "server_closed") {
                } else if (state == "new_peer") {
                    if (json_message.has("peer_id"))
                        peer_id = json_message.optString("peer_id", "")
                    // The peer callback fires even without a peer_id key, and the previous value
                    // is kept.
                    on_client_connected_listener?.onPeerFound()
                } else if (state == "new_msg") {
                    if (json_message.has("msg")) {
                        val msg: String = json_message.optString("msg", "")
                        on_new_message_listener?.newMessage(msg)
                    }
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {}

            override fun onError(ex: java.lang.Exception?) {
                on_client_connected_listener?.onConnectError()
            }

        }

        // Connecting runs in the background, so onOpen or onError reports the outcome later.
        web_socket_client?.connect()
    }

    fun close() {
         val closed_json_message: JSONObject = JSONObject()
         closed_json_message.put("state", "client_closed")
         closed_json_message.put("my_id", my_id)
         // The notice has to go before the socket closes, because send_message sends nothing once
         // the socket is no longer open.
         send_message(closed_json_message.toString())
         web_socket_client?.close()
    }

    fun send_message(message: String?) {
        // A null client counts as not open, so calls made before connect_to_server are silently
        // dropped.
        if (web_socket_client?.isOpen ?: false) {
            web_socket_client?.send(message)
        }
    }

}
