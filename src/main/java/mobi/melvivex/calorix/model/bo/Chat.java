package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A conversation with one user (with = that user's id): nick, last phrase, unread count, last
 * change, when the user was last online, and whether the user is blocked.
 */
@DatabaseTable(tableName = "chat")
public class Chat {

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(index = true)
	int with;

	@DatabaseField
	String nick;

	@DatabaseField
	String phrase;

	@DatabaseField
	int unread;

	@DatabaseField(index = true)
	long modified;

	@DatabaseField
	long online;

	@DatabaseField
	boolean blocked;

	public int getId() {
		return id;
	}

	public long getModified() {
		return modified;
	}

	public String getNick() {
		return nick;
	}

	public long getOnline() {
		return online;
	}

	public String getPhrase() {
		return phrase;
	}

	public int getUnread() {
		return unread;
	}

	public int getWith() {
		return with;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(final boolean blocked) {
		this.blocked = blocked;
	}

	public void setModified(final long modified) {
		this.modified = modified;
	}

	public void setNick(final String nick) {
		this.nick = nick;
	}

	public void setOnline(final long online) {
		this.online = online;
	}

	public void setPhrase(final String phrase) {
		this.phrase = phrase;
	}

	public void setUnread(final int unread) {
		this.unread = unread;
	}

	public void setWith(final int with) {
		this.with = with;
	}
}
