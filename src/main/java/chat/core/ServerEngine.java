/*
 * Runs the chat server core as a singleton that keeps users, groups, conversations and group
 * conversation requests in maps keyed by ids drawn from one shared counter, and offers operations
 * to register, message, join, request, broadcast and transfer files. getInstance builds the engine
 * through init(), which creates the maps, starts five daemon monitor threads and then builds the
 * ring strategy, forbidden-words filter and no-answer action from Options. Once a second the
 * monitors age users, unregister expired users, remove empty groups, destroy empty or idle
 * conversations and expire or escalate requests. The monitors reach the engine only through
 * getInstance(), so they act on whichever instance is current. stop() halts the monitors, saves
 * all conversations, clears the maps and drops the singleton.
 */
package chat.core;

import biz.statum.sdk.util.StringUtil;

import chat.commands.conversation.NewMessage;
import chat.core.forbiddenWords.ForbiddenWordsFilter;
import chat.core.forbiddenWords.RegexpInMsgForbiddenWordsFilter;
import chat.core.forbiddenWords.SearchInSetForbiddenWordsFilter;
import chat.core.noAnswer.HangUpNoAnswerAction;
import chat.core.noAnswer.NoAnswerAction;
import chat.core.noAnswer.TransferGroupNoAnswerAction;
import chat.core.ringStrategy.FewestCallsRingStrategyAlgorithm;
import chat.core.ringStrategy.LeastRecentRingStrategyAlgorithm;
import chat.core.ringStrategy.RandomRoundRobinRingStrategyAlgorithm;
import chat.core.ringStrategy.RingAllRingStrategyAlgorithm;
import chat.core.ringStrategy.RingStrategyAlgorithm;
import chat.core.ringStrategy.RoundRobinRingStrategyAlgorithm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * All state lives on the instance, but only the one held in the static instance field is
 * reachable. getInstance(Options) applies its options only when no instance exists yet; otherwise
 * the existing engine keeps its own.
 */
public class ServerEngine
{
    
    /**
     * 10 * 60 * 1000 = 600,000 ms, the inactivity budget given through markAsActive on
     * registration, conversation creation, request creation, acceptance and cancellation.
     * MonitorInactiveUsers subtracts 1,000 per tick, so a user not marked active again is
     * unregistered after about 600 ticks. The field is not final, so a new value affects only
     * later markAsActive calls.
     */
    public static long USER_TIME_FOR_INACTIVE = 10 * 60 * 1000;
    
    /**
     * 5 * 60 * 1000 = 300,000 ms. Invalid, finished and cancelled requests are expired by the
     * request monitor once their status time is at least this old.
     */
    public static long CONVERSATION_REQUEST_TIME_FOR_INACTIVE = 5 * 60 * 1000;
    
    /**
     * Printed in the first log line of init().
     */
    public static String VERSION = "0.9.9.20190425";
    
    /**
     * Fixed when the class loads, unlike startUp, which is set at the end of each init().
     */
    public static final Date STARTUP_TIME = new Date();
    
    /**
     * init() maps each value to a RingStrategyAlgorithm. ROUNDROBIN also receives
     * maxConcurrentGroupChats and is the only type under which createConversationRequest enforces
     * maxUnattededGroupChats.
     */
    public static enum RingAlgorithmType { RINGALL, ROUNDROBIN, LEASTRECENT, FEWESTCALLS, RANDOM };
    
    /**
     * SEARCHSET and REGEXPMSG choose which filter class is built from the words file. NONE skips
     * reading the file. Options.forbiddenRegExp is applied in newMessage whatever this type is.
     */
    public static enum ForbiddenWordsFilterType { SEARCHSET, REGEXPMSG, NONE };    
    
    /**
     * NONE leaves noAnswerAction null, which also stops the request monitor from adding waiting
     * time to requests.
     */
    public static enum NoAnswerActionType { HANGUP, TRANSFERGROUP, NONE };
    
    /**
     * Set at the end of init() and returned by getStartUp.
     */
    private Date startUp;
    
    /**
     * The object is shared by reference and returned as-is by getOptions, so changes to its fields
     * are seen by every later read. The ring strategy, filter and no-answer action, however, are
     * built from it only once, in init().
     */
    private Options options;
    
    /**
     * Created in init() from this engine and options. It receives periodic saves from the
     * conversation monitor, a final save on destroy, the full save in stop(), searches and the
     * unattended-request log.
     */
    private SaveEngine saveEngine;
       
    /**
     * A synchronized map, so single calls are atomic. Iteration is done only over copies made by
     * getConversations and findConversation.
     */
    private Map<Long, Conversation> conversations;
    
	/**
	 * Keyed by the id from getId assigned in register(User). Entries are removed by
	 * unregister(User).
	 */
	private ConcurrentHashMap<Long, User> users;
    
    /**
     * Lookups by name and registrations lock this map so that a name lookup and the creation that
     * may follow it happen as one step.
     */
    private ConcurrentHashMap<Long, Group> groups;
    
    /**
     * Every accepted request from createConversationRequest is stored here. In this file only
     * destroyConversationRequests removes entries, and the request monitor calls it once a
     * terminal status has aged.
     */
    private ConcurrentHashMap<Long, Conversation.Request> requests;
    
    /**
     * Pairs the two sockets of one file transfer by TransferInformation.getKey(). The receiving
     * side stores a FileTransfer, and the sending side removes it and syncs. The initial capacity
     * is 1.
     */
    private ConcurrentHashMap<String, FileTransfer> fileTransfers = new ConcurrentHashMap<String, FileTransfer>(1);
    
    /**
     * Ages every registered user once per tick by subtracting the tick length from the user's
     * inactivity budget. MonitorRegistedUsers then unregisters users whose budget has run out, so
     * activity calls that refill the budget are what keep a user registered.
     */
    private static class MonitorInactiveUsers extends Thread
    {
        /**
         * Volatile so that a shutdown() call from another thread is seen by the run loop.
         */
        private volatile boolean active;
        
        /**
         * Tick length in ms. The same 1,000 is both the sleep time and the amount subtracted per
         * tick, even if the actual sleep runs longer.
         */
        private long time = 1 * 1000;
        
        public MonitorInactiveUsers()
        {
            setName("Chat-MonitorInactiveUsers");
            // With no context class loader, the thread keeps no reference to the creating thread's
            // loader.
            setContextClassLoader(null);
            // A daemon thread does not keep the JVM alive after the other threads end.
            setDaemon(true);
        }
        
        public void run()
        {
            while(active)
            {
                try
                {
                    // InterruptedException and any other exception are swallowed, so an interrupt
                    // only shortens one sleep. The loop stops only through active.
                    Thread.sleep(time);
                }
                catch (Exception e) {}
                
                // A shutdown that arrives during the sleep skips this tick; continue returns to
                // the while test, which then ends the loop.
                if (!active)
                {
                    continue;
                }
                
                // getUsers(false) returns a copy that includes invisible users, so registrations
                // or removals during the loop do not disturb iteration.
                Collection<User> users = ServerEngine.getInstance().getUsers(false);
                
                for (User user : users)
                {
                    user.decreaseInactive(time);
                }
            }
        }
        
        /** @see java.lang.Thread#start() */
        public void start()
        {
            // active is set before super.start() so that the first check of the while condition in
            // run() sees true.
            active = true;
            super.start();
        }
        
        /** Stop this thread */
        public void shutdown()
        {
            // The thread is neither interrupted nor joined. It finishes within about one tick,
            // once it wakes and reads the flag.
            active = false;
        }
    }
    
    /**
     * Once per tick, unregisters every user whose remaining inactivity budget is zero or less.
     */
    private static class MonitorRegistedUsers extends Thread
    {
        private volatile boolean active;
        
        private long time = 1 * 1000;
        
        public MonitorRegistedUsers()
        {
            setName("Chat-MonitorRegistedUsers");
            setContextClassLoader(null);
            setDaemon(true);
        }
        
