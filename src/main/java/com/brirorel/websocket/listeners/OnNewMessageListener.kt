/*
 * Receives the text of each chat message the client gets.
 */
package com.brirorel.websocket.listeners

interface OnNewMessageListener {
    fun newMessage(message: String)
}
