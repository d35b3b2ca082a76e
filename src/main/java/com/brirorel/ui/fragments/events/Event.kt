package com.brirorel.ui.fragments.events

/**
 * The events a fragment sends to its activity through [OnFragmentInteractionListener].
 */
enum class Event {
    StartPeerSearch
}
