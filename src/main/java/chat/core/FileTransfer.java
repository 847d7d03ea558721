/*
 * Relays one file between two sockets. The constructor keeps the receiving side's socket and
 * output stream, and doSync then supplies the sending side's socket and streams and copies bytes
 * until the input ends. The finally block in sync closes both sockets and nulls the stream and
 * socket fields, so a further relay needs new streams and sockets. The STATUS_ constants are the
 * transfer states Conversation tracks per transfer id.
 */
package chat.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FileTransfer {
    
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_SENDING = 2;
    public static final int STATUS_CANCEL = 3;
    public static final int STATUS_DONE = 4;
    
    private Long id;
    private Long conversationId;
    private Socket inSocket;
    private Socket outSocket;
    private InputStream input;
    private OutputStream output;
    private BufferedInputStream inBuffer;
    private User user;
    private String fileName;
    private int fileSize;
    
    /**
     * inSocket and the input streams stay null until doSync; doSync also replaces fileName.
     */
    public FileTransfer(TransferInformation information, User user, Socket connection, OutputStream output){
        this.id = information.getTransferId();
        this.user = user;
        this.fileName = information.getFileName();
        this.conversationId = information.getConversationId();
        this.outSocket = connection;
        this.output = output;
    }
    
    private void prepareSync(Socket connection, InputStream input, BufferedInputStream bis, String fileName, int fileSize){
        this.inSocket = connection;
        this.input = input;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.inBuffer = bis;
    }
    
    /**
     * Copies in 1024-byte chunks and returns the total number of bytes copied. About once a second
     * it prints the bytes of the last window as KB/s. Example: 512000 bytes gives "500 KB/s". The
     * check only runs after a read returns, so a blocked read delays it.
     */
    private int sync() throws IOException{
        int total = 0;
        try {
            byte[] mybytearray = new byte[1024];
            int readed = -1;
            long lastSecond = System.currentTimeMillis();
            int parcialTotal = 0;
            do{
                readed = inBuffer.read(mybytearray, 0, mybytearray.length);
                if (readed != -1) {
                    total += readed;
                    parcialTotal += readed;
                    output.write(mybytearray, 0, readed);
                }
                if (System.currentTimeMillis() - lastSecond > 1000) {
                    System.out.println(parcialTotal / 1024 + " KB/s");
                    lastSecond = System.currentTimeMillis();
                    parcialTotal = 0;
                }
            } while ( readed != -1 );

            output.flush();
            inBuffer.close();
            input.close();
            output.close();
        } finally {
            input = null;
            output = null;
            // Each socket close sits in its own try/finally, so the second socket is still closed
            // and both fields are nulled even if the first close throws.
            try {
                inSocket.close();
            } finally {
                inSocket = null;
            }
            try {
                outSocket.close();
            } finally {
                outSocket = null;
            }
        }
        return total;
    }
    
    public int doSync(Socket connection, InputStream input, BufferedInputStream bis, String fileName) throws IOException{
        // Records fileSize as -1, which getFileSize then returns; before doSync it is 0.
        prepareSync(connection, input, bis, fileName, -1);
        return sync();
    }
    
    public void setOutput(OutputStream output){
        this.output = output;
    }
    
    public String getFileName(){
        return fileName;
    }

    public User getUser() {
        return user;
    }

    public Long getId() {
        return id;
    }

    public Long getConversationId() {
        return conversationId;
    }

    public int getFileSize() {
        return fileSize;
    }
}
