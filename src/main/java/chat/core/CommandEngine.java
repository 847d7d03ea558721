/*
 * Turns each incoming command object into calls on the ServerEngine singleton and writes the
 * outcome back into that same object, which is then returned. doExecute is the public entry: it
 * times the call and hands the command to a dispatcher that picks the typed handler through a
 * chain of instanceof tests. A Commands batch runs its members one by one through the same
 * dispatcher. Several conversation handlers first run UserStillActive for the acting user, so
 * handling their command also refreshes that user's activity. Handlers report failure through
 * result flags, null fields or empty lists rather than exceptions.
 */
package chat.core;

import chat.commands.Commands;
import chat.commands.IServerCommand;
import chat.commands.broadcast.ListBroadcastMessages;
import chat.commands.broadcast.NewBroadcastMessage;
import chat.commands.conversation.GetConversationMessages;
import chat.commands.conversation.GetConversationParticipants;
import chat.commands.conversation.JoinConversation;
import chat.commands.conversation.ListConversations;
import chat.commands.conversation.NewConversation;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.QuitConversation;
import chat.commands.conversation.request.AcceptConversationRequest;
import chat.commands.conversation.request.CancelConversationRequest;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.conversation.request.ListConversationsRequests;
import chat.commands.conversation.request.StatusConversationRequest;
import chat.commands.engine.Options;
import chat.commands.engine.Search;
import chat.commands.engine.Status;
import chat.commands.group.ListGroups;
import chat.commands.group.RegisterGroup;
import chat.commands.transfer.CancelTransfer;
import chat.commands.transfer.NewTransfer;
import chat.commands.user.IsUserStillActive;
import chat.commands.user.ListUsers;
import chat.commands.user.Reconnect;
import chat.commands.user.RegisterUser;
import chat.commands.user.UnregisterUser;
import chat.commands.user.UserStatus;
import chat.commands.user.UserStillActive;

import java.util.ArrayList;
import java.util.Collection;

/** During the conversation, clients can communicate with server with
 * a special commands.
 *
 */
public class CommandEngine {

    /**
     * Creates the group and stores the id the engine assigns back on the command for the client to
     * read.
     */
    private static IServerCommand execute(RegisterGroup command) {
    	Group group = new Group(command.name);

    	command.id = ServerEngine.getInstance().register(group);

        return command;
    }

    /**
     * Registers the user, adds it to each named group, then applies the optional initial status;
     * the group and status steps run only after the id is known.
     */
    private static IServerCommand execute(RegisterUser command) {
        User user = new User(command.name, command.displayName, command.clientName, command.langIdent);

        command.id = ServerEngine.getInstance().register(user, command.acceptsBroadcastMessages, command.visible);

        // A null or empty groupsNames skips membership; each name is passed to addUserToGroup with
        // the flag true.
        if (command.groupsNames != null && command.groupsNames.size() > 0)
        for (String groupName : command.groupsNames) {
        	ServerEngine.getInstance().addUserToGroup(user, groupName, true);
        }

        if (command.status != null) {
        	// The nested status is stamped with the id just assigned so it targets the new user;
        	// it is passed straight to the UserStatus handler, not through the dispatcher.
        	command.status.id = command.id;

        	execute(command.status);
        }

        return command;
    }

    /**
     * result holds whatever changeStatus reports for the user id given on the command.
     */
    private static IServerCommand execute(UserStatus command) {
    	command.result = ServerEngine.getInstance().changeStatus(command.id, command.status, command.message);

    	return command;
    }

    /**
     * Builds one RegisterUser snapshot per user returned by getUsers(true), each with a UserStatus
     * holding that user's current code and message.
     */
    private static IServerCommand execute(ListUsers command) {
    	Collection<User> users = ServerEngine.getInstance().getUsers(true);
    	command.users = new ArrayList<>(users.size());

    	for (User user : users) {
    		RegisterUser register = new RegisterUser(user.getName(), user.getDisplayName(), user.getClientName(), user.getId(), user.getLangIdent());
    		register.langIdent = user.getLangIdent();
    		register.status = new UserStatus(user.getStatusCode(), user.getStatusMessage());
    		command.users.add(register);
    	}

        return command;
    }

