/*
 * Tests file transfers relayed over plain sockets. Each connection opens with a 1024-byte text
 * header naming the type, user, conversation, transfer id and "name.size", and the sender's bytes
 * follow it directly. offer() starts the engine on a free port, makes ann and bob's conversation
 * and registers a NewTransfer. It returns the ids in the order ann, bob, conversation, transfer.
 * headerParsing feeds headers straight to TransferInformation.
 */
package chat.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chat.commands.conversation.NewMessage;
import chat.commands.transfer.CancelTransfer;
import chat.commands.transfer.NewTransfer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class TransferTest extends EngineTest {

    private int port;

    private static byte[] header(int type, Long userId, Long conversationId, Long transferId, String message) {
        // Fields are joined with newlines and UTF-8 encoded, and Arrays.copyOf pads with zero
        // bytes to exactly 1024. For example, "1002\n2\n3\n4\nnotes.txt.5000" is 25 bytes followed
        // by 999 zeros.
        byte[] text = (type + "\n" + userId + "\n" + conversationId + "\n" + transferId + "\n" + message)
                .getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(text, 1024);
    }

    private Socket connect(byte[] header) throws Exception {
        Socket socket = new Socket("localhost", port);
        // A 10-second read timeout keeps a stalled relay from hanging the test.
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(header);
        socket.getOutputStream().flush();
        return socket;
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at end of stream.
        for (int read; (read = input.read(buffer)) != -1;) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private Long[] offer() throws Exception {
        // port is stored so connect() and the sender reach the same engine.
        port = freePort();
        start(-1, port);
        Long ann = user("ann");
        Long bob = user("bob");
        NewTransfer transfer = new NewTransfer();
        transfer.userId = ann;
        transfer.conversationId = conversation("files", ann, bob);
        transfer.fileName = "notes.txt";
        return new Long[] { ann, bob, transfer.conversationId, exec(transfer).transferId };
    }

    @Test
    public void fileIsRelayedToTheReceiver() throws Exception {
        Long[] ids = offer();
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        try (Socket receiver = connect(header(1002, ids[1], ids[2], ids[3], "notes.txt.5000"))) {
            // The receiver connects first. The sender waits until type 1002 shows up for ann in
            // the conversation.
            waitFor(() -> types(ids[2], ids[0]).contains(1002));
            try (Socket sender = new Socket("localhost", port)) {
                // One write carries the 1024-byte header followed by the 5000 data bytes.
                // shutdownOutput then ends the sender's stream.
                byte[] all = Arrays.copyOf(header(1005, ids[0], ids[2], ids[3], "notes.txt.5000"), 1024 + data.length);
                System.arraycopy(data, 0, all, 1024, data.length);
                sender.getOutputStream().write(all);
                sender.shutdownOutput();
                // The receiver gets exactly the data bytes, without the header.
                assertArrayEquals(data, readAll(receiver.getInputStream()));
            }
        }
        List<Integer> seen = new ArrayList<>();
        // seen collects what each call returns until 1004 appears. bob's full sequence is then
        // 1001, 1002, 1005, 1004.
        waitFor(() -> seen.addAll(types(ids[2], ids[1])) && seen.contains(1004));
        assertEquals(Arrays.asList(1001, 1002, 1005, 1004), seen);
    }

    @Test
    public void cancelledTransferRefusesConnections() throws Exception {
        Long[] ids = offer();
        CancelTransfer cancel = new CancelTransfer();
        cancel.userId = ids[0];
        cancel.conversationId = ids[2];
        cancel.transferId = ids[3];
        cancel.fileName = "notes.txt";
        exec(cancel);
        // Cancelling twice still leaves bob with only 1001 and 1003, so the repeated cancel adds
        // no second 1003.
        exec(cancel);
        try (Socket receiver = connect(header(1002, ids[1], ids[2], ids[3], "notes.txt.5000"))) {
            // A receiver connecting for a cancelled transfer gets no data: its first read returns
            // -1.
            assertEquals(-1, receiver.getInputStream().read());
        }
        assertEquals(Arrays.asList(1001, 1003), types(ids[2], ids[1]));
    }

    @Test
    public void headerParsing() {
        TransferInformation send = new TransferInformation(new NewMessage(header(1005, 1L, 2L, 3L, "notes.txt.512")));
        assertTrue(send.isSend());
        assertEquals(Long.valueOf(1), send.getUserId());
        // The key is the conversation id as a string.
        assertEquals("2", send.getKey());
        assertEquals(Long.valueOf(3), send.getTransferId());
        // The trailing ".512" is split off as the size, leaving "notes.txt" as the name.
        assertEquals("notes.txt", send.getFileName());
        assertEquals(512, send.getFileSize());

        TransferInformation receive = new TransferInformation(new NewMessage(header(1002, 1L, 2L, 3L, "notes.")));
        assertFalse(receive.isSend());
        assertTrue(receive.isReceive());
        // A trailing dot with no digits gives the name "notes" and size -1.
        assertEquals("notes", receive.getFileName());
        assertEquals(-1, receive.getFileSize());

        TransferInformation noSize = new TransferInformation(new NewMessage(header(1002, 1L, 2L, 3L, "notes")));
        // With no dot at all, the whole text is the name and the size is also -1.
        assertEquals("notes", noSize.getFileName());
        assertEquals(-1, noSize.getFileSize());
    }
}
