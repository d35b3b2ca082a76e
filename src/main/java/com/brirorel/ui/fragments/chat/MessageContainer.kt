/*
 * Holds one chat message: the sender label, the text, and whether the local user sent it.
 */
package com.brirorel.ui.fragments.chat

data class MessageContainer(val from: String,
                            val message: String,
                            val me: Boolean)