    /**
     * Lists every group when userId is null, otherwise only that user's groups.
     */
    private static IServerCommand execute(ListGroups command) {
    	Collection<Group> groups = null;

    	if (command.userId == null) {
    		groups = ServerEngine.getInstance().getGroups();
    	} else {
    		User user = ServerEngine.getInstance().getUser(command.userId);

    		// An unknown user leaves groups null, which yields an empty list below rather than an
    		// error.
    		if (user != null) {
    			groups = user.getGroups();
    		}
    	}

    	// The list is sized from groups when present, with capacity 0 for the null case.
    	command.groups = new ArrayList<>(groups != null ? groups.size() : 0);

    	if (groups != null) {
    		for (Group group : groups) {
    			int amountUsers = group.getAmountUsers();

    			// With avoidEmpty set, groups whose user count is 0 or less are skipped; for
    			// example, counts 3, 0 and 2 return two entries.
    			if (command.avoidEmpty && amountUsers <= 0) {
    				continue;
    			}

    			RegisterGroup register = new RegisterGroup(group.getName(), group.getId());
    			register.amountUsers = amountUsers;

    			command.groups.add(register);
    		}
    	}

    	return command;
    }

    /**
     * Refreshes the sender's activity, then asks the engine for a conversation between sender and
     * recipient and starts its request clock.
     */
    private static IServerCommand execute(NewConversation command) {
    	execute(new UserStillActive(command.idFrom));

    	User fromUser = ServerEngine.getInstance().getUser(command.idFrom);
    	// Either user may be null if its id is unknown; the engine decides what that means.
    	User toUser = ServerEngine.getInstance().getUser(command.idTo);

    	Conversation conversation = ServerEngine.getInstance().createConversation(command.title, fromUser, toUser);
    	if (conversation != null) {
    		conversation.setRequestStartTime(System.currentTimeMillis());
    	}

    	// result is true only for a non-null id other than -1; a null conversation gives the id
    	// null and the result false.
    	command.conversationId = conversation != null ? conversation.getId() : null;
    	command.result = command.conversationId != null && command.conversationId != -1;

    	return command;
    }

    /**
     * Returns the command unchanged when the conversation id is unknown, so users keeps its prior
     * value.
     */
    private static IServerCommand execute(GetConversationParticipants command) {
    	Conversation conversation = ServerEngine.getInstance().getConversation(command.conversationId);

    	if (conversation == null) {
    		return command;
    	}

    	// Each member becomes a RegisterUser carrying its current status, in the same form as the
    	// user listing.
    	Collection<User> users = conversation.getMembers();

    	command.users = new ArrayList<>(users.size());

    	for (User user : users) {
    		RegisterUser register = new RegisterUser(user.getName(), user.getDisplayName(), user.getClientName(), user.getId(), user.getLangIdent());
    		register.status = new UserStatus(user.getStatusCode(), user.getStatusMessage());

    		command.users.add(register);
    	}

    	return command;
    }

    /**
     * Wraps each message that getNewMessagesFor returns for this user into a NewMessage with the
     * conversation id, the sender's details, the type and the extra id.
     */
    private static IServerCommand execute(GetConversationMessages command) {
    	Conversation conversation = ServerEngine.getInstance().getConversation(command.conversationId);

    	if (conversation == null) {
    		return command;
    	}

    	Collection<Message> messages = conversation.getNewMessagesFor(command.userId);

    	command.messages = new ArrayList<>(messages.size());

    	for (Message message : messages) {
    		NewMessage newMessage = new NewMessage(conversation.getId(),
    				                               message.getMessage(),
    				                               message.getFromUser().getId(),
    				                               message.getFromUser().getName(),
    				                               message.getFromUser().getDisplayName(),
    				                               message.getFromUser().getClientName(),
    				                               message.getFromUser().getLangIdent(),
    				                               message.getType(),
    				                               message.getExtraId());

    		command.messages.add(newMessage);
    	}

    	return command;
    }

