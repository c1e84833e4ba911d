package app.db.exercise;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;

/**
 * Thin wrapper over the helper's chat and message DAOs. It keeps no state besides the helper.
 */
public class ChatStore {

	/**
	 * database helper
	 */
	CalorixDatabaseHelper helper;

	/**
	 * Instantiates a new chat store.
	 * 
	 * @param helper
	 *            the helper
	 */
	public ChatStore(CalorixDatabaseHelper helper) {
		this.helper = helper;
	}

	/**
	 * Clear all chats data.
	 */
	public void clearAll() {
		try {
			// Messages are cleared before chats. Exceptions are only printed, so if the chat clear
			// fails, the chats remain while their messages are already gone.
			TableUtils.clearTable(helper.getConnectionSource(),
					Message.class);
			TableUtils.clearTable(helper.getConnectionSource(), Chat.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clear specific chat.
	 * 
	 * @param chat
	 *            the chat
	 */
	public void clearChat(Chat chat) {
		try {
			// The emptied phrase is saved before the messages are removed. If the delete then
			// fails, the chat row has still been updated.
			chat.setPhrase("");
			helper.getChatDao().update(chat);

			List<Message> messages = helper.getChatMessageDao()
					.queryBuilder().where().eq("chat", chat.getId()).query();
			helper.getChatMessageDao().delete(messages);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete chat.
	 * 
	 * @param chat
	 *            the chat
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void deleteChat(Chat chat) throws SQLException {
		// Messages go first and the chat row last, so an exception while deleting messages leaves
		// the chat untouched.
		List<Message> messages = helper.getChatMessageDao().queryForEq(
				"chat", chat.getId());
		helper.getChatMessageDao().delete(messages);
		helper.getChatDao().delete(chat);
	}

	/**
	 * Gets the chat by id.
	 * 
	 * @param id
	 *            the id
	 * @return the chat by id
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Chat getChatById(int id) throws SQLException {
		// Returns the first match, or null when no row has this id.
		List<Chat> chats = helper.getChatDao().queryForEq("id", id);
		if (chats != null && chats.size() > 0)
			return chats.get(0);
		return null;
	}

	/**
	 * Find chat with the specified id as "with".
	 * 
	 * @param id
	 *            the id
	 * @return the chat
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Chat findChatWith(int id) throws SQLException {
		// Only the first chat whose "with" column equals id is returned, or null if there is none.
		List<Chat> chats = helper.getChatDao().queryForEq("with", id);
		if (chats != null && chats.size() > 0)
			return chats.get(0);
		return null;
	}

	/**
	 * Gets the all chats.
	 * 
	 * @return the all chats
	 */
	public List<Chat> getAllChats() {
		try {
			// Ordered newest first by "modified". A query failure yields an empty list, never
			// null.
			return helper.getChatDao().queryBuilder()
					.orderBy("modified", false).query();
		} catch (SQLException e) {
			return new ArrayList<Chat>();
		}
	}

	/**
	 * Gets the last message.
	 * 
	 * @param chat
	 *            the chat
	 * @return the last message
	 */
	public Message getLastMessage(Chat chat) {
		try {
			// The sort is descending, so index 0 is the chat's most recently modified message.
			// Returns null when there are no messages or the query fails.
			List<Message> messages = helper.getChatMessageDao()
					.queryBuilder().orderBy("modified", false).where()
					.eq("chat", chat.getId()).query();
			if (messages != null && messages.size() > 0)
				return messages.get(0);
		} catch (SQLException e) {
		}
		return null;
	}

	/**
	 * Find message by modified.
	 * 
	 * @param chat
	 *            the chat
	 * @param time
	 *            the time
	 * @return the message
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Message findMessageByModified(Chat chat, long time)
			throws SQLException {
		// Messages in one chat with the same modified value cannot be told apart here. The first
		// in ascending order wins.
		List<Message> messages = findMessagesByModified(chat, time);
		if (messages != null && messages.size() > 0)
			return messages.get(0);
		return null;
	}

	/** The chat's messages with this modified value, in the order findMessageByModified picks from. */
	private List<Message> findMessagesByModified(Chat chat, long time) throws SQLException {
		return helper.getChatMessageDao()
				.queryBuilder().orderBy("modified", true).where()
				.eq("chat", chat.getId()).and().eq("modified", time).query();
	}

	/**
	 * Gets the messages.
	 * 
	 * @param chat
	 *            the chat
	 * @param min
	 *            the offset
	 * 
	 * @param count
	 *            the count
	 * @return the messages
	 */
	public List<Message> getMessages(Chat chat, int min, int count) {
		ArrayList<Message> result = new ArrayList<Message>();

		Cursor cursor = null;
		try {
			// Example: count 20 and min 40 select the 41st to 60th newest modified values. Each
			// value is then looked up again to build the full Message.
			String sql = "SELECT modified "
					+ " FROM chat_message WHERE chat="
					+ chat.getId() 
					+ " ORDER BY modified " 
					+ " DESC LIMIT "
					+ count
					+ " OFFSET " + min;
			cursor = helper.getDatabase().rawQuery(sql, null);

			// moveToFirst is false on an empty result, which leaves the list empty.
			if (cursor != null && cursor.moveToFirst()) {
				Long lastTime = null;
				int dup = 0;
				do {
					// read line
						long time = cursor.getLong(cursor
								.getColumnIndex("modified"));
						// Equal values arrive next to each other; the n-th repeat takes the n-th match.
						dup = Long.valueOf(time).equals(lastTime) ? dup + 1 : 0;
						lastTime = time;
						List<Message> same = findMessagesByModified(chat, time);
						Message e = same != null && same.size() > dup ? same.get(dup) : null;
						// A timestamp that no longer matches a row is skipped, so the result can
						// be shorter than count.
						if (e != null)
							result.add(e);
				} while (cursor.moveToNext());
			}
			

		} catch (Exception e) {
			// Any failure discards the partial results and returns an empty list.
			return new ArrayList<Message>();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;

	}

	/**
	 * Gets the total unread messages for all chats.
	 * 
	 * @return the total unread
	 */
	public int getTotalUnread() {
		int result = 0;
		try {
			// Chats with a negative unread value are left out. On an exception, the sum gathered
			// so far is returned.
			List<Chat> chs = helper.getChatDao().queryBuilder().where()
					.ge("unread", 0).query();
			for (Chat chat : chs) {
				result += chat.getUnread();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Checks whether the number is not positive.
	 * 
	 * @param num
	 *            the num
	 * @return true, if not positive
	 */
	public static boolean isNotPositive(int num) {
		// Zero counts as not positive.
		return num <= 0;
	}

	/**
	 * Delete message.
	 * 
	 * @param message
	 *            the message
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void deleteMessage(Message message) throws SQLException {
		helper.getChatMessageDao().delete(message);
	}

	/**
	 * Creates the chat.
	 * 
	 * @param chat
	 *            the chat
	 * @return the chat
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Chat createChat(Chat chat) throws SQLException {
		Dao<Chat, Integer> res = helper.getChatDao();
		res.create(chat);
		// The same object passed in is returned, not one reread from the database.
		return chat;
	}

	/**
	 * Creates the message.
	 * 
	 * @param message
	 *            the message
	 * @return the message
	 * @throws SQLException
	 *             the sQL exception
	 */
	public Message createMessage(Message message) throws SQLException {
		Dao<Message, Integer> res = helper.getChatMessageDao();
		res.create(message);
		return message;
	}

	/**
	 * Update chat.
	 * 
	 * @param chat
	 *            the chat
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void updateChat(Chat chat) throws SQLException {
		Dao<Chat, Integer> res = helper.getChatDao();
		res.update(chat);
	}

	/**
	 * Update message.
	 * 
	 * @param message
	 *            the message
	 * @throws SQLException
	 *             the sQL exception
	 */
	public void updateMessage(Message message) throws SQLException {
		Dao<Message, Integer> res = helper.getChatMessageDao();
		res.update(message);
	}

}
