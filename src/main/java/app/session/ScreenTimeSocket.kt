/*
 * Keeps a single shared Socket.IO connection to a realtime URL taken from string resources,
 * authenticates the device over it, and forwards later messages as EventMessage once the device is
 * authenticated. The companion holds the one instance: start obtains it and calls open, which
 * configures a websocket-only client, registers the listeners and connects. On connect,
 * ConnectListener resets the flags and calls sendAuth, which emits a device.auth JSON;
 * MessageListener then marks the instance authenticated on a true status or restarts it otherwise.
 * Errors restart the connection, and a disconnect detaches the listeners and drops the instance.
 * The status queries return false whenever no instance exists.
 */
package app.session

import android.content.Context
import android.text.TextUtils
import app.core.EventMessage
import cloud.calderio.manager.android.R
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

class ScreenTimeSocket(private var context: Context?) {

    companion object {

        private var tag: String = ScreenTimeSocket::class.java.simpleName
        private var instance: ScreenTimeSocket? = null

        private var url = ""

        /**
         * Lazily creates the shared instance; the passed context is used only when none exists yet
         * and is ignored otherwise.
         */
        fun obtain(context: Context): ScreenTimeSocket {

            if (getInstance() == null) setInstance(ScreenTimeSocket(context))
            return getInstance()!!
        }

        fun start(context: Context) {

            obtain(context).open()
        }

        fun restart(context: Context) {

            // stop clears the instance, so start's obtain builds a fresh object with the given
            // context and all flags false.
            stop()
            start(context)
        }

        fun stop() {

            getInstance()?.close()
            setInstance(null)
        }

        fun isRunning(): Boolean {

            return getInstance()?.running ?: false
        }

        fun isConnected(): Boolean {

            // Reads the client's own connection state rather than the connected field set by the
            // listeners.
            return getInstance()?.socket?.connected() ?: false
        }

        fun isAuthenticated(): Boolean {

            return getInstance()?.authenticated ?: false
        }

        fun isAuthenticating(): Boolean {

            return getInstance()?.authenticating ?: false
        }

        fun getInstance(): ScreenTimeSocket? {
            return instance
        }

        fun setInstance(value: ScreenTimeSocket?) {
            this.instance = value
        }

        fun getTag(): String {
            return tag
        }

        fun sendAuth() {
            // Sends nothing unless a non-empty token and a current account both exist.
            // Authenticating stays true until a device.auth reply reaches MessageListener or the
            // emit throws.
            if (!ScreenTimeManager.session?.token.isNullOrEmpty() && ScreenTimeManager.currentAccount != null) {

                getInstance()?.authenticating = true

                try {
                    val jsonAuthentication = JSONObject()
                    jsonAuthentication.put("event", "device.auth")
                    jsonAuthentication.put("token", ScreenTimeManager.session?.token)
                    jsonAuthentication.put("account", ScreenTimeManager.currentAccount?.hash)
                    getInstance()?.socket?.emit("message", jsonAuthentication.toString())
                } catch (e: Exception) {
                    getInstance()?.authenticating = false
                }
            }
        }
    }

    private var socket: Socket? = null
    private var ready = false
    private var connected = false
    private var authenticated = false
    private var hasError = false
    private var running = false
    private var authenticating = false

    private var connectListener: ConnectListener? = null
    private var disconnectListener: DisconnectListener? = null
    private var errorListener: ErrorListener? = null
    private var messageListener: MessageListener? = null

    /**
     * Needs socket to be built first and context to be non-null, or the non-null assertion on the
     * message key throws. One ErrorListener serves error, connect_error and connect_timeout.
     */
    fun attachListeners() {

        connectListener = ConnectListener()
        disconnectListener = DisconnectListener(context)
        errorListener = ErrorListener()
        messageListener = MessageListener()

        socket?.on("connect", connectListener)
        socket?.on("disconnect", disconnectListener)
        socket?.on("error", errorListener)
        socket?.on("connect_error", errorListener)
        socket?.on("connect_timeout", errorListener)
        socket?.on(context!!.getString(R.string.key_message), messageListener)
    }

