package chat.core;

import chat.commands.conversation.NewMessage;

/**
 * Contains information about a file transfer.
 *
 */
public class TransferInformation
{
	/**
	 * Indicates that it's a send action.
	 */
	public static final int ACTION_SEND = 0;

	/**
	 * Indicates is a receive action.
	 */
	public static final int ACTION_RECEIVE = 1;

	/**
	 * This action. @see {@link TransferInformation#ACTION_SEND}, {@link TransferInformation#ACTION_RECEIVE}.
	 */
	private int action;

	/**
	 * The id of the user of the message.
	 */
	private Long userId;

	/**
	 * The conversation id in where the file is being offered.
	 */
	private Long conversationId;

	/**
	 * Transfer id
	 */
	private Long transferId;

	/**
	 * The file name being offered.
	 */
	private String fileName;

	/**
	 * The file size being offered.
	 */
	private int fileSize;

	/**
	 * Creates the information.
	 * @param message the message causing the file transfer.
	 */
	public TransferInformation(NewMessage message)
	{
		this.action = message.type == Message.TYPE_SENDING_FILE_TRANFER ? ACTION_SEND : ACTION_RECEIVE;
		this.userId = message.user.id;
		this.conversationId = message.conversationId;
		this.transferId = message.extraId;

		// The message text is the file name, a dot, then the size. For example, "notes.txt.512"
		// gives name "notes.txt" and size 512, since only the last dot separates them.
		int separatorIndex = message.message.lastIndexOf(".");
		this.fileName = separatorIndex != -1 ? message.message.substring(0, separatorIndex) : message.message;
		try
		{
			// -1 marks an unknown size. "notes." gives -1 because nothing follows the dot. "notes"
			// has no dot, so the whole text is tried as a number, fails, and also gives -1.
			this.fileSize = separatorIndex + 1 >= message.message.length() ? -1
					: Integer.parseInt(message.message.substring(separatorIndex + 1));
		}
		catch (Exception e)
		{
			this.fileSize = -1;
		}
	}

	/**
	 * @return true iff it is an incoming file.
	 */
	public boolean isReceive()
	{
		return ACTION_RECEIVE == this.action;
	}

	/**
	 * @return true iff it is an outgoing file.
	 */
	public boolean isSend()
	{
		return ACTION_SEND == this.action;
	}

	/**
	 * @return the key used to map the file transfer.
	 */
	public String getKey()
	{
		// The key is the conversation id alone, so all transfers in one conversation share the
		// same key.
		return Long.toString(this.conversationId);
	}

	/**
	 * @return the action. @see {@link TransferInformation#ACTION_SEND}, {@link TransferInformation#ACTION_RECEIVE}.
	 */
	public int getAction()
	{
		return this.action;
	}

	/**
	 * @return the user id.
	 */
	public Long getUserId()
	{
		return this.userId;
	}

	/**
	 * @return the conversation id.
	 */
	public Long getConversationId()
	{
		return this.conversationId;
	}

	/**
	 * @return the transfer id.
	 */
	public Long getTransferId()
	{
		return this.transferId;
	}

	/**
	 * @return the file name.
	 */
	public String getFileName()
	{
		return this.fileName;
	}

	/**
	 * @return the file size.
	 */
	public int getFileSize()
	{
		return this.fileSize;
	}

	/**
	 * Sets the file size.
	 * @param fileSize the file size.
	 */
	public void setFileSize(int fileSize)
	{
		this.fileSize = fileSize;
	}
}
