package chat.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * It contains the functionality to save and load chats with their respective indexations.
 */
public class SaveEngine
{
	/**
	 * Reasons by which a request is made for an unattended user.
	 */
	public static enum UnattendedRequestReason
	{
		TOO_MANY_UNATTENDED_REQUESTS,
		USER_CANCELED_REQUEST,
		INACTIVE,
		HANG_UP_NO_ANSWER
	}

	/**
	 * Custom file filter. Used to filter directories based on their numeric name. It accepts a range
	 * from start to end, if start is null then every directory equal or below end is accepted and
	 * if end is null then accepts every directory equal or above start; if both are null then
	 * it accepts every directory that has a numeric name.
	 */
	private static class DirectoryNameNumberRangeFileFilter
		implements FileFilter
	{
		private Integer start;
		private Integer end;

		private DirectoryNameNumberRangeFileFilter(Integer start, Integer end)
		{
			this.start = start;
			this.end = end;
		}

		/**
		 * Returns the directory name as a number.
		 * @param aFile the file to get the name as number out of.
		 * @return the directory numeric name or -1 if couldn't get a numeric name out of the name.
		 */
		public static int getNameNumber(File aFile)
		{
			try
			{
				// Accepts any integer text, including negative values; a directory literally named
				// "-1" cannot be told apart from a non-numeric name.
				return Integer.parseInt(aFile.getName());
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}

		@Override
		public boolean accept(File aFile)
		{
			if (!aFile.isDirectory())
			{
				return false;
			}

			int nameNumber = getNameNumber(aFile);
			if (nameNumber == -1)
			{
				return false;
			}

			// Both bounds are inclusive; a null bound leaves that side open.
			if (start != null && nameNumber < start)
			{
				return false;
			}

			if (end != null && end < nameNumber)
			{
				return false;
			}

			return true;
		}
	}

	private static final String INDEX_FIELD_MESSAGES = "messages";
	private static final String INDEX_FIELD_PARTICIPANTS = "participants";
	private static final String INDEX_FIELD_TITLE = "title";
	private static final String INDEX_FIELD_DATE = "date";
	private static final String INDEX_FIELD_REAL_DATE = "realDAte";

	private static final String INDEX_FIELD_FILE = "file";

	/**
	 * Static, so indexing is serialized across every SaveEngine instance, not just within one.
	 */
	private static Object LOCK_INDEX_OBJECT = new Object();
	private ServerEngine owner;
	private ServerEngine.Options options;

	SaveEngine(ServerEngine owner, final ServerEngine.Options options)
	{
		super();
		this.owner = owner;
		this.options = options;
		this.init();
	}

	/**
	 * Creates a Lucene Document object out of the conversation for indexing purposes.
	 * @param conversation the conversation to be indexed.
	 * @param fileLocation the file location index field value for the conversation.
	 * @return the Document object containing the whole conversation to be indexed.
	 */
	private Document createIndexOf(Conversation conversation, String fileLocation)
	{
		Document doc = new Document();
		if (conversation.getTitle() != null && conversation.getTitle().length() > 0)
		{
			doc.add(new TextField(INDEX_FIELD_TITLE, conversation.getTitle(), Field.Store.YES));
		}
		doc.add(new TextField(INDEX_FIELD_PARTICIPANTS, conversation.getMembersHistoryAsString(), Field.Store.YES));
		doc.add(new TextField(INDEX_FIELD_MESSAGES, conversation.getMessagesAsString(), Field.Store.YES));
		doc.add(new TextField(INDEX_FIELD_DATE, conversation.getTimeCreatedAsString(), Field.Store.YES));
		doc.add(new StringField(INDEX_FIELD_REAL_DATE, Long.toString(conversation.getTimeCreated()), Field.Store.YES));
		doc.add(new StringField(INDEX_FIELD_FILE, fileLocation, Field.Store.YES));

		return doc;
	}

	/**
	 * Index the conversation. It locks on indexing for it to allow only one thread to index.
	 * @param conversation the conversation to be indexed.
	 * @param fileLocation the file location of the saved conversation.
	 */
	private void index(Conversation conversation, String fileLocation)
	{
		// Indexing only happens while both saving and indexing are enabled.
		if (!options.saveChats)
		{
			return;
		}

		if (!options.indexChats)
		{
			return;
		}

		Document doc;
		IndexWriterConfig iwc;
		synchronized (LOCK_INDEX_OBJECT)
		{
			IndexWriter writer = null;
			try (Directory dir = FSDirectory.open(Paths.get(options.indexChatsAt)); Analyzer analyzer = new StandardAnalyzer();)
			{
				iwc = new IndexWriterConfig(analyzer);
				// Creates a fresh index when none exists yet at indexChatsAt; otherwise appends to
				// it.
				iwc.setOpenMode(DirectoryReader.indexExists(dir)
						? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);

				doc = createIndexOf(conversation, fileLocation);
				if (doc != null)
				{
					writer = new IndexWriter(dir, iwc);
					writer.addDocument(doc);
					// The writer has to commit before the directory gets closed.
					writer.close();
					// Cleared so the finally block does not close the writer a second time.
					writer = null;
				}
			}
			catch (Exception e)
			{
				// Any indexing failure turns indexing off on the shared options, so later searches
				// use the directory walk instead.
				options.indexChats = false;
				owner.doLog("Couldn't index conversation at path, skiping conversation index");
				owner.doLog(e);
			}
			finally
			{
				if (writer != null)
				{
					try
					{
						writer.close();
					}
					catch (IOException e)
					{

					}
				}
			}
		}
	}

	/**
	 * Retrieves the just created chat title to be used for searching.
	 * @param aFile the file to read the title from.
	 * @return the chat title, if any otherwise null.
	 */
	private String readFirstLine(File aFile)
	{
		// Returns null for an empty file. On a read error it returns the error text, so callers
		// always get a string to use as a title.
		try (BufferedReader reader = new BufferedReader(new FileReader(aFile)))
		{
			return reader.readLine();
		}
		catch (IOException e)
		{
			owner.doLog(e);
			return "Error getting tile: " + e.getMessage();
		}
	}

	/**
	 * Writes the whole conversation text, overwriting the file. Non-total saves are skipped until
	 * the conversation reports it can be saved. Only total saves are indexed. Write errors are
	 * logged, and the conversation is then neither marked as saved nor indexed.
	 */
	private void doSave(Conversation conversation, boolean totalSave)
	{
		if (!options.saveChats)
		{
			return;
		}

		//Not requested total save and chat can't be saved just yet.
		if (!totalSave && !conversation.canSave())
		{
			return;
		}

		//First time saving it, full file path not yet created.
		if (conversation.getSaveLocation() == null)
		{
			String fileLocation = getSaveFilePath();
			File path = new File(options.saveChatsAt + fileLocation);
			if (!path.exists())
			{
				owner.doLog("Createing conversation path: " + path.getAbsolutePath());
				if (!path.mkdirs())
				{
					options.saveChats = false;
					owner.doLog("Couldn't create path: " + path.getAbsolutePath()
							+ ", conversations will no longer be saved.");
					return;
				}
			}

			// For example, time created 1234 and id 7 give "1234_7.chat". getChatDateCreated
			// depends on the text before the first underscore being the creation time.
			String fileName = conversation.getTimeCreated() + "_" + conversation.getId().toString() + Conversation.FILE_EXTENSION;
			conversation.setSaveLocation(path.getAbsolutePath() + File.separator + fileName);
		}

		String content = conversation.toText();
		FileWriter out = null;
		File file = new File(conversation.getSaveLocation());
		try
		{
			owner.doLog("Saveing conversation: " + file.getName());
			out = new FileWriter(file, false);
			out.write(content);
			out.flush();

			conversation.setAsSaved();
		}
		catch (Exception e)
		{
			owner.doLog(e);
			return;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ignore)
				{

				}
			}
		}

