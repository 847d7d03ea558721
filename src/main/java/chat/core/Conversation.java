/*
 * Holds the live state of one chat: its members, an optional parked last user, the message log
 * with per-user seen marks, file-transfer statuses and pending requests. A user joining marks the
 * existing log as seen for them, and getNewMessagesFor later hands each user only what they have
 * not seen, marking it on the way out. Every message goes through add(Message), which first calls
 * reAddLast, so a member parked in lastUser when leaving a two-person chat rejoins on the next
 * message. canSave and setAsSaved share lastParcialSave and the new-message flag to pace partial
 * saves, and toText renders the whole chat for a plain text file.
 */
package chat.core;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Conversation {
    
    public static final String FILE_EXTENSION = ".chat";
    public static final String TITLE_SEPARATION = "-";
    /**
     * 5 * 60 * 1000 = 300000 ms; canSave only allows another partial save once this much time has
     * passed and a message arrived in between.
     */
    private static final long SAVE_EVERY_MILISECONDS = 5*60*1000; // 5 minutes (1000 ms * 60 s)
    
    /**
     * SimpleDateFormat keeps internal state while formatting, which is why toText locks on this
     * shared instance.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String SEPARATOR = " - ";
    
    /**
     * A request for a conversation made by byUser, tracked by status code and the time of the last
     * status change; the queue fields are set by callers through the setters.
     */
    public static class Request {
        
        public static final int STATUS_NA = -2;
        public static final int STATUS_INVALID = -1;
        public static final int STATUS_WAITING = 0;
        public static final int STATUS_ACCEPTED = 2;
        public static final int STATUS_FINISHED = 3;
        public static final int STATUS_CANCEL = 4;
        
        public static final int STATUS_QUEUED = 5;
        
        private String title;
        private Long id;
        private Long groupId;
        private Long conversationId;
        private User byUser;
        private boolean transfer;
        private boolean forceNewConversation;
        private long time;
        private int status;
        private long statusTime;
        
        // ** Group
        private Long queuedFor;
        private boolean outOfQueue = false;
        private int waitingTime = 0;
        private long startTime;
        
        /**
         * Neither time nor startTime has a setter, so both keep the creation instant; statusTime
         * stays 0 until the first setCurrentStatus call.
         */
        public Request(String title, Long id, User byUser, Long groupId, Long conversationId, boolean transfer, boolean forceNewConversation){
            this.id = id;
            this.groupId = groupId;
            this.conversationId = conversationId;
            this.byUser = byUser;
            this.title = title;
            this.transfer = transfer;
            this.time = System.currentTimeMillis();
            this.status = STATUS_WAITING;
            this.startTime = System.currentTimeMillis();
            this.forceNewConversation = forceNewConversation;
        }

        @Override
        public boolean equals(Object obj) {
            // Two requests are equal only when their ids are equal, whatever their status or user.
            if (!(obj instanceof Request)) {
                return false;
            }
            Request request = (Request)obj;
            return id.equals(request.id);
        }
        
        /**
         * Every status change also stamps statusTime, so getStatusTime tells when the request
         * reached its current status.
         */
        public void setCurrentStatus(int i){
            this.status = i;
            this.statusTime = System.currentTimeMillis();
        }
        
        /**
         * Every markAs variant calls byUser.remove(this) before changing the status, so the
         * request is detached from its user first.
         */
        public void markAsAccepted(){
            // mark as accepted and remove from to user those request..
            byUser.remove(this);
            setCurrentStatus(STATUS_ACCEPTED);
        }

        /**
         * Mark as invalid status
         */
        public void markAsInvalid(){
            byUser.remove(this);        
            setCurrentStatus(STATUS_INVALID);
        }
        
        public void markAsFinished(){
            byUser.remove(this); 
            setCurrentStatus(STATUS_FINISHED);
        }
        
        public void markAsCancel(){
            byUser.remove(this); 
            setCurrentStatus(STATUS_CANCEL);
        }
        
        /**
         * Takes any int without checking it against the STATUS_ constants.
         */
        public void markAs(int status){
            byUser.remove(this); 
            setCurrentStatus(status);
        }

        public Long getId() {
            return id;
        }

        public User getByUser() {
            return byUser;
        }

        public long getTime() {
            return time;
        }

        public String getTitle() {
            return title;
        }

        public boolean isTransfer() {
            return transfer;
        }

        public Long getConversationId() {
            return conversationId;
        }

        public void setConversationId(Long id) {
            this.conversationId = id;
        }

        public Long getGroupId() {
            return groupId;
        }

        public void setGroupId(Long id) {
            this.groupId = id;
        }

        public int getStatus() {
            return status;
        }

        public long getStatusTime() {
            return statusTime;
        }

        /**
         * Refers to last group the request was queued
         *
         * @return group value of last queue time, null if was not queued
         */
        public Long getQueuedFor() {
            return queuedFor;
        }

        public void setQueuedFor(Long queuedFor) {
            this.queuedFor = queuedFor;
        }

        public int getWaitingTime() {
            return waitingTime;
        }

        public void setWaitingTime(int waitingTime) {
            this.waitingTime = waitingTime;
        }

        /**
         * Adds onto waitingTime instead of replacing it; setWaitingTime(0) resets it.
         */
        public void addWaitingTime(int t) {
            waitingTime += t;
        }

        public long getStartTime() {
            return startTime;
        }

        public boolean isOutOfQueue() {
            return outOfQueue;
        }

        public void setOutOfQueue(boolean outOfQueue) {
            this.outOfQueue = outOfQueue;
        }

        public boolean isForceConversation() {
            return forceNewConversation;
        }

        public void setForceConversation(boolean forceConversation) {
            this.forceNewConversation = forceConversation;
        }
    }
    
    /**
     * Active members keyed by user id; a member parked in lastUser is not in this map.
     */
    private HashMap<Long, User> users = new HashMap<Long, User>(2);
    private HashMap<Long, FileTransfer> fileTransfers = new HashMap<Long, FileTransfer>();
    /**
     * Status per transfer id, driven by the file-transfer messages in add(Message) and read by
     * canTransfer; it is kept separately from fileTransfers, so removing a transfer object leaves
     * its status here.
     */
    private HashMap<Long, Integer> fileTransferStatus = new HashMap<Long, Integer>();
    private Collection<Message> messages = new ArrayList<Message>();
    private Collection<Request> requests = new ArrayList <Request>();
    /**
     * Every user ever added; remove leaves it alone, so getMembersHistoryAsString also lists users
     * who already left.
     */
    private Set<User> usersHistory = new HashSet<User>(2);

    /**
     * A user counted as a member by has, getMembersCount and getMembers without being in users;
     * reAddLast moves them into users.
     */
    private User lastUser = null;
    private String title;
    private Long id;
    private long timeCreated;
    private long timeLastMessage;

    private String fileLocation;
    private double fileSize;
    /**
     * -1 means no partial save yet, which makes canSave return true at once.
     */
    private long lastParcialSave = -1;
    private boolean newMessageSinceLastParcialSave = false;
    private String saveLocation;
    
    private boolean inactivityWarned = false;
    private boolean fromGroup = false;

    /**
     * Stays 0 unless setRequestStartTime is called, in which case toText prints the epoch instant
     * as the request time.
     */
    private long requestStartTime = 0;
    
    /**
     * fromUser joins with a join event. In messenger style toUser is only parked in lastUser, so
     * they join silently through reAddLast when the first message is posted.
     */
    public Conversation(String title, Long id, User fromUser, User toUser){
        this.title = title;
        this.id = id;
        add(fromUser, false, true);
        if (ServerEngine.getInstance().getOptions().startConversationMessgerStyle) {
            lastUser = toUser;
        } else {
            add(toUser, false, true);
        }
        this.timeCreated = System.currentTimeMillis();
    }
    
    /**
     * Created just for reference
     * 
     * @param title Title of the conversation
     * @param timeCreated Time when conversation was created.
     */
    public Conversation(String title, long timeCreated){
        this.title = title;
        this.timeCreated = timeCreated;
    }
    
    /**
     * A transfer clears lastUser before the join event is posted, so the add(Message) call, which
     * runs reAddLast, does not pull the parked user back in. Only non-transfer joins mark the
     * existing log as seen, so a transferred user receives the earlier history through
     * getNewMessagesFor.
     */
    private void add(User aUser, boolean transfer, boolean addEventMessage) {
        if (transfer) {
            lastUser = null;
        }
        if (addEventMessage) {
            // event message: user joined
            add(new Message(aUser, Message.TYPE_NEW_USER));
        }
        if (!transfer) {
            // Loops over a copy of the message list rather than the list itself.
            Collection<Message> temporal = new ArrayList<Message>(messages.size());
            temporal.addAll(messages);
            // look for new messages
            for (Message message : temporal) {
                if (!message.wasSeenBy(aUser.getId())) {
                    message.markAsSeenBy(aUser.getId());
                }
            }
        }
        this.users.put(aUser.getId(), aUser);
        this.usersHistory.add(aUser);
        aUser.add( this );
    }
    
    void remove(User aUser){
        remove(aUser, false);
    }
    
    /**
     * users.size() is read before the removal. With one member, lastUser is cleared. With more
     * than two, a leave event is posted. With two, a registered user leaving without force is kept
     * as lastUser, so the member count stays at 1 + 1 = 2 and the user rejoins on the next
     * message. force also clears lastUser when it is this user. The user's seen-marks are cleared.
     */
    void remove(User aUser, boolean force){
        if (users.size() == 1) {
            lastUser = null;
        }
        // The leave event is only posted while more than two users are present; in a two-person
        // chat leaving is silent.
        if (users.size() > 2) {
            // event message: user left
            add(new Message(aUser, Message.TYPE_EXIT_USER));
        }
        if (users.size() == 2 && aUser.isRegister() && !force) {
            lastUser = users.get(aUser.getId());
        }
        if (force && lastUser!= null && lastUser.equals(aUser)) {
            lastUser = null;
        }
        // In the two-person case the user was just copied into lastUser, so they leave the map but
        // still count as a member.
        users.remove(aUser.getId());
        
        aUser.remove(this);
        
        // Clearing the marks makes every stored message unseen for this id until the user joins
        // again through add, which marks the log as seen once more.
        Collection<Message> temporal = new ArrayList<Message>(messages.size());
        temporal.addAll(messages);
        
        for (Message message : temporal) {
            if (message.wasSeenBy(aUser.getId())) {
                message.removeAsSeenBy(aUser.getId());
            }
        }
        
        // -- Remove requests made by this user
        Collection<Request> requests = new ArrayList<Request>(this.requests.size());
        requests.addAll(this.requests);
        for (Request request : requests) {
            if (request.getByUser().equals(aUser)) {
                remove(request, true);
            }
        }
    }
    
    void add(User aUser, boolean transfer){
        add(aUser, transfer, true);
    }

    boolean has(User aUser){
        // Counts the parked lastUser as present too.
        return users.containsKey(aUser.getId()) || isLast(aUser);
    }
    
    boolean isLast(User aUser){
        return lastUser != null && lastUser.equals(aUser);
    }
    
    /**
     * lastUser is cleared before the add so the user is not counted twice by getMembersCount. No
     * join event is posted, and the whole current log is marked seen for them.
     */
    void reAddLast(){
        if (lastUser != null) {
            User toAdd = lastUser;
            lastUser = null;
            add(toAdd, false, false);
        }
    }

    boolean hasParticipants() {
        return !users.isEmpty();
    }
    
    /**
     * Returns false only when a cancel or error message arrives for a transfer already at
     * FileTransfer.STATUS_CANCEL or STATUS_DONE, so a repeated end message is dropped and not
     * stored. A complete message sets STATUS_DONE whatever the current status.
     */
    boolean add(Message message){
        // A non-null extraId marks a file-transfer message, and its type moves that transfer's
        // status.
        if (message.extraId != null) {
            Integer currentStatus = fileTransferStatus.get(message.extraId);
            // file transfer message types
            switch (message.getType()) {
                case Message.TYPE_NEW_FILE_TRANFER:
                    fileTransferStatus.put(message.extraId, FileTransfer.STATUS_WAITING);
                    break;
                case Message.TYPE_ACCEPT_FILE_TRANFER:
                case Message.TYPE_SENDING_FILE_TRANFER:
                    fileTransferStatus.put(message.extraId, FileTransfer.STATUS_SENDING);
                    break;
                case Message.TYPE_CANCEL_FILE_TRANFER:
                case Message.TYPE_ERROR_FILE_TRANFER:
                    if (currentStatus != null && currentStatus.intValue() == FileTransfer.STATUS_CANCEL) {
                        return false;
                    }
                    if (currentStatus != null && currentStatus.intValue() == FileTransfer.STATUS_DONE) {
                        return false;
                    }
                    fileTransferStatus.put(message.extraId, FileTransfer.STATUS_CANCEL);
                    break;
                case Message.TYPE_COMPLET_FILE_TRANFER:
                    fileTransferStatus.put(message.extraId, FileTransfer.STATUS_DONE);
                    break;
                default:
                    break;
            }
        }
        // Runs before the message is stored, so a parked user rejoins with the older log marked
        // seen while this new message stays unseen and reaches them through getNewMessagesFor.
        reAddLast();
        // Replaces the sender with the member instance equal to it, so the stored message points
        // at this conversation's own User object.
        User alias = getMemember(message.getFromUser());
        if (alias != null) {
            message.setFromUser(alias);
        }
        messages.add(message);
        // Inactivity warnings do not count as activity, and Math.max keeps timeLastMessage from
        // moving back when a message carries an older time.
        if (Message.TYPE_WARN_INACTIVITY != message.getType()) {
            this.timeLastMessage = Math.max(timeLastMessage, message.getTime());
        }
        newMessageSinceLastParcialSave = true;
        return true;
    }
    
    /**
     * An unknown id or a null status gives false; only WAITING or SENDING allows more transfer
     * traffic, so a cancelled or finished transfer cannot restart.
     */
    boolean canTransfer(Long transferId) {
        if (!fileTransferStatus.containsKey(transferId)) {
            return false;
        }
        if (fileTransferStatus.get(transferId) == null) {
            return false;
        }
        int status = fileTransferStatus.get(transferId).intValue();

        return status == FileTransfer.STATUS_WAITING || status == FileTransfer.STATUS_SENDING;
    }
    
    /**
     * The new file transfer message sets the transfer status to STATUS_WAITING, which is what
     * makes canTransfer return true for this id.
     */
    void add(FileTransfer fileTransfer){
        // *** Add a new transfer to this conversations..
        fileTransfers.put(fileTransfer.getId(), fileTransfer);
        add(new Message(fileTransfer.getUser(), fileTransfer.getFileName(), Message.TYPE_NEW_FILE_TRANFER, fileTransfer.getId() ));
    }
    
    public FileTransfer getTransfer(Long transferId) {
        if (fileTransfers == null) {
            return null;
        }
        return fileTransfers.get(transferId);
    }

    /**
     * Only the FileTransfer object is dropped; its status entry and messages stay.
     */
    public void remove(User user, FileTransfer fileTransfer) {
        if (fileTransfer == null) {
            return;
        }
        if (fileTransfers == null) {
            return;
        }
        fileTransfers.remove(fileTransfer.getId());
    }
    
    /**
     * Leaves requests, file transfers, statuses and lastUser as they are.
     */
    void destroy() {
        users.clear();
        usersHistory.clear();
        messages.clear();
    }
    
    // -- Request

    void addRequest(Request request) {
        requests.add(request);
    }
    
    /**
     * invalid picks markAsInvalid, otherwise markAsAccepted; both also detach the request from its
     * user.
     */
    void remove(Request request, boolean invalid){
        requests.remove(request);
        if (invalid) {
            request.markAsInvalid();
        } else {
            request.markAsAccepted();
        }
    }
    
    /**
     * Returns a read-only copy of the pending requests; the list itself is not changed.
     */
    public Collection<Request> removeRequests(){
        synchronized(requests){
            Collection<Request> result = new ArrayList<Request>(requests.size());
            result.addAll(requests);
            return Collections.unmodifiableCollection(result);
        }
    }

    @Override
    public String toString() {
        if (title == null || title.length() == 0) {
            return super.toString();
        }
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Conversation)) {
            return false;
        }
        return id.equals(((Conversation)obj).id);
    }
    
    //--------------------------------
    
    public Collection<Message> getNewMessagesFor(Long id) {
        Collection<Message> result = new ArrayList<Message>();
        Collection<Message> temporal = new ArrayList<Message>(messages.size());
        temporal.addAll(messages);
        // look for new messages
        for (Message message : temporal) {
            if (!message.wasSeenBy(id)) {
                // marked as seen and add
                message.markAsSeenBy(id);
                result.add(message);
            }
        }
        return result;
    }
    
    public int getMembersCount() {
        // Example: in a two-person chat, after one registered user leaves without force, users
        // holds 1 and lastUser adds 1, so the count stays 2.
        return users.size() + (lastUser == null ? 0 : 1);
    }
    
    public Collection<User> getMembers(){
        Collection<User> result = new ArrayList<User>(getMembersCount());
        result.addAll(users.values());
        if (lastUser != null) {
            result.add(lastUser);
        }
        return Collections.unmodifiableCollection(result);
    }
    
    /**
     * Searches getMembers, so the parked lastUser can also be matched; returns the stored instance
     * equal to user, or null.
     */
    public User getMemember(User user) {
        for (User aUser : getMembers()) {
            if (aUser.equals(user)) {
                return aUser;
            }
        }
        return null;
    }
    
    public Collection<Message> getMessages(){
        Collection<Message> result = new ArrayList<Message>(messages.size());
        result.addAll(messages);
        return Collections.unmodifiableCollection(result);
    }
    
    // ** DATA SAVES/LOADS AND I/O
    
    /**
     * Return a representation of the conversation. Format is as follow:  
     * 
     * <Title>"-"....<length of title>
     * <Request time> - <<-- Request created -->>
     * <Message>
     * ...
     * <Message>
     * 
     * @return String with the conversation to store in a plain text file
     */
    public String toText(){
        // The title is underlined with one dash per character. Example: "Help" becomes "Help----",
        // and a missing title becomes "{ n/a }" followed by 7 dashes.
        StringBuilder buffer = new StringBuilder();
        String title;
        if (this.title == null || this.title.length() == 0) {
            title = "{ n/a }";
        } else {
            title = this.title;
        }
        buffer.append(title);
        for (int i = 0; i < title.length(); i++) {
            buffer.append(TITLE_SEPARATION);
        }        
        String newLine = System.getProperty("line.separator");
        buffer.append(newLine);
        
        // ** Include request time
        synchronized (DATE_FORMATTER) {
            buffer.append(DATE_FORMATTER.format(new Date(requestStartTime)));
        }
        buffer.append(SEPARATOR);
        buffer.append("<<-- Request created -->>");
        buffer.append(newLine);
        
        if (messages != null) {
            for (Message msg : messages) {
                buffer.append(msg.toText());
                buffer.append(newLine);
            }
        }
        return buffer.toString();
    }
    
    public String getTimeCreatedAsString() {
        // Builds a new formatter on each call, so no locking is needed; gives the creation day as
        // yyyyMMdd.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(timeCreated));
    }
    
    public void calculateFileSize() {
        fileSize = 0;
        if (this.fileLocation == null) {
            return;
        }
        // The path is the saveChatsAt option joined to fileLocation by plain concatenation, with
        // no separator added.
        File theFile = new File(ServerEngine.getInstance().getOptions().saveChatsAt + fileLocation);
        // The division is done in long, so the size in KB is truncated before it becomes a double.
        // Example: 1500 bytes gives 1.0. File.length reports 0 for a missing file.
        fileSize = theFile.length() / 1024;
    }
    
    /**
     * Example: last saved 6 minutes ago with a new message since gives true; 4 minutes ago, or no
     * new message, gives false.
     */
    boolean canSave() {
        if (lastParcialSave == -1) {
            return true;
        }
        if (newMessageSinceLastParcialSave && (System.currentTimeMillis() - lastParcialSave > SAVE_EVERY_MILISECONDS)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Only TYPE_NA messages are written, one per line; event and transfer messages are skipped.
     */
    String getMessagesAsString() {
        StringBuilder buffer = new StringBuilder();
        if (messages != null) {
            String newLine = System.getProperty("line.separator");
            for (Message msg : messages) {
                // only plain text messages
                if (msg.getType() != Message.TYPE_NA) {
                    continue;
                }
                buffer.append(msg.getMessage());
                buffer.append(newLine);
            }
        }
        return buffer.toString(); 
    }
    
    String getMembersHistoryAsString() {
        StringBuilder buffer = new StringBuilder();
        if (usersHistory != null) {
            String newLine = System.getProperty("line.separator");
            for (User user : usersHistory) {
                buffer.append(user.getName());
                buffer.append(newLine);
            }
        }
        return buffer.toString(); 
    }
    
    /**
     * Call this after a partial save so canSave waits for both a new message and the next 5-minute
     * gap.
     */
    void setAsSaved() {
        newMessageSinceLastParcialSave = false;
        lastParcialSave = System.currentTimeMillis();
    }
    
    
    //--------------------------------
    
    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the timeCreated
     */
    public long getTimeCreated() {
        return timeCreated;
    }

    /**
     * @return the timeCreated of the last message received
     */
    public long getTimeLastMessage() {
        return timeLastMessage;
    }    
    
    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * @return the fileLocation
     */
    public String getFileLocation() {
        return fileLocation;
    }

    /**
     * @param fileLocation the fileLocation to set
     */
    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    /**
     * @return the fileSize
     */
    public double getFileSize() {
        return fileSize;
    }

    /**
     * @return the saveLocation
     */
    public String getSaveLocation() {
        return saveLocation;
    }

    /**
     * @param saveLocation the saveLocation to set
     */
    public void setSaveLocation(String saveLocation) {
        this.saveLocation = saveLocation;
    }

    /**
     * @return the inactivityWarned
     */
    public boolean isInactivityWarned() {
        return inactivityWarned;
    }

    /**
     * @param inactivityWarned the inactivityWarned to set
     */
    public void setInactivityWarned(boolean inactivityWarned) {
        this.inactivityWarned = inactivityWarned;
    }

    /**
     * @return the fromGroup
     */
    public boolean isFromGroup() {
        return fromGroup;
    }

    /**
     * @param fromGroup the fromGroup to set
     */
    public void setFromGroup(boolean fromGroup) {
        this.fromGroup = fromGroup;
    }

    /**
     * Sets the time that toText prints on the request line.
     */
    public void setRequestStartTime(long time) {
        this.requestStartTime = time;
    }
}