    fun open() {

        authenticating = false

        try {

            url = context?.getString(R.string.realtime_url) ?: ""
            // With no URL configured, open returns with socket null and running false.
            if (TextUtils.isEmpty(url)) return

            val options = IO.Options()

            // forceNew gives each open its own connection rather than a shared one. The timeout is
            // 60000 ms, i.e. 60 seconds.
            options.forceNew = true
            options.reconnection = true
            options.timeout = 60000L
            options.transports = arrayOf<String>("websocket")

            socket = IO.socket(url, options)

            attachListeners()

            // running marks a connect in progress; ConnectListener sets it back to false once
            // connected.
            running = true

            socket?.connect()

        } catch (e: Exception) {

            // Any failure while building the client leaves the instance unconnected and not
            // running.
            socket = null
            running = false
        }
    }

    fun detachListeners() {

        // Acts on the companion's current instance socket, not necessarily this object's. Each
        // event is cleared of all listeners and then of its specific listener.
        getInstance()?.socket?.off("connect")
        getInstance()?.socket?.off("connect", connectListener)

        getInstance()?.socket?.off("disconnect")
        getInstance()?.socket?.off("disconnect", disconnectListener)

        getInstance()?.socket?.off("error")
        getInstance()?.socket?.off("error", errorListener)

        getInstance()?.socket?.off("connect_error")
        getInstance()?.socket?.off("connect_error", errorListener)

        getInstance()?.socket?.off("connect_timeout")
        getInstance()?.socket?.off("connect_timeout", errorListener)

        context?.let { getInstance()?.socket?.off(it.getString(R.string.key_message)) }
        context?.let { getInstance()?.socket?.off(it.getString(R.string.key_message), messageListener) }
    }

    fun close() {

        // Detaching first means DisconnectListener does not run for this deliberate disconnect.
        detachListeners()

        if (getInstance() != null) {
            getInstance()?.socket?.disconnect()
            getInstance()?.socket = null
            setInstance(null)
        }
    }

    /**
     * Listener Connect Socket Event
     */
    class ConnectListener : Emitter.Listener {

        override fun call(vararg args: Any?) {

            getInstance()?.hasError = false
            getInstance()?.connected = true
            getInstance()?.running = false
            getInstance()?.authenticated = false

            // Authentication is resent on every connect, including client reconnections, because
            // authenticated is reset just above.
            sendAuth()
        }
    }

    /**
     * Listener Disconnect Socket Event
     */
    class DisconnectListener(context: Context?) : Emitter.Listener {

        override fun call(vararg args: Any?) {

            // The instance is dropped without a disconnect call, so isRunning and isConnected
            // report false until start is called again.
            getInstance()?.detachListeners()
            getInstance()?.ready = false
            getInstance()?.authenticated = false
            getInstance()?.connected = false
            getInstance()?.running = false

            setInstance(null)
        }
    }

    /**
     * Listener Error Socket Event
     */
    class ErrorListener : Emitter.Listener {

        override fun call(vararg args: Any?) {

            getInstance()?.hasError = true
            // restart takes the instance's own context; with no instance, nothing is restarted.
            getInstance()?.context?.let { restart(it) }

        }


    }

    /**
     * Listener Message Socket Event (authentication replies and forwarded events)
     */
    class MessageListener : Emitter.Listener {

        override fun call(vararg args: Any?) {

            // Only a JSONObject first argument is handled; other payloads are ignored.
            if (args.isNotEmpty() && args[0] is JSONObject) {

                val data: JSONObject = args[0] as JSONObject
                val status: Boolean = data.optBoolean("status", false)

                // An auth reply with a missing status counts as failed because optBoolean defaults
                // to false.
                if (data.optString("event", "") == "device.auth") {

                    getInstance()?.authenticating = false

                    if (status) {

                        getInstance()?.authenticated = true
                        // On failed authentication the connection is closed and a fresh instance
                        // reopens it.
                        getInstance()?.ready = true

                    } else {

                        getInstance()?.context?.let { restart(it) }
                    }

                } else if (getInstance()?.authenticated == true) {

                    // Non-auth messages are posted with code 500 only after authentication
                    // succeeds; anything that arrives earlier is dropped.
                    EventMessage.post(EventMessage(500, "", data))

                }
            }
        }
    }
}
