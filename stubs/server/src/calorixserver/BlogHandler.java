/*
 * Part of the stand-in for the app's web server: the blog posts. blog.savePost (on /api) keeps a
 * post; /b answers in JSON a post (t=m), the posts of a list query (t=b, q=all, my, bookmarks (the
 * posts the user's synced bookmarks point at), search:<text>, tag:<tag> (a post that names it),
 * sub (the posts of the blogs the user subscribed to) or blog:<id>; f=offset:count:sort order),
 * a post's comments as a tree (q=c; f=post:0:sort order), a community blog (t=b with id) and the
 * community blogs (q=b; f starting "2:": those the user subscribed to). The site's staff make the community
 * blogs (addBlog). A comment or reply comes as blog.savePost with comment=1; blog.deletePost
 * removes a post for its author; db.vote with msg counts a vote; blog.subscribe and
 * blog.unsubscribe take b, the blog.
 */
package calorixserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BlogHandler {

	static final class Post {
		int id;
		int author;
		int blog;
		int vis;
		long date;
		String subject;
		String body;
		String source;
		final java.util.Set<Integer> voters = new java.util.HashSet<Integer>();
	}

	static final class Comment {
		int id;
		int post;
		int parent;
		int author;
		long time;
		String body;
	}

	private final Store store;
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private int lastId;
	private int lastCommentId;
	/** The community blogs' subjects by id, and who subscribed to which ("user:blog"). */
	private final Map<Integer, String> communities = new LinkedHashMap<Integer, String>();
	private final java.util.Set<String> subscriptions = new java.util.HashSet<String>();

	BlogHandler(Store store) {
		this.store = store;
	}

	/** Creates the post, or updates the author's post msgid; returns its id. */
	synchronized int save(int author, Map<String, String> p) {
		Post post = null;
		if (p.containsKey("msgid")) {
			for (Post each : posts) {
				if (each.id == Integer.parseInt(p.get("msgid")) && each.author == author) {
					post = each;
				}
			}
		}
		if (post == null) {
			post = new Post();
			post.id = ++lastId;
			post.author = author;
			post.date = System.currentTimeMillis();
			posts.add(post);
		}
		post.subject = p.getOrDefault("subject", "");
		post.body = p.getOrDefault("body", "");
		post.source = p.get("src");
		post.blog = Integer.parseInt(p.getOrDefault("b", "0"));
		post.vis = Integer.parseInt(p.getOrDefault("pt", "0"));
		return post.id;
	}

	/** A new community blog; returns its id. */
	synchronized int addBlog(String subject) {
		communities.put(communities.size() + 1, subject);
		return communities.size();
	}

	synchronized void subscribe(int user, int blog, boolean on) {
		if (on && communities.containsKey(blog)) {
			subscriptions.add(user + ":" + blog);
		} else {
			subscriptions.remove(user + ":" + blog);
		}
	}

	private Map<String, Object> blogJson(int id, int me) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", id);
		o.put("category", 0);
		o.put("date", 0);
		o.put("posted_date", 0);
		o.put("slogan", "");
		o.put("subject", communities.get(id));
		o.put("url", "");
		o.put("scount", subscriptions.stream().filter(s -> s.endsWith(":" + id)).count());
		if (subscriptions.contains(me + ":" + id)) {
			o.put("subscribed", 1);
		}
		return o;
	}

	/** Deletes the post id with its comments; only its author may. */
	synchronized boolean delete(int user, int id) {
		for (Post post : posts) {
			if (post.id == id && post.author == user) {
				posts.remove(post);
				comments.removeIf(c -> c.post == id);
				return true;
			}
		}
		return false;
	}

	/** A comment on the post msgid, or a reply to the comment cmntid; returns its id. */
	synchronized int comment(int author, Map<String, String> p) {
		Comment c = new Comment();
		c.id = ++lastCommentId;
		c.author = author;
		c.time = System.currentTimeMillis();
		c.body = p.getOrDefault("body", "");
		if (p.containsKey("cmntid")) {
			c.parent = Integer.parseInt(p.get("cmntid"));
			for (Comment parent : comments) {
				c.post = parent.id == c.parent ? parent.post : c.post;
			}
		} else {
			c.post = Integer.parseInt(p.get("msgid"));
		}
		comments.add(c);
		return c.id;
	}

	/** The comments on a post under parent (0: the post itself), each with its replies, in order. */
	private List<Object> commentTree(List<Comment> ordered, int post, int parent) {
		List<Object> result = new ArrayList<Object>();
		for (Comment c : ordered) {
			if (c.post == post && c.parent == parent) {
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("id", c.id);
				o.put("authorid", c.author);
				o.put("author", store.user(c.author).name);
				o.put("time", c.time);
				o.put("body", c.body);
				o.put("rating", 0);
				o.put("comments", commentTree(ordered, post, c.id));
				result.add(o);
			}
		}
		return result;
	}

	synchronized String handle(Map<String, String> p) {
		Integer me = store.userOfSession(p.get("sk"));
		if (me == null) {
			return "{\"error\":\"session\"}";
		}
		String query = p.getOrDefault("q", "");
		if ("m".equals(p.get("t"))) {
			for (Post post : posts) {
				if (post.id == Integer.parseInt(p.get("id")) && visible(post, me)) {
					return Json.write(json(post, me));
				}
			}
			return "{\"error\":\"not found\"}";
		} else if ("b".equals(p.get("t")) && p.containsKey("id")) {
			int id = Integer.parseInt(p.get("id"));
			return communities.containsKey(id) ? Json.write(blogJson(id, me)) : "{\"error\":\"not found\"}";
		} else if ("b".equals(p.get("t")) && !"c".equals(query)) {
			String[] page = p.getOrDefault("f", "0:10").split(":");
			int offset = Integer.parseInt(page[0]);
			int count = Integer.parseInt(page[1]);
			int sortBy = page.length > 2 ? Integer.parseInt(page[2]) : 4;
			List<Post> found = new ArrayList<Post>();
			for (int i = posts.size() - 1; i >= 0; i--) {
				Post post = posts.get(i);
				if (visible(post, me) && matches(post, query, me) && (sortBy > 2 || System.currentTimeMillis()
						- post.date <= new long[] { 1, 7, 30 }[sortBy] * 86400000L)) {
					found.add(post);
				}
			}
			found.sort(order(sortBy));
			List<Object> result = new ArrayList<Object>();
			for (Post post : found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()))) {
				result.add(json(post, me));
			}
			return Json.write(result);
		} else if ("c".equals(query)) {
			// the sort code: 3 by rating (no comment gets votes here, so the order stays), 4 newest
			// first, 5 oldest first
			String[] filter = p.get("f").split(":");
			List<Comment> ordered = new ArrayList<Comment>(comments);
			if ("4".equals(filter[2])) {
				ordered.sort((a, b) -> b.id - a.id);
			}
			return Json.write(commentTree(ordered, Integer.parseInt(filter[0]), 0));
		} else if ("b".equals(query)) {
			List<Object> result = new ArrayList<Object>();
			for (int id : communities.keySet()) {
				if (!p.getOrDefault("f", "").startsWith("2:") || subscriptions.contains(me + ":" + id)) {
					result.add(blogJson(id, me));
				}
			}
			return Json.write(result);
		}
		return "{\"error\":\"unknown query\"}";
	}

	/**
	 * The app's sort orders: 0 to 3 by votes (0 to 2 keep only the posts of the last day, week or
	 * month), 4 newest first, 5 oldest first, 6 by the latest comment.
	 */
	private java.util.Comparator<Post> order(int sortBy) {
		if (sortBy <= 3) {
			return (a, b) -> b.voters.size() - a.voters.size();
		} else if (sortBy == 6) {
			return (a, b) -> Long.compare(lastComment(b), lastComment(a));
		}
		return (a, b) -> sortBy == 5 ? Long.compare(a.date, b.date) : Long.compare(b.date, a.date);
	}

	private long lastComment(Post post) {
		long last = 0;
		for (Comment c : comments) {
			last = c.post == post.id ? Math.max(last, c.time) : last;
		}
		return last;
	}

	/** Access level 0 is public; a draft (1) or private post (2) only its author sees. */
	private static boolean visible(Post post, int me) {
		return post.vis == 0 || post.author == me;
	}

	private boolean matches(Post post, String query, int me) {
		if (query.equals("bookmarks")) {
			for (Store.Record bookmark : store.table(me, "bookmarks").values()) {
				if (!bookmark.deleted && "1".equals(bookmark.attrs.get("type"))
						&& ("post:" + post.id).equals(bookmark.attrs.get("target"))) {
					return true;
				}
			}
			return false;
		} else if (query.equals("my")) {
			return post.author == me;
		} else if (query.startsWith("search:") || query.startsWith("tag:")) {
			String text = query.substring(query.indexOf(':') + 1).toLowerCase();
			return post.subject.toLowerCase().contains(text) || post.body.toLowerCase().contains(text);
		} else if (query.equals("sub")) {
			return subscriptions.contains(me + ":" + post.blog);
		} else if (query.startsWith("blog:")) {
			return post.blog == Integer.parseInt(query.substring(5));
		}
		return query.equals("all");
	}

	/** One vote per user on a post that is not their own. */
	synchronized boolean vote(int user, int id) {
		for (Post post : posts) {
			if (post.id == id && post.author != user && post.voters.add(user)) {
				return true;
			}
		}
		return false;
	}

	/** The post as the user me sees it: "vote" when me may still vote for it. */
	private Map<String, Object> json(Post post, int me) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", post.id);
		o.put("guid", "post:" + post.id);
		o.put("author", post.author);
		o.put("authorName", store.user(post.author).name);
		o.put("authorLevel", 0);
		o.put("blog", post.blog);
		o.put("date", post.date);
		o.put("commented_date", post.date);
		o.put("subject", post.subject);
		o.put("body", post.body);
		if (post.source != null) {
			o.put("source", post.source);
		}
		o.put("rating", post.voters.size());
		if (post.author != me && !post.voters.contains(me)) {
			o.put("vote", 1);
		}
		int count = 0;
		for (Comment c : comments) {
			count += c.post == post.id ? 1 : 0;
		}
		o.put("comments", count);
		o.put("unread_comments", 0);
		o.put("bookmarks", 0);
		// a draft (access level 1) or private post (2) is visibility 3, a draft with status -2
		o.put("vis", post.vis > 0 ? 3 : 0);
		o.put("status", post.vis == 1 ? -2 : 0);
		return o;
	}
}
