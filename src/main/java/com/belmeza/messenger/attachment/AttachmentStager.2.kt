package com.belmeza.messenger.attachment

// Smallest power-of-two sample size keeping the decoded pixel count within maxPixels.
fun boundedSampleSize(width: Int, height: Int, maxPixels: Long): Int? {
    if (width <= 0 || height <= 0 || maxPixels <= 0) return null
    var sample = 1
    while ((width / sample).toLong() * (height / sample) > maxPixels) {
        // Stops before sample reaches 2^31; since both dimensions are at least 1, it returns null
        // only when maxPixels cannot be met.
        if (sample > 1 shl 29) return null
        sample *= 2
    }
    return sample
}
