// The stand-in server's state: loaded from stubs/server/seed.json, changed by the calls (field names are the seed's keys).
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Data {
    public List<User> users;
    public List<Box> boxes;
    public List<Post> posts;
    public List<Unread> unreads = new ArrayList<>();
    /** next id for nodes, boxes, messages and journal entries */
    public int next = 9000;

    public static class User {
        /** state: 0 active, else the login status code it gets (104 deactivated, 106 blocked, 107 reset password) */
        public int uid, state, fails;
        /** sms: the code of a two-step login, null for one step */
        public String login, password, nick, type, sms, clientKey;
        public long lastLogin;
        /** the app policy, null: none (204) */
        public Object policy;
        /** SMS codes sent to the user (code step and resend) */
        public int smsSent;
        /** the server forces a passcode on the open boxes this user edits (config.forceCode) */
        public boolean forceCode;
    }

    public static class Box {
        public String id, name, desc = "", key, joinCode, cta;
        /** owner uid; contingent 0 = sealed (no link); perm = rights bits given to new members; seq = last event */
        public int owner, contingent, perm = 0x3B, ctaVersion, seq;
        public boolean dr, ro, journalPriv, alertOn, ctaOn;
        public long created, autoDelete, mins = 10, downloads = 10;
        public List<Member> members = new ArrayList<>();
        public Node root;
        public List<Msg> chat = new ArrayList<>();
        public List<Entry> journal = new ArrayList<>();
        public List<Event> events = new ArrayList<>();
    }

    public static class Member {
        /** perm: PermissionFlag bits plus 0x40 journal; cta: version of the agreement accepted */
        public int uid, perm, cta;
        public String status;
        public long firstAccess, lastAccess;
    }

    public static class Node {
        /** kind: folder, file or note; text: seed content of a file; pages: seed text of a PDF's pages */
        public String nodeId, name, kind, content, hcol, option, text;
        public List<String> pages;
        public byte[] data;
        /** status: an error status a fetch of this note answers (a server fault), 0: none */
        public int creator, status;
        public long ts;
        public Lock lock;
        public List<Node> items = new ArrayList<>();
    }

    public static class Lock {
        public int uid;
        public String author;
        public long ts;
    }

    public static class Msg {
        public String id, text;
        public int authorId;
        public long ts;
    }

    public static class Entry {
        public String entryId, itemName, actorName, op, itemType, session;
        public int nodeId, actorId, boxId;
        public long date;
    }

    public static class Event {
        public int ne;
        public String bid, nid, pid;
        public long seq;
        public Map<String, String> cr;
    }

    public static class Unread {
        public int uid;
        public String bid, nid, type;
    }

    public static class Post {
        public String lang, title_plain, excerpt, content, date;
    }
}
