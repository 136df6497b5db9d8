/*
 * Keeps a foreground notification up while a voice session runs, and drives a presence loop on a
 * main-looper handler. Each run sends a heartbeat; only after it succeeds does it list
 * participants, and any error just waits 30 seconds before the next run. Every call shares the
 * session id and display name, which come from start intents. The solo timer uses elapsed-realtime
 * milliseconds. Once it passes five minutes, the service leaves the session, broadcasts
 * ACTION_SOLO_TIMEOUT to its own package and stops itself.
 */
package it.brasario.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import it.brasario.app.backend.CommunicationParticipantsData
import it.brasario.app.backend.BrasaRioCommunicationManager

/**
 * Servizio in primo piano che mantiene la presenza VoceGo attiva.
 * Esegue un controllo presenze periodico: se l'operatore resta da solo per almeno
 * 5 minuti, lascia la sessione e si ferma.
 */
class MotoLinkForegroundService : Service() {

    /**
     * Bound to the main looper, so the presence runnable and every repost run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var sessionId: String = ""
    private var displayName: String = ""
    /**
     * Elapsed-realtime instant when a solo check was first seen; null before any check and
     * whenever others are online.
     */
    private var soloSinceElapsed: Long? = null
    /**
     * Set once leaving for the solo timeout begins; it blocks further runs and reschedules until a
     * new start command clears it.
     */
    private var stoppingForSoloTimeout = false
    private var destroyed = false

    /**
     * One loop step. The participant check runs only after a successful heartbeat, so the solo
     * timer advances only while heartbeats succeed. A blank id or name ends the loop without
     * rescheduling.
     */
    private val presenceRunnable = object : Runnable {
        override fun run() {
            if (stoppingForSoloTimeout) return
            val session = sessionId
            val name = displayName
            if (session.isBlank() || name.isBlank()) return
            BrasaRioCommunicationManager.heartbeat(
                context = this@MotoLinkForegroundService,
                displayName = name,
                sessionId = session,
                onSuccess = { checkOnlineOperators() },
                onError = { scheduleNextCheck() }
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForegroundNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()
        // Extras replace the stored values only when non-blank after trimming, so a start intent
        // without them keeps the previous session and name.
        intent?.getStringExtra(EXTRA_SESSION_ID)?.trim()?.takeIf { it.isNotBlank() }?.let { sessionId = it }
        intent?.getStringExtra(EXTRA_DISPLAY_NAME)?.trim()?.takeIf { it.isNotBlank() }?.let { displayName = it }
        // A valid start clears the solo state and runs a step at once; removing callbacks first
        // leaves a single pending runnable.
        if (sessionId.isNotBlank() && displayName.isNotBlank()) {
            stoppingForSoloTimeout = false
            soloSinceElapsed = null
            handler.removeCallbacks(presenceRunnable)
            handler.post(presenceRunnable)
        }
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Removing the app's task cancels the pending step, drops the notification and stops the
     * service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        handler.removeCallbacks(presenceRunnable)
        stopForeground(true)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // A heartbeat or participants call still in flight must not post the loop again.
        destroyed = true
        handler.removeCallbacks(presenceRunnable)
        super.onDestroy()
    }

    private fun checkOnlineOperators() {
        // Counts participants not marked removed whose presence reports online; a count of 0 or 1
        // is treated as solo.
        BrasaRioCommunicationManager.listParticipants(
            context = this,
            displayName = displayName,
            sessionId = sessionId,
            onSuccess = { response: CommunicationParticipantsData ->
                val onlineCount = response.participants.count { participant ->
                    participant.status != "removed" && participant.presence?.online == true
                }
                val now = SystemClock.elapsedRealtime()
                if (onlineCount <= 1) {
                    // Example: solo is first seen at 100000 ms and the mark is set. Checks at
                    // about 130000 and 160000 keep it. The first check at or after 400000 ms,
                    // 300000 ms later, leaves the session.
                    if (soloSinceElapsed == null) {
                        soloSinceElapsed = now
                    } else if (now - (soloSinceElapsed ?: now) >= SOLO_TIMEOUT_MS) {
                        disconnectBecauseAlone()
                        return@listParticipants
                    }
                } else {
                    // Any check with two or more online clears the mark, so the five minutes must
                    // be unbroken.
                    soloSinceElapsed = null
                }
                scheduleNextCheck()
            },
            onError = { scheduleNextCheck() }
        )
    }

    /**
     * Replaces any pending run with one 30 seconds away. This is skipped once stopping or
     * destroyed, so late callbacks cannot restart the loop.
     */
    private fun scheduleNextCheck() {
        if (stoppingForSoloTimeout || destroyed) return
        handler.removeCallbacks(presenceRunnable)
        handler.postDelayed(presenceRunnable, HEARTBEAT_INTERVAL_MS)
    }

    /**
     * The guard makes only the first timeout send a leave; the service stops whether leave
     * succeeds or fails.
     */
    private fun disconnectBecauseAlone() {
        if (stoppingForSoloTimeout) return
        stoppingForSoloTimeout = true
        handler.removeCallbacks(presenceRunnable)
        val session = sessionId
        val name = displayName
        BrasaRioCommunicationManager.leave(
            context = this,
            displayName = name,
            sessionId = session,
            onSuccess = { finishSoloDisconnect() },
            onError = { finishSoloDisconnect() }
        )
    }

    private fun finishSoloDisconnect() {
        // Restricted to this package, so only receivers in this app get the timeout.
        sendBroadcast(Intent(ACTION_SOLO_TIMEOUT).setPackage(packageName))
        stopForeground(true)
        stopSelf()
    }

    private fun startForegroundNotification() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("VoceGo attivo")
            .setContentText("Comunicazione vocale in corso")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        // From Android 10 the foreground types are passed explicitly, and microphone and media
        // playback must also be declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8; creating the same channel ID again on
        // later starts does not add a second one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VoceGo - comunicazione vocale",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "brasario_voice_channel"
        const val NOTIFICATION_ID = 1001
        const val EXTRA_SESSION_ID = "vocego_session_id"
        const val EXTRA_DISPLAY_NAME = "vocego_display_name"
        const val ACTION_SOLO_TIMEOUT = "it.vocego.app.SOLO_TIMEOUT"

        /**
         * 30 seconds between loop steps; the solo limit is 300000 ms, five minutes.
         */
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        private const val SOLO_TIMEOUT_MS = 5 * 60 * 1000L
    }
}
