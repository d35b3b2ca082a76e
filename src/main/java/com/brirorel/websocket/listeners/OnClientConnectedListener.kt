/*
 * Callbacks the chat client raises for connection, online-count, peer and closing events.
 */
package com.brirorel.websocket.listeners

interface OnClientConnectedListener {
    fun onClientConnected()
    fun onOnlineNumberUpdated()
    fun onClientClosed()
    fun onServerClosed()
    fun onConnectError()
    fun onPeerFound()
}
