/*
 * Hosts the app's single screen and swaps its content among search, loading and chat fragments as
 * a ChatWebSocketClient reports connection events. onCreate sets up the toolbar and one
 * interstitial ad, then connects the client with a listener whose view-changing callbacks run on
 * the UI thread. Connecting shows the search screen, a found peer shows the chat, and a peer
 * leaving triggers an ad. Starting and closing a search go through onFragmentInteraction. Ad
 * outcomes that cover the activity are saved as SharedPreferences flags for onResume to act on,
 * while a failed load acts at once. Exit paths send a "client_closed" JSON message naming my_id
 * and peer_id.
 */
package com.brirorel.ui.activities

import android.app.AlertDialog
import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.brirorel.R
import com.brirorel.ui.fragments.chat.ChatFragment
import com.brirorel.ui.fragments.events.Event
import com.brirorel.ui.fragments.events.OnFragmentInteractionListener
import com.brirorel.ui.fragments.loading.LoadingFragment
import com.brirorel.ui.fragments.search.SearchFragment
import com.brirorel.utils.SHARED_PREF_FILE_NAME
import com.brirorel.websocket.ChatWebSocketClient
import com.brirorel.websocket.listeners.OnClientConnectedListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import org.json.JSONObject

class MainActivity : AppCompatActivity(), OnFragmentInteractionListener{

    private var custom_toolbar : Toolbar? = null

    public var text_app_name : TextView? = null
    /**
     * Hidden on the search screen and shown on the loading and chat screens, where its click
     * handler asks to close; text_app_name is toggled the opposite way each time.
     */
    public var toolbar_image_close : ImageView? = null

    /**
     * Created once in onCreate and closed in onDestroy; its my_id, peer_id and online_number are
     * read to build outgoing messages and update the search screen.
     */
    public var chat_web_socket_client : ChatWebSocketClient? = null

    /**
     * Assigned in onCreate before the client is built, because the client takes it in its
     * constructor.
     */
    private lateinit var on_client_connected_listener : OnClientConnectedListener

    /**
     * The fragment last put in the container; onOnlineNumberUpdated and StartPeerSearch act only
     * while it is null or a SearchFragment.
     */
    public var fragment : Fragment? = null
    /**
     * Only set_search_fragment assigns this, so the transactions begun in onPeerFound and
     * StartPeerSearch do nothing through their safe calls until the search screen has been shown
     * once.
     */
    public var fragment_manager : FragmentManager? = null
    public var fragment_transaction : FragmentTransaction? = null

    private var fragment_container : FrameLayout? = null

    /**
     * One shared ad. Each flow that loads it replaces its adListener, so the flow that loaded it
     * last decides what any outcome does.
     */
    public var mInterstitialAd : InterstitialAd? = null