    /**
     * The sender's activity is refreshed first; result starts false so that every early exit
     * reports failure.
     */
    private static IServerCommand execute(NewMessage command) {
    	execute(new UserStillActive(command.user.id));

    	command.result = false;

    	User user = ServerEngine.getInstance().getUser(command.user.id);

    	// An unknown sender stops here, before any conversation lookup.
    	if (user == null) {
    		return command;
    	}

    	// May be null for an unknown id; it is passed on to the engine unchecked.
    	Conversation conversation = ServerEngine.getInstance().getConversation(command.conversationId);

    	// these message types carry an extra id
    	if (command.type != null &&
    	    (command.type.equals(Message.TYPE_NEW_CONVERSATION_STARTED) ||
    	     command.type.equals(Message.TYPE_COMMAND) ||
    	     command.type.equals(Message.TYPE_ACCEPT_COMMAND) ||
    	     command.type.equals(Message.TYPE_CANCEL_COMMAND))) {

    		// Only these four types forward extraId; any other type, or a null type, uses the
    		// plain overload and drops it.
    		command.result = ServerEngine.getInstance().newMessage(user, conversation, command.message, command.type, command.extraId);
    	} else {
    		command.result = ServerEngine.getInstance().newMessage(user, conversation, command.message);
    	}

    	return command;
    }

    /**
     * Lists the user's conversations as NewConversation entries holding title and id.
     */
    private static IServerCommand execute(ListConversations command) {
    	// The lookup happens before the activity refresh; an unknown user returns with
    	// conversations untouched.
    	User user = ServerEngine.getInstance().getUser(command.userId);

    	execute(new UserStillActive(command.userId));

    	if (user == null) {
    		return command;
    	}

    	Collection<Conversation> conversations = user.getConversations();
    	command.conversations = new ArrayList<>(conversations.size());

    	for (Conversation conversation : conversations) {
    		NewConversation newConversation = new NewConversation(conversation.getTitle(), conversation.getId());

    		command.conversations.add(newConversation);
    	}

    	return command;
    }

    /**
     * getUser may return null for an unknown id, and that value goes straight to unregister.
     */
    private static IServerCommand execute(UnregisterUser command) {
    	ServerEngine.getInstance().unregister(ServerEngine.getInstance().getUser(command.id));

    	return command;
    }

    /**
     * Refreshes activity only when a user id is given; both lookups still run, and their results,
     * possibly null, go to removeFromConversation.
     */
    private static IServerCommand execute(QuitConversation command) {
    	if (command.userId != null) {
    		execute(new UserStillActive(command.userId));
    	}

    	ServerEngine.getInstance().removeFromConversation(ServerEngine.getInstance().getConversation(command.conversationId),
    			                                          ServerEngine.getInstance().getUser(command.userId));

    	return command;
    }

    /**
     * Refreshes the inviting user, not the one joining; result is whatever joinToConversation
     * reports, with the transfer flag passed through.
     */
    private static IServerCommand execute(JoinConversation command) {
    	if (command.invitedBy != null) {
    		execute(new UserStillActive(command.invitedBy));
    	}

    	command.result = ServerEngine.getInstance().joinToConversation(ServerEngine.getInstance().getConversation(command.conversationId),
    			                                               ServerEngine.getInstance().getUser(command.userId),
    			                                               command.transfer);

    	return command;
    }

    /**
     * Fails for an unknown or unregistered user; otherwise renews the user's active mark for
     * USER_TIME_FOR_INACTIVE.
     */
    private static IServerCommand execute(UserStillActive command) {
    	User user = ServerEngine.getInstance().getUser(command.userId);

    	if (user == null || !user.isRegister()) {
    		command.result = false;
    	} else {
    		user.markAsActive(ServerEngine.USER_TIME_FOR_INACTIVE);

    		command.result = true;
    	}

    	return command;
    }

