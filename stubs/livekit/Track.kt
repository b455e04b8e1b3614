// Stand-in of LiveKit's track types that the app names (see LiveKit.kt in this folder).
package io.livekit.android.room.track

enum class DataPublishReliability { RELIABLE, LOSSY }
