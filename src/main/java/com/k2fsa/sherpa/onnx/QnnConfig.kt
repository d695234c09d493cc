/*
 * Data holder for three mutable strings, each empty by default.
 */
package com.k2fsa.sherpa.onnx

data class QnnConfig(
    var backendLib: String = "",

    var contextBinary: String = "",

    var systemLib: String = "",
)
