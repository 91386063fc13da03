/*
 * Keeps the local sync index for one organization. Folder and file records live in two maps keyed
 * by folder id and file id. load fills them from a SQLite database, and save writes them back,
 * replacing every row that organization has in a single transaction. Lookups, put and remove touch
 * only the maps, so changes reach the database only when save runs. load also creates or upgrades
 * the schema and may import an old properties index. Events go to sync_events at once, each on its
 * own connection.
 */
package com.bradavex.drive.desktop.sync;

import com.bradavex.drive.desktop.config.AppPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class SyncStateStore {
    /**
     * The older properties index, read only by migrateLegacyProperties and renamed once it has
     * been imported.
     */
    private static final Path LEGACY_STORE = AppPaths.ROOT.resolve("sync-index.properties");
    /**
     * Every select, delete and insert on the three tables is filtered or tagged with this value.
     * Rows copied from a schema without the column get 0.
     */
    private final long organizationId;
    /**
     * Putting a folder id that already exists replaces its record.
     */
    private final Map<Long, FolderEntry> folders = new HashMap<>();
    /**
     * Path and hash lookups scan these values one by one; only lookups by file id use the key.
     */
    private final Map<Long, Entry> entries = new HashMap<>();

    private SyncStateStore(long organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * The schema is created or upgraded before any read. The legacy properties file carries no
     * organization, so it is migrated only into organization 0 and only while that organization
     * has no file rows. Once migrated, the legacy file is renamed to sync-index.properties.migrated,
     * so it is read only once.
     */
    static SyncStateStore load(long organizationId) {
        AppPaths.ensure();
        SyncStateStore store = new SyncStateStore(organizationId);
        try {
            // The schema must be created or rebuilt before loadDatabase, because its selects
            // filter on organization_id.
            store.initializeDatabase();
            store.loadDatabase();
            if (store.organizationId == 0 && store.entries.isEmpty()) {
                store.migrateLegacyProperties();
            }
            return store;
        } catch (Exception exception) {
            // Schema, read and migration-save failures are wrapped here; a failed legacy import
            // alone is only logged by migrateLegacyProperties.
            throw new IllegalStateException("Cannot load local sync database", exception);
        }
    }

    void save() {
        AppPaths.ensure();
        try (Connection connection = connection()) {
            // With autocommit off, the deletes and inserts become visible together at the single
            // commit; an exception before it means commit is never called.
            connection.setAutoCommit(false);
            // Clearing the organization's rows first drops records removed from the maps and
            // avoids primary key clashes when the kept ones are inserted again.
            try (PreparedStatement deleteFiles = connection.prepareStatement("delete from sync_files where organization_id = ?");
                 PreparedStatement deleteFolders = connection.prepareStatement("delete from sync_folders where organization_id = ?")) {
                deleteFiles.setLong(1, organizationId);
                deleteFiles.executeUpdate();
                deleteFolders.setLong(1, organizationId);
                deleteFolders.executeUpdate();
            }

            // All rows in one save share this timestamp, an ISO-8601 UTC instant from
            // Instant.toString.
            String now = Instant.now().toString();

            try (PreparedStatement insert = connection.prepareStatement("""
                insert into sync_folders(organization_id, folder_id, parent_folder_id, relative_path, name, file_key, updated_at)
                values (?, ?, ?, ?, ?, ?, ?)
                """)) {
                for (FolderEntry folder : folders.values()) {
                    insert.setLong(1, organizationId);
                    insert.setLong(2, folder.folderId());
                    // setLong takes a primitive, so a folder without a parent is written as SQL
                    // NULL through setObject.
                    if (folder.parentFolderId() == null) {
                        insert.setObject(3, null);
                    } else {
                        insert.setLong(3, folder.parentFolderId());
                    }
                    insert.setString(4, folder.relativePath());
                    insert.setString(5, folder.name());
                    insert.setString(6, folder.fileKey());
                    insert.setString(7, now);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            try (PreparedStatement insert = connection.prepareStatement("""
                insert into sync_files(organization_id, file_id, folder_id, relative_path, content_hash, updated_at)
                values (?, ?, ?, ?, ?, ?)
                """)) {
                for (Entry entry : entries.values()) {
                    insert.setLong(1, organizationId);
                    insert.setLong(2, entry.fileId());
                    insert.setLong(3, entry.folderId());
                    insert.setString(4, entry.relativePath());
                    // A null hash is stored as empty, so after a reload contentHash is "" rather
                    // than null.
                    insert.setString(5, entry.contentHash() == null ? "" : entry.contentHash());
                    insert.setString(6, now);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            connection.commit();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot save local sync database", exception);
        }
    }

    /**
     * The three record methods differ only in the level string they write.
     */
    void recordInfo(String action, String detail) {
        recordEvent("INFO", action, detail);
    }

    void recordWarning(String action, String detail) {
        recordEvent("WARN", action, detail);
    }

    void recordError(String action, String detail) {
        recordEvent("ERROR", action, detail);
    }

    /**
     * Returns null when the id is not in the map.
     */
    FolderEntry byFolderId(long folderId) {
        return folders.get(folderId);
    }

    Entry byFileId(long fileId) {
        return entries.get(fileId);
    }

    /**
     * Compares against the Path.toString form stored by put. If two entries share a path, which
     * one is found depends on HashMap order.
     */
    Entry byRelativePath(String relativePath) {
        return entries.values().stream()
                .filter(entry -> entry.relativePath().equals(relativePath))
                .findFirst()
                .orElse(null);
    }

    /**
     * Blank hashes never match, so rows saved with an empty hash are not treated as duplicates of
     * each other.
     */
    Entry byHash(String hash) {
        if (hash == null || hash.isBlank()) {
            return null;
        }
        return entries.values().stream()
                .filter(entry -> hash.equals(entry.contentHash()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns an unmodifiable snapshot; later put or remove calls do not change it.
     */
    Collection<Entry> fileEntries() {
        return List.copyOf(entries.values());
    }

    Collection<FolderEntry> folderEntries() {
        return List.copyOf(folders.values());
    }

    FolderEntry byFolderRelativePath(String relativePath) {
        return folders.values().stream()
                .filter(entry -> entry.relativePath().equals(relativePath))
                .findFirst()
                .orElse(null);
    }

    /**
     * Folders stored without a file key have null or, after no key was given, null here, so they
     * are never found by this lookup.
     */
    FolderEntry byFolderFileKey(String fileKey) {
        if (fileKey == null || fileKey.isBlank()) {
            return null;
        }
        return folders.values().stream()
                .filter(entry -> fileKey.equals(entry.fileKey()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Replaces any entry with the same file id. The path is kept as Path.toString, so it uses the
     * platform separator, for example "docs\a.txt" on Windows.
     */
    void put(long fileId, long folderId, Path relativePath, String contentHash) {
        entries.put(fileId, new Entry(fileId, folderId, relativePath.toString(), contentHash));
    }

    /**
     * Records the folder with a null file key.
     */
    void putFolder(long folderId, Long parentFolderId, Path relativePath, String name) {
        putFolder(folderId, parentFolderId, relativePath, name, null);
    }

    void putFolder(long folderId, Long parentFolderId, Path relativePath, String name, String fileKey) {
        folders.put(folderId, new FolderEntry(folderId, parentFolderId, relativePath.toString(), name, fileKey));
    }

    /**
     * Only the map changes; the database row disappears on the next save, which rewrites all rows.
     */
    void remove(long fileId) {
        entries.remove(fileId);
    }

    void removeFolder(long folderId) {
        folders.remove(folderId);
    }

    /**
     * Each table is created if missing, then rebuilt if it predates the composite key. Indexes are
     * created after the rebuild, because the rebuild drops the old table together with its
     * indexes.
     */
    private void initializeDatabase() throws Exception {
        try (Connection connection = connection();
             var statement = connection.createStatement()) {
            statement.executeUpdate("""
                    create table if not exists sync_folders (
                        organization_id integer not null default 0,
                        folder_id integer not null,
                        parent_folder_id integer,
                        relative_path text not null,
                        name text not null,
                        file_key text,
                        updated_at text not null,
                        primary key (organization_id, folder_id)
                    )
                    """);
            // A table created just above already has the key and file_key, so this returns at
            // once.
            rebuildSyncFoldersIfNeeded(connection);
            statement.executeUpdate("""
                    create index if not exists idx_sync_folders_org_relative_path
                    on sync_folders(organization_id, relative_path)
                    """);
            statement.executeUpdate("""
                    create index if not exists idx_sync_folders_org_file_key
                    on sync_folders(organization_id, file_key)
                    """);
            statement.executeUpdate("""
                    create table if not exists sync_files (
                        organization_id integer not null default 0,
                        file_id integer not null,
                        folder_id integer not null,
                        relative_path text not null,
                        content_hash text,
                        updated_at text not null,
                        primary key (organization_id, file_id)
                    )
                    """);
            rebuildSyncFilesIfNeeded(connection);
            statement.executeUpdate("""
                    create index if not exists idx_sync_files_org_relative_path
                    on sync_files(organization_id, relative_path)
                    """);
            statement.executeUpdate("""
                    create index if not exists idx_sync_files_org_content_hash
                    on sync_files(organization_id, content_hash)
                    """);
            statement.executeUpdate("""
                    create table if not exists sync_events (
                        event_id integer primary key autoincrement,
                        organization_id integer not null default 0,
                        created_at text not null,
                        level text not null,
                        action text not null,
                        detail text
                    )
                    """);
            // sync_events is never rebuilt. An older table lacking organization_id gets the
            // column, and its existing rows take the default 0.
            addColumnIfMissing(connection, "sync_events", "organization_id", "integer not null default 0");
        }
    }

    /**
     * Folders and files are read on two separate connections, each limited to this organization.
     */
    private void loadDatabase() throws Exception {
        try (Connection connection = connection();
             PreparedStatement select = connection.prepareStatement("""
                     select folder_id, parent_folder_id, relative_path, name, file_key
                     from sync_folders
                     where organization_id = ?
                     """)) {
            select.setLong(1, organizationId);
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    // getLong gives 0 for NULL, so NULL is checked first to keep a missing parent
                    // as null rather than folder 0.
                    Long parentFolderId = result.getObject("parent_folder_id") == null ? null : result.getLong("parent_folder_id");
                    FolderEntry entry = new FolderEntry(
                            result.getLong("folder_id"),
                            parentFolderId,
                            result.getString("relative_path"),
                            result.getString("name"),
                            result.getString("file_key")
                    );
                    folders.put(entry.folderId(), entry);
                }
            }
        }
        try (Connection connection = connection();
             PreparedStatement select = connection.prepareStatement("""
                     select file_id, folder_id, relative_path, content_hash
                     from sync_files
                     where organization_id = ?
                     """)) {
            select.setLong(1, organizationId);
            try (ResultSet result = select.executeQuery()) {
                while (result.next()) {
                    Entry entry = new Entry(
                            result.getLong("file_id"),
                            result.getLong("folder_id"),
                            result.getString("relative_path"),
                            result.getString("content_hash")
                    );
                    entries.put(entry.fileId(), entry);
                }
            }
        }
    }

    private void migrateLegacyProperties() {
        if (!Files.exists(LEGACY_STORE)) {
            return;
        }
        Properties properties = new Properties();
        try (var input = Files.newInputStream(LEGACY_STORE)) {
            properties.load(input);
            for (String name : properties.stringPropertyNames()) {
                // Only keys shaped file.<id>.path define an entry. For example, "file.17.path"
                // gives id "17" and prefix "file.17.", and the entry also reads file.17.folderId,
                // defaulting to 0, and file.17.hash, defaulting to empty.
                if (!name.startsWith("file.") || !name.endsWith(".path")) {
                    continue;
                }
                String id = name.substring("file.".length(), name.length() - ".path".length());
                // A non-numeric id throws into the catch below, so the legacy file is not moved.
                long fileId = Long.parseLong(id);
                String prefix = "file." + id + ".";
                entries.put(fileId, new Entry(
                        fileId,
                        Long.parseLong(properties.getProperty(prefix + "folderId", "0")),
                        properties.getProperty(prefix + "path", ""),
                        properties.getProperty(prefix + "hash", "")
                ));
            }
            // The rows are saved before the legacy file is moved. If save throws, the file stays,
            // the database stays empty, and the next load tries again.
            save();
            // REPLACE_EXISTING overwrites a .migrated file left by an earlier import.
            Files.move(LEGACY_STORE, LEGACY_STORE.resolveSibling("sync-index.properties.migrated"), StandardCopyOption.REPLACE_EXISTING);
            // The map was empty before the import, so its size is the number of migrated entries.
            recordInfo("legacy-index-migrated", "Migrated " + entries.size() + " entries from sync-index.properties.");
        } catch (Exception exception) {
            // The failure is only logged; load still returns the store.
            recordWarning("legacy-index-migration-failed", exception.getMessage());
        }
    }

    /**
     * Exceptions are swallowed so that a failed event write never breaks the caller. detail may be
     * null, since that column accepts NULL.
     */
    private void recordEvent(String level, String action, String detail) {
        try (Connection connection = connection();
             PreparedStatement insert = connection.prepareStatement("""
                     insert into sync_events(organization_id, created_at, level, action, detail)
                     values (?, ?, ?, ?, ?)
                     """)) {
            insert.setLong(1, organizationId);
            insert.setString(2, Instant.now().toString());
            insert.setString(3, level);
            insert.setString(4, action);
            insert.setString(5, detail);
            insert.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    private void addColumnIfMissing(Connection connection, String table, String column, String definition) throws Exception {
        try (PreparedStatement pragma = connection.prepareStatement("pragma table_info(" + table + ")");
             ResultSet result = pragma.executeQuery()) {
            while (result.next()) {
                if (column.equalsIgnoreCase(result.getString("name"))) {
                    return;
                }
            }
        }
        try (var statement = connection.createStatement()) {
            statement.executeUpdate("alter table " + table + " add column " + column + " " + definition);
        }
    }

    /**
     * The table is rebuilt when its key is not (organization_id, folder_id) in that order, or when
     * file_key is missing.
     */
    private void rebuildSyncFoldersIfNeeded(Connection connection) throws Exception {
        if (hasPrimaryKey(connection, "sync_folders", "organization_id", "folder_id")
                && hasColumn(connection, "sync_folders", "file_key")) {
            return;
        }
        boolean hasOrganizationId = hasColumn(connection, "sync_folders", "organization_id");
        boolean hasFileKey = hasColumn(connection, "sync_folders", "file_key");
        try (var statement = connection.createStatement()) {
            // SQLite cannot change a primary key through alter table, so the table is renamed,
            // recreated, refilled and the old copy dropped.
            statement.executeUpdate("alter table sync_folders rename to sync_folders_old");
            statement.executeUpdate("""
                    create table sync_folders (
                        organization_id integer not null default 0,
                        folder_id integer not null,
                        parent_folder_id integer,
                        relative_path text not null,
                        name text not null,
                        file_key text,
                        updated_at text not null,
                        primary key (organization_id, folder_id)
                    )
                    """);
            // Old columns are used when present, otherwise constants. For example, an old table
            // without organization_id or file_key is copied with organization_id 0 and a null
            // file_key.
            statement.executeUpdate("""
                    insert into sync_folders(organization_id, folder_id, parent_folder_id, relative_path, name, file_key, updated_at)
                    select %s, folder_id, parent_folder_id, relative_path, name, %s, updated_at
                    from sync_folders_old
                    """.formatted(hasOrganizationId ? "organization_id" : "0", hasFileKey ? "file_key" : "null"));
            statement.executeUpdate("drop table sync_folders_old");
        }
    }

    /**
     * Only the key (organization_id, file_id) is checked here; the columns are not.
     */
    private void rebuildSyncFilesIfNeeded(Connection connection) throws Exception {
        if (hasPrimaryKey(connection, "sync_files", "organization_id", "file_id")) {
            return;
        }
        boolean hasOrganizationId = hasColumn(connection, "sync_files", "organization_id");
        try (var statement = connection.createStatement()) {
            statement.executeUpdate("alter table sync_files rename to sync_files_old");
            statement.executeUpdate("""
                    create table sync_files (
                        organization_id integer not null default 0,
                        file_id integer not null,
                        folder_id integer not null,
                        relative_path text not null,
                        content_hash text,
                        updated_at text not null,
                        primary key (organization_id, file_id)
                    )
                    """);
            // Rows from a table without organization_id are copied into organization 0.
            statement.executeUpdate("""
                    insert into sync_files(organization_id, file_id, folder_id, relative_path, content_hash, updated_at)
                    select %s, file_id, folder_id, relative_path, content_hash, updated_at
                    from sync_files_old
                    """.formatted(hasOrganizationId ? "organization_id" : "0"));
            statement.executeUpdate("drop table sync_files_old");
        }
    }

    /**
     * In table_info, pk is the column's 1-based position in the key, or 0 outside it. Filling by
     * position makes row order irrelevant. For example, pk 1 organization_id and pk 2 file_id give
     * [organization_id, file_id], which matches; a key on folder_id alone gives size 1, which does
     * not.
     */
    private boolean hasPrimaryKey(Connection connection, String table, String... columns) throws Exception {
        List<String> primaryKeyColumns = new ArrayList<>();
        try (PreparedStatement pragma = connection.prepareStatement("pragma table_info(" + table + ")");
             ResultSet result = pragma.executeQuery()) {
            while (result.next()) {
                int index = result.getInt("pk");
                if (index > 0) {
                    while (primaryKeyColumns.size() < index) {
                        primaryKeyColumns.add("");
                    }
                    primaryKeyColumns.set(index - 1, result.getString("name"));
                }
            }
        }
        if (primaryKeyColumns.size() != columns.length) {
            return false;
        }
        for (int i = 0; i < columns.length; i++) {
            if (!columns[i].equalsIgnoreCase(primaryKeyColumns.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Column names are compared ignoring case.
     */
    private boolean hasColumn(Connection connection, String table, String column) throws Exception {
        try (PreparedStatement pragma = connection.prepareStatement("pragma table_info(" + table + ")");
             ResultSet result = pragma.executeQuery()) {
            while (result.next()) {
                if (column.equalsIgnoreCase(result.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each call opens a new connection to the database file at AppPaths.DATA; callers close it
     * with try-with-resources.
     */
    private static Connection connection() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + AppPaths.DATA);
    }

    /**
     * contentHash may be null when set by put, but after a save and reload it is "".
     */
    record Entry(long fileId, long folderId, String relativePath, String contentHash) {
    }

    /**
     * parentFolderId is null for a folder without a parent, and fileKey is null when none was
     * given.
     */
    record FolderEntry(long folderId, Long parentFolderId, String relativePath, String name, String fileKey) {
    }
}
