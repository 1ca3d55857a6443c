// Stand-in for react-native-compressor's progress listener (see README).
package com.reactnativecompressor.Video.VideoCompressor

interface CompressionProgressListener {
    fun onProgressChanged(index: Int, percent: Float)
    fun onProgressCancelled(index: Int)
}
