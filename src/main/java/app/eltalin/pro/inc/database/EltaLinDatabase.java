/*
 * Caches tickets, their members, users and ticket messages in a local SQLite database at schema
 * version 8. The write methods each open the writable database, insert or update, and then close
 * it. getTicketMessages and getUnreadMessages instead return open cursors that the caller must
 * close. getTicket and getAllTickets left-join tickets to their messages so that each ticket
 * becomes one TicketContact summary row, and getTicketMembers resolves each member id through
 * getUser. Every method goes through the helper's single shared database object, which a close()
 * ends until the next getReadableDatabase or getWritableDatabase call reopens it.
 */
package app.eltalin.pro.inc.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import app.eltalin.pro.inc.AppUtils;
import app.eltalin.pro.ticket.model.Ticket;
import app.eltalin.pro.ticket.model.TicketContact;
import app.eltalin.pro.ticket.model.TicketMessage;

import java.util.ArrayList;

public class EltaLinDatabase extends SQLiteOpenHelper {


    public EltaLinDatabase(Context context) {
        // Raising the version number runs onUpgrade, which drops every table.
        super(context, "eltalin", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each user row carries a ticketId, and because addUser skips usernames already stored, a
        // user keeps the ticketId of the first insert.
        db.execSQL("CREATE TABLE user(userId INTEGER PRIMARY KEY AUTOINCREMENT, username VARCHAR, name VARCHAR, bgColor VARCHAR, ticketId INTEGER)");
        db.execSQL("CREATE TABLE ticket(ticketId INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, createdAt BIGINT, status TINYINT, userId BIGINT,bgColor VARCHAR)");
        // Has no key or unique constraint, so addTicketMember can store the same pair more than
        // once.
        db.execSQL("CREATE TABLE ticketMember(ticketId BIGINT, userId BIGINT)");
        // messageId has no uniqueness rule and can be NULL for messages stored before they have a
        // server id.
        db.execSQL("CREATE TABLE ticketMessage(messageId VARCHAR, message VARCHAR, status TINYINT, userId BIGINT, createdAt BIGINT, ticketId BIGINT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards all cached tickets, members, messages and users, then recreates the tables
        // empty.
        for (String table : new String[]{"ticket", "ticketMember", "ticketMessage", "user"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    public boolean addTicketMessage(String ticketId, TicketMessage ticketMessage) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        // An empty or missing id leaves the column NULL; deleteUnreadMessage therefore matches
        // pending rows by ticket, time and text instead of by id.
        if (!TextUtils.isEmpty(ticketMessage.getMessageId())) {
            values.put("messageId", ticketMessage.getMessageId());
        }
        values.put("ticketId", ticketId);
        values.put("message", ticketMessage.getMessage());
        values.put("status", ticketMessage.getStatus());
        values.put("createdAt", ticketMessage.getTime());
        values.put("userId", ticketMessage.getUserId());
        database.insert("ticketMessage", null, values);
        database.close();
        // Returns true whatever insert returned, including -1 on failure.
        return true;
    }

    public boolean updateMessageStatus(int messageId, TicketMessage ticketMessage) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", ticketMessage.getStatus());
        values.put("messageId", ticketMessage.getMessageId());
        // The integer id is concatenated into the WHERE clause, and the row's messageId is also
        // overwritten with the one from ticketMessage; true is returned even when no row matched.
        database.update("ticketMessage", values, "messageId=" + messageId, null);
        database.close();
        return true;
    }

    public boolean addUser(Ticket user) {
        // getUserId returns null when no row has this username, so only unknown usernames get past
        // the next check.
        String userId = getUserId(user.getUsername());
        if (!TextUtils.isEmpty(userId)) return false;
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The caller supplies userId, so AUTOINCREMENT only assigns one when this value is null.
        values.put("userId", user.getUserId());
        values.put("username", user.getUsername());
        values.put("name", user.getName());
        values.put("bgColor", user.getBgColor());
        values.put("ticketId", user.getTicketId());
        try {
            // SQLiteDatabase.insert reports constraint failures by returning -1 rather than
            // throwing, so a clashing userId still returns true; the catch only covers other
            // exceptions.
            database.insert("user", null, values);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public Cursor getTicketMessages(String ticketId) {
        SQLiteDatabase database = getReadableDatabase();
        // Oldest message first; the returned cursor stays open, and the caller must close it.
        return database.query("ticketMessage", null, "ticketId=?", new String[]{ticketId}, null, null, "createdAt ASC", null);
    }

    public Cursor getUnreadMessages() {
        SQLiteDatabase database = getReadableDatabase();
        // Status 0 marks a pending message; these rows come from every ticket.
        return database.rawQuery("SELECT * FROM ticketMessage WHERE status = 0;", null);
    }

    /** Deletes one pending row of the message, the one a resend has answered. */
    public void deleteUnreadMessage(String ticketId, TicketMessage message) {
        SQLiteDatabase database = getWritableDatabase();
        // The subquery with LIMIT 1 picks a single rowid, so when two identical pending rows exist
        // only one is removed.
        database.execSQL("DELETE FROM ticketMessage WHERE rowid = (SELECT rowid FROM ticketMessage WHERE status = 0 AND ticketId = ? AND createdAt = ? AND message = ? LIMIT 1)",
                new Object[]{ticketId, message.getTime(), message.getMessage()});
        database.close();
    }

    public boolean deleteUnreadMessages() {
        SQLiteDatabase database = getWritableDatabase();
        // Clears pending messages across every ticket, not just one.
        database.execSQL("DELETE FROM ticketMessage WHERE status = 0;");
        database.close();
        return true;
    }

    public String addTicket(TicketContact ticket) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ticketId", ticket.getTicketId());
        values.put("title", ticket.getTitle());
        values.put("userId", ticket.getUserId());
        values.put("createdAt", ticket.getCreatedAt());
        values.put("bgColor", ticket.getBgColor());
        database.insert("ticket", null, values);
        database.close();
        // Returns the caller's id rather than the inserted rowid, so a duplicate ticketId that
        // insert rejects still returns an id.
        return ticket.getTicketId();
    }

    public String getUserId(String username) {
        try {
            SQLiteDatabase database = getReadableDatabase();
            // String.valueOf turns a null username into the text "null", which is then looked up
            // as a literal value.
            Cursor cursor = database.rawQuery("SELECT userId FROM user WHERE username=?", new String[]{String.valueOf(username)});
            try {
                // With no matching row, getString throws and the outer catch returns null; that is
                // how addUser detects an unknown username.
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("userId"));
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public Ticket getUser(String userId) {
        SQLiteDatabase database = getReadableDatabase();
        String query = "SELECT * FROM user WHERE userId=?";
        Log.d("MyFirebaseSQL", query);
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(userId)});
        // Returned even when no row matches, with its fields left unset; userId is the primary
        // key, so the loop runs at most once.
        Ticket user = new Ticket();
        try {
            while (cursor.moveToNext()) {
                user.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                // The column is declared VARCHAR but read as an int; SQLite converts numeric text
                // when it is read.
                user.setBgColor(cursor.getInt(cursor.getColumnIndex("bgColor")));
                user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                user.setName(cursor.getString(cursor.getColumnIndex("name")));
                // The text colour that reads on bgColor, used for the avatar letter.
                user.setTextColor(AppUtils.getContrastColor(user.getBgColor()));
                user.setTicketId(cursor.getString(cursor.getColumnIndex("ticketId")));
            }
        } catch (Exception e) {
            Log.d("MyFirebaseSQL", "error", e);
            e.printStackTrace();
        } finally {
            cursor.close();
            database.close();
        }
        return user;
    }

    public boolean addTicketMember(String ticketId, String userId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("ticketId", ticketId);
        // id is -1 when the insert fails; the failure is only logged.
        long id = database.insert("ticketMember", null, values);
        Log.d("MyFirebaseSQL", "Add Member:" + id);
        database.close();
        return true;
    }

    public ArrayList<Ticket> getTicketMembers(String ticketId) {
        ArrayList<Ticket> users = new ArrayList<>();
        SQLiteDatabase database = getReadableDatabase();
        String query = "SELECT userId FROM ticketMember WHERE ticketId=?";
        Log.d("MyFirebaseSQL", query);
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(ticketId)});
        try {
            while (cursor.moveToNext()) {
                Log.d("MyFirebaseUsers", cursor.getString(cursor.getColumnIndex("userId")));
                // Runs one extra query per member; a member with no user row still adds an empty
                // Ticket.
                users.add(getUser(cursor.getString(cursor.getColumnIndex("userId"))));
            }
        } finally {
            cursor.close();
            database.close();
        }
        return users;
    }

    public TicketContact getTicket(String ticketId) {
        SQLiteDatabase db = getReadableDatabase();
        // The LEFT JOIN keeps a ticket that has no messages, leaving message and createdAt NULL,
        // and GROUP BY reduces the result to one row per ticket.
        String query = "SELECT T.bgColor,T.ticketId,T.title, TM.message, TM.createdAt " +
                " FROM ticket T" +
                " LEFT JOIN (SELECT * FROM ticketMessage WHERE ticketId=? ORDER BY createdAt DESC)" +
                " TM ON TM.ticketId = T.ticketId" +
                " WHERE T.ticketId=?" +
                " GROUP BY T.ticketId" +
                " ORDER BY TM.createdAt";
        Log.d("TICKET_MESSAGE", query);
        // The same id is bound twice: first to the subquery filter, then to the outer WHERE.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ticketId), String.valueOf(ticketId)});
        TicketContact ticket = new TicketContact();
        try {
            // WHERE and GROUP BY on one ticketId give at most one row; an unknown id returns an
            // empty TicketContact.
            while (cursor.moveToNext()) {
                ticket.setTicketId(cursor.getString(cursor.getColumnIndex("ticketId")));
                ticket.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                ticket.setLastMessage(cursor.getString(cursor.getColumnIndex("message")));
                ticket.setLastMessageTime(cursor.getString(cursor.getColumnIndex("createdAt")));
                ticket.setBgColor(cursor.getString(cursor.getColumnIndex("bgColor")));
            }
        } finally {
            cursor.close();
        }
        return ticket;
    }

    public ArrayList<TicketContact> getAllTickets() {
        SQLiteDatabase db = getReadableDatabase();
        // messageId is VARCHAR, so this sorts as text ("9" comes before "10" in DESC order), and
        // tickets without messages have NULL ids, which sort last in DESC.
        String query = "SELECT T.bgColor,T.ticketId,T.title, TM.message, TM.createdAt " +
                " FROM ticket T" +
                " LEFT JOIN (SELECT * FROM ticketMessage ORDER BY messageId DESC) TM ON TM.ticketId = T.ticketId" +
                " GROUP BY T.ticketId" +
                " ORDER BY TM.messageId DESC";
        Log.d("TICKET_MESSAGE", query);
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<TicketContact> tickets = new ArrayList<>();
        Log.d("TICKET_MESSAGE", "Total: " + cursor.getCount());
        try {
            // moveToFirst fails on an empty result, so no tickets gives an empty list instead of a
            // read past the end.
            if (cursor.moveToFirst()) {
                do {
                    TicketContact ticket = new TicketContact();
                    ticket.setTicketId(cursor.getString(cursor.getColumnIndex("ticketId")));
                    ticket.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    ticket.setLastMessage(cursor.getString(cursor.getColumnIndex("message")));
                    ticket.setLastMessageTime(cursor.getString(cursor.getColumnIndex("createdAt")));
                    ticket.setBgColor(cursor.getString(cursor.getColumnIndex("bgColor")));
                    tickets.add(ticket);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tickets;
    }
}
