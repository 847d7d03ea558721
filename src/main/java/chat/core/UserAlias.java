/*
 * Presents an existing user under another name. The alias keeps only its own name, which toString,
 * getName and getDisplayName return. Conversations, groups, broadcast messages, registration, id,
 * inactivity and equality go to the wrapped user, so changes made through either object land on
 * the same state. Requests, client name, language and status are not forwarded and use the alias's
 * own inherited fields.
 */
package chat.core;

import java.util.Collection;

public class UserAlias extends User {
	private String name;
	private User user;

	public UserAlias(String name, User user) {
		// Client name and language are copied once here; later changes on the wrapped user do not
		// reach the alias's getters.
		super(name, name, user.getClientName(), user.getLangIdent());
		this.name = name;
		this.user = user;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return user.equals(obj);
	}

	@Override
	void add(Conversation conversation) {
		user.add(conversation);
	}

	@Override
	void remove(Conversation conversation) {
		user.remove(conversation);
	}

	@Override
	void decreaseInactive(long time) {
		user.decreaseInactive(time);
	}

	@Override
	void markAsActive(long time) {
		user.markAsActive(time);
	}

	void add(Group group) {
		user.add(group);
	}

	void removeGroup(Group group) {
		user.removeGroup(group);
	}

	public void add(Message message) {
		user.add(message);
	}

	public Collection<Conversation> getConversations() {
		return user.getConversations();
	}

	public Collection<Group> getGroups() {
		return user.getGroups();
	}

	public Collection<Message> getNewBroadcaseMessages() {
		return user.getNewBroadcaseMessages();
	}

	public void setAsRegisted() {
		user.setAsRegisted();
	}

	public void setAsUnregisted() {
		user.setAsUnregisted();
	}

	public Long getId() {
		return user.getId();
	}

	public void setId(Long id) {
		user.setId(id);
	}

	public boolean isRegister() {
		return user.isRegister();
	}

	public String getName() {
		return name;
	}

	public long getTimeRegisted() {
		return user.getTimeRegisted();
	}

	public long getTimeForInactive() {
		return user.getTimeForInactive();
	}

	public boolean acceptsBroadcastMessage() {
		return user.acceptsBroadcastMessage();
	}

	public void setAcceptsBroadcastMessage(boolean acceptsBroadcase) {
		user.setAcceptsBroadcastMessage(acceptsBroadcase);
	}

}
