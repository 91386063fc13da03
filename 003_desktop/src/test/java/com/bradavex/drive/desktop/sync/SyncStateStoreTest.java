/*
 * Builds an old-format sync database and a legacy properties index under this class's own home. It
 * then checks that SyncStateStore.load upgrades the tables so organizations can hold the same ids,
 * that the legacy index moves into organization 0 only while it has no file rows, and that this
 * happens only once. update and query open the same SQLite file directly through JDBC to set up
 * and inspect rows.
 */
package com.bradavex.drive.desktop.sync;

import com.bradavex.drive.desktop.config.AppPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SyncStateStoreTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void ownHome() {
        // A JVM per test class, so the app folder and its sync database can live in this class's own home.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void upgradesOldTablesAndMigratesTheLegacyIndexIntoOrganizationZero() throws Exception {
        // ensure runs before the index file is written into the app root, since that write needs
        // the folder to exist.
        AppPaths.ensure();
        // With no database left, the first connection in update creates an empty file for the old
        // tables.
        Files.deleteIfExists(AppPaths.DATA);
        // The legacy index describes file 42 in folder 3 at Docs/l.txt with hash abc.
        Files.writeString(AppPaths.ROOT.resolve("sync-index.properties"), "file.42.path=Docs/l.txt\nfile.42.folderId=3\nfile.42.hash=abc\n");
        // In this old schema, folder_id and file_id alone are primary keys, and sync_files and
        // sync_events have no organization column; folder 4 belongs to organization 5.
        update("create table sync_folders (organization_id integer not null default 0, folder_id integer primary key,"
                        + " parent_folder_id integer, relative_path text not null, name text not null, updated_at text not null)",
                "create table sync_files (file_id integer primary key, folder_id integer not null, relative_path text not null,"
                        + " content_hash text, updated_at text not null)",
                "create table sync_events (event_id integer primary key autoincrement, created_at text not null,"
                        + " level text not null, action text not null, detail text)",
                "insert into sync_folders values (0, 3, null, 'Docs', 'Docs', 't'), (5, 4, null, 'Five', 'Five', 't')",
                "insert into sync_files values (41, 3, 'Docs/o.txt', 'def', 't')",
                "insert into sync_events (created_at, level, action) values ('t', 'INFO', 'old')");
        List<SyncStateStore.FolderEntry> docs = List.of(new SyncStateStore.FolderEntry(3, null, "Docs", "Docs", null));
        // Organization 0 still has file row 41, so the legacy file 42 must not appear yet.
        SyncStateStore zero = SyncStateStore.load(0);
        assertEquals(docs, List.copyOf(zero.folderEntries()));
        assertEquals(List.of(new SyncStateStore.Entry(41, 3, "Docs/o.txt", "def")), List.copyOf(zero.fileEntries()));

        // The new keys let organization 5 hold the same ids; the legacy index is only for organization 0.
        SyncStateStore five = SyncStateStore.load(5);
        assertEquals(List.of(new SyncStateStore.FolderEntry(4, null, "Five", "Five", null)), List.copyOf(five.folderEntries()));
        assertEquals(List.of(), List.copyOf(five.fileEntries()));
        // Folder 3 and file 41 are ids organization 0 already uses, which the upgraded keys must
        // allow.
        five.putFolder(3, null, Path.of("Three"), "Three");
        five.put(41, 3, Path.of("Three/o.txt"), "fed");
        five.save();
        // This is the "5 WARN five" event checked at the end.
        five.recordWarning("five", null);
        // Organization 0 still reads file 41 with its own path and hash, so organization 5's save
        // did not overwrite it.
        assertEquals(List.of(new SyncStateStore.Entry(41, 3, "Docs/o.txt", "def")), List.copyOf(SyncStateStore.load(0).fileEntries()));

        // With no file rows left, organization 0 takes the legacy index, and keeps it.
        update("delete from sync_files where organization_id = 0");
        // The first load migrates; the second reads back, showing the migrated rows were written
        // to the database.
        SyncStateStore.load(0);
        SyncStateStore migrated = SyncStateStore.load(0);
        assertEquals(docs, List.copyOf(migrated.folderEntries()));
        assertEquals(List.of(new SyncStateStore.Entry(42, 3, "Docs/l.txt", "abc")), List.copyOf(migrated.fileEntries()));

        // Migrated once: when organization 0 is emptied again, the old entries do not come back.
        update("delete from sync_files where organization_id = 0");
        // Organization 0 has been loaded several times, yet the final query shows only one
        // legacy-index-migrated event, and the old event row now belongs to organization 0.
        assertEquals(List.of(), List.copyOf(SyncStateStore.load(0).fileEntries()));
        assertEquals(List.of("0 INFO old", "5 WARN five", "0 INFO legacy-index-migrated"),
                query("select organization_id || ' ' || level || ' ' || action from sync_events order by event_id"));
    }

    /**
     * Runs every statement on one connection, in order, and closes it afterwards.
     */
    private static void update(String... sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + AppPaths.DATA);
             Statement statement = connection.createStatement()) {
            for (String s : sql) {
                statement.executeUpdate(s);
            }
        }
    }

    /** The first column of each row, as text. */
    static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + AppPaths.DATA);
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                rows.add(result.getString(1));
            }
        }
        return rows;
    }
}
