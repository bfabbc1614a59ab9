package norvivex.modules.multimedia.encryption;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * Decrypts encrypted voice packets (packet type 2).
 */
public interface EncryptionProvider {
    /**
     * Returns a stream over the plain packet, positioned at its header byte, or null when the
     * packet cannot be decrypted. live is true for packets from the live link and false for
     * stored recordings.
     */
    PacketDataStream decrypt(PacketDataStream packet, boolean live);
}