    /**
     * Makes the same test as UserStillActive but is read-only: it never renews the activity mark.
     */
    private static IServerCommand execute(IsUserStillActive command) {
    	User user = ServerEngine.getInstance().getUser(command.userId);

    	if (user == null || !user.isRegister()) {
    		command.result = false;
    	} else {
    		command.result = true;
    	}

    	return command;
    }

    /**
     * Null user or group ids skip that lookup and pass null, but command.user and command.group
     * must themselves be non-null; a non-null request id means success.
     */
    private static IServerCommand execute(ConversationRequest command) {
    	User user = command.user.id == null ? null : ServerEngine.getInstance().getUser(command.user.id);
    	Group group = command.group.id == null ? null : ServerEngine.getInstance().getGroup(command.group.id);
    	Conversation conversation = ServerEngine.getInstance().getConversation(command.conversationId);

    	command.id = ServerEngine.getInstance().createConversationRequest(command.title, user, group, conversation, command.transfer, command.forceNewConversation);

    	command.result = command.id != null;

    	return command;
    }

    /**
     * requests is null for an unknown user and a list, possibly empty, for a known one, so callers
     * can tell the two cases apart.
     */
    private static IServerCommand execute(ListConversationsRequests command) {
    	User user = ServerEngine.getInstance().getUser(command.userId);

    	command.requests = null;

    	if (user == null) {
    		return command;
    	}

    	command.requests = new ArrayList<>();

    	// Pending requests come from the engine's ring strategy; a null answer leaves the list
    	// empty.
    	Collection<ConversationRequest> reqs = ServerEngine.getInstance().getRingStrategy().getRequestsForUser(user);

    	if (reqs != null) {
    		command.requests.addAll(reqs);
    	}

    	return command;
    }

    /**
     * Passes the group, request and user ids to the engine; result is its answer.
     */
    private static IServerCommand execute(AcceptConversationRequest command) {
    	command.result = ServerEngine.getInstance().acceptConversationRequest(command.groupId, command.requestId, command.userId);

    	return command;
    }

    /**
     * Mirrors the accept handler: the engine's cancel outcome becomes result.
     */
    private static IServerCommand execute(CancelConversationRequest command) {
    	command.result = ServerEngine.getInstance().cancelConversationRequest(command.groupId, command.requestId, command.userId);

    	return command;
    }

    /**
     * For a found request, copies status, request time, conversation, requesting user, group and
     * the group's average request time.
     */
    private static IServerCommand execute(StatusConversationRequest command) {
    	Conversation.Request request = ServerEngine.getInstance().getConversationRequest(command.requestId);

    	if (request != null) {
    		Group group = ServerEngine.getInstance().getGroup(request.getGroupId());

    		command.status = request.getStatus();
    		command.requested = request.getTime();
    		command.conversationId = request.getConversationId();
    		// getByUser must be non-null for any request found here.
    		command.userId = request.getByUser().getId();
    		command.groupId = request.getGroupId();
    		// averageTime is null when the request's group id no longer resolves.
    		command.averageTime = group != null ? group.getAverageRequestTime() : null;
    	} else {
    		// An unknown request id reports STATUS_NA and clears every other field.
    		command.status = Conversation.Request.STATUS_NA;
    		command.requested = null;
    		command.conversationId = null;
    		command.userId = null;
    		command.groupId = null;
    		command.averageTime = null;
    	}

    	return command;
    }

    /**
     * result is true only for a user that exists and is still registered; nothing else changes.
     */
    private static IServerCommand execute(Reconnect reconnect) {
    	User user = ServerEngine.getInstance().getUser(reconnect.id);

    	reconnect.result = (user != null && user.isRegister());

    	return reconnect;
    }

    /** Executes each of the contained commands in order.
     * @param aCommands container of commands to execute
     * @return returns the same container; the contained commands hold the updated information
     */
    private static IServerCommand execute(Commands aCommands) {
    	// A null list does nothing; each member goes through the dispatcher, so nested batches
    	// recurse, and the returned values are discarded because each member is updated in place.
    	if (aCommands.commands != null) {
    		for(IServerCommand command : aCommands.commands) {
    			execute(command);
    		}
    	}

    	return aCommands;
    }

