package com.c.d.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.app.data.util.StringUtils;
import com.media.data.model.DocumentAlbum;
import com.media.data.model.DocumentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Documents from MediaStore's files table, found by file extension.
 */
public class FileDao extends BaseProvider<DocumentItem> {

    /**
     * Each extension starts with "." and is matched only at the end of the path, so ".doc" does
     * not match "a.docx". SQLite's LIKE ignores ASCII case, so ".PDF" also matches.
     */
    public enum FileType {
        Doc(".doc", ".docx"),
        Ppt(".ppt", ".pptx"),
        Xls(".xls", ".xlsx"),
        Txt(".txt"),
        Epub(".epub"),
        Pdf(".pdf"),
        Zip(".zip", ".rar", ".7z", ".gz"),
        Apk(".apk");

        final String[] extensions;

        FileType(String... extensions) {
            this.extensions = extensions;
        }
    }

    public FileDao(Context context, boolean isInternal) {
        super(context);
        // MediaStore volume names: "internal" for system storage, "external" for shared storage.
        setUri(MediaStore.Files.getContentUri(isInternal ? "internal" : "external"));
    }

    public DocumentItem findByUri(Uri uri) {
        return querySingle(queryCursor(uri, null, null, null, null));
    }

    /**
     * Files of the type, newest first; an empty list for a null type.
     */
    public List<DocumentItem> listFilesByType(FileType type) {
        if (type == null) {
            return new ArrayList<>();
        }
        // The selection and the args are built from the same extensions array, so the count of "?"
        // marks always equals the count of args.
        return queryList(null, extensionSelection(type), extensionArgs(type),
                MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");
    }

    /**
     * One group for each type, in the given order, with its file count. The id is the type's name,
     * name its lower-case form and displayName the label (WORD and EXCEL for Doc and Xls).
     */
    public List<DocumentAlbum> listGroups(FileType[] types) {
        List<DocumentAlbum> groups = new ArrayList<>();
        for (FileType type : types) {
            DocumentAlbum group = new DocumentAlbum();
            group.id = type.name();
            group.name = type.name().toLowerCase(Locale.getDefault());
            group.displayName = type == FileType.Doc ? "WORD" : type == FileType.Xls ? "EXCEL"
                    : type.name().toUpperCase(Locale.getDefault());
            group.type = type;
            group.builtin = true;
            // Only _ID is projected, because only the row count is needed.
            Cursor cursor = queryCursor(uri, new String[]{MediaStore.Files.FileColumns._ID},
                    extensionSelection(type), extensionArgs(type), null);
            // A null cursor counts as 0 files; the group is still listed.
            group.count = cursor == null ? 0 : cursor.getCount();
            // Closed inside the loop, so each type's cursor is released before the next query.
            closeCursor(cursor);
            groups.add(group);
        }
        return groups;
    }

    /**
     * "(_data LIKE ? OR _data LIKE ?)" with one mark for each extension of the type.
     */
    private static String extensionSelection(FileType type) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < type.extensions.length; i++) {
            if (i > 0) {
                sb.append(" OR ");
            }
            sb.append(MediaStore.Files.FileColumns.DATA).append(" LIKE ?");
        }
        return sb.append(')').toString();
    }

    private static String[] extensionArgs(FileType type) {
        String[] args = new String[type.extensions.length];
        for (int i = 0; i < args.length; i++) {
            // For example, "%.pdf" matches "/sdcard/a.pdf" but not "/sdcard/a.pdf.bak".
            args[i] = "%" + type.extensions[i];
        }
        return args;
    }

    /**
     * Reads the row at the cursor's position; every column read must be in the cursor.
     */
    public DocumentItem readFile(Cursor cursor) {
        DocumentItem item = new DocumentItem();
        item.id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
        item.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
        item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
        item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
        item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
        item.addedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));
        item.modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
        // A null path becomes "" so that new File does not throw; new File("") does not exist, so
        // exists and canDelete are false.
        item.path = item.path == null ? "" : item.path;
        File file = new File(item.path);
        item.exists = file.exists();
        item.canDelete = item.exists && file.canWrite();
        item.isFolder = file.isDirectory();
        // Falls back to the last path segment, which is "" when the path is "".
        if (StringUtils.isEmpty(item.name)) {
            item.name = file.getName();
        }
        return item;
    }

    @Override
    public ContentValues toContentValues(DocumentItem documentItem) {
        // Documents are only read here.
        return null;
    }

    @Override
    public DocumentItem fromCursor(Cursor cursor) {
        return readFile(cursor);
    }
}
