package com.brirorel

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.brirorel.ui.activities.MainActivity
import com.brirorel.ui.fragments.chat.ChatFragment
import com.brirorel.ui.fragments.loading.LoadingFragment
import com.brirorel.ui.fragments.search.SearchFragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.ChatServer

/** The app through MainActivity, each instance a client of the chat server replacement. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // What the server got, in order.
    private val received = CopyOnWriteArrayList<JSONObject>()
    /**
     * Counted down in onStart, so start_server waits until the server listens before any activity
     * connects.
     */
    private val started = CountDownLatch(1)
    private val server = object : ChatServer(InetSocketAddress("127.0.0.1", 18080)) {
        override fun onStart() {
            started.countDown()
        }

        override fun onMessage(conn: WebSocket, message: String) {
            received.add(JSONObject(message))
            // Recorded before the server handles it, so any reply a client sees comes after its
            // message is already in received.
            super.onMessage(conn, message)
        }
    }

    @Before
    fun start_server() {
        server.start()
        // Fails the test if the server isn't listening within ten seconds.
        assertTrue(started.await(10, TimeUnit.SECONDS))
    }

    @After
    fun stop_server() {
        // Waits up to 1000 ms for connections to close before the next test binds the same port.
        server.stop(1000)
    }

    /**
     * Each round idles the main looper for 50 ms of looper time so posted UI work runs, then
     * sleeps 20 ms of real time for the socket threads; after 10 s of wall clock it fails with the
     * given description.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Filters the received messages by their state field and keeps their arrival order.
     */
    private fun received(state: String): List<JSONObject> = received.filter { it.getString("state") == state }

    /**
     * With no such view the null is turned into the text null by toString, which matches no
     * expected value.
     */
    private fun online_number(activity: MainActivity) =
            activity.findViewById<TextView>(R.id.text_online_number)?.text.toString()

    private fun start(): ActivityController<MainActivity> {
        // setup() runs create, start and resume; the activity then connects by itself.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("the search screen") { online_number(controller.get()).startsWith("Сейчас в сети") }
        return controller
    }

    // Picks the spinners' positions, taps search, lets the ad show and close, and resumes.
    private fun search(controller: ActivityController<MainActivity>, vararg positions: Int) {
        val activity = controller.get()
        // The positions go as own sex, own age, wanted sex, wanted age; fewer than four throws.
        listOf(R.id.spinner_my_sex, R.id.spinner_my_age, R.id.spinner_my_peer_sex, R.id.spinner_my_peer_age)
                .forEachIndexed { i, id -> activity.findViewById<Spinner>(id).setSelection(positions[i]) }
        activity.findViewById<Button>(R.id.button_search).performClick()
        // Runs the posted ad callbacks: loaded, then shown, opened and closed.
        shadowOf(Looper.getMainLooper()).idle()
        // Stands for coming back from the ad; resume is where the search goes on.
        controller.pause().resume()
    }

    private fun pair(): Pair<ActivityController<MainActivity>, ActivityController<MainActivity>> {
        val first = start()
        val second = start()
        // The wishes fit both ways: first is sex 1, age 2 and wants sex 2, any age; second is sex
        // 2, age 3 and wants sex 1, age 2.
        search(first, 0, 1, 2, 0)
        search(second, 1, 2, 1, 2)
        await("both chat screens") { first.get().fragment is ChatFragment && second.get().fragment is ChatFragment }
        return Pair(first, second)
    }

    private fun answer_dialog(title: String, button: Int) {
        // The latest dialog is the one the last close tap opened; its title is checked before the
        // button is pressed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(title, shadowOf(dialog).title)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun messages(activity: MainActivity): List<String> {
        val recycler_view = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Only attached child views are read, each as sender label, colon, text.
        return (0 until recycler_view.childCount).map {
            val item = recycler_view.getChildAt(it)
            item.findViewById<TextView>(R.id.from).text.toString() + ": " + item.findViewById<TextView>(R.id.message).text
        }
    }

    // As with no network: every ad fails to load.
    private fun fail_ads(activity: MainActivity) {
        // Set on the activity, so the fragment's next search click and any later ad take the
        // failure path.
        activity.mInterstitialAd = object : InterstitialAd(activity) {
            override fun loadAd(request: AdRequest) {
                // Posted rather than called, so a listener set after loadAd still receives the
                // failure.
                Handler(Looper.getMainLooper()).post { adListener?.onAdFailedToLoad(3) }
            }
        }
    }

    @Test
    fun start_shows_the_search_screen_with_the_online_number() {
        val activity = start().get()
        // Only this client is connected, so the count is 1.
        await("the online number") { online_number(activity) == "Сейчас в сети: 1" }
        assertEquals(View.GONE, activity.toolbar_image_close?.visibility)
        assertTrue(received("get_online_number").isNotEmpty())
    }

    @Test
    fun search_sends_the_choices_and_shows_the_loading_screen() {
        val controller = start()
        search(controller, 1, 2, 1, 0)
        await("searching_peer") { received("searching_peer").isNotEmpty() }
        val message = received("searching_peer").single()
        // Positions 1, 2, 1, 0 arrive as 2, 3, 1, 0: own choices shifted by one, wanted ones sent
        // as picked.
        assertEquals(listOf(2, 3, 1, 0), listOf("my_sex", "my_age", "my_peer_sex", "my_peer_age").map { message.getInt(it) })
        assertTrue(controller.get().fragment is LoadingFragment)
        assertEquals(View.VISIBLE, controller.get().toolbar_image_close?.visibility)
    }

    @Test
    fun closing_the_search_asks_and_returns_to_the_search_screen() {
        val controller = start()
        val activity = controller.get()
        search(controller, 0, 0, 0, 0)
        activity.toolbar_image_close!!.performClick()
        // The negative answer keeps searching and sends nothing.
        answer_dialog("Закрытие поиска", AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.fragment is LoadingFragment)

        activity.toolbar_image_close!!.performClick()
        answer_dialog("Закрытие поиска", AlertDialog.BUTTON_POSITIVE)
        await("client_closed") { received("client_closed").isNotEmpty() }
        // With a working ad, the search screen comes back only once the activity resumes after it.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.fragment is SearchFragment)
        // Exactly one, so the earlier negative answer sent none.
        assertEquals(1, received("client_closed").size)
    }

    @Test
    fun fitting_searchers_are_paired_into_the_chat() {
        val (first, _) = pair()
        assertEquals(View.VISIBLE, first.get().toolbar_image_close?.visibility)
        // Back press in a chat keeps the chat screen.
        first.get().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.get().fragment is ChatFragment)
    }

    @Test
    fun a_peer_found_in_the_background_shows_the_chat_on_return() {
        val first = start()
        val second = start()
        search(first, 0, 0, 0, 0)
        // Backgrounds the first activity with saved state before the peer searches, so the pairing
        // arrives while it is stopped.
        first.pause().stop().saveInstanceState(Bundle())
        search(second, 0, 0, 0, 0)
        await("both chat screens") { first.get().fragment is ChatFragment && second.get().fragment is ChatFragment }
        first.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // message_input exists only on the chat screen, so its presence proves the chat was shown
        // on return.
        assertNotNull(first.get().findViewById<View>(R.id.message_input))
    }

    @Test
    fun a_sent_message_shows_on_both_sides_and_an_empty_one_is_not_sent() {
        val (first, second) = pair()
        val input = first.get().findViewById<EditText>(R.id.message_input)
        val send = first.get().findViewById<View>(R.id.button_send_message)
        // This click has empty input and sends nothing; only the next click yields the single
        // new_msg.
        send.performClick()
        input.setText("привет")
        send.performClick()
        // The peer's copy is labelled differently from the sender's own, and the input is cleared
        // after sending.
        await("the message on the peer") { messages(second.get()) == listOf("кто-то: привет") }
        assertEquals(listOf("я: привет"), messages(first.get()))
        assertEquals("", input.text.toString())
        assertEquals(1, received("new_msg").size)
    }

    @Test
    fun closing_the_chat_returns_both_to_the_search_screen() {
        val (first, second) = pair()
        first.get().toolbar_image_close!!.performClick()
        answer_dialog("Закрытие чата", AlertDialog.BUTTON_POSITIVE)
        assertTrue(first.get().fragment is SearchFragment)
        // The closing client names itself as my_id and its chat peer as peer_id.
        val closed = received("client_closed").single()
        assertEquals(first.get().chat_web_socket_client?.my_id, closed.getString("my_id"))
        assertEquals(second.get().chat_web_socket_client?.my_id, closed.getString("peer_id"))

        // The peer learns of the close from the server, shows a toast, and is back on search after
        // its next resume.
        await("the peer's toast") { ShadowToast.getTextOfLatestToast() == "Собеседник вышел" }
        second.pause().resume()
        await("the peer's search screen") { second.get().fragment is SearchFragment }
    }

    @Test
    fun a_failed_ad_still_returns_to_the_search_screen() {
        val (first, second) = pair()
        val activity = second.get()
        // Only the peer's ads fail, so its way back to search must work without an ad close or a
        // resume.
        fail_ads(activity)
        first.get().toolbar_image_close!!.performClick()
        answer_dialog("Закрытие чата", AlertDialog.BUTTON_POSITIVE)
        await("the peer's search screen") { activity.fragment is SearchFragment }
        // Two: one from first, and one from the peer as it leaves the chat.
        await("the peer's client_closed") { received("client_closed").size == 2 }

        // With the failed ad this search starts at once, and closing it returns to search with no
        // resume.
        search(second, 0, 0, 0, 0)
        activity.toolbar_image_close!!.performClick()
        answer_dialog("Закрытие поиска", AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.fragment is SearchFragment)
    }

    @Test
    fun a_closed_client_is_dropped_by_the_server() {
        val first = start()
        val second = start()
        await("two online") { online_number(first.get()) == "Сейчас в сети: 2" }
        // Closing the client sends client_closed with its id, and the server's count drops to one.
        second.get().chat_web_socket_client?.close()
        await("one online") { online_number(first.get()) == "Сейчас в сети: 1" }
        assertEquals(second.get().chat_web_socket_client?.my_id, received("client_closed").single().getString("my_id"))

        // The end of its activity closes the closed client again, and drops a live one.
        second.pause().stop().destroy()
        // A fresh connection is counted again, then dropped when its activity is destroyed.
        val third = start()
        await("two online again") { online_number(first.get()) == "Сейчас в сети: 2" }
        third.pause().stop().destroy()
        await("one online again") { online_number(first.get()) == "Сейчас в сети: 1" }
    }
}
