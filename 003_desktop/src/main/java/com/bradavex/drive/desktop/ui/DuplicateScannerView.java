/*
 * Lets the user pick a folder, scans it in the background for identical files and identical folder
 * trees, prints the groups into a read-only text area, and stores the scan's date and counts back
 * into the app config. The Scan button calls scan, which runs find off the JavaFX thread. find
 * calls walk to list every folder and file size, hashes only files whose sizes collide, and builds
 * a signature for each folder from its children. It then hides groups already explained by a
 * duplicate parent-folder group, and show formats the result with describe and saves the figures.
 */
package com.bradavex.drive.desktop.ui;

import com.bradavex.drive.desktop.config.AppConfig;
import com.bradavex.drive.desktop.sync.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Finds duplicate files (same size, then same SHA-256) and duplicate folders (same tree of names
 * and contents, at least one file) under a folder, and saves each scan's figures in AppConfig.
 */
public final class DuplicateScannerView extends VBox {
    private static final String FONT = "-fx-font-family: 'Segoe UI';";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final Stage stage;
    private final TextField folder;
    private final Label lastScan;
    private final Label status;
    private final TextArea results;
    private final Button scanButton;

    /**
     * Loads the config once to prefill the folder field with the sync folder and to show the last
     * saved scan figures.
     */
    public DuplicateScannerView(Stage stage, Runnable onBack) {
        this.stage = stage;
        AppConfig config = AppConfig.load();
        folder = new TextField(config.syncFolder().toString());
        folder.setId("folder");
        folder.setMinHeight(44.0);
        folder.setStyle(FONT + "-fx-font-size: 15px;-fx-background-color: white;-fx-text-fill: #323232;-fx-border-color: #c8c8c8;-fx-border-radius: 7px;-fx-background-radius: 7px;-fx-padding: 8px 12px;");
        HBox.setHgrow(folder, Priority.ALWAYS);
        Button choose = button("Choose", false);
        choose.setOnAction((event) -> chooseFolder());
        scanButton = button("Scan", true);
        scanButton.setId("scan");
        scanButton.setOnAction((event) -> scan());
        Button back = button("Back", false);
        back.setOnAction((event) -> onBack.run());
        Label title = new Label("Folder to scan");
        title.setStyle(FONT + "-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #323232;");
        HBox folderRow = new HBox(10.0, new Node[]{folder, choose});
        folderRow.setAlignment(Pos.CENTER_LEFT);
        HBox buttons = new HBox(10.0, new Node[]{scanButton, back});
        buttons.setAlignment(Pos.CENTER_RIGHT);
        lastScan = smallLabel(lastScanText(config));
        lastScan.setId("lastScan");
        status = smallLabel("");
        results = new TextArea();
        results.setId("results");
        results.setEditable(false);
        results.setStyle(FONT + "-fx-font-size: 14px;");
        VBox.setVgrow(results, Priority.ALWAYS);
        VBox card = new VBox(14.0, new Node[]{title, folderRow, buttons, lastScan, status, results});
        card.setPadding(new Insets(28.0));
        card.setStyle("-fx-background-color: white;-fx-background-radius: 12px;-fx-border-color: #e1e1e1;-fx-border-radius: 12px;-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 18, 0, 0, 6);");
        VBox.setVgrow(card, Priority.ALWAYS);
        getChildren().add(card);
        setPadding(new Insets(18.0));
        setStyle("-fx-background-color: #f5f5f7;");
    }

