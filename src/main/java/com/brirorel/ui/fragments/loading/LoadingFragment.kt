/*
 * Only inflates fragment_loading and keeps no state and handles no input of its own.
 */
package com.brirorel.ui.fragments.loading

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brirorel.R

/**
 * A fragment shown while a peer is searched for.
 */
class LoadingFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }
}