    override fun onCreate(savedInstanceState : Bundle?){

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

            custom_toolbar = findViewById(R.id.custom_toolbar)
            setSupportActionBar(custom_toolbar)

            text_app_name = findViewById(R.id.text_app_name)

            toolbar_image_close = findViewById(R.id.image_close_chat)
            // Starts hidden; it appears only once a search or chat begins.
            toolbar_image_close?.visibility = View.GONE

        MobileAds.initialize(this, resources.getString(R.string.admob_app_id))

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd?.adUnitId = resources.getString(R.string.interstitial_in_closing_chat_fragment)

        // The callbacks that change views wrap their work in runOnUiThread, since views may only
        // be touched on the main thread.
        on_client_connected_listener = object : OnClientConnectedListener{
            override fun onClientConnected() {

                runOnUiThread({
                    // First screen after connecting; this call also sets fragment_manager, which
                    // later fragment swaps depend on.
                    set_search_fragment()
                })

            }

            override fun onPeerFound() {

                runOnUiThread({

                    text_app_name?.visibility = View.GONE
                    toolbar_image_close?.visibility = View.VISIBLE

                    // Replaces the search-close handler set in StartPeerSearch, so the same icon
                    // now asks to close the chat.
                    toolbar_image_close?.setOnClickListener {
                            val dialog = AlertDialog.Builder(this@MainActivity)
                            dialog.setTitle("Закрытие чата")
                            dialog.setMessage("Вы хотите закрыть чат?")
                            // Yes returns to search first and then tells the server. The ?: ""
                            // fallbacks put an empty string when an id is null, and any send
                            // exception is swallowed so the screen change stands.
                            dialog.setPositiveButton("Да", { dialogInterface, i ->

                                set_search_fragment()

                                val client_closed_json_msg = JSONObject()
                                client_closed_json_msg.put("state", "client_closed")
                                client_closed_json_msg.put("my_id", this@MainActivity.chat_web_socket_client?.my_id ?: "")
                                client_closed_json_msg.put("peer_id", this@MainActivity.chat_web_socket_client?.peer_id ?: "")

                                try {
                                    this@MainActivity.chat_web_socket_client?.send_message(client_closed_json_msg.toString())
                                } catch (e : Exception){

                                }

                            })
                            // No only dismisses the dialog; the chat stays open.
                            dialog.setNegativeButton("Нет", { dialogInterface, i ->

                            })
                        dialog.show()

                    }

                    // The chat fragment is handed the shared client before it is shown.
                    fragment = ChatFragment()
                    (fragment as ChatFragment).set_chat_web_socket_client(chat_web_socket_client)
                    fragment_transaction = fragment_manager?.beginTransaction()
                    fragment_transaction?.replace(R.id.fragment_container, fragment)
                    // commitAllowingStateLoss lets the swap go through even after the activity
                    // state has been saved, where commit() would throw.
                    fragment_transaction?.commitAllowingStateLoss()
                })

            }

            // A connect error changes nothing on screen.
            override fun onConnectError() {

            }

            // Peer left: a centered long toast, then an interstitial attempt before returning to
            // search.
            override fun onClientClosed() {

                runOnUiThread({

                    val toast = Toast.makeText(applicationContext,
                            "Собеседник вышел", Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()

                    val request_interstitial = AdRequest.Builder().build()

                    mInterstitialAd?.loadAd(request_interstitial)

                    // The flags here outlive the ad screen, which covers this activity; onResume
                    // reads them.
                    val settings = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE)
                    val editor = settings.edit()

                    if (mInterstitialAd != null) {
                        mInterstitialAd?.adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                // Showing the ad covers the activity; when it is closed or
                                // clicked, the flag below is written and onResume does the rest.
                                mInterstitialAd?.show()
                            }

                            override fun onAdFailedToLoad(errorCode: Int) {
                                // No ad covers the activity, so no resume follows: return to the
                                // search screen here, as onResume does after close and click.
                                set_search_fragment()

                                // Same message the chat-close dialog sends, built with the same
                                // empty-string fallbacks.
                                val client_closed_json_msg = JSONObject()
                                client_closed_json_msg.put("state", "client_closed")
                                client_closed_json_msg.put("my_id", this@MainActivity.chat_web_socket_client?.my_id ?: "")
                                client_closed_json_msg.put("peer_id", this@MainActivity.chat_web_socket_client?.peer_id ?: "")

                                try {
                                    this@MainActivity.chat_web_socket_client?.send_message(client_closed_json_msg.toString())
                                } catch (e : Exception){

                                }
                            }

                            override fun onAdOpened() {

                            }

                            override fun onAdLeftApplication() {

                            }

                            // Closing or clicking only records the flag. If both fire for one ad,
                            // the boolean is set twice but onResume clears it on its first read,
                            // so the search screen and the message happen once.
                            override fun onAdClosed() {
                                editor.putBoolean("ad_on_client_closed", true)
                                editor.commit()
                            }

                            override fun onAdClicked() {
                                editor.putBoolean("ad_on_client_closed", true)
                                editor.commit()
                            }
                        }
                    }

                })

            }

            // A server close changes nothing on screen.
            override fun onServerClosed() {

            }

