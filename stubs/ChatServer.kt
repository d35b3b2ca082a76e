// Replacement for the app's chat server, which can't be had here: a websocket server speaking the
// protocol of ChatWebSocketClient, MainActivity and ChatFragment. Every message is a JSON object
// with "state". main() starts it on 127.0.0.1:18080 beside the crash-report server replacement.
package stubs

import java.io.File
import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

open class ChatServer(address: InetSocketAddress) : WebSocketServer(address) {

    private class Client(val conn: WebSocket, val id: String) {
        // The searching_peer message while the client waits for a peer.
        var wish: JSONObject? = null
        var peer: Client? = null
    }

    private var last_id = 0
    private val clients = LinkedHashMap<WebSocket, Client>()

    init {
        isReuseAddr = true
    }

    override fun onStart() {
        println("chat server: listening on $address")
    }

    @Synchronized
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake?) {
        val client = Client(conn, (++last_id).toString())
        clients[conn] = client
        send(client, JSONObject().put("state", "new_client_id").put("new_client_id", client.id))
        send_online_number(clients.values)
    }

    @Synchronized
    override fun onMessage(conn: WebSocket, message: String) {
        val client = clients[conn] ?: return
        println("chat server: from ${client.id}: $message")
        val json = JSONObject(message)
        when (json.optString("state")) {
            "get_online_number" -> send_online_number(listOf(client))
            "searching_peer" -> search(client, json)
            "new_msg" -> clients.values.find { it.id == json.optString("to_peer_id") }?.let {
                send(it, JSONObject().put("state", "new_msg").put("msg", json.optString("msg")))
            }
            "client_closed" -> leave(client)
        }
    }

    @Synchronized
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        clients.remove(conn)?.let { leave(it) }
        send_online_number(clients.values)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("chat server: $ex")
    }

    private fun search(client: Client, wish: JSONObject) {
        leave(client)
        val peer = clients.values.find { it.wish?.let { other -> accepts(wish, other) && accepts(other, wish) } ?: false }
        if (peer == null) {
            client.wish = wish
            return
        }
        peer.wish = null
        client.peer = peer
        peer.peer = client
        send(client, JSONObject().put("state", "new_peer").put("peer_id", peer.id))
        send(peer, JSONObject().put("state", "new_peer").put("peer_id", client.id))
    }

    // A wanted sex or age of 0 means any.
    private fun accepts(wish: JSONObject, other: JSONObject): Boolean =
            wish.optInt("my_peer_sex") in listOf(0, other.optInt("my_sex")) &&
                    wish.optInt("my_peer_age") in listOf(0, other.optInt("my_age"))

    // Takes the client out of the waiting ones and out of its pair, and tells the peer.
    private fun leave(client: Client) {
        client.wish = null
        client.peer?.let {
            it.peer = null
            send(it, JSONObject().put("state", "client_closed"))
        }
        client.peer = null
    }

    private fun send_online_number(to: Collection<Client>) {
        val message = JSONObject().put("state", "online_number").put("online_number", clients.size)
        to.forEach { send(it, message) }
    }

    private fun send(client: Client, message: JSONObject) {
        client.conn.send(message.toString())
    }
}

fun main() {
    ChatServer(InetSocketAddress("127.0.0.1", 18080)).start()
    CrashReportServer(InetSocketAddress("127.0.0.1", 18081), File("crash_reports")).start()
}
