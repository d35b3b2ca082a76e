/*
 * Reads the four spinner choices when search is tapped and keeps them in public fields, then loads
 * an interstitial ad whose callbacks decide how the search goes on. If the ad fails to load,
 * Event.StartPeerSearch goes to the attached listener at once. If the ad is closed or clicked,
 * only the ad_from_search_fragment flag is written to shared preferences, for the activity to act
 * on. The online count may arrive with or without a view, so it is stored and also pushed to the
 * TextView when one exists.
 */
package com.brirorel.ui.fragments.search

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.brirorel.R
import com.brirorel.ui.activities.MainActivity
import com.brirorel.ui.fragments.events.Event
import com.brirorel.ui.fragments.events.OnFragmentInteractionListener
import com.brirorel.utils.SHARED_PREF_FILE_NAME
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

/**
 * A fragment where the user picks own sex and age and the wanted ones, and starts the search.
 * Activities containing this fragment MUST implement the [OnFragmentInteractionListener]
 * interface.
 */
class SearchFragment : Fragment() {
    /**
     * Set in onAttach by a cast, so an activity without the interface throws ClassCastException
     * there; cleared in onDetach, so a later ad failure finds null and sends nothing.
     */
    private var mListener: OnFragmentInteractionListener? = null

    // Own choices count from 1; wanted choices count from 0, which means any.
    var my_sex: Int = 1
    var my_peer_sex: Int = 0
    var my_age: Int = 1
    var my_peer_age: Int = 0

    // Kept, because MainActivity may set it before the view exists.
    private var online_number: Int = 0
    private var text_online_number: TextView? = null

    /**
     * With no view yet only the field changes, and onCreateView calls this again with the kept
     * value; getString needs the fragment attached.
     */
    fun set_online_number(online_number: Int) {
        this.online_number = online_number
        text_online_number?.text = getString(R.string.online_number, online_number)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        text_online_number = view.findViewById(R.id.text_online_number)
        set_online_number(online_number)

        val spinner_my_sex: Spinner = view.findViewById(R.id.spinner_my_sex)
        val spinner_my_age: Spinner = view.findViewById(R.id.spinner_my_age)
        val spinner_my_peer_sex: Spinner = view.findViewById(R.id.spinner_my_peer_sex)
        val spinner_my_peer_age: Spinner = view.findViewById(R.id.spinner_my_peer_age)

        // Positions are 0-based: own choices get +1, so position 1 on spinner_my_sex gives my_sex
        // 2, while wanted ones keep position 0 for any.
        view.findViewById<Button>(R.id.button_search)?.setOnClickListener({
            my_sex = spinner_my_sex.selectedItemPosition + 1
            my_age = spinner_my_age.selectedItemPosition + 1
            my_peer_sex = spinner_my_peer_sex.selectedItemPosition
            my_peer_age = spinner_my_peer_age.selectedItemPosition

            // The search starts on MainActivity's resume after the ad, or at once if no ad loads.
            val mInterstitialAd = (activity as MainActivity).mInterstitialAd
            // The listener is set after loadAd; the result is delivered later on the main looper,
            // so it still reaches the listener set below.
            mInterstitialAd?.loadAd(AdRequest.Builder().build())

            // Taken now and captured by onAdClosed, which writes through it later.
            val editor = activity.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE).edit()

            mInterstitialAd?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    mInterstitialAd?.show()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    mListener?.onFragmentInteraction(Event.StartPeerSearch)
                }

                override fun onAdClosed() {
                    editor.putBoolean("ad_from_search_fragment", true)
                    // commit writes synchronously, so the flag is stored before the activity
                    // resumes from the ad.
                    editor.commit()
                }

                // A click counts as a close, so the flag is set either way.
                override fun onAdClicked() = onAdClosed()
            }
        })

        return view
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mListener = activity as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