            // Updates the count only on the search screen; with fragment null the safe call does
            // nothing, and a missing count shows as 0.
            override fun onOnlineNumberUpdated() {
                runOnUiThread({

                    if(fragment == null || fragment is SearchFragment) {
                        (fragment as SearchFragment?)?.set_online_number(chat_web_socket_client?.online_number ?: 0)
                    }

                })
            }
        }

        chat_web_socket_client = ChatWebSocketClient(on_client_connected_listener)
        chat_web_socket_client?.connect_to_server()

    }

    /**
     * Resets the toolbar to show the app name, caches the platform fragment manager, replaces the
     * container with a new SearchFragment and then sends a "get_online_number" request. It is
     * called from the connect callback, both close dialogs, the failed-ad callbacks and onResume.
     */
    fun set_search_fragment(){

        text_app_name?.visibility = View.VISIBLE
        toolbar_image_close?.visibility = View.GONE

        fragment_manager = fragmentManager
        fragment_transaction = fragment_manager?.beginTransaction()
        fragment = SearchFragment()
        fragment_transaction?.replace(R.id.fragment_container, fragment)
        // Allows state loss because this also runs from socket and ad callbacks, which can arrive
        // after the state is saved.
        fragment_transaction?.commitAllowingStateLoss()

        val json_get_online_number = JSONObject()
        json_get_online_number.put("state", "get_online_number")
        json_get_online_number.put("my_id", chat_web_socket_client?.my_id)
        chat_web_socket_client?.send_message(json_get_online_number.toString())

    }

    /**
     * Acts on flags written by ad callbacks while an ad covered the activity. Each flag is cleared
     * and committed before its action, so one write leads to one action. They are checked in
     * order, so the later screen wins: with "ad_from_search_fragment" and "ad_on_search_close"
     * both true, the search starts and shows LoadingFragment, then set_search_fragment replaces it
     * with SearchFragment.
     */
    override fun onResume() {
        super.onResume()

        val settings = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE)
        val from_search_fragment = settings.getBoolean("ad_from_search_fragment", false)
        val editor = settings.edit()

        // Starts the peer search as if the search screen had asked, using the criteria the current
        // SearchFragment holds.
        if(from_search_fragment) {
            editor.putBoolean("ad_from_search_fragment", false)
            editor.commit()
            onFragmentInteraction(Event.StartPeerSearch)
        }

        val ad_on_search_close = settings.getBoolean("ad_on_search_close", false)
        if(ad_on_search_close) {
            editor.putBoolean("ad_on_search_close", false)
            editor.commit()

            // The ad callback already sent client_closed for this case, so only the screen is
            // reset.
            set_search_fragment()

        }

        val ad_on_client_closed = settings.getBoolean("ad_on_client_closed", false)
        if(ad_on_client_closed) {
            editor.putBoolean("ad_on_client_closed", false)
            editor.commit()

            // Here the message is sent now, because the client-closed ad callbacks only set the
            // flag.
            set_search_fragment()

            val client_closed_json_msg = JSONObject()
            client_closed_json_msg.put("state", "client_closed")
            client_closed_json_msg.put("my_id", this@MainActivity.chat_web_socket_client?.my_id ?: "")
            client_closed_json_msg.put("peer_id", this@MainActivity.chat_web_socket_client?.peer_id ?: "")

            try {
                this@MainActivity.chat_web_socket_client?.send_message(client_closed_json_msg.toString())
            } catch (e : Exception){

            }

        }

    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The socket lives as long as the activity and is closed only here.
        chat_web_socket_client?.close()
    }


    /**
     * With no call to super, the Back key is ignored.
     */
    override fun onBackPressed(){

    }

    /**
     * Fragment events arrive here; only StartPeerSearch is handled. It runs only from the search
     * screen or before any fragment exists, sends the search criteria, shows the loading screen
     * and makes the close icon cancel the search.
     */
    override fun onFragmentInteraction(event: Event) {

        when(event){

            Event.StartPeerSearch -> {

                if(fragment == null || fragment is SearchFragment) {

                    // With fragment null, all four criteria are null.
                    val my_sex = (fragment as SearchFragment?)?.my_sex
                    val my_peer_sex = (fragment as SearchFragment?)?.my_peer_sex
                    val my_age = (fragment as SearchFragment?)?.my_age
                    val my_peer_age = (fragment as SearchFragment?)?.my_peer_age
                    val searching_peer_message_json = JSONObject()
                    searching_peer_message_json.put("state", "searching_peer")
                    searching_peer_message_json.put("my_id", chat_web_socket_client?.my_id)
                    // No peer is known yet, so peer_id is empty.
                    searching_peer_message_json.put("peer_id", "")
                    searching_peer_message_json.put("my_sex", my_sex)
                    searching_peer_message_json.put("my_peer_sex", my_peer_sex)
                    searching_peer_message_json.put("my_age", my_age)
                    searching_peer_message_json.put("my_peer_age", my_peer_age)
                    chat_web_socket_client?.send_message(searching_peer_message_json.toString())

                    fragment = LoadingFragment()
                    fragment_transaction = fragment_manager?.beginTransaction()
                    fragment_transaction?.replace(R.id.fragment_container, fragment)
                    // Plain commit() here, unlike the other swaps; it throws IllegalStateException
                    // if it runs after the activity state is saved.
                    fragment_transaction?.commit()

                    text_app_name?.visibility = View.GONE
                    toolbar_image_close?.visibility = View.VISIBLE

                    // This handler stays until onPeerFound replaces it with the chat-close one.
                    toolbar_image_close?.setOnClickListener {

                            val dialog = AlertDialog.Builder(this@MainActivity)
                            dialog.setTitle("Закрытие поиска")
                            dialog.setMessage("Вы хотите закрыть поиск?")
                            dialog.setPositiveButton("Да", { dialogInterface, i ->

                                val request_interstitial = AdRequest.Builder().build()

                                // The ad listener is attached after loadAd. Each of its outcomes
                                // then returns to search, at once or through "ad_on_search_close",
                                // and sends "client_closed".
                                mInterstitialAd?.loadAd(request_interstitial)

                                val settings = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE)
                                val editor = settings.edit()

                                if (mInterstitialAd != null) {
                                    mInterstitialAd?.adListener = object : AdListener() {
                                        override fun onAdLoaded() {
                                            mInterstitialAd?.show()
                                        }

                                        override fun onAdFailedToLoad(errorCode: Int) {
                                            // No ad covers the activity, so no resume follows: the
                                            // search screen is restored here, before the message is
                                            // sent.
                                            set_search_fragment()

                                            val client_closed_json_msg = JSONObject()
                                            client_closed_json_msg.put("state", "client_closed")
                                            client_closed_json_msg.put("my_id", this@MainActivity.chat_web_socket_client?.my_id ?: "")
                                            client_closed_json_msg.put("peer_id", this@MainActivity.chat_web_socket_client?.peer_id ?: "")

                                            try {
                                                this@MainActivity.chat_web_socket_client?.send_message(client_closed_json_msg.toString())
                                            } catch (e : Exception){

                                            }

                                        }

                                        override fun onAdOpened() {

                                        }

                                        override fun onAdLeftApplication() {

                                        }

                                        // Unlike the client-closed flow, the message goes out now
                                        // and onResume only restores the search screen.
                                        override fun onAdClosed() {
                                            editor.putBoolean("ad_on_search_close", true)
                                            editor.commit()

                                            val client_closed_json_msg = JSONObject()
                                            client_closed_json_msg.put("state", "client_closed")
                                            client_closed_json_msg.put("my_id", this@MainActivity.chat_web_socket_client?.my_id ?: "")
                                            client_closed_json_msg.put("peer_id", this@MainActivity.chat_web_socket_client?.peer_id ?: "")

                                            try {
                                                this@MainActivity.chat_web_socket_client?.send_message(client_closed_json_msg.toString())
                                            } catch (e : Exception){

                                            }

                                        }

                                        // Same as onAdClosed: the flag plus an immediate
                                        // client_closed send, so one ad that is clicked and then
                                        // closed sends the message twice.
                                        override fun onAdClicked() {
                                            editor.putBoolean("ad_on_search_close", true)
                                            editor.commit()

                                            val client_closed_json_msg = JSONObject()
                                            client_closed_json_msg.put("state", "client_closed")
                                            client_closed_json_msg.put("my_id", this@MainActivity.chat_web_socket_client?.my_id ?: "")
                                            client_closed_json_msg.put("peer_id", this@MainActivity.chat_web_socket_client?.peer_id ?: "")

                                            try {
                                                this@MainActivity.chat_web_socket_client?.send_message(client_closed_json_msg.toString())
                                            } catch (e : Exception){

                                            }

                                        }
                                    }
                                }

                            })
                            // No dismisses the dialog and the search keeps running.
                            dialog.setNegativeButton("Нет", { dialogInterface, i ->

                            })
                            dialog.show()

                    }

                }

            }

        }

    }


    /**
     * The when has no branches, so every item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item : MenuItem?):Boolean{

        when(item?.itemId){

        }

        return super.onOptionsItemSelected(item)
    }

}
