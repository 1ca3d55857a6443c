// Stand-in for react-native-compressor's VideoCompressionProfile (the npm package's Android sources
// need React Native; see README): the target size, bitrate and frame rate of a compression.
package com.reactnativecompressor.Video

data class VideoCompressionProfile(val width: Int, val height: Int, val bitrate: Int, val frameRate: Int)