    /**
     * The first instanceof test that matches picks the handler, so a new type must be placed
     * before any of its supertypes in this chain.
     */
    private static IServerCommand execute(IServerCommand command) {
    	if (command instanceof Commands) { return execute((Commands)command); }
    	
    	else if (command instanceof Reconnect) { return execute((Reconnect)command); }
    	else if (command instanceof NewBroadcastMessage) { return execute((NewBroadcastMessage)command); }
    	else if (command instanceof ListBroadcastMessages) { return execute((ListBroadcastMessages)command); }
    	else if (command instanceof ConversationRequest) { return execute((ConversationRequest)command); }
    	else if (command instanceof ListConversationsRequests) { return execute((ListConversationsRequests)command); }
    	else if (command instanceof AcceptConversationRequest) { return execute((AcceptConversationRequest)command); }
    	else if (command instanceof CancelConversationRequest) { return execute((CancelConversationRequest)command); }
    	else if (command instanceof StatusConversationRequest) { return execute((StatusConversationRequest)command); }

    	else if (command instanceof RegisterUser) { return execute((RegisterUser)command); }
    	else if (command instanceof UserStatus) { return execute((UserStatus)command); }
    	else if (command instanceof RegisterGroup) { return execute((RegisterGroup)command); }
    	
    	else if (command instanceof UserStillActive) { return execute((UserStillActive)command); }

    	else if (command instanceof IsUserStillActive) { return execute((IsUserStillActive)command); }
    	else if (command instanceof UnregisterUser) { return execute((UnregisterUser)command); }

    	else if (command instanceof ListUsers) { return execute((ListUsers)command); }
    	else if (command instanceof ListGroups) { return execute((ListGroups)command); }
    	
    	else if (command instanceof NewConversation) { return execute((NewConversation)command); }
    	else if (command instanceof NewMessage) { return execute((NewMessage)command); }
    	else if (command instanceof GetConversationParticipants) { return execute((GetConversationParticipants)command); }

    	else if (command instanceof GetConversationMessages) { return execute((GetConversationMessages)command); }
    	else if (command instanceof ListConversations) { return execute((ListConversations)command); }
    	else if (command instanceof QuitConversation) { return execute((QuitConversation)command); }
    	else if (command instanceof JoinConversation) { return execute((JoinConversation)command); }

    	else if (command instanceof Search) { return execute((Search)command); }
    	else if (command instanceof chat.commands.engine.SearchResult) { return execute((chat.commands.engine.SearchResult)command); }
    	
    	else if (command instanceof Options) { return execute((Options)command); }
    	
    	else if (command instanceof Status) { return execute((Status)command); }
    	
    	else if (command instanceof CancelTransfer) { return execute((CancelTransfer)command); }
    	else if (command instanceof NewTransfer) { return execute((NewTransfer)command); }		
    	
    	// Unmatched types are logged and yield null, so callers of doExecute must handle a null
    	// result.
    	ServerEngine.getInstance().doLog("Can't process command: " + command.getInfo());
    	
    	return null;
    }
    
    /**
     * result stays false when the sender id is unknown; otherwise the message, with its block
     * flag, goes to the listed users and groups.
     */
    private static IServerCommand execute(NewBroadcastMessage command) {
    	command.result = false;

    	User fromUser = ServerEngine.getInstance().getUser(command.fromUserId);

    	if (fromUser == null) {
    		return command;
    	}

    	Message message = new Message(fromUser, command.message, command.block);

    	command.result = ServerEngine.getInstance().newBroadcaseMessage(message, command.toUsers, command.toGroups);

    	return command;
    }

