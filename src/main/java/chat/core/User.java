/*
 * Represents a chat participant: its identity, registration time, visibility and broadcast flags,
 * an inactivity countdown, and its conversations, groups and pending requests. Conversations,
 * groups and requests are each kept in a map keyed by the item's id. Package code attaches and
 * detaches items through the add and remove methods, and other code reads read-only snapshots
 * through the get methods. Each collection is locked on itself, so work on one map never waits on
 * another. Broadcast messages queue up through add(Message) and are handed over once by
 * getNewBroadcaseMessages.
 */
package chat.core;

import chat.core.Conversation.Request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class User {
	private Long id;
	private String name;
	private String displayName;
	private String clientName;
	private String langIdent;
	private boolean registed;
	private boolean acceptsBroadcastMessage;
	private boolean isVisible;
	private long timeRegisted;
	/**
	 * Inactivity countdown: markAsActive sets it and decreaseInactive lowers it; it starts at
	 * zero.
	 */
	private long timeForInactive;
	private HashMap<Long, Conversation> conversations = new HashMap<Long, Conversation>();
	private HashMap<Long, Group> groups = new HashMap<Long, Group>();
	private HashMap<Long, Request> requests = new HashMap<Long, Request>();
	private Collection<Message> broadcastMessages = new ArrayList<Message>();
	private int statusCode;
	private String statusMessage;
	private Long auxiliarId;
	
	/**
	 * Starts unregistered with no id; the boolean flags, registration time, countdown and status
	 * code keep their zero defaults.
	 */
	public User(String name, String displayName, String clientName, String langIdent) {
		this.name = name;
		this.displayName = displayName;
		this.clientName = clientName;
		this.registed = false;
		
		this.langIdent = langIdent;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof User)) {
			return false;
		}
		// Equality is by id alone, so id must be set before users are compared; an alias or other
		// subclass with the same id counts as equal, its id being its user's.
		User aUser = (User) obj;
		return id.equals(aUser.getId());
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Replaces any conversation already stored under the same id.
	 */
	void add(Conversation conversation) {
		synchronized (conversations) {
			conversations.put(conversation.getId(), conversation);
		}
	}
	
	void remove(Conversation conversation) {
		synchronized (conversations) {
			conversations.remove(conversation.getId());
		}
	}
	
	void remove(Request request) {
		synchronized (requests) {
			requests.remove(request.getId());
		}
	}
	
	/**
	 * Subtracts the elapsed time with no floor, so repeated calls can take the countdown below
	 * zero.
	 */
	void decreaseInactive(long time) {
		timeForInactive -= time;
	}
	
	/**
	 * Resets the countdown to the given value rather than adding to it.
	 */
	void markAsActive(long time) {
		timeForInactive = time;
	}
	
	/**
	 * Keeps the first group stored under an id; a later group with the same id is ignored.
	 */
	void add(Group group) {
		synchronized (groups) {
			if (!groups.containsKey(group.getId())) {
				groups.put(group.getId(), group);
			}
		}
	}
	
	void removeGroup(Group group) {
		synchronized (groups) {
			if (groups.containsKey(group.getId())) {
				groups.remove(group.getId());
			}
		}
	}
	
	public void add(Message message) {
		synchronized (broadcastMessages) {
			broadcastMessages.add(message);
		}
	}
	
	/**
	 * As with groups, a duplicate id keeps the request already stored.
	 */
	void add(Request request) {
		synchronized (requests) {
			if (!requests.containsKey(request.getId())) {
				requests.put(request.getId(), request);
			}
		}
	}
	
	public Collection<Conversation> getConversations() {
		// The size read here only sets the list's capacity; the copy is taken under the lock, and
		// later adds or removes do not change the returned snapshot.
		Collection<Conversation> result = new ArrayList<Conversation>(conversations.size());
		synchronized (conversations) {
			result.addAll(conversations.values());
		}
		
		return Collections.unmodifiableCollection(result);
	}
	
	/**Devuelve, si tiene, la cantidad de conversaciones que tiene con grupos
	 * @return La cantidad de conversaciones que tiene con grupos, 0 si tiene ninguna
	 */
	public int getCantGroupConversations()
	{
		// Counts over the snapshot, so no lock is held while isFromGroup runs.
		Collection<Conversation> conv= getConversations();
		int cant=0;
		for (Conversation c : conv)
		{
			if (c.isFromGroup())
				cant++;
		}
		return cant;
	}
	
	public Collection<Request> getRequests() {
		Collection<Request> result = new ArrayList<Request>(requests.size());
		synchronized (requests) {
			result.addAll(requests.values());
		}
		
		return Collections.unmodifiableCollection(result);
	}
	
	public Collection<Group> getGroups() {
		Collection<Group> result = new ArrayList<Group>(groups.size());
		synchronized (groups) {
			result.addAll(groups.values());
		}
		
		return Collections.unmodifiableCollection(result);
	}
	
	public Collection<Message> getNewBroadcaseMessages() {
		Collection<Message> result;
		// Copying and clearing under one lock hands each queued message to exactly one call, and a
		// message added meanwhile waits for the next call. Unlike the other getters, this returns
		// a plain modifiable list.
		synchronized (broadcastMessages) {
			result = new ArrayList<Message>(broadcastMessages.size());
			result.addAll(broadcastMessages);
			broadcastMessages.clear();
		}

		return result;
	}
	
	/**
	 * Stores wall-clock milliseconds; setAsUnregisted leaves this value in place.
	 */
	public void setAsRegisted() {
		registed = true;
		timeRegisted = System.currentTimeMillis();
	}
	
	public void setAsUnregisted() {
		registed = false;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public boolean isRegister() {
		return registed;
	}

	public String getName() {
		return name;
	}
	
	public long getTimeRegisted() {
		return timeRegisted;
	}
	
	public long getTimeForInactive() {
		return timeForInactive;
	}

	public boolean acceptsBroadcastMessage() {
		return acceptsBroadcastMessage;
	}
	
	public void setAcceptsBroadcastMessage(boolean acceptsBroadcase) {
		this.acceptsBroadcastMessage = acceptsBroadcase;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	
	public void setIsVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getClientName() {
		return clientName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public Long getAuxiliarId() {
		return auxiliarId;
	}

	public void setAuxiliarId(Long auxiliarId) {
		this.auxiliarId = auxiliarId;
	}

	public String getLangIdent() {
		return langIdent;
	}

	public void setLangIdent(String langIdent) {
		this.langIdent = langIdent;
	}
}