        public void run()
        {
            while(active)
            {
                try
                {
                    Thread.sleep(time);
                }
                catch (Exception e) {}
                
                if (!active)
                {
                    continue;
                }
                
                Collection<User> users = ServerEngine.getInstance().getUsers(false);
                
                for (User user : users)
                {
                    // With the default budget of 600,000 ms and 1,000 subtracted per tick, the
                    // budget reaches 0 on the 600th tick without activity.
                    if (user.getTimeForInactive() <= 0)
                    {
                        ServerEngine.getInstance().doLog("Removeing user: " + user.getId() + " because of inactivity.");
                        
                        // unregister(User) is synchronized on the engine. It detaches the user
                        // from conversations, groups and pending group requests, and a user
                        // already removed is only logged again.
                        ServerEngine.getInstance().unregister(user);
                    }
                }
            }
        }
        
        /** @see java.lang.Thread#start() */
        public void start()
        {
            active = true;
            super.start();
        }
        
        /** Stop this thread */
        public void shutdown()
        {
            active = false;
        }
    }
    
    /**
     * Once per tick, unregisters every group that has no users and is not already flagged as
     * removed.
     */
    private static class MonitorEmptyGroups extends Thread
    {
        private volatile boolean active;
        
        private long time = 1 * 1000;
        
        public MonitorEmptyGroups()
        {
            setName("Chat-MonitorEmptyGroups");
            setContextClassLoader(null);
            setDaemon(true);
        }
        
        public void run()
        {
            while(active)
            {
                try
                {
                    Thread.sleep(time);
                }
                catch (Exception e) {}
                
                if (!active)
                {
                    continue;
                }
                
                Collection<Group> groups = ServerEngine.getInstance().getGroups();
                
                for (Group group : groups)
                {
                    // The isRemoved test skips a group that unregister(Group) flagged after this
                    // snapshot was taken.
                    if ((group.getAmountUsers() <= 0) && !group.isRemoved())
                    {
	                    ServerEngine.getInstance().doLog("Removeing group: " + group.getId() + " because of being empty.");
	                    
	                    ServerEngine.getInstance().unregister(group);
                    }
                }
            }
        }
        
        /** @see java.lang.Thread#start() */
        public void start()
        {
            active = true;
            super.start();
        }
        
        /** Stop this thread */
        public void shutdown()
        {
            active = false;
        }
    }
    
    /**
     * Once per tick, destroys conversations without participants. For the rest, it saves them,
     * destroys them after options.conversationInactivityTime ms without a message, or posts one
     * inactivity warning after options.conversationInactivityWarningTime ms.
     */
    private static class MonitorEmptyConversations extends Thread
    {
        private volatile boolean active;
        
        private long time = 1 * 1000;
        
        public MonitorEmptyConversations()
        {
            setName("Chat-MonitorEmptyConversations");
            setContextClassLoader(null);
            setDaemon(true);
        }
        
        public void run()
        {
            while(active)
            {
                try
                {
                    Thread.sleep(time);
                }
                catch (Exception e) {}
                
                if (!active)
                {
                    continue;
                }
                
                Collection<Conversation> conversations = ServerEngine.getInstance().getConversations();
                
                for (Conversation conversation : conversations)
                {
                    if (!conversation.hasParticipants())
                    {
                        ServerEngine.getInstance().doLog("Removeing conversations: " + conversation.getId() + " because of being empty.");
                        
                        // destroyConversation does nothing if the conversation is already gone
                        // from the map, so a conversation removed by another path in the meantime
                        // is not processed twice.
                        ServerEngine.getInstance().destroyConversation(conversation);
                    }
                    else
                    {
                        // Each live conversation is saved on every tick with false as the second
                        // argument, while destroyConversation passes true for its last save.
                        ServerEngine.getInstance().saveEngine.save(conversation, false);
                        
	                    // A null time disables the timeout. For example, with 900,000 and a last
	                    // message 1,000,000 ms ago the difference exceeds the limit and the
	                    // conversation is destroyed.
	                    if ((ServerEngine.getInstance().options.conversationInactivityTime != null)
                                && ((System.currentTimeMillis() - conversation.getTimeLastMessage()) > ServerEngine.getInstance().options.conversationInactivityTime))
	                    {
	                        // Both sides of each membership are dropped, the user from the
	                        // conversation and the conversation from the user, before the
	                        // conversation is destroyed.
	                        for (User user : conversation.getMembers())
	                        {
	                            conversation.remove(user);
	                            user.remove(conversation);
	                        }
	                        
	                        ServerEngine.getInstance().doLog("Removeing conversations: " + conversation.getId() + " because of inactivity.");
	                        
	                        ServerEngine.getInstance().destroyConversation(conversation);
	                    }
	                    else
	                    {
	                        // Checked only when the conversation was not timed out above. For
	                        // example, with a warning time of 600,000 and an inactivity time of
	                        // 900,000, one warning appears after 10 minutes idle and the
	                        // conversation is destroyed after 15.
	                        if (ServerEngine.getInstance().options.conversationInactivityWarningTime != null)
	                        {
	                            if ((System.currentTimeMillis() - conversation.getTimeLastMessage()) > ServerEngine.getInstance().options.conversationInactivityWarningTime)
		                        {
	                                // The warned flag limits a warning to one per idle stretch.
	                                // The else branch clears the flag once a newer message brings
	                                // the idle time back under the threshold, so a later idle
	                                // stretch warns again.
	                                if (!conversation.isInactivityWarned())
	                                {    
		                                // The warning is attributed to a new unregistered User
		                                // built from empty strings and a null, not to any member.
		                                conversation.add(new Message(new User("", "", "", null), Message.TYPE_WARN_INACTIVITY));
		                                
		                                conversation.setInactivityWarned(true);
	                                }
		                        }
	                            else
	                            {
	                                conversation.setInactivityWarned(false);
	                            }
	                        }
	                    }
                    }
                }
            }
        }
        
        /** @see java.lang.Thread#start() */
        public void start()
        {
            active = true;
            super.start();
        }
        
        /** Stop this thread */
        public void shutdown()
        {
            active = false;
        }
    }
    
    /**
     * Once per tick, expires requests whose invalid, finished or cancelled status is older than
     * CONVERSATION_REQUEST_TIME_FOR_INACTIVE. For waiting or queued requests, it accumulates
     * waiting time, fires the no-answer action and lets the ring strategy update its data.
     */
    private static class MonitorFinishedCancelConversationRequests extends Thread
    {
        private volatile boolean active;
        
        private long time = 1 * 1000;
        /**
         * The tick length as an int, added once per tick to the waiting time of each waiting or
         * queued request.
         */
        private int w_time = (int)time;
        
        public MonitorFinishedCancelConversationRequests()
        {
            setName("Chat-MonitorFinishedCancelConversationRequests");
            setContextClassLoader(null);
            setDaemon(true);
        }
        
        public void run()
        {
            while(active)
            {
                try
                {
                    Thread.sleep(time);
                }
                catch (Exception e) {}
                
                if (!active)
                {
                    continue;
                }
                
                // Taken once per tick, so every request in this pass is compared against the same
                // instant.
                long currentTime = System.currentTimeMillis();
                
                Collection<Conversation.Request> requests = ServerEngine.getInstance().getRequests();
                
                for (Conversation.Request request : requests)
                {
                    // Only invalid, finished and cancelled requests expire here, and only waiting
                    // and queued ones accumulate waiting time. Requests with any other status are
                    // left untouched by this monitor.
                    switch(request.getStatus())
                    {
                        case Conversation.Request.STATUS_INVALID:
                        case Conversation.Request.STATUS_FINISHED:
                        case Conversation.Request.STATUS_CANCEL:
                        {
                            // For example, a request cancelled at time T is removed on the first
                            // tick where now - T >= 300,000 ms.
                            if ((currentTime - request.getStatusTime()) >= ServerEngine.CONVERSATION_REQUEST_TIME_FOR_INACTIVE)
                            {
                                ServerEngine.getInstance().doLog("Removeing conversation request: " + request.getId() + " because of inactive for to much.");
                                
                                // This removes the request from its group and from the requests
                                // map. It is then passed to the unattended-request log with reason
                                // INACTIVE, whichever of the three statuses it had.
                                ServerEngine.getInstance().destroyConversationRequests(request);

                                ServerEngine.getInstance().logUnattendedRequest(request, SaveEngine.UnattendedRequestReason.INACTIVE);
                            }
                        }
                        break;
                        
                        case Conversation.Request.STATUS_WAITING:
                        case Conversation.Request.STATUS_QUEUED:
                            // Waiting time only grows while a no-answer action is configured. With
                            // the default noAnswerTime of 600,000 ms, execute first runs once more
                            // than 600 ticks have passed. Nothing here resets the waiting time, so
                            // execute runs again on every later tick while the request stays
                            // waiting or queued.
                            if (ServerEngine.getInstance().noAnswerAction != null)
                            {
                                request.addWaitingTime(w_time);
                                
                                if (request.getWaitingTime() > ServerEngine.getInstance().getOptions().noAnswerTime)
                                {
                                    ServerEngine.getInstance().noAnswerAction.execute(request);
                                }
                            }
                            
                            // ringStrategy is set on every path through init(), so each waiting or
                            // queued request reaches updateRequestData on every tick, whether or
                            // not a no-answer action exists.
                            if (ServerEngine.getInstance().ringStrategy != null)
                            {
                                ServerEngine.getInstance().ringStrategy.updateRequestData(request);
                            }
                        break;
                    }
                }
            }
        }
        
