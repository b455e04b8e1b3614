// Stand-in of the LiveKit Android client (io.livekit.android), for tests and the start only: the real SDK cannot create a
// Room on a desktop JVM (its WebRTC library is Android's). It keeps the names and signatures of livekit-android 2.26.0
// that the app calls, so the app, compiled against the real SDK, links to it. Rooms connected to the same URL and room
// meet in one in-process hub; the token is the one that the school API stand-in issues.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /**
     * Unlike LiveKit, this stub ignores all three arguments.
     */
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room = Room()
}

class RoomOptions

class LiveKitOverrides

class ConnectOptions
