package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One chat message of a Chat (chat = its id). time is stored in the column "modified", which
 * pages and finds messages. status: 1 delivered, 2 sent, 3 viewed, -1 failed; type 1 carries a
 * picture at imageURL.
 */
@DatabaseTable(tableName = "chat_message")
public class Message {

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(index = true)
	int chat;

	@DatabaseField
	String body;

	@DatabaseField(columnName = "modified", index = true)
	long time;

	@DatabaseField
	int status;

	@DatabaseField
	boolean ingoing;

	@DatabaseField
	int type;

	@DatabaseField
	String imageURL;

	public String getBody() {
		return body;
	}

	public int getChat() {
		return chat;
	}

	public int getId() {
		return id;
	}

	public String getImageURL() {
		return imageURL;
	}

	public int getStatus() {
		return status;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public boolean isIngoing() {
		return ingoing;
	}

	public void setBody(final String body) {
		this.body = body;
	}

	public void setChat(final int chat) {
		this.chat = chat;
	}

	public void setImageURL(final String imageURL) {
		this.imageURL = imageURL;
	}

	public void setIngoing(final boolean ingoing) {
		this.ingoing = ingoing;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public void setType(final int type) {
		this.type = type;
	}
}
