// Stand-in for the app's REST backend (data/ApiService.kt): square posts, likes, favorites, comments, reports, images and home recommendations
package com.syrilia.chat.stubs.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.syrilia.chat.stubs.backend.Accounts.follows;
import static com.syrilia.chat.stubs.backend.Accounts.trim;
import static com.syrilia.chat.stubs.backend.BackendStandIn.*;

final class Square {
    private Square() {}

    static final List<Map<String, Object>> REASONS = List.of(
            map("type", "spam", "label", "垃圾广告", "description", "发布广告、营销或引流信息"),
            map("type", "porn", "label", "色情低俗", "description", "含有色情、低俗内容"),
            map("type", "abuse", "label", "辱骂攻击", "description", "辱骂、骚扰或人身攻击"),
            map("type", "fraud", "label", "诈骗信息", "description", "诈骗、虚假信息"),
            map("type", "illegal", "label", "违法违规", "description", "违反法律法规的内容"),
            map("type", "other", "label", "其他", "description", "其他问题"));

    static void register() {
        on("POST", "/api/square/images", c -> map("url", c.upload("image")));
        on("POST", "/api/square/posts", c -> {
            String content = c.str("content") == null ? "" : c.str("content");
            List<String> images = c.list("images");
            if (content.isBlank() && images.isEmpty()) throw new Fail(400, "内容不能为空");
            String vis = c.has("visibility") ? c.str("visibility") : "public";
            if (!Set.of("public", "friends", "private").contains(vis)) throw new Fail(400, "可见范围无效");
            Post p = new Post();
            p.id = String.valueOf(s.nextPost++); p.author = c.me; p.content = content; p.images = images;
            p.tags = c.list("tags"); p.visibility = vis; p.anonymous = c.bool("is_anonymous");
            p.showLocation = c.bool("show_location"); p.location = c.str("location"); p.createdAt = now();
            s.posts.put(p.id, p);
            return map("post_id", p.id);
        });
        on("GET", "/api/square/posts", c -> {
            List<Post> all = visible(c.me);
            int page = c.queryInt("page", 1), limit = c.queryInt("limit", 20);
            return postList(page(all, page, limit), page, limit);
        });
        on("GET", "/api/square/favorites", c -> {
            List<Post> all = visible(c.me);
            all.removeIf(p -> !p.favorites.contains(c.me.uuid));
            int page = c.queryInt("page", 1), limit = c.queryInt("limit", 20);
            return postList(page(all, page, limit), page, limit);
        });
        on("POST", "/api/square/posts/{id}/view", c -> map("view_count", ++post(c).views));
        on("POST", "/api/square/posts/{id}/like", c -> {
            Post p = post(c);
            boolean liked = p.likes.add(c.me.uuid) || !p.likes.remove(c.me.uuid);
            if (liked) notifyOwner(c, p.author, "💗 收到新的点赞", "赞了你的动态", snippet(p), "<!--POST:" + p.id + "-->");
            return map("liked", liked, "like_count", p.likes.size());
        });
        on("POST", "/api/square/posts/{id}/favorite", c -> {
            Post p = post(c);
            boolean fav = p.favorites.add(c.me.uuid) || !p.favorites.remove(c.me.uuid);
            if (fav) notifyOwner(c, p.author, "⭐ 收到新的收藏", "收藏了你的动态", snippet(p), "<!--POST:" + p.id + "-->");
            return map("favorited", fav, "favorite_count", p.favorites.size());
        });
        on("GET", "/api/square/posts/{id}/like/status", c -> map("liked", post(c).likes.contains(c.me.uuid)));
        on("GET", "/api/square/posts/{id}/favorite/status", c -> map("favorited", post(c).favorites.contains(c.me.uuid)));
        on("DELETE", "/api/square/posts/{id}", c -> {
            Post p = post(c);
            if (p.author != c.me) throw new Fail(403, "只能删除自己的动态");
            s.posts.remove(p.id);
            s.comments.values().removeIf(cm -> cm.postId.equals(p.id));
            return map("post_id", p.id);
        });
        on("POST", "/api/square/posts/{id}/visibility", c -> {
            Post p = post(c);
            String vis = trim(c.str("visibility"));
            if (p.author != c.me) throw new Fail(403, "只能修改自己的动态");
            if (!Set.of("public", "friends", "private").contains(vis)) throw new Fail(400, "可见范围无效");
            p.visibility = vis;
            return map("post_id", p.id, "visibility", vis);
        });
        on("GET", "/api/square/posts/{id}/comments", c -> {
            Post p = post(c);
            List<Object> out = new ArrayList<>();
            for (Comment cm : s.comments.values()) if (cm.postId.equals(p.id)) out.add(comment(cm));
            return out;
        });
        on("POST", "/api/square/posts/{id}/comments", c -> {
            Post p = post(c);
            String content = trim(c.str("content"));
            if (content.isEmpty()) throw new Fail(400, "评论内容不能为空");
            Comment cm = new Comment();
            cm.id = String.valueOf(s.nextComment++); cm.postId = p.id; cm.author = c.me;
            cm.content = content; cm.createdAt = now();
            s.comments.put(cm.id, cm);
            notifyOwner(c, p.author, "💬 收到新的评论", "评论了你的动态", oneLine(content, 50),
                    "<!--POST:" + p.id + "--><!--COMMENT:" + cm.id + "-->");
            return map("comment_id", cm.id);
        });
        on("DELETE", "/api/square/comments/{id}", c -> {
            Comment cm = s.comments.get(c.p(0));
            if (cm == null) throw new Fail(404, "评论不存在");
            Post p = s.posts.get(cm.postId);
            if (cm.author != c.me && (p == null || p.author != c.me)) throw new Fail(403, "只能删除自己的评论");
            s.comments.remove(cm.id);
            return map("comment_id", cm.id);
        });
        on("GET", "/api/square/report/reasons", c -> map("reasons", REASONS));
        on("POST", "/api/square/posts/{id}/report", c -> {
            Post p = post(c);
            String type = trim(c.str("reason_type"));
            if (REASONS.stream().noneMatch(r -> r.get("type").equals(type))) throw new Fail(400, "请选择举报原因");
            String id = "R" + s.nextReport++;
            s.reports.add(map("report_id", id, "post_id", p.id, "reporter_uid", c.me.uid, "reason_type", type,
                    "reason_text", c.str("reason_text"), "created_at", now()));
            return map("report_id", id);
        });
        on("GET", "/api/home/recommendations", c -> {
            List<Object> out = new ArrayList<>();
            List<Post> posts = new ArrayList<>(s.posts.values());
            posts.removeIf(p -> !p.visibility.equals("public"));
            posts.sort(Comparator.comparingDouble(Square::score).reversed());
            for (Post p : posts.subList(0, Math.min(20, posts.size())))
                out.add(map("type", "post", "score", score(p), "reason", "热门动态", "post", post(p)));
            List<User> users = new ArrayList<>(s.users.values());
            users.removeIf(u -> u == c.me || follows(c.me, u));
            users.sort(Comparator.comparingInt(Square::followers).reversed());
            for (User u : users.subList(0, Math.min(10, users.size())))
                out.add(map("type", "user", "score", (double) followers(u), "reason", "你可能感兴趣的人", "user", userItem(u)));
            return out;
        });
    }

