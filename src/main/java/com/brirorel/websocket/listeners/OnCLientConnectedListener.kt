package com.brirorel.websocket.listeners

interface OnCLientConnectedListener {
    fun onClientConnected()
    fun onOnlineNumberUpdated()
    fun onClientClosed()
    fun onServerClosed()
    fun onConnectError()
    fun onPeerFound()
}
