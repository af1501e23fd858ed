/*
 * Keeps a local SQLite table of box nodes (folders, notes and files) in the shared Data.db and
 * maps it to and from FileDTO. Every write path first creates the table if it is missing, because
 * DBHelper.onCreate creates nothing. It then turns a FileDTO into column values. The local_path
 * column is built by looking up the parent node's stored row, so each row's path extends the path
 * derived from its parent, or starts at the box id when no parent row is found. Deletion removes
 * every row whose local_path begins with the path derived from a node's parent. Reading parses the
 * stored lock back from JSON text. All methods get their database from DBHelper.getDBHelper, so
 * they share one helper instance.
 */
package de.zalritro.idgard.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.zalritro.idgard.dto.BoxContentDTO;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.dto.FileLock;
import de.zalritro.idgard.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class FileTable {

    /* Files Table */
    private static final String TABLE_NAME = "Files";
    /**
     * Column names are shared by the CREATE statement, the ContentValues keys and the cursor
     * lookups, so renaming one here changes all three together.
     */
    private static final String C_ID = "id";
    private static final String C_NodeID = "nodeid";
    private static final String C_FileName = "filename";
    private static final String C_Creator = "creator";
    private static final String C_NoteContent = "note_content";
    private static final String C_BoxID = "box_id";
    private static final String C_IsFolder = "is_folder";
    private static final String C_IsNote = "is_note";
    private static final String C_HasRead = "has_read";
    private static final String C_TS = "ts";
    private static final String C_LastModified = "last_modified";
    private static final String C_LastSeqNo = "last_seqno";
    private static final String C_ParentID = "parent_id";
    private static final String C_Local_Path = "local_path";
    private static final String C_FileLock = "file_lock";

    /**
     * IF NOT EXISTS makes this safe to call before every insert. The unique nodeid constraint
     * means a second row for the same node fails instead of duplicating.
     */
    private static void createFileTable(Context context) {
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // BOOLEAN and LONG are not SQLite storage classes, so these columns get NUMERIC affinity.
        // Booleans put through ContentValues are stored as 1 or 0, which buildFileDTO reads back
        // with getInt > 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                C_NodeID + " TEXT not null unique, " +
                C_FileName + " TEXT, " +
                C_Creator + " TEXT, " +
                C_NoteContent+ " TEXT, " +
                C_BoxID + " TEXT, " +
                C_IsFolder + " BOOLEAN, " +
                C_IsNote + " BOOLEAN, " +
                C_HasRead + " BOOLEAN, " +
                C_TS + " LONG, " +
                C_LastModified + " LONG, " +
                C_LastSeqNo + " LONG, " +
                C_ParentID + " TEXT, " +
                C_Local_Path + " TEXT, " +
                C_FileLock + " TEXT );");
    }

    /**
     * Removes the table with all its rows; the next insert recreates it empty.
     */
    private static void dropFileTable(Context context) {
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a duplicate
     * nodeid.
     */
    private static long insertFileRow(Context context, FileDTO dto) {
        createFileTable(context);
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        return database.insert(TABLE_NAME, null, getContentValue(context, dto));
    }

    /**
     * Stores the container node itself first, then its folders, notes and files in that order.
     * Children whose parent node id is the container's can then find its row when their local_path
     * is built.
     */
    public static void insertFiles(Context context, BoxContentDTO dto) {
        createFileTable(context);
        // Only the identity, creator, timestamp and box fields are copied. Of these, pathId and
        // ownership have no column in getContentValue, so they do not reach the row.
        FileDTO dummyDto = new FileDTO();
        dummyDto.setNodeId(dto.getNodeId());
        dummyDto.setName(dto.getName());
        dummyDto.setCreator(dto.getCreator());
        dummyDto.setPathId(dto.getPathId());
        dummyDto.setOwn(dto.isOwner());
        dummyDto.setTs(dto.getTs());
        dummyDto.setBoxId(dto.getBoxId());
        insertFileRow(context, dummyDto);
        ArrayList<FileDTO> allFiles = new ArrayList<>();
        allFiles.addAll(dto.getFolders());
        allFiles.addAll(dto.getNotes());
        allFiles.addAll(dto.getFiles());
        // A child that is already stored makes insert return -1; the result is ignored and the
        // loop goes on with the next child.
        for (FileDTO file : allFiles) {
            DBHelper dbHelper = DBHelper.getDBHelper(context);
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            database.insert(TABLE_NAME, null, getContentValue(context, file));
        }
    }

    /**
     * Returns the number of rows removed. The LIKE pattern is the parent-derived path followed by
     * %, so every row under that prefix goes, and when the parent is not stored the prefix is just
     * the box id.
     */
    private static int deleteFileRow(Context context, FileDTO dto) {
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String whereClause = C_Local_Path + " LIKE ?";
        return database.delete(TABLE_NAME, whereClause,
                new String[]{getPathIfAvailable(context, dto) + "%"});
    }

    // Only the first entry of the box content is updated
    private static long updateFileRow(Context context, BoxContentDTO dto) {
        // Rows are matched by nodeid. The method returns the update count, or 0 when the box
        // content has no folders, notes or files.
        ArrayList<FileDTO> allFiles = new ArrayList<>();
        allFiles.addAll(dto.getFolders());
        allFiles.addAll(dto.getNotes());
        allFiles.addAll(dto.getFiles());
        for (FileDTO file : allFiles) {
            DBHelper dbHelper = DBHelper.getDBHelper(context);
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String where = C_NodeID + " LIKE ?";
            return database.update(TABLE_NAME, getContentValue(context, file), where,
                    new String[]{String.valueOf(file.getNodeId())});
        }
        return 0;
    }

    /**
     * Reads every row in table order. An empty table, or a null cursor, gives an empty list.
     */
    private static ArrayList<FileDTO> getAllFiles(Context context) {
        ArrayList<FileDTO> dtoList = new ArrayList<>();
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + ";", null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                FileDTO dto = buildFileDTO(cursor);
                if (dto != null) {
                    dtoList.add(dto);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return dtoList;
    }

    /**
     * Maps one row back to a FileDTO. parent_id and local_path are not read. A NULL numeric column
     * comes back from the cursor as 0.
     */
    private static FileDTO buildFileDTO(Cursor cursor) {
        FileDTO dto = new FileDTO();
        String nodeId = cursor.getString(cursor.getColumnIndex(C_NodeID));
        String fileName = cursor.getString(cursor.getColumnIndex(C_FileName));
        String creator = cursor.getString(cursor.getColumnIndex(C_Creator));
        String noteContent = cursor.getString(cursor.getColumnIndex(C_NoteContent));
        String boxId = cursor.getString(cursor.getColumnIndex(C_BoxID));
        boolean isFolder = cursor.getInt(cursor.getColumnIndex(C_IsFolder)) > 0;
        boolean isNote = cursor.getInt(cursor.getColumnIndex(C_IsNote)) > 0;
        boolean hasread = cursor.getInt(cursor.getColumnIndex(C_HasRead)) > 0;
        Long ts = cursor.getLong(cursor.getColumnIndex(C_TS));
        Long lastModified = cursor.getLong(cursor.getColumnIndex(C_LastModified));
        Long seqNo = cursor.getLong(cursor.getColumnIndex(C_LastSeqNo));
        String fileLock = cursor.getString(cursor.getColumnIndex(C_FileLock));


        dto.setNodeId(nodeId);
        dto.setName(fileName);
        dto.setCreator(creator);
        dto.setContent(noteContent);
        dto.setBoxId(boxId);
        dto.setFolder(isFolder);
        dto.setNote(isNote);
        dto.setHasRead(hasread);
        dto.setTs(ts);
        dto.setLastModified(lastModified);
        dto.setLastSyncSeqNo(seqNo);
        // A missing lock is written by Gson as the text "null", and parsing that text yields null
        // again, so an absent lock round-trips as null.
        FileLock lock = AppUtils.getGson().fromJson(fileLock, FileLock.class);
        dto.setLock(lock);
        return dto;
    }

    // Local path of the parent node, or the box id if the parent is not stored
    private static String getPathIfAvailable(Context context, FileDTO dto) {
        DBHelper dbHelper = DBHelper.getDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String query = "select local_path, nodeid from " + TABLE_NAME +
                " where " + C_NodeID + " LIKE ?;";
        // String.valueOf turns a null parent id into the text "null", so the lookup then searches
        // for that literal node id.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(dto.getParentNodeId())});

        if (cursor != null && cursor.moveToFirst()) {
            if (!cursor.isAfterLast()) {
                // The result is the parent's stored local_path, a separator, then the parent's
                // node id.
                String path = cursor.getString(cursor.getColumnIndex(C_Local_Path)) + File.separator +
                        cursor.getString(cursor.getColumnIndex(C_NodeID));
                cursor.close();
                return path;
            }
        }
        // The database stays open: it is the shared helper's, which the insert or delete that
        // asked for this path goes on to use.
        if (cursor != null) {
            cursor.close();
        }
        return dto.getBoxId();
    }

    /**
     * Each call also runs one parent lookup query, because local_path depends on the parent row
     * already being stored.
     */
    private static ContentValues getContentValue(Context context, FileDTO dto) {
        ContentValues cv = new ContentValues();
        cv.put(C_NodeID, dto.getNodeId());
        cv.put(C_FileName, dto.getName());
        cv.put(C_Creator, dto.getCreator());
        cv.put(C_NoteContent, dto.getContent());
        cv.put(C_BoxID, dto.getBoxId());
        cv.put(C_IsFolder, dto.isFolder());
        cv.put(C_IsNote, dto.isNote());
        cv.put(C_HasRead, dto.isHasRead());
        cv.put(C_TS, dto.getTs());
        cv.put(C_LastModified, dto.getLastModified());
        cv.put(C_LastSeqNo, dto.getLastSyncSeqNo());
        // Example: the parent is not stored, the box id is "b1" and the node id is "n7"; on
        // Android's "/" separator this gives "b1/n7".
        cv.put(C_Local_Path, getPathIfAvailable(context, dto) + File.separator + dto.getNodeId());
        cv.put(C_FileLock, AppUtils.getGson().toJson(dto.getLock()));
        return cv;
    }
}
