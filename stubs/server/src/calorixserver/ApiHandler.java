/*
 * Part of the stand-in for the app's web server: the /api calls, answered in the XML envelope
 * the app's parsers read: <calorix status="ok">...</calorix>, or status="failed" with
 * <error code="N">message</error>.
 */
package calorixserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class ApiHandler {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** Thrown to answer with an error envelope. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Store store;

	private final BlogHandler blogs;

	ApiHandler(Store store, BlogHandler blogs) {
		this.store = store;
		this.blogs = blogs;
	}

	String handle(Map<String, String> p) {
		try {
			return "<calorix status=\"ok\"" + body(p.get("method"), p);
		} catch (ApiError e) {
			return "<calorix status=\"failed\"><error code=\"" + e.code + "\">" + esc(e.getMessage()) + "</error></calorix>";
		}
	}

	/** The rest of the envelope after the root's status: further root attributes, then the content. */
	private String body(String method, Map<String, String> p) {
		if ("auth.getMobileSession".equals(method)) {
			return ">" + session(signIn(p)) + "</calorix>";
		} else if ("auth.signUp".equals(method)) {
			return ">" + session(signUp(p)) + "</calorix>";
		} else if ("auth.getSessionInfo".equals(method)) {
			user(p);
			return "><application><user/></application></calorix>";
		} else if ("sync.syncTime".equals(method)) {
			user(p);
			long now = System.currentTimeMillis();
			return "><time t1=\"" + now + "\" t2=\"" + System.currentTimeMillis() + "\"/></calorix>";
		} else if ("blog.regGCM".equals(method)) {
			Store.Record device = new Store.Record();
			device.attrs.put("regid", p.get("regid"));
			store.table(user(p), "devices").put(p.get("deviceId"), device);
			return "/>";
		} else if ("blog.unregGCM".equals(method)) {
			store.table(user(p), "devices").remove(p.get("deviceId"));
			return "/>";
		} else if ("blog.savePost".equals(method) && p.containsKey("comment")) {
			return "><comment id=\"" + blogs.comment(user(p), p) + "\"/></calorix>";
		} else if ("blog.savePost".equals(method) && p.containsKey("subject")) {
			return "><message id=\"" + blogs.save(user(p), p) + "\"/></calorix>";
		} else if ("db.vote".equals(method) && p.containsKey("msg")) {
			if (!blogs.vote(user(p), Integer.parseInt(p.get("msg")))) {
				throw new ApiError(403, "Vote not counted");
			}
			return "/>";
		} else if ("blog.deletePost".equals(method)) {
			if (!blogs.delete(user(p), Integer.parseInt(p.get("id")))) {
				throw new ApiError(403, "Only the author deletes a post");
			}
			return "/>";
		} else if ("blog.subscribe".equals(method) || "blog.unsubscribe".equals(method)) {
			blogs.subscribe(user(p), Integer.parseInt(p.get("b")), "blog.subscribe".equals(method));
			return "/>";
		} else if ("blog.showChat".equals(method)) {
			store.setViewed(user(p), Integer.parseInt(p.get("with")), System.currentTimeMillis());
			return "/>";
		} else if ("blog.deleteChat".equals(method)) {
			store.deleteChat(user(p), Integer.parseInt(p.get("with")));
			return "/>";
		} else if ("blog.block".equals(method) || "blog.unblock".equals(method)) {
			store.block(user(p), Integer.parseInt(p.get("u")), "blog.block".equals(method));
			return "/>";
		} else if ("profile.follow".equals(method) || "profile.unfollow".equals(method)) {
			store.follow(user(p), Integer.parseInt(p.get("u")), "profile.follow".equals(method));
			return "/>";
		} else if ("profile.invite".equals(method)) {
			store.invite(user(p), p.get("val"));
			return "/>";
		} else if ("db.search".equals(method) && p.containsKey("filter")) {
			return searchFoods(p);
		} else if ("db.vote".equals(method) && p.containsKey("food_guid")) {
			store.vote(user(p), p.get("food_guid"), Integer.parseInt(p.get("vote")));
			return "/>";
		} else if (method != null && method.startsWith("sync.")) {
			return new Sync(store, user(p), p).run(method);
		}
		throw new ApiError(8, "Unknown method " + method);
	}

	/**
	 * The online foods are the own foods all users have synced: by name (filter "dir") or by
	 * barcode, each with its author and rating. guid is "<author id>:<created>".
	 */
	private String searchFoods(Map<String, String> p) {
		Integer me = store.userOfSession(p.get("sk"));
		String query = p.getOrDefault("query", "").toLowerCase();
		boolean barcode = "barcode".equals(p.get("filter"));
		int start = Integer.parseInt(p.getOrDefault("start", "0"));
		int count = Integer.parseInt(p.getOrDefault("count", "10"));
		StringBuilder items = new StringBuilder();
		int found = 0;
		int skipped = 0;
		synchronized (store) {
			for (Store.User author : store.users()) {
				for (Store.Record r : store.table(author.id, "foods").values()) {
					String name = r.attrs.getOrDefault("name", "").toLowerCase();
					boolean match = barcode ? query.equals(r.attrs.get("barcode")) : query.length() > 0 && name.contains(query);
					if (r.deleted || !match || found >= count) {
						continue;
					}
					if (skipped++ < start) {
						continue;
					}
					found++;
					String guid = author.id + ":" + r.attrs.get("created");
					items.append("<food");
					for (Map.Entry<String, String> a : r.attrs.entrySet()) {
						items.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
					}
					items.append(" author=\"").append(author.id).append("\" author_name=\"").append(esc(author.name))
							.append("\" ratable=\"").append(me != null && me != author.id && !store.voted(me, guid) ? "1" : "0")
							.append("\" guid=\"").append(guid).append("\" rating=\"").append(store.rating(guid)).append("\">");
					for (Map<String, String> m : r.children) {
						items.append("<measure");
						for (Map.Entry<String, String> a : m.entrySet()) {
							items.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
						}
						items.append("/>");
					}
					items.append("</food>");
				}
			}
		}
		return " count=\"" + found + "\"><result>" + items + "</result></calorix>";
	}

	private Store.User signIn(Map<String, String> p) {
		String login = p.containsKey("fa") ? "ext" + p.get("ft") + ":" + p.get("fa") : p.get("user");
		Store.User u = login == null ? null : store.user(login);
		if (u == null) {
			throw new ApiError(14, "Unknown user");
		}
		if (!p.containsKey("fa") && !Store.md5(login + u.passwordMd5).equals(p.get("authToken"))) {
			throw new ApiError(4, "Wrong e-mail or password");
		}
		return u;
	}

	private Store.User signUp(Map<String, String> p) {
		String login;
		String password;
		if (p.containsKey("email")) {
			login = p.get("email").trim().toLowerCase();
			password = p.get("password");
			if (!EMAIL.matcher(login).matches()) {
				throw new ApiError(1, "Invalid e-mail");
			}
		} else {
			login = "ext" + p.get("ft") + ":" + p.get("fa");
			password = "";
		}
		synchronized (store) {
			if (store.user(login) != null) {
				throw new ApiError(6, "This e-mail is already registered. Please sign in.");
			}
			return store.addUser(login, password);
		}
	}

	private String session(Store.User u) {
		return "<session><name>" + esc(u.email) + "</name><key>" + store.newSession(u) + "</key><user userid=\"" + u.id
				+ "\"/></session>";
	}

	private int user(Map<String, String> p) {
		Integer id = store.userOfSession(p.get("sk"));
		if (id == null) {
			throw new ApiError(9, "Session expired");
		}
		return id;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String b64(String s) {
		return new String(Base64.getMimeDecoder().decode(s.replace(' ', '+')), StandardCharsets.UTF_8);
	}

	/** One sync call: store what the client sent, answer with what changed since its last sync. */
	static final class Sync {
		private final Store store;
		private final int user;
		private final Map<String, String> p;
		private final long now = System.currentTimeMillis();

		Sync(Store store, int user, Map<String, String> p) {
			this.store = store;
			this.user = user;
			this.p = p;
		}

		String run(String method) {
			switch (method) {
			case "sync.syncFolders":
				return sync("folders", "folders", "folder", ",");
			case "sync.syncBookmarks":
				return sync("bookmarks", "bookmarks", "bookmark", ",");
			case "sync.syncFood":
				return sync("foods", "foods", "food", ",");
			case "sync.syncLogs":
				return sync("logs", "logs", "log", ",");
			case "sync.syncNSettings":
				return sync("settings", "settings", "setting", ",");
			case "sync.syncProfile":
				return sync("profile", "profile", "entry", " ");
			case "sync.syncStatLogs":
				return sync("logs", "slogs", "slog", " ");
			default:
				throw new ApiError(8, "Unknown method " + method);
			}
		}

		private String sync(String payload, String listTag, String itemTag, String separator) {
			Map<String, Store.Record> table = store.table(user, listTag);
			synchronized (store) {
				String data = p.get(payload);
				if (data != null && data.length() > 0) {
					for (String item : data.split("\\|")) {
						store(table, listTag, item.split(separator, -1));
					}
				}
				long from = "slogs".equals(listTag) ? Long.MIN_VALUE : Long.parseLong(p.get("fromDate"));
				List<Store.Record> changed = new ArrayList<Store.Record>();
				for (Store.Record r : table.values()) {
					if (r.stamp > from) {
						changed.add(r);
					}
				}
				StringBuilder xml = new StringBuilder(" count=\"" + changed.size() + "\"><" + listTag + ">");
				for (Store.Record r : changed) {
					xml.append('<').append(itemTag);
					for (Map.Entry<String, String> a : r.attrs.entrySet()) {
						xml.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
					}
					if (r.deleted) {
						xml.append(" deleted=\"1\"");
					}
					xml.append('>');
					for (Map<String, String> child : r.children) {
						xml.append("<measure");
						for (Map.Entry<String, String> a : child.entrySet()) {
							xml.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
						}
						xml.append("/>");
					}
					xml.append("</").append(itemTag).append('>');
				}
				return xml.append("</").append(listTag).append("></calorix>").toString();
			}
		}

		/** Keeps a record the client sent when it is newer than the one stored; a short form is unchanged. */
		private void store(Map<String, Store.Record> table, String listTag, String[] f) {
			Store.Record r = new Store.Record();
			String key;
			long modified;
			if ("profile".equals(listTag)) {
				key = f[1];
				modified = Long.parseLong(f[0]);
				r.attrs.put("modified", f[0]);
				r.attrs.put("key", f[1]);
				r.attrs.put("value", profileValue(f[1], f[2]));
			} else if ("slogs".equals(listTag)) {
				key = f[0] + " " + f[1];
				modified = 0;
				r.attrs.put("date", f[0]);
				r.attrs.put("type", f[1]);
				r.attrs.put("value", f[2]);
			} else if ("settings".equals(listTag)) {
				key = f[0];
				modified = Long.parseLong(f[1]);
				r.attrs.put("type", f[0]);
				if (modified != -1) {
					r.attrs.put("modified", f[1]);
					r.attrs.put("color", f[2]);
					r.attrs.put("min", f[4]);
					r.attrs.put("opt", f[5]);
					r.attrs.put("max", f[6]);
				}
			} else {
				key = f[0];
				modified = Long.parseLong(f[1]);
				r.attrs.put("created", f[0]);
				if (f.length == 2 && modified != -1) {
					return; // unchanged since the client's last sync
				}
				if (modified != -1) {
					r.attrs.put("modified", f[1]);
					record(listTag, f, r);
				}
			}
			Store.Record old = table.get(key);
			if (old != null && modified != -1 && old.modified > modified) {
				return;
			}
			r.deleted = modified == -1;
			r.modified = modified;
			r.stamp = now;
			table.put(key, r);
		}

		private static void record(String listTag, String[] f, Store.Record r) {
			if ("folders".equals(listTag)) {
				String name = b64(f[2]);
				r.attrs.put("name", "null".equals(name) ? "" : name);
			} else if ("bookmarks".equals(listTag)) {
				boolean foreign = "3".equals(f[3]);
				r.attrs.put("type", f[3]);
				r.attrs.put("target", foreign && f[2].startsWith("ext:") ? f[2].substring(4) : f[2]);
				r.attrs.put("name", "null".equals(f[4]) ? "" : b64(f[4]));
				r.attrs.put("path", b64(f[5]));
			} else if ("foods".equals(listTag)) {
				r.attrs.put("name", b64(f[2]));
				r.attrs.put("path", b64(f[3]));
				r.attrs.put("avatar", f[4]);
				if (f[5].length() > 0) {
					r.attrs.put("barcode", f[5]);
				}
				r.attrs.put("measure", f[6]);
				r.attrs.put("calories", Float.toString(Float.parseFloat(f[7]) * 10f));
				r.attrs.put("protein", f[8]);
				r.attrs.put("fat", f[9]);
				r.attrs.put("carb", f[10]);
				for (int i = 11; i + 3 < f.length; i += 4) {
					Map<String, String> m = new java.util.LinkedHashMap<String, String>();
					m.put("seq", f[i]);
					m.put("name", b64(f[i + 1]));
					m.put("weight", f[i + 2]);
					m.put("amount", f[i + 3]);
					r.children.add(m);
				}
			} else if ("logs".equals(listTag)) {
				r.attrs.put("date", f[2]);
				r.attrs.put("name", b64(f[3]));
				r.attrs.put("meal", b64(f[4]));
				r.attrs.put("calories", f[5]);
				r.attrs.put("protein", f[6]);
				r.attrs.put("carbs", f[7]);
				r.attrs.put("fat", f[8]);
				r.attrs.put("measure", f[9]);
				r.attrs.put("qty", f[10]);
				r.attrs.put("wm", b64(f[11]));
				r.attrs.put("wmg", f[12]);
				// The app strips "ext:" from an online food's key; the other keys keep a "xxx:" prefix.
				String food = f[13];
				if (!"null".equals(food)) {
					r.attrs.put("food", food.matches("[a-z]{3}:.*") ? food : "ext:" + food);
				}
			}
		}

		/** String values (the activity index and the meals) come Base64 encoded; the app reads them back plain. */
		private static String profileValue(String key, String value) {
			return "p_dcn_iPa".equals(key) || "meals".equals(key) ? b64(value) : value;
		}
	}
}
