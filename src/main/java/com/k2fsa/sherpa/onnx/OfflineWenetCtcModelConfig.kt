/*
 * Data holder for one mutable model string, empty by default.
 */
package com.k2fsa.sherpa.onnx

data class OfflineWenetCtcModelConfig(
    var model: String = "",
)
