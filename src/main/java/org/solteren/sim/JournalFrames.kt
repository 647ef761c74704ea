package org.solteren.sim

import java.nio.ByteBuffer
import java.security.MessageDigest

object JournalFrames {

    // Frame layout: 4-byte length, 32-byte SHA-256 of the payload, payload.
    fun frame(bytes: ByteArray): ByteArray {
        // Keeps payload size in the reader's accepted range (1..65536), so every frame written here
        // can be read back.
        require(bytes.size in 1..65_536)

        val checksum = MessageDigest.getInstance("SHA-256").digest(bytes)

        // 36 bytes of header: 4 for the length, 32 for the digest.
        return ByteBuffer.allocate(36 + bytes.size)
            .putInt(bytes.size)
            .put(checksum)
            .put(bytes)
            .array()
    }

    fun read(bytes: ByteArray): List<ByteArray> {
        val buffer = ByteBuffer.wrap(bytes)
        val output = mutableListOf<ByteArray>()

        while (buffer.remaining() >= 4) {
            val length = buffer.int

            // A length outside range means the stream is not frame-aligned, so reading stops with
            // an error.
            require(length in 1..65_536) {
                "Invalid journal frame length"
            }

            // A truncated trailing frame is ignored.
            if (buffer.remaining() < 32 + length) break

            val checksum = ByteArray(32)
            buffer.get(checksum)

            val payload = ByteArray(length)
            buffer.get(payload)

            val actual = MessageDigest.getInstance("SHA-256").digest(payload)

            // A checksum mismatch on a complete frame is fatal, unlike a truncated tail.
            require(checksum.contentEquals(actual)) {
                "Terminal journal checksum mismatch"
            }

            output += payload
        }

        return output
    }
}