    /**
     * messages is always a fresh list, left empty for an unknown user or a null collection.
     */
    private static IServerCommand execute(ListBroadcastMessages command) {
    	command.messages = new ArrayList<>();

    	User user = ServerEngine.getInstance().getUser(command.userId);

    	if (user == null) {
    		return command;
    	}

    	Collection<Message> messages = user.getNewBroadcaseMessages();

    	if (messages != null) {
    		for (Message message : messages) {
    			// Broadcast entries use the NewMessage form without a conversation id and carry
    			// the block flag instead of a type.
    			command.messages.add(new NewMessage(message.getMessage(),
    					                            message.getFromUser().getId(),
    					                            message.getFromUser().getName(),
    					                            message.getFromUser().getDisplayName(),
    					                            message.getFromUser().getClientName(),
    					                            message.getFromUser().getLangIdent(),
    					                            message.isBlockMessage()));
    		}
    	}

    	return command;
    }

    /**
     * Forwards every search criterion and paging value to the engine, then wraps each returned
     * conversation with its title, creation time, file location and size.
     */
    private static IServerCommand execute(Search command) {
    	SearchResult result = ServerEngine.getInstance().search(command.searchTitle,
    			                                     command.searchMessages,
    			                                     command.searchFrom,
    			                                     command.searchTo,
    			                                     command.searchParticipant,
    			                                     command.pagedStart,
    			                                     command.pagedAmount);

    	if (result != null && result.conversations != null) {
    		// resultTotal is the number of conversations in the engine's result; a null result or
    		// list gives 0 and an empty list.
    		command.resultTotal = result.conversations.size();
    		command.result = new ArrayList<>(command.resultTotal);

    		//create wrap
    		for (Conversation conversation : result.conversations) {
    			chat.commands.engine.SearchResult searchResult = new chat.commands.engine.SearchResult();
    			searchResult.title = conversation.getTitle();
    			searchResult.createdAt = conversation.getTimeCreated();
    			searchResult.file = conversation.getFileLocation();
    			searchResult.fileSize = conversation.getFileSize();

    			command.result.add(searchResult);
    		}
    	} else {
    		command.resultTotal = 0;
    		command.result = new ArrayList<>(command.resultTotal);
    	}

    	return command;
    }

    /**
     * Loads the stored content for the file named on the result.
     */
    private static IServerCommand execute(chat.commands.engine.SearchResult command) {
    	command.content = ServerEngine.getInstance().getConversationContent(command.file);

    	return command;
    }

    /**
     * Copies the engine's save and index flags onto the command.
     */
    private static IServerCommand execute(chat.commands.engine.Options command) {
    	command.saveingChats = ServerEngine.getInstance().getOptions().saveChats;
    	command.indexingChats = ServerEngine.getInstance().getOptions().indexChats;

    	return command;
    }

    /**
     * Reports activity, version and transfer port; a port of -1 is sent as null.
     */
    private static IServerCommand execute(chat.commands.engine.Status command) {
    	command.active = ServerEngine.getInstance().isActive();
    	command.version = ServerEngine.VERSION;
    	command.portTransfer = ServerEngine.getInstance().getOptions().portTransfer == -1 ? null : Integer.valueOf(ServerEngine.getInstance().getOptions().portTransfer);

    	return command;
    }

    /**
     * Cancels the transfer; nothing is written back to the command.
     */
    private static IServerCommand execute(CancelTransfer command) {
    	ServerEngine.getInstance().cancelTransfer(command.userId, command.conversationId, command.transferId, command.fileName);

    	return command;
    }

    /**
     * Stores the id the engine gives the new transfer.
     */
    private static IServerCommand execute(NewTransfer command) {
    	command.transferId = ServerEngine.getInstance().newTransfer(command.userId, command.conversationId, command.fileName);

    	return command;
    }

    
    
    /**
     * Runs the dispatcher and logs any command that takes over 100 ms; for example, 150 ms is
     * logged and exactly 100 ms is not.
     */
    public static IServerCommand doExecute(IServerCommand command) {
    	long startTime = System.currentTimeMillis();
    	
    	IServerCommand result = execute(command);
    	
    	long endTime = System.currentTimeMillis();
    	long difTime = endTime - startTime;
    	
    	if (difTime > 100) {
    		ServerEngine.getInstance().doLog("Command " + command.getInfo() + " executed in " + difTime + " ms");
    	}
    	
    	return result;
    }
}