        /** @see java.lang.Thread#start() */
        public void start()
        {
            active = true;
            super.start();
        }
        
        /** Stop this thread */
        public void shutdown()
        {
            active = false;
        }
    }

    
    
    /**
     * Mutable public settings. newMessage, createConversationRequest, doLog and the monitors read
     * their fields on each use. The ring strategy, filter and no-answer action are built from them
     * only in init(), and updateNoAnswerParams and updateMaxConcurrentGroupConversationPerUser
     * push later changes into the objects already built.
     */
    public static class Options
    {
        /**
         * The shared object used by the no-argument constructor. Changes made through getOptions()
         * on such an engine modify this static object itself.
         */
        public static final Options DEFAUTL = new Options();
        
        /**
         * Read by SaveEngine, which receives the whole Options object in init().
         */
        public boolean saveChats = false;
        public String saveChatsAt = null;
        
        public boolean indexChats = false;
        public String indexChatsAt = null;
        
        /**
         * When true, doLog prints to standard output. A non-null logger receives the message at
         * debug level regardless of this setting.
         */
        public boolean logToConsole = true;
        public Logger logger = null;
        
        public RingAlgorithmType ringStrategy = RingAlgorithmType.RINGALL;
        /**
         * Only written to the startup log in this file.
         */
        public Integer ringTime = null;
        
        /**
         * Read once by init(), and only when the filter type is not NONE. Lines starting with '#'
         * are skipped, and a missing or empty file leaves no filter.
         */
        public String forbiddenWordsPath = "";
        /**
         * Passed to the filters. newMessage also repeats it four times as the replacement for
         * forbiddenRegExp matches, so "*" gives "****".
         */
        public String forbiddenWordsToken= "*";
        /**
         * Applied in newMessage through String.replaceAll, so it is a Java regular expression. A
         * null or empty value disables it.
         */
        public String forbiddenRegExp= "";
        
        public ForbiddenWordsFilterType forbiddenWordsFilterType = ForbiddenWordsFilterType.NONE;
        
        public NoAnswerActionType noAnswerActionType = NoAnswerActionType.HANGUP;
        
        /**
         * Milliseconds compared with a request's accumulated waiting time. The default 600,000
         * equals 600 monitor ticks.
         */
        public Integer noAnswerTime = 10 * 60 * 1000;
        
        /**
         * The target group used by the TRANSFERGROUP action, passed to it at init() and again by
         * updateNoAnswerParams.
         */
        public String noAnswerActionGroup = "";
        
        /**
         * The text used by the HANGUP action, passed to it at init() and again by
         * updateNoAnswerParams.
         */
        public String noAnswerActionMessage = "";
        
        /**
         * In ms since the conversation's last message. When null, idle conversations are never
         * destroyed for inactivity.
         */
        public Integer conversationInactivityTime = null;
        
        /**
         * In ms since the last message. When null, no inactivity warning is posted.
         */
        public Integer conversationInactivityWarningTime = null;
        
        /**
         * Read only when the ROUNDROBIN strategy is built or updated.
         */
        public Integer maxConcurrentGroupChats = null;
        
        /**
         * With ROUNDROBIN only, a new request is rejected once this many stored requests report
         * isOutOfQueue. Null disables the limit.
         */
        public Integer maxUnattededGroupChats = null;
        
        public boolean doUnattendedRequestLog = false;
        
        public String unattendedRequestLogPath = null;
        
        public int portCommand;
        
        public int portTransfer = -1;
        
        public boolean startConversationMessgerStyle = true;
        
    }
    
    /**
     * Starts at 1 and feeds one sequence shared by users, groups, conversations, requests and
     * transfers. Ids are therefore unique across kinds; for example, a first registered user gets
     * 1 and the next conversation 2.
     */
    private long counter = 1;
    
    private MonitorInactiveUsers monitorInactiveUsers;
    
    private MonitorRegistedUsers monitorRegistedUsers;
    
    private MonitorEmptyGroups monitorEmptyGroups;
    
    private MonitorEmptyConversations monitorEmptyConversations;
    
    private MonitorFinishedCancelConversationRequests monitorFinishedCancelConversationRequests;
    
    /**
     * Set true at the end of init() and false by stop(), which uses it to return early on a second
     * call.
     */
    private boolean active = false;
    
    /**
     * Always assigned in init(). Besides the ring-strategy calls, the engine itself learns of user
     * logins and of new and waiting requests through it.
     */
    private RingStrategyAlgorithm ringStrategy;
    
    private ForbiddenWordsFilter forbiddenWordsFilter = null;
    
    private NoAnswerAction noAnswerAction = null;
        
    
    /**
     * Uses the shared Options.DEFAUTL object, so the engine runs on default settings unless they
     * are changed through getOptions().
     */
    private ServerEngine()
    {
        this.options = ServerEngine.Options.DEFAUTL;
        
        init();
    }
    
    private ServerEngine(Options options)
    {
        this.options = options;
        
        init();
    }
    
    
    
    private static ServerEngine instance = null;
    
    /**
     * Synchronized on the class, so concurrent first calls build only one engine. Whichever
     * getInstance call comes first decides the options.
     */
    public static synchronized ServerEngine getInstance()
    {
        if (instance == null)
        {
            instance = new ServerEngine();
        }
        
        return instance;
    }
        
    public static synchronized ServerEngine getInstance(Options options)
    {
        if (instance == null)
        {
            instance = new ServerEngine(options);
        }
        
        return instance;
    }
    
    /**
     * Synchronized on the engine so that two callers never receive the same value. The
     * post-increment returns the old value, so the first id is 1.
     */
    private synchronized Long getId()
    {
        return Long.valueOf(counter++);
    }
    
    
    
    /**
     * Prefixes console lines with the current epoch milliseconds. With null options it still
     * prints to the console, because the first test treats null as logging enabled.
     */
    void doLog(String msg)
    {
        if ((options == null) || (options.logToConsole))
        {
            System.out.println("" + System.currentTimeMillis() + " " + msg);
        }
        
        if ((options != null) && (options.logger != null))
        {
            options.logger.debug(msg);
        }
    }
    
    /**
     * Captures the stack trace as text through a PrintWriter over a byte buffer and sends it
     * through the string doLog. The buffer is decoded with the platform default charset.
     */
    void doLog(Throwable t)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        
        PrintWriter writer = new PrintWriter(bytes, true);
        
        t.printStackTrace(writer);
        
