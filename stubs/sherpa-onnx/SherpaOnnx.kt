/*
 * PLAIN STAND-IN for the sherpa-onnx classes that OfflineAsr uses (com.k2fsa.sherpa.onnx), which
 * are no served package: only the members OfflineAsr calls. IT RECOGNISES NOTHING. A recognizer
 * checks that the model files it is given exist and takes the audio; every result's text is empty,
 * so OfflineAsr reports that no speech was recognised.
 */
package com.k2fsa.sherpa.onnx

import java.io.File

data class FeatureConfig(var sampleRate: Int = 16_000, var featureDim: Int = 80)

data class OfflineWhisperModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "",
    var task: String = "transcribe",
    var tailPaddings: Int = 1000,
)

data class OfflineModelConfig(
    var tokens: String = "",
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var modelType: String = "",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    private var samples = FloatArray(0)

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    fun release() = Unit
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    init {
        val model = config.modelConfig
        listOf(model.tokens, model.whisper.encoder, model.whisper.decoder).forEach { require(File(it).isFile) { "Missing model file $it" } }
    }

    fun createStream() = OfflineStream()

    /**
     * Does nothing here; sherpa-onnx runs the model on the stream's audio for getResult.
     */
    fun decode(stream: OfflineStream) = Unit

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult("")

    fun release() = Unit
}
