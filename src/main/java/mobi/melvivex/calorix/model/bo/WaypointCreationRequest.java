package mobi.melvivex.calorix.model.bo;

/**
 * What the recording service needs to add a waypoint at the current position: its type and its
 * texts and pictures.
 */
public class WaypointCreationRequest {
	private final Waypoint.WaypointType type;
	private final String name;
	private final String category;
	private final String description;
	private final String iconUrl;
	private final String photoUrl;

	public WaypointCreationRequest(Waypoint.WaypointType type, boolean tripStatistics, String name, String category,
			String description, String iconUrl, String photoUrl) {
		this.type = type;
		this.name = name;
		this.category = category;
		this.description = description;
		this.iconUrl = iconUrl;
		this.photoUrl = photoUrl;
	}

	public Waypoint.WaypointType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
}
