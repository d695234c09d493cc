/*
 * Mutable model string plus QnnConfig settings, both defaulting to empty values.
 */
package com.k2fsa.sherpa.onnx

data class OfflineZipformerCtcModelConfig(
  var model: String = "",
  var qnnConfig: QnnConfig = QnnConfig(),
)