		//It was a total save, so index it.
		if (totalSave)
		{
			index(conversation, conversation.getSaveLocation().substring(new File(options.saveChatsAt).getAbsolutePath().length()));
		}
	}

	/**
	 * @return the file path in the system file repository to where the conversation will be saved at the current moment.
	 */
	private String getSaveFilePath()
	{
		// Built from the current time in the default time zone as separator, year, separator,
		// month, separator, day. Values are unpadded and Calendar.MONTH is zero-based, so day 5 of
		// the third month ends in "/2/5". The date search walks this same layout.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));

		StringBuilder buffer = new StringBuilder();
		buffer.append(File.separator);
		buffer.append(calendar.get(Calendar.YEAR));
		buffer.append(File.separator);
		buffer.append(calendar.get(Calendar.MONTH));
		buffer.append(File.separator);
		buffer.append(calendar.get(Calendar.DAY_OF_MONTH));

		return buffer.toString();
	}

	/**
	 * Logs the unattended request.
	 * @param username user name logging the request.
	 * @param groupname group name to where the request was being made.
	 * @param date the date of the request.
	 * @param reason why the request was made.
	 */
	public void doLogUnattendedRequest(String username, String groupname, String date, String reason)
	{
		if (!options.doUnattendedRequestLog)
		{
			return;
		}

		// One CSV file per day inside a year/month directory, appended to. Month is zero-based as
		// in getSaveFilePath. The first column is the logging time in milliseconds, and the date
		// column is written without escaping.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));

		StringBuilder buffer = new StringBuilder();
		buffer.append(File.separator);
		buffer.append(calendar.get(Calendar.YEAR));
		buffer.append(File.separator);
		buffer.append(calendar.get(Calendar.MONTH));

		File path = new File(options.unattendedRequestLogPath + buffer.toString());
		if (!path.exists())
		{
			owner.doLog("Creating unattended request path: " + path.getAbsolutePath());
			if (!path.mkdirs())
			{
				options.doUnattendedRequestLog = false;
				owner.doLog("Couldn't create unattended request path: " + path.getAbsolutePath()
						+ ", unattended request will no longer be loged.");
				return;
			}
		}

		String content = calendar.getTimeInMillis() + "," + date + "," + (escapeForCSV(username)) + ","
				+ escapeForCSV(groupname) + "," + escapeForCSV(reason);

		FileWriter out = null;
		File file = new File(path.getAbsolutePath() + File.separator + calendar.get(Calendar.DAY_OF_MONTH) + ".csv");
		try
		{
			owner.doLog("Saving unattended request: " + file.getName());
			out = new FileWriter(file, true);
			out.write(content);
			out.write(System.getProperty("line.separator"));
			out.flush();
		}
		catch (Exception e)
		{
			owner.doLog("Exception saving unattended request: " + e.getLocalizedMessage());
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ignore)
				{

				}
			}
		}
	}

	/**
	 * Escape a string used to be written to a CSV as a field,
	 * @param str the String to be escaped.
	 * @return the escaped String.
	 */
	private String escapeForCSV(String str)
	{
		// Wraps the value in quotes and doubles inner quotes, so a"b becomes "a""b". A null value
		// throws NullPointerException.
		return "\"" + str.replaceAll("\"", "\"\"") + "\"";
	}

	/**
	 * Generates the search text query based on the search parameters provided.
	 * @param title the title to search for.
	 * @param messages the text part of the messages to search for.
	 * @param from the initial date from which to search for.
	 * @param to the final date from which to search for.
	 * @param participants the usernames of the participants to search for.
	 * @return the search string in a format understandable by Lucene.
	 */
	private String createSearchText(String title, String messages, Date from, Date to, String participants)
	{
		// The user's text is inserted as-is inside parentheses, so Lucene query syntax in it takes
		// effect. "AND " is only added when an earlier clause exists. For example, title "x" and
		// participants "bob" give "title:(x) AND participants:(bob) ". With every argument empty
		// the result is blank, and search() then lists all indexed conversations.
		StringBuilder buffer = new StringBuilder();

		if (title != null && title.length() > 0)
		{
			buffer.append(INDEX_FIELD_TITLE + ":(" + title + ") ");
		}

		if (messages != null && messages.length() > 0 && buffer.length() > 0)
		{
			buffer.append("AND ");
		}

		if (messages != null && messages.length() > 0)
		{
			buffer.append(INDEX_FIELD_MESSAGES + ":(" + messages + ") ");
		}

		if (participants != null && participants.length() > 0 && buffer.length() > 0)
		{
			buffer.append("AND ");
		}

		if (participants != null && participants.length() > 0)
		{
			buffer.append(INDEX_FIELD_PARTICIPANTS + ":(" + participants + ") ");
		}

		if ((from != null || to != null) && buffer.length() > 0)
		{
			buffer.append("AND ");
		}

		// The range is inclusive. A missing end is replaced by 00000000 or 99999999 so the range
		// stays open on that side.
		if (from != null || to != null)
		{
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
			buffer.append(INDEX_FIELD_DATE + ":[");
			buffer.append(from == null ? "00000000" : formater.format(from));
			buffer.append(" TO ");
			buffer.append(to == null ? "99999999" : formater.format(to));
			buffer.append("] ");
		}

		return buffer.toString();
	}

	/**
	 * Retrieves a date field from the given date. If the date is null then the field will be null as well.
	 * @param aDate the date to extract the field from.
	 * @param field the field to extract.
	 * @return the value of the requested date field.
	 */
	private Integer getDateField(Date aDate, int field)
	{
		if (aDate == null)
		{
			return null;
		}

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(aDate);
		return calendar.get(field);
	}

	/**
	 * Retrieves the date created from the chat file.
	 * @param aFile the chat file.
	 * @return the date created.
	 */
	private long getChatDateCreated(File aFile)
	{
		String name = aFile.getName();
		// Throws if the name has no underscore or a non-numeric prefix. Every file in a day
		// directory must follow the name pattern set in doSave.
		return Long.parseLong(name.substring(0, name.indexOf("_")));
	}

	/**
	 * Verifies the configuration.
	 */
	private void init()
	{
		// Downgrades the flags at startup so indexing is never left on while saving is off or the
		// save or index directory is unusable.
		if (options.saveChats)
		{
			//If no path to where to save the chats or it doesn't exists or isn't a directory or can't write we disable the saving feature.
			if (options.saveChatsAt != null)
			{
				File file = new File(options.saveChatsAt);
				if (!file.exists() || !file.isDirectory() || !file.canWrite())
				{
					options.saveChats = false;
					options.indexChats = false;
				}
				else
				{
					if (options.indexChats)
					{
						if (options.indexChatsAt != null)
						{
							file = new File(options.indexChatsAt);
							if (!file.exists() || !file.isDirectory() || !file.canWrite())
							{
								options.indexChats = false;
							}
						}
						else
						{
							options.indexChats = false;
						}
					}
				}
			}
			else
			{
				options.saveChats = false;
				options.indexChats = false;
			}
		}
		else
		{
			options.indexChats = false;
		}

		if (options.doUnattendedRequestLog && options.unattendedRequestLogPath != null)
		{
			File file = new File(options.unattendedRequestLogPath);
			if (!file.exists() || !file.isDirectory() || !file.canWrite())
			{
				options.doUnattendedRequestLog = false;
			}
		}
	}

	/**
	 * Saves a conversation.
	 * @param conversation the conversation to be saved.
	 * @param totalSave true iff it should perform a total save regardless of the queing time otherwise false.
	 */
	public void save(Conversation conversation, boolean totalSave)
	{
		doSave(conversation, totalSave);
	}

	/**
	 * Saves the given conversations.
	 * @param conversations the conversations to save.
	 */
	public void saveConversations(Collection<Conversation> conversations)
	{
		if (options.saveChats)
		{
			owner.doLog("Saveing open conversations");
			for (Conversation conversation : conversations)
			{
				doSave(conversation, true);
			}
		}
	}

	/**
	 * Searches for conversations.
	 * @param title the title to search for; can contain wild cards.
	 * @param messages the text to search inside the messages of a conversation.
	 * @param from the initial date from which to search.
	 * @param to the final date from which to search.
	 * @param participant the participant that has to be part of the conversation in whole or in part.
	 * @param start the position from which to return conversations.
	 * @param amount the amount of conversations to return.
	 * @return the search results.
	 */
	public SearchResult search(String title, String messages, Date from, Date to, String participant, Integer start,
			Integer amount)
	{
		if (!options.saveChats)
		{
			return null;
		}

		if (!options.indexChats)
		{
			// Without an index only the date range, start and amount are used; title, messages and
			// participant are ignored.
			return search(from, to, start, amount);
		}

		String searchText = createSearchText(title, messages, from, to, participant);
		return search(searchText, start, amount);
	}

	/**
	 * Searches for conversations
	 * @param from the initial date from which to search.
	 * @param to the final date from which to search.
	 * @param start the position from which to return conversations.
	 * @param amount the amount of conversations to return.
	 * @return the search results.
	 */
	public SearchResult search(Date from, Date to, Integer start, Integer amount)
	{
		if (!options.saveChats)
		{
			return null;
		}

		Collection<File> files = new ArrayList<>();

		Integer startYear = getDateField(from, Calendar.YEAR);
		Integer endYear = getDateField(to, Calendar.YEAR);

		File chatsAt = new File(options.saveChatsAt);
		// Only the boundary years narrow the months, and only the boundary months narrow the days.
		// Years in between take every month and day.
		File[] years = chatsAt.listFiles(new DirectoryNameNumberRangeFileFilter(startYear, endYear));

		if (years != null)
		{
			Integer startMonth;
			Integer endMonth;
			for (File aYear : years)
			{
				int currentYear = DirectoryNameNumberRangeFileFilter.getNameNumber(aYear);
				// Both sides are zero-based months, matching the directory names written by
				// getSaveFilePath.
				startMonth = (startYear != null && currentYear == startYear) ? getDateField(from, Calendar.MONTH) : null;
				endMonth = (endYear != null && currentYear == endYear) ? getDateField(to, Calendar.MONTH) : null;

				File[] months = aYear.listFiles(new DirectoryNameNumberRangeFileFilter(startMonth, endMonth));

				if (months != null)
				{
					Integer startDay;
					Integer endDay;
					for (File aMonth : months)
					{
						int currentMonth = DirectoryNameNumberRangeFileFilter.getNameNumber(aMonth);
						startDay = (startMonth != null && currentYear == startYear && currentMonth == startMonth)
								? getDateField(from, Calendar.DAY_OF_MONTH) : null;
						endDay = (endMonth != null && currentYear == endYear && currentMonth == endMonth)
								? getDateField(to, Calendar.DAY_OF_MONTH) : null;

						File[] days = aMonth.listFiles(new DirectoryNameNumberRangeFileFilter(startDay, endDay));

						if (days != null)
						{
							File[] chats;
							for (File aDay : days)
							{
								chats = aDay.listFiles();
								if (chats != null)
								{
									for (File aChat : chats)
									{
										files.add(aChat);
									}
								}
							}
						}
					}
				}
			}
		}

		SearchResult result = new SearchResult();
		// amount holds the total number of files found, not the page size. The order follows
		// listFiles, which guarantees none.
		result.conversations = new ArrayList<>(amount == null ? files.size() : amount);
		result.amount = files.size();
		// Strips the saveChatsAt prefix so the stored location starts with a separator and
		// getContent can append it to saveChatsAt again.
		int removeFrom = chatsAt.getAbsolutePath().length();

		for (File aFile : files)
		{
			if (start != null)
			{
				start = start - 1;
				if (start > 0)
				{
					continue;
				}
			}

			String title = readFirstLine(aFile);
			long dateCreated = getChatDateCreated(aFile);

			Conversation conversation = new Conversation(title, dateCreated);
			conversation.setFileLocation(aFile.getAbsolutePath().substring(removeFrom));
			conversation.calculateFileSize();

			result.conversations.add(conversation);
			if (amount != null && amount == result.conversations.size())
			{
				break;
			}
		}

		return result;
	}

	/**
	 * Searches the index for messages matching the given searchText.
	 * @param searchText the text to be searched for.
	 * @param start the position from which to return conversations.
	 * @param amount the amount of conversations to return.
	 * @return the search results.
	 */
	public SearchResult search(String searchText, Integer start, Integer amount)
	{
		if (!options.saveChats)
		{
			return null;
		}

		if (!options.indexChats)
		{
			return null;
		}

		// Blank text lists every indexed conversation instead of running a query.
		if (searchText == null || searchText.trim().length() == 0)
		{
			return retrieveSearch(start, amount);
		}

		return doSearch(searchText, start, amount);
	}

	/**
	 * Retrieves all the conversations present.
	 * @return the search results.
	 */
	private SearchResult retrieveSearch(Integer start, Integer amount)
	{
		try (Directory dir = FSDirectory.open(Paths.get(options.indexChatsAt));
				DirectoryReader reader = DirectoryReader.open(dir);)
		{
			int amountItems = reader.numDocs();

			SearchResult searchResult = new SearchResult();
			searchResult.conversations = new ArrayList<>(amount == null ? amountItems : amount);
			searchResult.amount = amountItems;

			Document document;
			Conversation conversation;
			for (int i = 0; i < amountItems; i++)
			{
				// start is 1-based, as in doSearch.
				if (start != null && i + 1 < start)
				{
					continue;
				}

				document = reader.document(i);
				conversation = new Conversation(document.get(INDEX_FIELD_TITLE),
						Long.parseLong(document.get(INDEX_FIELD_REAL_DATE)));

				conversation.setFileLocation(document.get(INDEX_FIELD_FILE));
				conversation.calculateFileSize();

				searchResult.conversations.add(conversation);
				if (amount != null && amount == searchResult.conversations.size())
				{
					break;
				}
			}

			return searchResult;
		}
		catch (IOException e)
		{
			owner.doLog(e);
			return null;
		}
	}

	/**
	 * Performs a search over the index for messages matching the searchText.
	 * @param searchText the text to be searched.
	 * @param start the position from which to return conversations.
	 * @param amount the amount of conversations to return.
	 * @return the search results.
	 */
	private SearchResult doSearch(String searchText, Integer start, Integer amount)
	{
		TopDocs hits;
		try (Directory dir = FSDirectory.open(Paths.get(options.indexChatsAt));
				IndexReader reader = DirectoryReader.open(dir);
				Analyzer analyzer = new StandardAnalyzer();)
		{
			QueryParser parser = new QueryParser(INDEX_FIELD_MESSAGES, analyzer);
			Query query = parser.parse(searchText);

			IndexSearcher searcher = new IndexSearcher(reader);
			// The first search, limited to one hit, only learns the total match count. The
			// collector is then sized to that count so all matches are gathered in score order.
			hits = searcher.search(query, 1);

			SearchResult searchResult = new SearchResult();
			if (hits != null && hits.totalHits.value > 0)
			{
				TopDocsCollector<ScoreDoc> collector = TopScoreDocCollector.create((int) hits.totalHits.value,
						(int) hits.totalHits.value);
				searcher.search(query, collector);
				hits = collector.topDocs();

				searchResult.amount = (int) hits.totalHits.value;
				searchResult.conversations = new ArrayList<>(amount == null ? searchResult.amount : amount);

				Document document;
				Conversation conversation;
				for (int i = 0; i < searchResult.amount; i++)
				{
					// start is 1-based: a start of 3 skips hits 0 and 1.
					if (start != null && i + 1 < start)
					{
						continue;
					}

					document = searcher.doc(hits.scoreDocs[i].doc);
					conversation = new Conversation(document.get(INDEX_FIELD_TITLE),
							Long.parseLong(document.get(INDEX_FIELD_REAL_DATE)));

					conversation.setFileLocation(document.get(INDEX_FIELD_FILE));
					conversation.calculateFileSize();

					searchResult.conversations.add(conversation);
					if (amount != null && amount == searchResult.conversations.size())
					{
						break;
					}
				}
			}

			return searchResult;
		}
		catch (ParseException | IOException e)
		{
			owner.doLog(e);
			return null;
		}
	}

	/**
	 * Checks whether the given file lies within the given directory.
	 * @param directory the base directory.
	 * @param aFile the file to check.
	 * @return true iff the file resolves to a location inside the directory.
	 */
	private boolean isWithinDirectory(File directory, File aFile)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links, so a location escaping saveChatsAt
			// is rejected. Path.startsWith compares whole name elements, so "/chats2" is not
			// inside "/chats".
			return aFile.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
		}
		catch (IOException e)
		{
			owner.doLog(e);
			return false;
		}
	}

	/**
	 * Reads the content of the chat.
	 * @param fileLocation the file location.
	 * @return the content of the chat.
	 */
	public String getContent(String fileLocation)
	{
		if (!options.saveChats)
		{
			return null;
		}

		// fileLocation is expected to start with a separator, as the search results produce it.
		File path = new File(options.saveChatsAt + fileLocation);
		if (!isWithinDirectory(new File(options.saveChatsAt), path))
		{
			return null;
		}

		if (!path.exists())
		{
			return null;
		}

		if (!path.canRead())
		{
			return null;
		}

		FileReader r = null;
		try
		{
			try
			{
				StringBuilder strBuf = new StringBuilder();
				int c;
				r = new FileReader(path);
				// Reads one character at a time using the platform default charset.
				while ((c = r.read()) != -1)
				{
					strBuf.append((char) c);
				}
				return strBuf.toString();
			}
			finally
			{
				if (r != null)
				{
					r.close();
				}
			}
		}
		catch (IOException e)
		{
			owner.doLog(e);
			return null;
		}
	}
}