    private void chooseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select a folder to scan");
        // Trimmed text that names an existing directory becomes the dialog's starting folder;
        // otherwise the chooser opens at its default.
        File current = new File(folder.getText().trim());
        if (current.isDirectory()) {
            chooser.setInitialDirectory(current);
        }
        // The dialog gets an owner only while the stage is on screen, so it is never tied to a
        // hidden window.
        File selected = chooser.showDialog(stage != null && stage.isShowing() ? stage : null);
        if (selected != null) {
            folder.setText(selected.getAbsolutePath());
        }
    }

    /**
     * Scans on a pool thread and shows the result on the JavaFX thread; Scan is disabled meanwhile.
     */
    private void scan() {
        File dir = new File(folder.getText().trim());
        // Blank text, or a path that is not a directory, stops here without starting a scan.
        if (folder.getText().isBlank() || !dir.isDirectory()) {
            status.setText("Folder does not exist: " + folder.getText().trim());
            return;
        }
        Path root = dir.toPath().toAbsolutePath();
        // Disabling Scan prevents a second scan from running alongside this one; both completion
        // branches enable it again.
        scanButton.setDisable(true);
        status.setText("Scanning " + root + " ...");
        // whenComplete runs on whatever thread finished the task, so the UI work is posted with
        // Platform.runLater.
        CompletableFuture.supplyAsync(() -> find(root)).whenComplete((result, failure) -> Platform.runLater(() -> {
            scanButton.setDisable(false);
            if (failure != null) {
                // An exception thrown by find arrives here wrapped, so its cause holds the useful
                // message.
                status.setText("Scan failed: " + (failure.getCause() == null ? failure : failure.getCause()).getMessage());
            } else {
                show(root, result);
            }
        }));
    }

    /**
     * duplicateScanCount is the number of surplus copies: in every listed group of n files or
     * folders, n - 1. duplicateScanTotalCount is the number of files scanned.
     */
    private void show(Path root, Result result) {
        StringBuilder text = new StringBuilder();
        // For example, file groups of three and two copies plus one folder pair give 2 + 1 + 1 =
        // 4.
        int duplicates = describe(text, "Duplicate files", result.files()) + describe(text, "Duplicate folders", result.folders());
        results.setText(text.toString());
        // The config is reloaded rather than reusing the constructor's copy, so settings saved
        // while the scanner was open are kept; only the last three fields change.
        AppConfig c = AppConfig.load();
        AppConfig saved = new AppConfig(c.serverUrl(), c.appContext(), c.syncFolder(), c.syncIntervalSeconds(), c.username(), c.gdprAccepted(), c.startAtLogin(), LocalDateTime.now().format(DATE), duplicates, result.scanned());
        saved.save();
        lastScan.setText(lastScanText(saved));
        status.setText("Scanned " + root);
    }

    private static int describe(StringBuilder text, String heading, List<List<Path>> groups) {
        text.append(heading).append(": ").append(groups.size()).append(groups.size() == 1 ? " group\n" : " groups\n");
        int surplus = 0;
        for (int i = 0; i < groups.size(); i++) {
            text.append("  Group ").append(i + 1).append('\n');
            for (Path path : groups.get(i)) {
                text.append("    ").append(path).append('\n');
            }
            surplus += groups.get(i).size() - 1;
        }
        text.append('\n');
        return surplus;
    }

    private static String lastScanText(AppConfig config) {
        // An empty scan date means no scan was ever saved.
        return config.duplicateScanDate().isBlank() ? "Last scan: never" : "Last scan: " + config.duplicateScanDate() + ", " + config.duplicateScanCount() + " duplicates in " + config.duplicateScanTotalCount() + " files";
    }

    /**
     * Only files whose size occurs more than once are hashed; any other file gets a key of its own,
     * which makes every folder above it unique. A group that is one same-named entry in each folder
     * of a duplicate folder group is not listed again. Symbolic links are not followed.
     */
    static Result find(Path root) {
        // children keeps walk's order, with every folder ahead of its sub-folders, and a null list
        // marks an unreadable folder; sizes holds every regular file found.
        Map<Path, List<Path>> children = new LinkedHashMap<>();
        Map<Path, Long> sizes = new LinkedHashMap<>();
        walk(root, children, sizes);
        Map<Long, Integer> sizeCounts = new HashMap<>();
        // Counts files per size. For example, sizes 10, 10 and 7 give 10 -> 2 and 7 -> 1, so only
        // the two 10-byte files are hashed.
        sizes.values().forEach((size) -> sizeCounts.merge(size, 1, Integer::sum));
        Map<Path, String> keys = new HashMap<>();
        Map<String, List<Path>> fileGroups = new LinkedHashMap<>();
        sizes.forEach((file, size) -> {
            // The path makes this fallback key different for every file, so such a file never
            // joins a group; a hashed key also carries the size.
            String key = "unique " + file;
            if (sizeCounts.get(size) > 1) {
                try {
                    key = size + " " + Hashing.sha256(file);
                } catch (IOException ignored) {
                    // An unreadable file is never counted as a duplicate.
                }
            }
            keys.put(file, key);
            fileGroups.computeIfAbsent(key, (k) -> new ArrayList<>()).add(file);
        });
        // Reversed walk order signs sub-folders before their parents. Each distinct tree of names
        // and keys gets a short id, so a signature never holds its whole tree.
        Map<String, String> ids = new HashMap<>();
        Map<Path, String> signatures = new HashMap<>();
        Map<String, List<Path>> folderGroups = new LinkedHashMap<>();
        List<Path> folders = new ArrayList<>(children.keySet());
        for (int i = folders.size() - 1; i >= 0; i--) {
            Path dir = folders.get(i);
            if (children.get(dir) == null) {
                // An unreadable folder gets a signature no other folder can share, and its leading
                // minus means it adds no files to its parent.
                signatures.put(dir, "-unreadable " + dir);
                continue;
            }
            StringBuilder tree = new StringBuilder();
            boolean hasFiles = false;
            for (Path child : children.get(dir)) {
                // Files contribute their content key, and sub-folders contribute the signature
                // already computed for them.
                String childKey = keys.containsKey(child) ? "F " + keys.get(child) : signatures.get(child);
                // A folder has files if it holds one directly or through any sub-folder; a tree
                // made only of empty folders does not.
                hasFiles |= keys.containsKey(child) || childKey.startsWith("+");
                // The NUL separator keeps a name from running into the key that follows it.
                tree.append(child.getFileName()).append('\0').append(childKey).append('\n');
            }
            // ids.size() is read before insertion, so trees are numbered in first-seen order: the
            // first distinct tree gets 0, the next 1. For example, folders A and B that each hold
            // only x.txt with equal content build the same tree text, so both get +0 and land in
            // one group.
            String signature = (hasFiles ? "+" : "-") + ids.computeIfAbsent(tree.toString(), (k) -> Integer.toString(ids.size()));
            signatures.put(dir, signature);
            // The scanned root is never grouped, and folders without files are left out so empty
            // folders are not reported.
            if (hasFiles && !dir.equals(root)) {
                folderGroups.computeIfAbsent(signature, (k) -> new ArrayList<>()).add(dir);
            }
        }
        List<List<Path>> folderList = duplicates(folderGroups.values());
        Map<Path, List<Path>> groupOf = new HashMap<>();
        // Maps each folder to its own group list object; implied compares those lists by identity.
        folderList.forEach((group) -> group.forEach((dir) -> groupOf.put(dir, group)));
        // Continuing the example, A/x.txt and B/x.txt form a file group whose parents are exactly
        // the group A, B, so that file group is dropped and only the folder pair is listed.
        List<List<Path>> shownFolders = folderList.stream().filter((group) -> !implied(group, groupOf)).toList();
        List<List<Path>> shownFiles = duplicates(fileGroups.values()).stream().filter((group) -> !implied(group, groupOf)).toList();
        // scanned counts every regular file found, whether hashed or not.
        return new Result(shownFiles, shownFolders, sizes.size());
    }

    /**
     * Records each folder before its sub-folders; an unreadable one with no entry list.
     */
    private static void walk(Path dir, Map<Path, List<Path>> children, Map<Path, Long> sizes) {
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                // With NOFOLLOW_LINKS a symbolic link is neither a regular file nor a directory,
                // so links are skipped.
                if (Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    sizes.put(entry, Files.size(entry));
                    entries.add(entry);
                } else if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    entries.add(entry);
                }
            }
        } catch (IOException | DirectoryIteratorException exception) {
            // A folder that cannot be listed, or that holds a file whose size cannot be read, is
            // recorded with a null list and not descended into.
            children.put(dir, null);
            return;
        }
        // Sorting by name makes a folder's tree text independent of the order in which the file
        // system lists entries.
        entries.sort(Comparator.comparing((Path path) -> path.getFileName().toString()));
        children.put(dir, entries);
        for (Path entry : entries) {
            // Only entries without a recorded size are directories, so only those are walked.
            if (!sizes.containsKey(entry)) {
                walk(entry, children, sizes);
            }
        }
    }

    private static List<List<Path>> duplicates(Collection<List<Path>> groups) {
        // Drops single members, sorts each group's paths, then orders groups by their first path
        // so the output is the same for the same tree.
        return groups.stream().filter((group) -> group.size() > 1).map((group) -> group.stream().sorted().toList())
                .sorted(Comparator.comparing((List<Path> group) -> group.get(0))).toList();
    }

    private static boolean implied(List<Path> group, Map<Path, List<Path>> groupOf) {
        // Groups under the root, or whose parent is in no folder group, get null here and so are
        // always shown.
        List<Path> parents = groupOf.get(group.get(0).getParent());
        // Sizes must match: if there is an extra copy elsewhere, the group holds more than its
        // parents and is kept.
        if (parents == null || parents.size() != group.size()) {
            return false;
        }
        for (Path path : group) {
            // Every member must share the first member's name and sit directly in a folder of the
            // same parent group.
            if (!path.getFileName().equals(group.get(0).getFileName()) || groupOf.get(path.getParent()) != parents) {
                return false;
            }
        }
        return true;
    }

    private static Button button(String text, boolean primary) {
        // The style ends in an open background-color property that each state completes: blue for
        // the primary button, grey otherwise, and darker on hover.
        String style = FONT + "-fx-font-size: 16px;-fx-font-weight: bold;-fx-background-radius: 8px;-fx-border-radius: 8px;-fx-text-fill: "
                + (primary ? "white;-fx-border-color: #3367d6;-fx-background-color: " : "#323232;-fx-border-color: #c8c8c8;-fx-background-color: ");
        Button button = new Button(text);
        button.setCursor(Cursor.HAND);
        button.setMinSize(118.0, 46.0);
        button.setStyle(style + (primary ? "#4285f4" : "#dcdcdc"));
        button.setOnMouseEntered((event) -> button.setStyle(style + (primary ? "#3367d6" : "#cfd8e6")));
        button.setOnMouseExited((event) -> button.setStyle(style + (primary ? "#4285f4" : "#dcdcdc")));
        return button;
    }

    private static Label smallLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle(FONT + "-fx-font-size: 13px; -fx-text-fill: #323232;");
        return label;
    }

    /**
     * files and folders hold the listed groups, each sorted; scanned is the number of regular
     * files found.
     */
    record Result(List<List<Path>> files, List<List<Path>> folders, int scanned) {
    }
}
