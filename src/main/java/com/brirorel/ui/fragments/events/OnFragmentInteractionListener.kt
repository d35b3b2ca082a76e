/*
 * Lets a fragment hand an Event to its activity, as SearchFragment does.
 */
package com.brirorel.ui.fragments.events

interface OnFragmentInteractionListener {
    fun onFragmentInteraction(event: Event)
}
