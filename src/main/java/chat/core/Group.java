/*
 * Keeps a group's members, a queue of conversation requests in arrival order, and a rolling
 * average of request times. Members and requests are guarded by locking on their own collections;
 * remove holds the users lock and then the requests lock, dropping a leaving user's pending
 * requests without marking them. removeRequest takes a request out and marks it accepted or
 * invalid, but puts it back when a user tries to accept their own request.
 */
package chat.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class Group {
    
    private Long id;
    private String name;
    private boolean removed;
    private HashMap<Long, User> users = new HashMap<Long, User>();
    /**
     * Insertion order is kept, so getPendingRequests lists requests from oldest to newest.
     */
    private LinkedHashMap<Long, Conversation.Request> pendingConversatios = new LinkedHashMap<Long, Conversation.Request>();// conversations may fill in queue
    /**
     * Only the latest 10 recorded times feed the average.
     */
    private static final int MAX_QUEUED_AVERAGE_TIMES = 10;
    private LinkedList<Integer> averageTimeQueue = new LinkedList<Integer>();
    /**
     * null until addAverageRequestTime is first called, which is what getAverageRequestTime
     * reports until then.
     */
    private Integer averageTime = null;
    
    public Group(String name) {
        this.name = name;
    }

    public Group(Long id, String name) {
        this.id = id;
        this.name = name;
    }
    
    /**
     * Works on a copy and returns ids, so the caller can delete entries without changing the map
     * it is iterating.
     */
    private Collection<Long> getRequestByUser(Long usrId) {
        HashMap<Long, Conversation.Request> temporal = new HashMap<Long, Conversation.Request>(pendingConversatios.size());
        temporal.putAll(pendingConversatios);
        Collection<Long> result = new ArrayList<Long>();
        for (Long id : temporal.keySet()) {
            if (temporal.get(id).getByUser().getId().equals(usrId)) {
                result.add(id);
            }
        }
        return result;
    }
    
    //---------------------------------
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Group)) {
            return false;
        }
        return id.equals(((Group)obj).id);
    }
    
    public Collection<User> getUsers(){
       Collection<User> result = new ArrayList<User>(users.size());
       synchronized(users){
           result.addAll(users.values());
       }
       return Collections.unmodifiableCollection(result);
    }
    
    public void addUser(User user){
        synchronized(users){
            // Adding a user whose id is already present does nothing, and user.add(this) is
            // skipped.
            if (!users.containsKey(user.getId())) {
                users.put(user.getId(), user);
                user.add(this);
            }
        }
    }
    
    public void remove(User user){
        synchronized(users){
            if (users.containsKey(user.getId())) {
                users.remove(user.getId());
                user.removeGroup(this);
                // Remove all requests made, from this user, to this group.
                synchronized(pendingConversatios) {
                    // These requests are only dropped from the map, not marked as invalid as
                    // removeRequest would mark them.
                    for (Long id : getRequestByUser(user.getId())) {
                        pendingConversatios.remove(id);
                    }
                }
            }
        }
    }
    
    public boolean hasUsers() {
        return !users.isEmpty();
    }
    
    public int getAmountUsers() {
        return users.size();
    }
    
    // ** Conversation control section
    
    public void addConversationRequest(Conversation.Request request){
        synchronized(pendingConversatios){
                pendingConversatios.put(request.getId(), request);
        }
    }

    /**
     * @return Request if request was valid, null if not.
     */
    public Conversation.Request removeRequest(Long id, Long userId, boolean accepted) {
        Conversation.Request request;
        synchronized(pendingConversatios) {
            request = pendingConversatios.remove(id);
            // don't allow user to accept his own requests
            if (request != null && userId != null && request.getByUser().getId().equals(userId) && accepted) {
                pendingConversatios.put(request.getId(), request);
                request = null;
            }
            if (request != null) {
                if (accepted) {
                    request.markAsAccepted();
                } else {
                    request.markAsInvalid();
                }
            }
        }
        return request;
    }
    
    /**
     * Drops the request without changing its status.
     */
    public void removeRequestForTimeout(Long id) {
        synchronized(pendingConversatios) {
            pendingConversatios.remove(id);
        }
    }
    
    public Collection<Conversation.Request> getPendingRequests(){
        // The size is read outside the lock and is used only as the starting capacity.
        Collection<Conversation.Request> result = new ArrayList<Conversation.Request>(pendingConversatios.size());
        synchronized(pendingConversatios) {
            result.addAll(pendingConversatios.values());
        }
        return Collections.unmodifiableCollection(result);
    }
    
    /**
     * A null user is never a member; membership is checked by id.
     */
    public boolean isMemember(User user){
        if (user == null) {
            return false;
        }
        return users.containsKey(user.getId());
    }
    
    /**
     * Milliseconds are truncated to whole seconds, the newest value goes first, and once 10 are
     * held the oldest is dropped. The average is then recomputed with integer division. Example:
     * 90500 ms gives 90, and [90, 60, 45] averages to 195 / 3 = 65.
     */
    public void addAverageRequestTime( long time_milis ) {
        int secs = (int) ( time_milis / 1000 );
        synchronized (averageTimeQueue) {
            if (averageTimeQueue.size() >= MAX_QUEUED_AVERAGE_TIMES) {
                averageTimeQueue.removeLast();
            }
            averageTimeQueue.addFirst(secs);
            averageTime = 0;
            for (int s : averageTimeQueue) {
                averageTime += s;
            }
            averageTime = averageTime/averageTimeQueue.size();
            
        }
    }
    
    /**
     * 
     * @return Latest average request time in seconds, null if none was recorded
     */
    public Integer getAverageRequestTime(){
        Integer secs = null;
        synchronized (averageTimeQueue) {
            if (averageTime != null) {
                secs = averageTime;
            }
        }
        return secs;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