    /** A post is seen by its author, by everyone when public, and by mutual followers when "friends". */
    static boolean canSee(User viewer, Post p) {
        return p.author == viewer || p.visibility.equals("public")
                || (p.visibility.equals("friends") && follows(viewer, p.author) && follows(p.author, viewer));
    }

    /** Posts the viewer can see, newest first. */
    static List<Post> visible(User viewer) {
        List<Post> out = new ArrayList<>();
        for (Post p : s.posts.values()) if (canSee(viewer, p)) out.add(0, p);
        return out;
    }

    static Post post(Ctx c) {
        Post p = s.posts.get(c.p(0));
        if (p == null || !canSee(c.me, p)) throw new Fail(404, "动态不存在");
        return p;
    }

    /** The PostItem fields; an anonymous post keeps author_uid (the app checks ownership by it) but hides the name. */
    static Map<String, Object> post(Post p) {
        int comments = (int) s.comments.values().stream().filter(cm -> cm.postId.equals(p.id)).count();
        return map("post_id", p.id, "author_uid", p.author.uid, "author_uuid", p.anonymous ? null : p.author.uuid,
                "username", p.anonymous ? "匿名用户" : p.author.username, "avatar_url", p.anonymous ? null : p.author.avatar,
                "content", p.content, "images_json", GSON.toJson(p.images), "tags_json", GSON.toJson(p.tags), "tags", p.tags,
                "like_count", p.likes.size(), "comment_count", comments, "view_count", p.views,
                "geo", p.showLocation ? p.location : null, "visibility", p.visibility, "is_anonymous", p.anonymous,
                "show_location", p.showLocation, "created_at", p.createdAt);
    }

    static Map<String, Object> postList(List<Post> items, int page, int limit) {
        List<Object> out = new ArrayList<>();
        for (Post p : items) out.add(post(p));
        return map("page", page, "limit", limit, "items", out);
    }

    static Map<String, Object> comment(Comment cm) {
        return map("comment_id", cm.id, "post_id", cm.postId, "user_uid", cm.author.uid, "user_uuid", cm.author.uuid,
                "username", cm.author.username, "avatar_url", cm.author.avatar, "content", cm.content,
                "created_at", cm.createdAt);
    }

    static String snippet(Post p) { return p.content.isBlank() ? "[图片]" : oneLine(p.content, 30); }

    static String oneLine(String text, int max) {
        String t = text.replaceAll("\\s+", " ").trim();
        return t.length() > max ? t.substring(0, max) + "…" : t;
    }

    static double score(Post p) {
        return p.likes.size() * 3 + p.favorites.size() * 2
                + s.comments.values().stream().filter(cm -> cm.postId.equals(p.id)).count() * 2 + p.views * 0.1;
    }

    static int followers(User u) {
        return (int) s.follows.values().stream().filter(m -> m.containsKey(u.uuid)).count();
    }
}