        doLog(bytes.toString());
    }
    
    /**
     * Returns null for an empty name. Otherwise it scans for the first group whose name equals the
     * given one, and when create is true and none matches, it registers a new group. Search and
     * creation run under the groups lock, so two concurrent calls with the same name cannot both
     * create a group.
     */
    private Group getGroupByName(String name, boolean create)
    {
        if (StringUtil.isEmpty(new String[] {name}))
        {
            return null;
        }
        
        Group group = null;
        
        synchronized(groups)
        {
            for (Group aGroup : groups.values())
            {
                if ((aGroup.getName() != null) && aGroup.getName().equals(name))
                {
                    group = aGroup;
                    
                    break;
                }
            }
            
            
            if ((group == null) && create)
            {
                group = new Group(name);
                
                registerAGroup(group);
            }
            
            return group;
        }
    }
    
    /**
     * Callers hold the groups lock. A group with an empty name gets no id and is not stored, and
     * null is returned.
     */
    private Long registerAGroup(Group aGroup)
    {
        if (StringUtil.isEmpty(new String[] {aGroup.getName()}))
        {
            return null;
        }
        
        Long groupId = getId();
        
        aGroup.setId(groupId);
        
        doLog("New group registration: " + groupId + " as " + aGroup.getName());
        
        groups.put(groupId, aGroup);
        
        return groupId;
    }
    
    /**
     * Scans a copy of the conversations for the first two-member conversation containing both
     * users. If isLast holds for either user, reAddLast is called before the conversation is
     * returned for reuse, and null is returned when none matches.
     */
    private Conversation findConversation(User fromUser, User toUser)
    {
        Collection<Conversation> all = new ArrayList<Conversation>(conversations.size());
        
        all.addAll(conversations.values());
        
        for (Conversation conversation : all)
        {
            if ((conversation.getMembersCount() == 2) && conversation.has(fromUser) && conversation.has(toUser))
            {
                if (conversation.isLast(fromUser) || conversation.isLast(toUser))
                {
                    conversation.reAddLast();
                }
                
                return conversation;
            }
        }
        
        return null;
    }
    
    /**
     * Handles the sending side of a transfer. It succeeds only if a receiver has already
     * registered the same key through the receiving-side transfer. The entry is removed before
     * doSync, so each key is synced once, and a sender that arrives first gets false with no
     * message posted.
     */
    private boolean transfer(TransferInformation information, Socket connection, InputStream input, BufferedInputStream bis)
    {
        Conversation conversation = getConversation(information.getConversationId());
        
        if (conversation == null)
        {
            return false;
        }
        
        User user = getUser(information.getUserId());
        
        if (user == null)
        {
            // The error message is built with the null user, since no registered user matches the
            // id.
            conversation.add(new Message(user, information.getFileName(), Message.TYPE_ERROR_FILE_TRANFER, information.getTransferId()));
            
            return false;
        }
        
        if (!conversation.canTransfer(information.getTransferId()))
        {
            conversation.add(new Message(user, information.getFileName(), Message.TYPE_ERROR_FILE_TRANFER, information.getTransferId()));
            
            return false;
        }
        
        // With no waiting receiver the method returns false, and the public transfer then closes
        // the input and the socket.
        if (!fileTransfers.containsKey(information.getKey()))
        {
            return false;
        }
        
        try
        {            
            doLog("Transfer (" + information.getTransferId() + " in conversation " + information.getConversationId() + ") ready to send.");
            
            conversation.add(new Message(user, information.getFileName(), Message.TYPE_SENDING_FILE_TRANFER, information.getTransferId()));
            
            // doSync copies between this connection and the receiver stored earlier and returns
            // the byte count, which is logged below. An IOException from it is reported to the
            // conversation as a transfer error.
            int totalTransfer = fileTransfers.remove(information.getKey()).doSync(connection, input, bis, information.getFileName());
            
            doLog("Transfer (" + information.getTransferId() + " in conversation " + information.getConversationId() + ") ended sending a total of " + totalTransfer + " bytes");
            
            conversation.add(new Message(user, information.getFileName(), Message.TYPE_COMPLET_FILE_TRANFER, information.getTransferId()));
            
            return true;
        }
        catch (IOException e)
        {
            doLog("Transfer (" + information.getTransferId() + " in conversation " + information.getConversationId() + ") had an error: " + e.getMessage());
            
            doLog(e);

            conversation.add(new Message(user, information.getFileName(), Message.TYPE_ERROR_FILE_TRANFER, information.getTransferId()));
            
            return false;
        }
    }
    
    /**
     * Handles the receiving side. It stores a FileTransfer that wraps this socket and output under
     * the transfer key, then returns true, so the public transfer keeps the output and the
     * connection open until a sender with the same key arrives.
     */
    private boolean transfer(TransferInformation information, Socket connection, OutputStream output)
    {
        Conversation conversation = conversations.get(information.getConversationId());
        
        if (conversation == null)
        {
            return false;
        }
        
        User user = getUser(information.getUserId());
        
        if (user == null)
        {
            conversation.add(new Message(user, information.getFileName(), Message.TYPE_ERROR_FILE_TRANFER, information.getTransferId()));
            
            return false;
        }
        
        if (!conversation.canTransfer(information.getTransferId()))
        {
            conversation.add(new Message(user, information.getFileName(), Message.TYPE_ERROR_FILE_TRANFER, information.getTransferId()));
            
            return false;
        }
        
        // A second receiver with the same key replaces the earlier entry.
        fileTransfers.put(information.getKey(), new FileTransfer(information, user, connection, output));
        
        doLog("Transfer (" + information.getTransferId() + " in conversation " + information.getConversationId() + ") ready to receive.");
        
        conversation.add(new Message(user, information.getFileName(), Message.TYPE_ACCEPT_FILE_TRANFER, information.getTransferId()));
        
        return true;
    }
    
    /**
     * Removing from the map first, and returning when nothing was there, makes a second destroy of
     * the same conversation do nothing. The order that follows is: detach members, cancel pending
     * requests, save with true, then destroy.
     */
    private void destroyConversation(Conversation conversation)
    {
        conversation = conversations.remove(conversation.getId());
        
        if (conversation == null)
        {
            return;
        }
        
        doLog("Destroying conversation: " + conversation.getId() + " - amount of lines: " + conversation.getMessages().size());
        
        Collection<User> users = conversation.getMembers();
        
        for (User user : users)
        {
            user.remove(conversation);
        }
        
        Collection<Conversation.Request> requests = conversation.removeRequests();
        
        for (Conversation.Request request : requests)
        {
            // A null user id makes cancelConversationRequest skip its user check and activity
            // refresh.
            cancelConversationRequest(request.getGroupId(), request.getId(), null);
        }
        
        saveEngine.save(conversation, true);
        
        conversation.destroy();
    }
        
    /**
     * Runs from the constructors. Monitors that already exist, which can only happen on a repeated
     * run, are flagged to stop before new maps are built. The new monitors then start, followed by
     * SaveEngine and the strategy, filter and action chosen from options, and finally active is
     * set.
     */
    private void init()
    {
        doLog("Starting server engine (v. " + VERSION + ")");
        
        if (monitorInactiveUsers != null)
        {
            monitorInactiveUsers.shutdown();
        }
        
        if (monitorRegistedUsers != null)
        {
        	monitorRegistedUsers.shutdown();
        }
        
        if (monitorEmptyGroups != null)
        {
            monitorEmptyGroups.shutdown();
        }
        
        if (monitorEmptyConversations != null)
        {
            monitorEmptyConversations.shutdown();
        }
        
        if (monitorFinishedCancelConversationRequests != null)
        {
            monitorFinishedCancelConversationRequests.shutdown();
        }
        
        // Every map is replaced, so anything held in the old maps is dropped.
        this.conversations = Collections.synchronizedMap(new HashMap<Long, Conversation>());
        
        this.users = new ConcurrentHashMap<Long, User>();
        
        this.groups = new ConcurrentHashMap<Long, Group>();
        
        this.requests = new ConcurrentHashMap<Long, Conversation.Request>();
        
        doLog("Creating monitors threads");
        
        this.monitorInactiveUsers = new MonitorInactiveUsers();
        
        this.monitorRegistedUsers = new MonitorRegistedUsers();
        
        this.monitorEmptyGroups = new MonitorEmptyGroups();
        
        this.monitorEmptyConversations = new MonitorEmptyConversations();
        
        this.monitorFinishedCancelConversationRequests = new MonitorFinishedCancelConversationRequests();
        
        doLog("Starting monitors threads");
        
        this.monitorInactiveUsers.start();
        
        this.monitorRegistedUsers.start();
        
        this.monitorEmptyGroups.start();
        
        this.monitorEmptyConversations.start();
        
        this.monitorFinishedCancelConversationRequests.start();
        
        this.saveEngine = new SaveEngine(this, options);
        
        // A null options.ringStrategy makes this switch throw a NullPointerException. Each enum
        // value has its own case, so default runs only for a value added later.
        switch (options.ringStrategy)
            {
                case RINGALL:
                {
                    ringStrategy = new RingAllRingStrategyAlgorithm();
                }
                break;
                
                case ROUNDROBIN:
                {
                    RoundRobinRingStrategyAlgorithm rs = new RoundRobinRingStrategyAlgorithm();
                    
                    // setMaxConcurrentConversation receives options.maxConcurrentGroupChats, which
                    // may be null.
                    rs.setMaxConcurrentConversation(options.maxConcurrentGroupChats);
                    
                    ringStrategy = rs;
                }
                break;
                
                case LEASTRECENT:
                {
                    ringStrategy = new LeastRecentRingStrategyAlgorithm();
                }
                break;
                
                case FEWESTCALLS:
                {
                    ringStrategy = new FewestCallsRingStrategyAlgorithm();
                }
                break;
                
                case RANDOM:
                {
                    ringStrategy = new RandomRoundRobinRingStrategyAlgorithm();
                }
                break;
                
                default:
                {
                    ringStrategy = new RingAllRingStrategyAlgorithm();
                }
                break;
            }
        
        doLog("Ring strategy: " + options.ringStrategy + " - " + ringStrategy.getClass().getName());
        
        doLog("Ring time: " + options.ringTime);
        
        doLog("Forbidden words filter: " + options.forbiddenWordsFilterType);
        
        // A null path or the NONE type skips the file, and no filter is built.
        if ((options.forbiddenWordsFilterType != ServerEngine.ForbiddenWordsFilterType.NONE) && (options.forbiddenWordsPath != null))
        {
            doLog("Forbidden words file path: " + options.forbiddenWordsPath);
            
            doLog("Forbidden words regular expresion: " + options.forbiddenWordsToken);
            
            doLog("Forbidden words regular expresion: " + options.forbiddenRegExp);
            
            File file = new File(options.forbiddenWordsPath);
            
            doLog("Forbidden words file exists: " + file.exists());
            
            if (file.exists())
            {
                BufferedReader br = null;
                
                Set<String> forbiddenWords = new LinkedHashSet<String>();
                
                try
                {
	                br = new BufferedReader(new FileReader(file));
	                
	                String line = br.readLine();
	                
	                // Lines starting with '#' are comments
	                while(line != null)
	                {
	                    // Only lines starting with '#' are dropped. A blank line is kept as an
	                    // empty word, and the LinkedHashSet keeps the first occurrence of a
	                    // duplicate in file order.
	                    if (!line.startsWith("#"))
	                    {
	                        forbiddenWords.add(line);
	                    }
	                        
	                    line = br.readLine();
	                }
                }
                catch(IOException ex)
                {
                    // Words read before the error are kept and still used to build the filter.
                    doLog("Error when loading forbidden words file: " + ex.getMessage());
                }
                finally
                {
                    if (br != null)
                    {
                        try
                        {
	                        br.close();
                        }
                        catch(IOException e)
                        {
                            doLog(e.getMessage());
                        }
                    }
                }
                
                doLog("Forbidden words loaded: " + forbiddenWords.size());
                
                // With no words loaded, forbiddenWordsFilter stays null and newMessage skips it.
                if (forbiddenWords.size() > 0)
                {
                    switch(options.forbiddenWordsFilterType)
                    {
                        case SEARCHSET:
                        {
                            forbiddenWordsFilter = new SearchInSetForbiddenWordsFilter(forbiddenWords, options.forbiddenWordsToken);
                        }
                        break;
                        
                        case REGEXPMSG:
                        {
                            forbiddenWordsFilter = new RegexpInMsgForbiddenWordsFilter(forbiddenWords, options.forbiddenWordsToken);
                        }
                        break;
                        
                        default:
                        {
                            // Reached only by a type that is neither SEARCHSET nor REGEXPMSG,
                            // since NONE never gets here.
                            forbiddenWordsFilter = new SearchInSetForbiddenWordsFilter(forbiddenWords, options.forbiddenWordsToken);
                        }
                        break;
                    }
                }
            }
        }
        
        doLog("No answer action: " + options.noAnswerActionType);
        
        // NONE leaves noAnswerAction null, which disables waiting-time accounting in the request
        // monitor and makes updateNoAnswerParams return at once.
        if (options.noAnswerActionType != NoAnswerActionType.NONE)
        {
            switch(options.noAnswerActionType)
            {
                case HANGUP:
                {
                    doLog("No answer message: " + options.noAnswerActionMessage);
                    
                    noAnswerAction = new HangUpNoAnswerAction(options.noAnswerActionMessage);
                }
                break;
                
                case TRANSFERGROUP:
                {
                    doLog("No answer transfer group: " + options.noAnswerActionGroup);
                    
                    noAnswerAction = new TransferGroupNoAnswerAction(options.noAnswerActionGroup);
                }
                break;
                
                default: break;
            }
        }
        
        startUp = new Date();
        
        active = true;
        
        doLog("Server started");        
    }
    
    /**
     * Does nothing unless active. Monitors are only flagged to stop and exit within about a tick.
     * Conversations are saved before the maps are cleared, and the static instance is dropped so
     * that a later getInstance() builds a new engine.
     */
    public void stop()
    {
        if (!active)
        {
            return;
        }
        
        active = false;
        
        doLog("Shuting down server");
        
        doLog("Stoping monitor threads");
        
        this.monitorInactiveUsers.shutdown();
                
        this.monitorRegistedUsers.shutdown();
        
        this.monitorEmptyGroups.shutdown();
        
        this.monitorEmptyConversations.shutdown();
        
        this.monitorFinishedCancelConversationRequests.shutdown();
        
        // getConversations copies the map, so the save works on a stable list taken before the
        // clear below.
        this.saveEngine.saveConversations(getConversations());
                
        doLog("Releaseing memory");
        
        this.conversations.clear();
        
        this.users.clear();
        
        this.groups.clear();
        
        this.conversations = null;
        
        this.users = null;
        
        this.groups = null;
        
        instance = null;
        
        doLog("Server is down");
    }
    
    /**
     * Runs under both the engine and users locks. The user gets a fresh id, registered status, the
     * broadcast and visibility flags and a full inactivity budget, and the ring strategy is told
     * of the login before the user becomes visible in the users map.
     */
    public synchronized Long register(User aUser, boolean acceptsBroadcastMessages, boolean visible)
    {
        synchronized(users)
        {
            Long userId = getId();
            
            aUser.setId(userId);
            
            aUser.setAsRegisted();
            
	        aUser.setAcceptsBroadcastMessage(acceptsBroadcastMessages);
            
            aUser.setIsVisible(visible);
            
            aUser.markAsActive(USER_TIME_FOR_INACTIVE);
            
            if (ringStrategy != null)
            {
                ringStrategy.userLogin(aUser);
            }
            
            doLog("New user registration: " + userId + " as " + aUser.getName());
            
            users.put(userId, aUser);
            
            return userId;
        }
    }
    
    /**
     * Returns false for an unknown id or a user that is not registered. Otherwise it stores the
     * status code and the message and logs them.
     */
    public boolean changeStatus(Long id, int status, String message)
    {
        User user = users.get(id);
        
        if (user == null)
        {
            return false;
        }

        if (!user.isRegister())
        {
            return false;
        }
        
        message = StringUtil.noNull(message);
        
        user.setStatusCode(status);
        
        user.setStatusMessage(message);
        
        doLog("Changeing status: " + id + " to " + status + " with message: " + message);
        
        return true;
    }
    
    /**
     * Takes the same groups lock as getGroupByName, so a name lookup and creation cannot
     * interleave with this registration.
     */
    public synchronized Long register(Group aGroup)
    {
        synchronized(groups)
        {
            return registerAGroup(aGroup);
        }
    }
    
    /**
     * Nothing happens when the name is empty, or when no group has the name and createGroup is
     * false.
     */
    public void addUserToGroup(User user, String groupName, boolean createGroup)
    {
        Group group = getGroupByName(groupName, createGroup);
        
        if (group != null)
        {
            group.addUser(user);
        }
    }
    
    /**
     * Removes the user under the users lock and flags it unregistered, then detaches it from its
     * own conversations, from every conversation's other references, from its groups and from the
     * group side of its requests. A second call for the same user finds nothing to remove and only
     * logs.
     */
    public synchronized void unregister(User aUser)
    {
        if (aUser == null)
        {
            return;
        }
        
        User userRemoved = null; 
        
        synchronized(users)
        {
            userRemoved = users.remove(aUser.getId());
            
            if (userRemoved != null)
            {
                userRemoved.setAsUnregisted();
            }
            
            doLog("Removeing user: " + aUser.getId());
        }
        
        if (userRemoved != null)
        {
            for (Conversation conversation : userRemoved.getConversations())
            {
                this.removeFromConversation(conversation, userRemoved);
            }
            
            // Each conversation in the engine is also called with remove(aUser, true), not only
            // the ones the user lists as its own.
            for(Conversation conversation : this.getConversations())
            {
                conversation.remove(aUser, true);
            }
            
            for (Group group : userRemoved.getGroups())
            {
	            group.remove(userRemoved);
            }
            
            for (Conversation.Request request : userRemoved.getRequests())
            {
                Group group = getGroup(request.getGroupId());
                
                if (group != null)
                {
                    // Passing null as the user id and false mirrors the call made for
                    // cancellations by the system.
                    group.removeRequest(request.getId(), null, false);
                }
            }
        }
    }
    
    /**
     * Flags the group removed before taking it out of the map, so MonitorEmptyGroups skips it even
     * when the group is still in a snapshot it has already taken. Every member then drops the
     * group. Pending requests of the group are not touched here.
     */
    public synchronized void unregister(Group aGroup)
    {
        if (aGroup == null)
        {
            return;
        }
        
        synchronized(groups)
        {
            aGroup.setRemoved(true);
            
            groups.remove(aGroup.getId());
            
            for (User user : aGroup.getUsers())
            {
                user.removeGroup(aGroup);
            }
        }
    }
    
    public Conversation createConversation(String title, User fromUser, User toUser)
    {
        return createConversation(title, fromUser, toUser, false);
    }
    
    /**
     * Returns null for a missing user or when both arguments are equal. Unless forceConversation
     * is true, an existing two-member conversation with both users is reused. The new id is drawn
     * even on reuse, so that id is skipped; for example, with counter 7 and a reused conversation
     * 3, id 7 is never used.
     */
    public Conversation createConversation(String title, User fromUser, User toUser, boolean forceConversation)
    {
        if (fromUser == null)
        {
            return null;
        }
        
        if (toUser == null)
        {
            return null;
        }
        
        if (fromUser.equals(toUser))
        {
            return null;
        }
        
        Long conversationId = getId();
        
        Conversation conversation = forceConversation ? null : findConversation(fromUser, toUser);
        
        if (conversation == null)
        {
            conversation = new Conversation(title, conversationId, fromUser, toUser);
            
            doLog("New conversation beteween: " + fromUser.getId() + " - " + toUser.getId() + " with id: " + conversationId + " about: " + title);
        }
        else
        {
            conversationId = conversation.getId();
            
            doLog("New conversation beteween: " + fromUser.getId() + " - " + toUser.getId() + " must use already created conversation: " + conversationId + " about: " + conversation.getTitle());
        }
        
        // Only the initiating user's inactivity budget is refreshed.
        fromUser.markAsActive(USER_TIME_FOR_INACTIVE);
        
        // On reuse this puts the same conversation under its existing id again.
        conversations.put(conversationId, conversation);
        
        return conversation;
    }
    
    /**
     * Takes the request out of its group for the accepting user, then either starts a new
     * conversation between the accepting user, shown under the group's name, and the requester, or
     * joins the accepting user to the conversation the request names. A request that is gone, a
     * requester who has left or a named conversation that no longer exists makes the method return
     * false; the last two also mark the request invalid.
     */
    public boolean acceptConversationRequest(Long groupId, Long requestId, Long fromUserId)
    {
        Group group = getGroup(groupId);
        
        if (group == null)
        {
            return false;
        }
        
        User fromUser = getUser(fromUserId);
        
        if (fromUser == null)
        {
            return false;
        }
        
        fromUser.markAsActive(USER_TIME_FOR_INACTIVE);
        
        Conversation.Request request = group.removeRequest(requestId, fromUserId, true);
        
        if (request == null)
        {
            doLog("User: " + fromUserId + " accepted request: " + requestId + " of group: " + groupId + " but can't be accepted since no longer exists or accepted item requested by him.");
            
            return false;
        }
        
        User toUser = getUser(request.getByUser().getId());
        
        if (toUser == null)
        {
            doLog("User: " + fromUserId + " accepted request: " + requestId + " of group: " + groupId + " but can't be accepted since user that requested it no longger exists");
            
            request.markAsInvalid();
            
            return false;
        }
        
        Conversation conversation = getConversation(request.getConversationId());
        
        if ((request.getConversationId() != null) && (conversation == null))
        {
            doLog("User: " + fromUserId + " accepted request: " + requestId + " of group: " + groupId + " but can't be accepted since the conversation " + request.getConversationId() + " no longger exists");
            
            request.markAsInvalid();
            
            return false;
        }
        
        // The accepting user joins under the group's name through UserAlias, not under the user's
        // own name.
        UserAlias alias = new UserAlias(group.getName(), fromUser);
        
        if (request.getConversationId() == null)
        {
            doLog("User: " + fromUserId + " accepted request: " + requestId + " of group: " + groupId + " by user: " + request.getByUser().getId() + " (new conversation will be created)");
            
            conversation = createConversation(request.getTitle(), alias, toUser, request.isForceConversation());
            
            conversation.setRequestStartTime(request.getStartTime());
            
            request.markAsAccepted();
            
            request.setConversationId(conversation.getId());
            
            // The wait feeds the group average; for example, a request started 45,000 ms ago adds
            // 45,000.
            group.addAverageRequestTime(System.currentTimeMillis() - request.getStartTime());
            
            conversation.setFromGroup(true);
        }
        else
        {
            doLog("User: " + fromUserId + " accepted request: " + requestId + " of group: " + groupId + " by user: " + request.getByUser().getId() + " (conversation " + conversation.getId() + " will be used)");
            
            joinToConversation(conversation, alias, request.isTransfer());
            
            request.markAsAccepted();
            
            request.setConversationId(conversation.getId());
        }
        
        // True when a conversation exists with an id other than -1.
        return ((conversation != null) && (conversation.getId() != null) && (conversation.getId().intValue() != -1));
    }
    
    /**
     * A null userId, as passed by destroyConversation, skips the user lookup and activity refresh.
     * A request marked cancel stays in the requests map until the request monitor expires it
     * 300,000 ms later.
     */
    public boolean cancelConversationRequest(Long groupId, Long requestId, Long userId)
    {
        Group group = getGroup(groupId);
        
        if (group == null)
        {
            return false;
        }
        
        if (userId != null)
        {
	        User fromUser = getUser(userId);
	        
	        if (fromUser == null)
	        {
	            return false;
	        }
	        
            fromUser.markAsActive(USER_TIME_FOR_INACTIVE);
        }
        
        Conversation.Request request = group.removeRequest(requestId, userId, false);
        
        if (request == null)
        {
            return false;
        }
        
        doLog("User: " + userId + " cancel request: " + requestId + " of group: " + groupId + " by user: " + request.getByUser().getId());
        
        request.markAsCancel();
        
        return true;
    }
    
    public Conversation.Request getConversationRequest(Long requestId)
    {
        return requests.get(requestId);
    }
    
    public Long createConversationRequest(String title, User user, Group group, Conversation conversation, boolean transfer)
    {
        return createConversationRequest(title, user, group, conversation, transfer, false);
    }
    
    /**
     * The id is drawn, the Request built and the user marked active before the rejection checks,
     * so a rejected request still uses up an id. A request is rejected when the group is empty,
     * when the requester is its only member, or, under ROUNDROBIN, when too many requests are
     * unattended. An accepted request is then linked to the group, the optional conversation, the
     * user, the requests map and the ring strategy.
     */
    public Long createConversationRequest(String title, User user, Group group, Conversation conversation, boolean transfer, boolean forceNewConversation)
    {
        if (user == null)
        {
            return null;
        }
        
        if (group == null)
        {
            return null;
        }
        
        Long requestId = getId();
        
        Long conversationId = (conversation != null) ? conversation.getId() : null; 
        
        Conversation.Request request = new Conversation.Request(title, requestId, user, group.getId(), conversationId, transfer, forceNewConversation);
        
        user.markAsActive(USER_TIME_FOR_INACTIVE);
                
        if (group.getAmountUsers() == 0)
        {
            doLog("New conversation request from: " + user.getId() + " - to group: " + group.getId() + " rejected, due the group is empty");
            
            return null;
        }
        
        if ((group.getAmountUsers() == 1) && group.isMemember(user))
        {
            doLog("New conversation request from: " + user.getId() + " - to group: " + group.getId() + " rejected, the users is the onlyone in the group");
            
            return null;
        }
        
        // For example, with maxUnattededGroupChats 3 and three stored requests reporting
        // isOutOfQueue, a fourth request is rejected and logged with TOO_MANY_UNATTENDED_REQUESTS.
        if ((options.ringStrategy == RingAlgorithmType.ROUNDROBIN) && (options.maxUnattededGroupChats != null) && (getUnattendedRequests() >= options.maxUnattededGroupChats))
        {
            doLog("New conversation request from: " + user.getId() + " - to group: " + group.getId() + " rejected, too many unattended requests.");

            logUnattendedRequest(user, group, request.getStartTime(), SaveEngine.UnattendedRequestReason.TOO_MANY_UNATTENDED_REQUESTS);
            
            return null;
        }
        
        doLog("New conversation request from: " + user.getId() + " - to group: " + group.getId() + " with id: " + requestId  + " about: " + title);
        
        group.addConversationRequest(request);
        
        if (conversation != null)
        {
            conversation.addRequest(request);
            
            request.setConversationId(conversation.getId());
        }
        
        user.add(request);
        
        requests.put(requestId, request);
        
        if (ringStrategy != null)
        {
            ringStrategy.setRequestData(request);
        }
        
        return requestId;
    }
    
    /**
     * Detaches the request from its group, if the group still exists, and from the requests map.
     * After this, the monitors no longer see the request.
     */
    public void destroyConversationRequests(Conversation.Request request)
    {
        Group group = getGroup(request.getGroupId());
        
        if (group != null)
        {
            group.removeRequest(request.getId(), request.getByUser().getId(), false);
        }
        
        requests.remove(request.getId());
    }
    
    /**
     * Ignores null arguments. The conversation itself is kept even if it becomes empty;
     * MonitorEmptyConversations destroys it on a later tick.
     */
    public void removeFromConversation(Conversation conversation, User aUser) 
    {
        if ((conversation == null) || (aUser == null))
        {
            return;
        }
        
        doLog("Removeing from conversation: " + conversation.getId() + " - user: " + aUser.getId());
        
        conversation.remove(aUser);
    }
        
    /**
     * conversation must not be null. Returns false for a conversation that is not registered with
     * the engine or a user who is already a member.
     */
    public boolean joinToConversation(Conversation conversation, User aUser, boolean transfer)
    {
        if (conversations.containsKey(conversation.getId()) && !conversation.has(aUser))
        {
            doLog("Adding to conversation: " + conversation.getId() + " - user: " + aUser.getId());
            
            if (conversation.has(aUser))
            {
                return false;
            }
            
            conversation.add(aUser, transfer);
            
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Applies the forbidden-words filter first and then the forbiddenRegExp replacement. Because
     * replaceAll treats the replacement as a pattern too, a '$' or '\' in the token has special
     * meaning. For example, pattern "bad" with token "*" turns "so bad" into "so ****".
     */
    public boolean newMessage(User fromUser, Conversation conversation, String message)
    {
        if (conversation == null)
        {
            return false;
        }
        
        if (fromUser == null)
        {
            return false;
        }
        
        doLog("New message from user: " + fromUser.getId() + " - in conversation: " + conversation.getId());
        
        if (forbiddenWordsFilter != null)
        {
            message = forbiddenWordsFilter.filterMessage(message);
        }
        
        if ((options.forbiddenRegExp != null) && !"".equals(options.forbiddenRegExp))
        {
            message = message.replaceAll(options.forbiddenRegExp, options.forbiddenWordsToken + options.forbiddenWordsToken + options.forbiddenWordsToken + options.forbiddenWordsToken);
        }
        
        return conversation.add(new Message(fromUser, message));
    }
    
    /**
     * Typed messages, such as commands, are added without the forbidden-words filter or the
     * regular-expression replacement.
     */
    public boolean newMessage(User fromUser, Conversation conversation, String message, int type, Long extraId)
    {
        if (conversation == null)
        {
            return false;
        }
        
        if (fromUser == null)
        {
            return false;
        }
        
        doLog("Command from user: " + fromUser.getId() + " - in conversation: " + conversation.getId());
                        
        return conversation.add(new Message(fromUser, message, type, extraId));
    }
    
    /**
     * Adds the ids of every member of each listed group to toUsers, skipping ids already present,
     * so a caller's collection is modified. Unknown users and users who refuse broadcasts are
     * skipped, and the result is true in every case.
     */
    public boolean newBroadcaseMessage(Message message, Collection<Long> toUsers, Collection<Long>toGroups)
    {
        if (toUsers == null)
        {
            toUsers = new ArrayList<Long>();
        }
        
        if (toGroups != null)
        {
            for (Long groupId : toGroups)
            {
                Group group = getGroup(groupId);
                
                if (group == null)
                {
                    continue;
                }
                
                Collection<User> users = group.getUsers();
                
                for (User user : users)
                {
                    if (!toUsers.contains(user.getId()))
                    {
                        toUsers.add(user.getId());
                    }
                }
            }
        }
        
        for (Long toUser : toUsers)
        {
            User user = this.getUser(toUser);
            
            if ((user != null) && user.acceptsBroadcastMessage())
            {
                user.add(message);
            }
        }        
        
        return true;
    }    
    
    
    /**
     * Reads the transfer header from the first read of up to 1024 bytes, then dispatches to the
     * sending or receiving private transfer. The streams and socket are closed only when that
     * transfer fails; a receiving socket that succeeds stays open for the matching sender.
     */
    public void transfer(Socket connection, InputStream input, OutputStream output)
    {
        BufferedInputStream bis = new BufferedInputStream(input);
        
        try
        {
            byte[] byteMessage = new byte[1024];
            
            // The count returned by read is not checked, so a header shorter than 1024 bytes
            // leaves the rest of the array as zeros.
            bis.read(byteMessage, 0, byteMessage.length);
            
            TransferInformation information = new TransferInformation(new NewMessage(byteMessage));
            
            boolean informationOk = false;
            
            if (information.isSend())
            {
                informationOk = transfer(information, connection, input, bis);
            }
            
            if (information.isReceive())
            {
            	// If the header reports both directions, this result replaces the sending-side
            	// result.
            	informationOk = transfer(information, connection, output);
            }
            
          if (!informationOk)
          {
	          if (information.isSend())
	          {
	              input.close();
	          }
	          
	          if (information.isReceive())
	          {
	              output.close();
	          }
	          
	          connection.close();
          }
        }
        catch (Exception e)
        {
            // Any exception, including a header that cannot be decoded, closes the socket.
            doLog("Error while decoding information for transfer.");
            
            try
            {
                connection.close();
            }
            catch (IOException ex)
            {
                doLog(ex);
            }
        }
    }
    
    /**
     * Returns null when the user or conversation is unknown or the user is not a member. Otherwise
     * it draws a transfer id from the shared counter and announces it in the conversation with
     * TYPE_NEW_FILE_TRANFER.
     */
    public Long newTransfer(Long userId, Long conversationId, String fileName)
    {
        User user = getUser(userId);
        
        if (user == null)
        {
            doLog("The file transfer of '" + fileName + "' has been cancel beacuse the user does not exists.");
            
            return null;
        }
        
        Conversation conversation = getConversation(conversationId);
        
        if (conversation == null)
        {
            doLog("The file transfer of '" + fileName + "' has been cancel beacuse the conversation does not exists.");
            
            return null;
        }
        
        if (!conversation.has(user))
        {
            doLog("The file transfer of '" + fileName + "' has been cancel beacuse user isn't in the conversation.");
            
            return null;
        }
        
        Long id = getId();
        
        doLog("Adding to file trasnfer " + fileName + " (" + id + " in conversation " + conversationId + ") from user: " + userId);
        
        conversation.add(new Message(user, fileName, Message.TYPE_NEW_FILE_TRANFER, id));
        
        return id;
    }
    
    /**
     * Returns silently for an unknown user or conversation or a non-member. Otherwise it removes
     * the transfer through the conversation and posts a cancel message with the same transfer id.
     */
    public void cancelTransfer(Long userId, Long conversationId, Long transferId, String fileName)
    {
        User user = getUser(userId);
        
        if (user == null)
        {
            return;
        }
        
        Conversation conversation = getConversation(conversationId);
        
        if (conversation == null)
        {
            return;
        }
        
        if (!conversation.has(user))
        {
            return;
        }
        
        conversation.remove(user, conversation.getTransfer(transferId));
        
        conversation.add(new Message(user, fileName, Message.TYPE_CANCEL_FILE_TRANFER, transferId));
    }  
    
    /**
     * Delegates to SaveEngine, which works on saved conversations and not on the in-memory maps.
     */
    public SearchResult search(String title, String messages, Date from, Date to, String participant, Integer start, Integer amount)
    {
        return saveEngine.search(title, messages, from, to, participant, start, amount);
    }
    
    public SearchResult search(String toSearch, Integer start, Integer amount)
    {
        return saveEngine.search(toSearch, start, amount);
    }
    
    public String getConversationContent(String fileLocation)
    {
        return saveEngine.getContent(fileLocation);
    }
    
    public Conversation getConversation(Long id)
    {
        return conversations.get(id); 
    }
    
    public User getUser(Long id)
    {
        return users.get(id); 
    }
    
    public Group getGroup(Long id)
    {
        return groups.get(id); 
    }
    
    /**
     * Returns an unmodifiable snapshot. With onlyVisible, users whose isVisible is false are
     * dropped from the copy, and the live map is unchanged.
     */
    public Collection<User> getUsers(boolean onlyVisible)
    {
        Collection<User> result = new ArrayList<User>(users.size());
        
        result.addAll(users.values());
        
        if (onlyVisible)
        {
            Collection<User> toRemove = new ArrayList<User>();
            
            for (User aUser : result)
            {
                if (!aUser.isVisible())
                {
                    toRemove.add(aUser);
                }
            }
            
            result.removeAll(toRemove);
        }
        
        return Collections.unmodifiableCollection(result);
    }
    
    /**
     * An unmodifiable copy, so callers and monitors can iterate while groups are added or removed.
     */
    public Collection<Group> getGroups()
    {
        Collection<Group> result = new ArrayList<Group>(groups.size());
        
        result.addAll(groups.values());
        
        return Collections.unmodifiableCollection(result);
    }
        
    /**
     * An unmodifiable copy, so destroying conversations during iteration does not disturb the
     * loop.
     */
    public Collection<Conversation> getConversations()
    {
        Collection<Conversation> result = new ArrayList<Conversation>(conversations.size());
        
        result.addAll(conversations.values());
        
        return Collections.unmodifiableCollection(result);
    }
    
    /**
     * An unmodifiable copy of every stored request, including terminal ones that have not yet
     * expired.
     */
    public Collection<Conversation.Request> getRequests()
    {
        Collection<Conversation.Request> result = new ArrayList<Conversation.Request>(requests.size());
        
        result.addAll(requests.values());
        
        return Collections.unmodifiableCollection(result);
    }
    
    public int getAmountUsers()
    {
        return users.size();
    }
    
    public int getAmountGroups()
    {
        return groups.size();
    }
    
    public int getAmountConversations()
    {
        return conversations.size();
    }
    
    /**
     * Returns the live object. Changes apply at once where a field is read per use, and otherwise
     * need the update methods below.
     */
    public Options getOptions()
    {
        return options;
    }
    
    public boolean isActive()
    {
        return active;
    }

    public RingStrategyAlgorithm getRingStrategy()
    {
        return ringStrategy;
    }
    
    public Date getStartUp()
    {
        return startUp;
    }
    
    /**
     * Pushes the current message or group into the action built at init(). Switching
     * noAnswerActionType afterwards does not change the action's class, and with no action built
     * (NONE at init()) nothing changes.
     */
    public void updateNoAnswerParams()
    {
        if (noAnswerAction == null)
        {
            return;
        }
        
        if (options.noAnswerActionType == NoAnswerActionType.HANGUP)
        {
            noAnswerAction.updateParameter(options.noAnswerActionMessage);
        }
        else if (options.noAnswerActionType == NoAnswerActionType.TRANSFERGROUP)
        {
            noAnswerAction.updateParameter(options.noAnswerActionGroup);
        }
    }
    
    /**
     * Pushes options.maxConcurrentGroupChats into the strategy only when it is the round-robin
     * type. Other strategies are left unchanged.
     */
    public void updateMaxConcurrentGroupConversationPerUser()
    {
        if (ringStrategy instanceof RoundRobinRingStrategyAlgorithm)
        {
            ((RoundRobinRingStrategyAlgorithm)ringStrategy).setMaxConcurrentConversation(options.maxConcurrentGroupChats);
        }
    }

    /**
     * Counts stored requests that report isOutOfQueue. Terminal requests stay in the map until
     * expired, so they count as well if they report it.
     */
    private int getUnattendedRequests()
    {
        Collection<Conversation.Request> requests = getRequests();
        
        int total = 0;
        
        for (Conversation.Request request : requests)
        {
            if (request.isOutOfQueue())
            {
                total++;
            }
        }
        
        return total;
    }
    
    public void logUnattendedRequest(Conversation.Request request, SaveEngine.UnattendedRequestReason reason)
    {
        // A group that is no longer registered is passed as null and logged with an empty group
        // name.
        logUnattendedRequest(request.getByUser(), getGroup(request.getGroupId()), request.getStartTime(), reason);
    }
    
    /**
     * The month is Calendar's zero-based value plus one, and fields are not zero-padded, so five
     * past nine prints as 9:5. A reason not covered below, or a group already removed, is logged as
     * an empty string.
     */
    public void logUnattendedRequest(User user, Group group, long start_date, SaveEngine.UnattendedRequestReason reason)
    {
        String str_reason = "";
        
        switch(reason)
        {
            case TOO_MANY_UNATTENDED_REQUESTS: str_reason = "Too many unattended requests";
            break;
            case USER_CANCELED_REQUEST: str_reason = "User canceled request";
            break;
            case HANG_UP_NO_ANSWER: str_reason = "Forced hangup";
            break;
            case INACTIVE: str_reason = "No activity from user";
            break;
        }
        
        // GregorianCalendar.getInstance() uses the JVM default time zone and locale, so the logged
        // time follows that zone.
        Calendar calendar = GregorianCalendar.getInstance();
        
        calendar.setTimeInMillis(start_date);
        
        // HOUR_OF_DAY runs from 0 to 23, so a start at quarter past two in the afternoon prints
        // 14:15.
        String date = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
        
        // The user must not be null. Only the names, the formatted time and the reason text are
        // passed to SaveEngine.
        saveEngine.doLogUnattendedRequest(user.getName(), group != null ? group.getName() : "", date, str_reason);
    }


}
