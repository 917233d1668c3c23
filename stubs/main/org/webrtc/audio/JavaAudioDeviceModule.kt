// Stand-in: WebRTC's audio device module (served only in an AAR with a native engine); it opens no device.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder {
        /**
         * The flag is ignored here, while WebRTC's builder keeps it for the module it builds.
         */
        fun setUseHardwareAcousticEchoCanceler(b: Boolean) = this
        fun setUseHardwareNoiseSuppressor(b: Boolean) = this
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule()
    }
    companion object { fun builder(ctx: Context) = Builder() }
}
