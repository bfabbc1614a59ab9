// Stand-in for the dispatcher server (stubs/): not part of the console. Chat messages that field
// users (users of the data file) write to a console user or into a channel.
package norvivex.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import de.vontis.vontis.NorvivexProto;

/**
 * Console command {@code chat-from <user> <@user|channel id> <text...>}: the user writes the text
 * to that user or into that channel; a text {@code file:<path>} is a file transfer of that file (stored in
 * the file store when the path names a local file).
 * The chat relay keeps the message and sends it on like one between consoles, so a console may delete it.
 */
final class FieldChat implements Agent {
    private final StubServer server;

    FieldChat(StubServer server) {
        this.server = server;
        server.registerCommand("chat-from", this::chat);
    }

    private String chat(String[] words) {
        StubData.User from = words.length > 3 ? server.data.userByName(words[1]) : null;
        if (from == null) {
            return "usage: chat-from <user> <@user|channel id> <text...>";
        }
        String text = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
        NorvivexProto.TAMessage.Builder message = NorvivexProto.TAMessage.newBuilder();
        if (text.startsWith("file:")) {
            Path path = Path.of(text.substring(5));
            NorvivexProto.FileInfo.Builder file = NorvivexProto.FileInfo.newBuilder().setFileName(path.getFileName().toString());
            if (Files.isRegularFile(path)) {
                try {
                    file.setFileId(server.files.put(Files.readAllBytes(path)));
                } catch (IOException e) {
                    return "cannot read " + path + ": " + e.getMessage();
                }
            }
            message.setEventType(NorvivexProto.TAMessage.Type.FileTransfer).setFile(file);
        } else {
            message.setEventType(NorvivexProto.TAMessage.Type.Text).setText(text);
        }
        if (words[2].startsWith("@")) {
            StubData.User to = server.data.userByName(words[2].substring(1));
            if (to == null) {
                return "no user " + words[2].substring(1);
            }
            message.setUserId(to.id);
        } else {
            message.setChannelId(Integer.parseInt(words[2]));
        }
        server.chat.receive(from, message.build());
        return "sent";
    }
}
