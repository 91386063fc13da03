/*
 * Runs the desktop sync client as a JavaFX application: it keeps a single running instance, asks
 * for GDPR/terms acceptance once, signs the user in, and then runs the sync engine on a timer. The
 * window has no native decorations, so the class draws its own title bar, close and minimise
 * buttons, drag handling and resize grip. Sign-in and version checks run in CompletableFuture
 * tasks off the FX thread, and their results come back through Platform.runLater. Only the FX
 * thread then writes the shared config, engine and scheduler fields. The package-private methods
 * are what the tray-actions object built in installTray can call. When a tray icon is installed,
 * closing the window hides it instead of ending the process.
 */
package com.bradavex.drive.desktop;

import com.bradavex.drive.client.BradaVexDriveClientException;
import com.bradavex.drive.database.dto.DesktopVersionResponse;
import com.bradavex.drive.database.dto.LoginResponse;
import com.bradavex.drive.desktop.api.ClientDriveApi;
import com.bradavex.drive.desktop.api.DriveApi;
import com.bradavex.drive.desktop.config.AppConfig;
import com.bradavex.drive.desktop.config.AppPaths;
import com.bradavex.drive.desktop.logging.LoggingBootstrap;
import com.bradavex.drive.desktop.security.CredentialVault;
import com.bradavex.drive.desktop.startup.StartupManager;
import com.bradavex.drive.desktop.sync.SyncEngine;
import com.bradavex.drive.desktop.tray.DesktopTray;
import com.bradavex.drive.desktop.ui.DuplicateScannerView;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX builds this class through its public no-argument constructor, calls start on the FX
 * application thread, and calls stop when the runtime exits, including after Platform.exit from
 * shutdown.
 */
public final class DriveDesktopApp extends Application {
    /**
     * Assigned in the static block only after LoggingBootstrap.initialize has run, so the logger
     * is created against the configured logging setup.
     */
    private static final Logger LOGGER;
    private static final String PRIMARY = "#4285f4";
    private static final String PRIMARY_DARK = "#3367d6";
    private static final String BACKGROUND = "#f5f5f7";
    private static final String TEXT = "#323232";
    private static final String BORDER = "#c8c8c8";
    /**
     * Padding in pixels placed around the body StackPane of every scene, so card edges keep the
     * same gap from the window frame on each screen.
     */
    private static final int BODY_PADDING = 18;
    /**
     * Sent to the server with every ClientDriveApi built here, and compared with the server's
     * advertised version in handleVersionCheckResult; a 426 reply at sign-in is reported against
     * this value.
     */
    private static final String DESKTOP_VERSION = "0.1.0";
    /**
     * In-memory settings; replaced whenever settings are saved or a login succeeds. currentConfig
     * merges it with the form fields and the file on disk, so readers should go through that
     * method when form edits must be included.
     */
    private AppConfig config;
    private DriveApi api;
    /**
     * Null until a login succeeds. Every tray entry point and syncNow use null here to mean "not
     * signed in" and route the user to the login scene instead.
     */
    private SyncEngine engine;
    /**
     * Single-thread timer that runs engine.sync; null before sign-in and while sync is paused.
     * Each call to startSchedule replaces it after shutting down the old one.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Null when the system tray could not be installed. closeWindowRequest and the login handlers
     * check this to choose between hiding the window and exiting, and to skip tray status updates.
     */
    private DesktopTray tray;
    private Stage stage;
    /**
     * Kept open for the whole run, because closing the channel would release the lock that blocks
     * a second instance; releaseInstanceLock closes it on shutdown.
     */
    private FileChannel instanceLockChannel;
    private FileLock instanceLock;
    /**
     * True after the user pauses; while set, saveSettings does not restart the timer, and resuming
     * starts it again with an immediate run.
     */
    private boolean syncPaused;
    /**
     * Scene coordinates of the mouse at the moment the title bar is pressed, so dragging keeps
     * that same point of the window under the cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Screen position and window size captured when the resize grip is pressed; each drag event
     * measures its size change from these values, not from the previous event.
     */
    private double resizeStartScreenX;
    private double resizeStartScreenY;
    private double resizeStartWidth;
    private double resizeStartHeight;
    /**
     * One Label instance placed into whichever scene is built, so status text set by background
     * callbacks carries over when the scene is swapped.
     */
    private final Label status;
    /**
     * Shared between the login form and currentConfig, which stores its trimmed text as the
     * configured username.
     */
    private final TextField user;
    /**
     * Holds the sync folder path as text; currentConfig turns its trimmed value into the Path
     * saved in the config, so whatever it shows becomes the saved folder on the next save.
     */
    private final TextField folder;
    private final TextField settingsUser;
    private final PasswordField settingsPassword;
    private final ComboBox<String> syncInterval;
    private final CheckBox startAtLogin;
    private final PasswordField password;
    private final Button syncButton;

    /**
     * The form controls are created once here and reused by every scene builder, so typed values
     * and the status text survive when a scene is rebuilt.
     */
    public DriveDesktopApp() {
        status = new Label("Not connected");
        user = new TextField();
        folder = new TextField();
        settingsUser = new TextField();
        settingsPassword = new PasswordField();
        syncInterval = new ComboBox<>();
        startAtLogin = new CheckBox("Start automatically when I sign in");
        password = new PasswordField();
        syncButton = new Button("Sync now");
    }

    /**
     * Takes the instance lock, prepares the undecorated stage, loads the config and picks the GDPR
     * or login scene. It then installs the tray and, only if terms were already accepted, tries to
     * restore a stored session. If the lock cannot be taken, it only shows the "already running"
     * alert and returns without showing the stage.
     */
    public void start(Stage primaryStage) {
        if (!acquireInstanceLock()) {
            showAlreadyRunningMessage();
            return;
        }

        // Without this, hiding the only window to the tray would end the FX runtime; with it,
        // shutdown must call Platform.exit itself.
        Platform.setImplicitExit(false);
        stage = primaryStage;
        // initStyle has to be called before the stage is first shown. The transparent style
        // removes native decorations, which titleBar and resizeGrip then replace.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(true);
        stage.setMinWidth(520.0);
        stage.setMinHeight(420.0);
        // The config must be loaded before populateFields and applyStartAtLoginPreference, because
        // both read it; applyStartAtLoginPreference returns without change while config is null.
        config = AppConfig.load();
        populateFields(config);
        // Re-applies the saved start-at-login choice on every launch, so the system startup entry
        // matches the config even if it was changed outside the app.
        applyStartAtLoginPreference(false);
        stage.setTitle("BradaVexDrive");
        stage.getIcons().add(appIconImage());
        if (config.gdprAccepted()) {
            showLoginScene();
        } else {
            showGdprScene();
        }

        // Consuming the close event stops JavaFX from closing the stage, so the window button and
        // the OS close command both go through closeWindowRequest.
        stage.setOnCloseRequest((event) -> {
            event.consume();
            closeWindowRequest();
        });
        stage.show();
        LOGGER.info("BradaVexDrive desktop started");
        // The tray is installed before the silent login starts, so a session restored later can
        // update the tray's connected and status indicators.
        installTray();
        if (config.gdprAccepted()) {
            attemptSilentLogin();
        }

    }

    // A file lock in the app folder keeps a second instance from starting.
    private boolean acquireInstanceLock() {
        // Creates the app folder first so the lock file can be opened. The lock is held through
        // the instanceLock field and released in releaseInstanceLock.
        try {
            AppPaths.ensure();
            instanceLockChannel = FileChannel.open(AppPaths.ROOT.resolve("bradavex-drive.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null without waiting when another process already holds the lock,
            // and the method then reports false.
            instanceLock = instanceLockChannel.tryLock();
            return instanceLock != null;
        } catch (OverlappingFileLockException exception) {
            return false;
        } catch (Exception exception) {
            LOGGER.warn("Could not acquire application instance lock", exception);
            return false;
        }
    }

    private void showAlreadyRunningMessage() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("TailorDrive is already running");
        alert.setHeaderText("TailorDrive is already running");
        alert.setContentText("The app is already open. Use the tray icon to bring the running app back.");
        // The primary stage is never shown on this path, so the runtime is ended explicitly once
        // the user dismisses the alert.
        alert.setOnHidden((event) -> Platform.exit());
        alert.show();
    }

    /**
     * Release and close are in separate try blocks, so a failure in one still lets the other run.
     * Both fields are set to null afterwards, which makes a second call, from stop after shutdown,
     * do nothing.
     */
    private void releaseInstanceLock() {
        try {
            if (instanceLock != null) {
                instanceLock.release();
                instanceLock = null;
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not release application instance lock", exception);
        }

        try {
            if (instanceLockChannel != null) {
                instanceLockChannel.close();
                instanceLockChannel = null;
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not close application instance lock channel", exception);
        }

    }

    /**
     * Builds the document viewer with language and document pickers, plus a checkbox that must be
     * ticked before OK is enabled. OK records acceptance in the saved config and moves on to the
     * login scene; Cancel exits the application.
     */
    private void showGdprScene() {
        Label title = new Label("GDPR / Terms");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 27px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label("Privacy and service terms");
        subtitle.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-text-fill: #e8f0ff;");
        VBox header = new VBox(8.0, title, subtitle);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(28.0, 24.0, 28.0, 24.0));
        header.setStyle("-fx-background-color: linear-gradient(to bottom, " + PRIMARY + ", " + PRIMARY_DARK + ");");
        ComboBox<String> language = new ComboBox<>();
        language.getItems().addAll("English", "Romanian");
        language.getSelectionModel().selectFirst();
        ComboBox<String> version = new ComboBox<>();
        version.getItems().addAll("GDPR", "Terms of Use");
        version.getSelectionModel().selectFirst();
        styleCombo(language);
        styleCombo(version);
        HBox controls = new HBox(10.0, styledLabel("Language:"), language, styledLabel("Document:"), version);
        controls.setAlignment(Pos.CENTER_LEFT);
        // Indexes 0 and 0 match the selectFirst calls above, so the initial text is the English
        // GDPR notice.
        TextArea textArea = new TextArea(this.getGdprText(0, 0));
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setPrefRowCount(20);
        textArea.setStyle(this.fieldStyle() + "-fx-font-size: 15px;");
        // Each picker reads both current indexes, so changing either one shows the right
        // combination, for example Romanian with Terms of Use for indexes 1 and 1.
        language.setOnAction((event) -> {
            textArea.setText(this.getGdprText(language.getSelectionModel().getSelectedIndex(), version.getSelectionModel().getSelectedIndex()));
        });
        version.setOnAction((event) -> {
            textArea.setText(this.getGdprText(language.getSelectionModel().getSelectedIndex(), version.getSelectionModel().getSelectedIndex()));
        });
        CheckBox accept = new CheckBox("I have read and agree to the GDPR notice and Terms of Use");
        accept.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        accept.setCursor(Cursor.HAND);
        Button continueButton = this.primaryButton("OK");
        // The binding keeps the OK button disabled for as long as the checkbox is unticked, so
        // acceptance cannot be saved without it.
        continueButton.disableProperty().bind(accept.selectedProperty().not());
        continueButton.setOnAction((event) -> {
            // currentConfig also reads the username and folder fields, so this save stores their
            // current text along with the acceptance flag.
            this.config = this.currentConfig().withGdprAccepted(true);
            this.config.save();
            this.showLoginScene();
        });
        Button exitButton = this.secondaryButton("Cancel");
        exitButton.setOnAction((event) -> {
            this.shutdown();
        });
        HBox buttons = new HBox(10.0, continueButton, exitButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox card = new VBox(16.0, controls, textArea, accept, buttons);
        card.setPadding(new Insets(28.0));
        card.setStyle(this.cardStyle());
        VBox root = new VBox(header, new StackPane(card));
        // The card's StackPane is the second child of root; it gets all spare height so the card
        // stays centred as the window grows.
        VBox.setVgrow(root.getChildren().get(1), Priority.ALWAYS);
        ((StackPane)root.getChildren().get(1)).setPadding(new Insets(BODY_PADDING));
        root.setStyle("-fx-background-color: " + BACKGROUND + ";");
        this.stage.setScene(this.themedScene(root, 820.0, 730.0));
    }

    private void showHomeScene() {
        this.status.setText(this.engine == null ? "Not connected" : "Connected");
        VBox hero = this.brandHeader("TailorDrive", "File synchronization client");
        Button authenticate = this.actionButton("\ud83d\udd10", "Login", "Connect and start synchronization");
        authenticate.setOnAction((event) -> {
            this.showLoginScene();
        });
        Button createAccount = this.actionButton("+", "Create account", "Open the registration page");
        createAccount.setOnAction((event) -> {
            this.openCreateAccount();
        });
        Button gdprButton = this.actionButton("i", "GDPR/Terms", "View privacy and service terms");
        gdprButton.setOnAction((event) -> {
            this.showGdprScene();
        });
        Button exitButton = this.actionButton("×", "Exit", "Close the application");
        exitButton.setOnAction((event) -> {
            this.shutdown();
        });
        VBox actions = new VBox(12.0, authenticate, createAccount, gdprButton, exitButton);
        actions.setPadding(new Insets(28.0));
        actions.setMaxWidth(520.0);
        actions.setStyle(this.cardStyle());
        this.status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        VBox bodyContent = new VBox(16.0, actions, this.status);
        bodyContent.setAlignment(Pos.CENTER);
        StackPane body = new StackPane(bodyContent);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        this.stage.setScene(this.themedScene(new VBox(hero, body), 720.0, 620.0));
    }

    private void showLoginScene() {
        Button loginButton = this.primaryButton("Login");
        loginButton.setOnAction((event) -> {
            this.signIn();
        });
        // The shared user and password controls are restyled each time this scene is built; their
        // text is kept, so a failed login does not clear the username.
        this.styleField(this.user);
        this.styleField(this.password);
        GridPane form = new GridPane();
        form.setHgap(12.0);
        form.setVgap(12.0);
        form.addRow(0, this.styledLabel("Username"), this.user);
        form.addRow(1, this.styledLabel("Password"), this.password);
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(145.0);
        ColumnConstraints inputColumn = new ColumnConstraints();
        inputColumn.setHgrow(Priority.ALWAYS);
        // The first column keeps labels at least 145 pixels wide, and the second column takes all
        // remaining width, so the inputs stretch with the window.
        form.getColumnConstraints().setAll(labelColumn, inputColumn);
        Button gdprButton = this.secondaryButton("GDPR/Terms");
        gdprButton.setOnAction((event) -> {
            this.showGdprScene();
        });
        Button createAccount = this.secondaryButton("Create account");
        createAccount.setMinWidth(150.0);
        createAccount.setOnAction((event) -> {
            this.openCreateAccount();
        });
        HBox buttons = new HBox(10.0, loginButton, createAccount, gdprButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        this.status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        VBox card = new VBox(18.0, form, buttons, new Separator(), this.status);
        card.setPadding(new Insets(36.0, 40.0, 36.0, 40.0));
        card.setMaxWidth(650.0);
        card.setStyle(this.cardStyle());
        StackPane body = new StackPane(card);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        // The scene is recreated on every call, so any state shown here is read again each time
        // the login screen is opened.
        this.stage.setScene(this.themedScene(new VBox(this.textHeader("TailorDrive", "Login"), body), 760.0, 620.0));
    }

    private void showConnectedScene() {
        this.styleField(this.folder);
        Button pauseButton = this.actionButton(this.syncPaused ? "\u25b6" : "\u2161", this.syncPaused ? "Resume synchronization" : "Pause synchronization", this.syncPaused ? "Start automatic synchronization again" : "Temporarily stop automatic synchronization");
        pauseButton.setOnAction((event) -> {
            this.toggleSync();
        });
        Button selectFolder = this.actionButton("\ud83d\udcc1", "Sync folder", "Changing the sync folder is disabled");
        this.markUnavailable(selectFolder);
        Button syncNowButton = this.actionButton("↻", "Sync now", "Run synchronization manually");
        syncNowButton.setDisable(this.engine == null);
        syncNowButton.setOnAction((event) -> {
            this.syncNow();
        });
        Button settingsButton = this.actionButton("⚙", "Settings", "Edit the user and synchronization interval");
        settingsButton.setOnAction((event) -> {
            this.showSettingsScene();
        });
        Button duplicatesButton = this.actionButton("\ud83d\udd27", "Duplicate scanner", "Find duplicate local files and folders");
        duplicatesButton.setOnAction((event) -> {
            this.showDuplicateScannerScene();
        });
        Button exitButton = this.actionButton("×", "Exit", "Send the application to tray or close");
        exitButton.setOnAction((event) -> {
            this.closeWindowRequest();
        });
        VBox actions = new VBox(12.0, pauseButton, selectFolder, syncNowButton, settingsButton, duplicatesButton, exitButton);
        actions.setPadding(new Insets(28.0));
        actions.setMaxWidth(540.0);
        actions.setStyle(this.cardStyle());
        VBox folderInfo = new VBox(8.0, this.styledLabel("Local sync folder"), this.folder);
        folderInfo.setMaxWidth(540.0);
        folderInfo.setPadding(new Insets(22.0));
        folderInfo.setStyle(this.cardStyle());
        this.status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        VBox bodyContent = new VBox(16.0, actions, folderInfo, this.status);
        bodyContent.setAlignment(Pos.CENTER);
        ScrollPane scroll = new ScrollPane(bodyContent);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        StackPane body = new StackPane(scroll);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        this.stage.setScene(this.themedScene(new VBox(this.brandHeader("TailorDrive", "Connected"), body), 760.0, 720.0));
    }

    /**
     * The view is given the stage and a callback to the settings scene, so the scanner can open
     * dialogs owned by this window and return to settings.
     */
    private void showDuplicateScannerScene() {
        DuplicateScannerView scanner = new DuplicateScannerView(this.stage, this::showSettingsScene);
        VBox.setVgrow(scanner, Priority.ALWAYS);
        this.stage.setScene(this.themedScene(new VBox(this.textHeader("TailorDrive", "Duplicate scanner"), scanner), 1220.0, 860.0));
    }

    /**
     * Fills the read-only account fields and the interval picker from the current config, or from
     * the form fields when config is null. It rebuilds the scene so the picker and checkbox show
     * the saved values; the values only take effect when saveSettings runs.
     */
    private void showSettingsScene() {
        // Without a config, the username comes from the login field, so the settings screen still
        // shows the name being typed.
        this.settingsUser.setText(this.config == null ? this.user.getText().trim() : this.config.username());
        this.settingsUser.setEditable(false);
        // A fixed placeholder fills the password box; the real password is never read back into
        // it.
        this.settingsPassword.setText("********");
        this.settingsPassword.setEditable(false);
        // setAll replaces the items rather than adding to them, so building this scene again does
        // not duplicate the choices.
        this.syncInterval.getItems().setAll("1", "5", "15");
        // Converts seconds to whole minutes, with a floor of 1. Example: 300 seconds gives 5, 30
        // seconds gives 0 and then 1, and a missing config counts as 60 seconds, giving 1.
        int currentMinutes = Math.max(1, (this.config == null ? 60 : this.config.syncIntervalSeconds()) / 60);
        // Any minute count other than 5 or 15 is shown as "1". For example, a saved 600 seconds
        // (10 minutes) shows "1", and saving the form would then store 60 seconds.
        this.syncInterval.getSelectionModel().select(currentMinutes != 5 && currentMinutes != 15 ? "1" : Integer.toString(currentMinutes));
        // With no config loaded, the checkbox defaults to ticked.
        this.startAtLogin.setSelected(this.config == null || this.config.startAtLogin());
        this.styleReadOnlyField(this.settingsUser);
        this.styleReadOnlyField(this.settingsPassword);
        this.styleCombo(this.syncInterval);
        this.styleCheckBox(this.startAtLogin);
        GridPane form = new GridPane();
        form.setHgap(12.0);
        form.setVgap(12.0);
        form.addRow(0, this.styledLabel("Username"), this.settingsUser);
        form.addRow(1, this.styledLabel("Password"), this.settingsPassword);
        Button changePassword = this.secondaryButton("Change password");
        changePassword.setMinWidth(150.0);
        // Password changes are handled in the web front end, so this button opens the same address
        // as account creation.
        changePassword.setOnAction((event) -> {
            this.status.setText("Opening the web app for password change.");
            this.openCreateAccount();
        });
        // Empty labels keep the button and checkbox in the input column, aligned under the fields
        // above.
        form.addRow(2, new Label(""), changePassword);
        form.addRow(3, this.styledLabel("Sync interval minutes"), this.syncInterval);
        form.addRow(4, new Label(""), this.startAtLogin);
        ColumnConstraints labelColumn = new ColumnConstraints();
        labelColumn.setMinWidth(170.0);
        ColumnConstraints inputColumn = new ColumnConstraints();
        inputColumn.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().setAll(labelColumn, inputColumn);
        Button saveSettings = this.primaryButton("Save settings");
        saveSettings.setOnAction((event) -> {
            this.saveSettings();
        });
        Button gdprButton = this.secondaryButton("GDPR/Terms");
        gdprButton.setOnAction((event) -> {
            this.showGdprScene();
        });
        Button closeButton = this.secondaryButton("Close");
        closeButton.setOnAction((event) -> {
            this.closeWindowRequest();
        });
        HBox buttons = new HBox(10.0, saveSettings, gdprButton, closeButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        this.status.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: " + TEXT + ";");
        VBox card = new VBox(18.0, form, buttons, new Separator(), this.status);
        card.setPadding(new Insets(36.0, 40.0, 36.0, 40.0));
        card.setMaxWidth(650.0);
        card.setStyle(this.cardStyle());
        ScrollPane scroll = new ScrollPane(card);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        StackPane body = new StackPane(scroll);
        body.setPadding(new Insets(BODY_PADDING));
        body.setStyle("-fx-background-color: " + BACKGROUND + ";");
        this.stage.setScene(this.themedScene(new VBox(this.textHeader("TailorDrive", "Settings"), body), 700.0, 650.0));
    }

    /**
     * Wraps the content under the custom title bar and adds the resize grip in the bottom-right
     * corner. The returned scene has a transparent fill, so only the shell and its drop shadow are
     * drawn on the transparent stage.
     */
    private Scene themedScene(VBox content, double width, double height) {
        VBox shell = new VBox(this.titleBar(), content);
        VBox.setVgrow(content, Priority.ALWAYS);
        shell.setStyle("-fx-background-color: " + BACKGROUND + ";-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 8, 0.08, 0, 2);");
        // The grip is the second StackPane child and is painted over the shell; its alignment is
        // set through index 1 just below.
        StackPane frame = new StackPane(shell, this.resizeGrip());
        // The 3-pixel inset leaves transparent room around the shell so its drop shadow is not
        // clipped at the window edge.
        frame.setPadding(new Insets(3.0));
        StackPane.setAlignment(frame.getChildren().get(1), Pos.BOTTOM_RIGHT);
        Scene scene = new Scene(frame, width, height);
        scene.setFill(Color.TRANSPARENT);
        return scene;
    }

    /**
     * Resizes the window by dragging from the bottom-right corner. This is needed because the
     * transparent stage style has no native resize border.
     */
    private Label resizeGrip() {
        Label grip = new Label("◢");
        grip.setCursor(Cursor.SE_RESIZE);
        grip.setMinSize(18.0, 18.0);
        grip.setPrefSize(18.0, 18.0);
        grip.setAlignment(Pos.CENTER);
        grip.setStyle("-fx-font-family: 'Segoe UI';-fx-font-size: 13px;-fx-text-fill: #9aa0a6;-fx-background-color: transparent;");
        // Captures the starting pointer position and window size once per press. Consuming the
        // event keeps it from reaching the parents.
        grip.setOnMousePressed((event) -> {
            this.resizeStartScreenX = event.getScreenX();
            this.resizeStartScreenY = event.getScreenY();
            this.resizeStartWidth = this.stage.getWidth();
            this.resizeStartHeight = this.stage.getHeight();
            event.consume();
        });
        // The new size is the starting size plus the total pointer movement. Example: starting at
        // 700 wide with the press at x 1000, dragging to 950 gives 650; dragging to 800 gives 500,
        // which is then clamped to the 520 minimum.
        grip.setOnMouseDragged((event) -> {
            double width = this.resizeStartWidth + event.getScreenX() - this.resizeStartScreenX;
            double height = this.resizeStartHeight + event.getScreenY() - this.resizeStartScreenY;
            this.stage.setWidth(Math.max(this.stage.getMinWidth(), width));
            this.stage.setHeight(Math.max(this.stage.getMinHeight(), height));
            event.consume();
        });
        return grip;
    }

    /**
     * Builds the replacement title bar with the logo, title, minimise and close buttons, and
     * click-drag window movement.
     */
    private HBox titleBar() {
        ImageView icon = this.logoView(28.0);
        Label title = new Label("BradaVexDrive");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: white;");
        HBox titleArea = new HBox(8.0, icon, title);
        titleArea.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(titleArea, Priority.ALWAYS);
        Button minimize = this.windowButton("-");
        minimize.setOnAction((event) -> {
            this.stage.setIconified(true);
        });
        Button close = this.windowButton("X");
        close.setOnAction((event) -> {
            this.closeWindowRequest();
        });
        HBox bar = new HBox(titleArea, minimize, close);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6.0, 8.0, 6.0, 12.0));
        bar.setStyle("-fx-background-color: " + PRIMARY_DARK + ";");
        // addEventHandler also receives presses that bubble up from the child buttons, so pressing
        // a button also records a drag offset, which does no harm.
        bar.addEventHandler(MouseEvent.MOUSE_PRESSED, (event) -> {
            this.dragOffsetX = event.getSceneX();
            this.dragOffsetY = event.getSceneY();
        });
        // Places the window so the scene point recorded at press stays under the pointer. Example:
        // pressed at scene x 40, pointer at screen x 500 moves the window to x 460.
        bar.addEventHandler(MouseEvent.MOUSE_DRAGGED, (event) -> {
            this.stage.setX(event.getScreenX() - this.dragOffsetX);
            this.stage.setY(event.getScreenY() - this.dragOffsetY);
        });
        return bar;
    }

    /**
     * Builds a title-bar style button whose text is a white Label set as the graphic. Hover only
     * swaps the background colour between transparent and a light white tint.
     */
    private Button windowButton(String text) {
        Label glyph = new Label(text);
        glyph.setTextFill(Color.WHITE);
        glyph.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 22px; -fx-font-weight: normal; -fx-text-fill: #ffffff;");
        Button button = new Button();
        button.setGraphic(glyph);
        button.setCursor(Cursor.HAND);
        button.setMinSize(44.0, 36.0);
        button.setPrefSize(44.0, 36.0);
        button.setTextFill(Color.WHITE);
        button.setStyle(this.windowButtonStyle("transparent"));
        // The fill colour is set again on hover and exit alongside the style change, so the glyph
        // stays white against both backgrounds.
        button.setOnMouseEntered((event) -> {
            glyph.setTextFill(Color.WHITE);
            button.setTextFill(Color.WHITE);
            button.setStyle(this.windowButtonStyle("rgba(255,255,255,0.16)"));
        });
        button.setOnMouseExited((event) -> {
            glyph.setTextFill(Color.WHITE);
            button.setTextFill(Color.WHITE);
            button.setStyle(this.windowButtonStyle("transparent"));
        });
        return button;
    }

    private String windowButtonStyle(String background) {
        return "-fx-font-family: 'Segoe UI';-fx-font-size: 22px;-fx-font-weight: bold;-fx-background-color: " + background + ";-fx-text-fill: #ffffff;-fx-opacity: 1;-fx-background-radius: 10px;";
    }

    /**
     * Header with the logo above the title and subtitle; textHeader builds the same gradient block
     * without the logo.
     */
    private VBox brandHeader(String titleText, String subtitleText) {
        ImageView logo = this.logoView();
        Label title = new Label(titleText);
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 30px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label(subtitleText);
        subtitle.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-text-fill: #e8f0ff;");
        VBox header = new VBox(8.0, logo, title, subtitle);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(28.0, 24.0, 30.0, 24.0));
        header.setStyle("-fx-background-color: linear-gradient(to bottom, " + PRIMARY + ", " + PRIMARY_DARK + ");");
        return header;
    }

    private VBox textHeader(String titleText, String subtitleText) {
        Label title = new Label(titleText);
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 30px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label(subtitleText);
        subtitle.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-text-fill: #e8f0ff;");
        VBox header = new VBox(8.0, title, subtitle);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(28.0, 24.0, 30.0, 24.0));
        header.setStyle("-fx-background-color: linear-gradient(to bottom, " + PRIMARY + ", " + PRIMARY_DARK + ");");
        return header;
    }

    /**
     * Builds a wide card-like button that holds an icon badge, a bold title and a wrapping
     * subtitle in its graphic. The button stretches to its container width and is at least 64
     * pixels tall.
     */
    private Button actionButton(String icon, String title, String subtitle) {
        Label iconLabel = new Label(icon);
        iconLabel.setMinSize(42.0, 42.0);
        iconLabel.setAlignment(Pos.CENTER);
        iconLabel.setStyle("-fx-font-family: 'Segoe UI';-fx-font-size: 20px;-fx-font-weight: bold;-fx-background-color: " + PRIMARY + ";-fx-text-fill: white;-fx-background-radius: 21px;");
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.setWrapText(true);
        subtitleLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 12px; -fx-text-fill: #6b6b6b;");
        VBox copy = new VBox(3.0, titleLabel, subtitleLabel);
        HBox content = new HBox(14.0, iconLabel, copy);
        content.setAlignment(Pos.CENTER_LEFT);
        Button button = new Button();
        button.setCursor(Cursor.HAND);
        button.setGraphic(content);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setMinHeight(64.0);
        button.setStyle("-fx-background-color: white;-fx-background-radius: 10px;-fx-border-color: #dfe7f3;-fx-border-radius: 10px;-fx-padding: 10px 14px;-fx-cursor: hand;");
        return button;
    }

    /**
     * Disabled and faded, with the normal pointer, so the option stays visible but cannot be
     * clicked.
     */
    private void markUnavailable(Button button) {
        button.setDisable(true);
        button.setOpacity(0.68);
        button.setCursor(Cursor.DEFAULT);
    }

    private Label styledLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        return label;
    }

    private void styleField(TextField field) {
        field.setStyle(this.fieldStyle());
        field.setMinHeight(44.0);
    }

    private void styleReadOnlyField(TextField field) {
        field.setStyle("-fx-font-family: 'Segoe UI';-fx-font-size: 15px;-fx-background-color: #f1f3f5;-fx-text-fill: #666666;-fx-border-color: " + BORDER + ";-fx-border-radius: 7px;-fx-background-radius: 7px;-fx-padding: 8px 12px;");
        field.setMinHeight(44.0);
        // Removing the field from focus traversal means Tab moves past these display-only fields.
        field.setFocusTraversable(false);
        field.setCursor(Cursor.DEFAULT);
    }

    private void styleCombo(ComboBox<String> combo) {
        combo.setCursor(Cursor.HAND);
        combo.setStyle("-fx-font-family: 'Segoe UI';-fx-font-size: 14px;-fx-background-color: white;-fx-text-fill: " + TEXT + ";-fx-border-color: " + BORDER + ";-fx-border-radius: 7px;-fx-background-radius: 7px;");
        combo.setMinHeight(46.0);
        combo.setPrefHeight(46.0);
        combo.setPrefWidth(190.0);
    }

    private void styleCheckBox(CheckBox checkBox) {
        checkBox.setCursor(Cursor.HAND);
        checkBox.setStyle("-fx-font-family: 'Segoe UI';-fx-font-size: 14px;-fx-text-fill: " + TEXT + ";-fx-cursor: hand;");
    }

    private String fieldStyle() {
        return "-fx-font-family: 'Segoe UI';-fx-font-size: 15px;-fx-background-color: white;-fx-text-fill: " + TEXT + ";-fx-border-color: " + BORDER + ";-fx-border-radius: 7px;-fx-background-radius: 7px;-fx-padding: 8px 12px;";
    }

    /**
     * Blue filled button that darkens on hover by swapping the inline style. It also sets minimum
     * sizes so labels are not truncated.
     */
    private Button primaryButton(String text) {
        Button button = new Button(text);
        button.setCursor(Cursor.HAND);
        button.setMinHeight(46.0);
        button.setMinWidth(132.0);
        button.setStyle(this.primaryButtonStyle(PRIMARY));
        button.setOnMouseEntered((event) -> {
            button.setStyle(this.primaryButtonStyle(PRIMARY_DARK));
        });
        button.setOnMouseExited((event) -> {
            button.setStyle(this.primaryButtonStyle(PRIMARY));
        });
        return button;
    }

    private String primaryButtonStyle(String background) {
        return "-fx-font-family: 'Segoe UI';-fx-font-size: 17px;-fx-font-weight: bold;-fx-background-color: " + background + ";-fx-text-fill: white;-fx-background-radius: 8px;-fx-border-color: " + PRIMARY_DARK + ";-fx-border-radius: 8px;";
    }

    private Button secondaryButton(String text) {
        Button button = new Button(text);
        this.styleSecondaryButton(button);
        return button;
    }

    /**
     * Applies the grey style and hover handlers to an existing button; secondaryButton uses it for
     * new buttons.
     */
    private void styleSecondaryButton(Button button) {
        button.setCursor(Cursor.HAND);
        button.setMinHeight(46.0);
        button.setMinWidth(118.0);
        button.setStyle(this.secondaryButtonStyle("#dcdcdc"));
        button.setOnMouseEntered((event) -> {
            button.setStyle(this.secondaryButtonStyle("#cfd8e6"));
        });
        button.setOnMouseExited((event) -> {
            button.setStyle(this.secondaryButtonStyle("#dcdcdc"));
        });
    }

    private String secondaryButtonStyle(String background) {
        return "-fx-font-family: 'Segoe UI';-fx-font-size: 16px;-fx-font-weight: bold;-fx-background-color: " + background + ";-fx-text-fill: " + TEXT + ";-fx-background-radius: 8px;-fx-border-color: " + BORDER + ";-fx-border-radius: 8px;";
    }

    private String cardStyle() {
        return "-fx-background-color: white;-fx-background-radius: 12px;-fx-border-color: #e1e1e1;-fx-border-radius: 12px;-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 18, 0, 0, 6);";
    }

    private ImageView logoView() {
        return this.logoView(112.0);
    }

    /**
     * Loads the icon, scales it to the given width keeping its aspect ratio, and rounds the
     * corners with a clip. If loading throws, the error is logged and an empty ImageView is
     * returned, so a missing image does not break scene building.
     */
    private ImageView logoView(double fitWidth) {
        ImageView view = new ImageView();

        try {
            Image image = this.appIconImage();
            view.setImage(image);
            view.setFitWidth(fitWidth);
            view.setPreserveRatio(true);
            view.setSmooth(true);
            // The clip is a fitWidth square, so a non-square image is cut to that square after
            // scaling.
            Rectangle clip = new Rectangle(fitWidth, fitWidth);
            clip.setArcWidth(10.0);
            clip.setArcHeight(10.0);
            view.setClip(clip);
        } catch (Exception exception) {
            LOGGER.warn("Could not load TailorDrive logo", exception);
        }

        return view;
    }

    /**
     * The path is resolved from the classpath root. The Image is built from its URL text, so
     * callers get a new Image each time.
     */
    private Image appIconImage() {
        return new Image(DriveDesktopApp.class.getResource("/bradavex_logo_rounded.png").toExternalForm());
    }

    /**
     * Opens the web front-end address in the default browser. Where the Desktop API is
     * unsupported, the address is shown in the status line instead; failures are logged and
     * reported there too.
     */
    private void openCreateAccount() {
        try {
            URI uri = this.webFrontEndUri();
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(uri);
                this.status.setText("Create account page opened.");
            } else {
                this.status.setText("Open this address to create an account: " + uri);
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not open create account page", exception);
            this.status.setText("Could not open create account page: " + exception.getMessage());
        }

    }

    /**
     * Switches automatic sync between paused and running. Without a signed-in engine, it opens the
     * login scene instead. The tray's paused indicator is updated, and the settings scene is
     * rebuilt only if the window was already visible.
     */
    void toggleSync() {
        // Read before any scene change, so a call from the tray does not bring up a hidden window
        // just to refresh it.
        boolean windowVisible = this.stage.isShowing();
        if (this.engine == null) {
            this.status.setText("Sign in before starting synchronization.");
            this.showLoginScene();
            this.showWindow();
        } else {
            if (this.syncPaused) {
                this.syncPaused = false;
                // Resuming starts a new scheduler with an immediate first run, so sync starts
                // again without waiting a full interval.
                this.startSchedule();
                this.status.setText("Synchronization resumed.");
            } else {
                this.syncPaused = true;
                if (this.scheduler != null) {
                    // shutdownNow interrupts a sync that is running and drops the pending run;
                    // setting the field to null marks the timer as stopped.
                    this.scheduler.shutdownNow();
                    this.scheduler = null;
                }

                this.status.setText("Synchronization paused.");
            }

            if (this.tray != null) {
                this.tray.setSyncPaused(this.syncPaused);
            }

            // The settings scene is rebuilt so its controls show the current state again.
            if (windowVisible) {
                this.showSettingsScene();
            }

        }
    }

    /**
     * With a tray, the window is only hidden and the app keeps running, because implicit exit is
     * disabled. Without a tray, there would be no way back to a hidden window, so it shuts down
     * instead.
     */
    private void closeWindowRequest() {
        if (this.tray != null) {
            this.stage.hide();
        } else {
            this.shutdown();
        }

    }

    /**
     * Language index 0 selects English and any other index selects Romanian; document index 0
     * selects the GDPR notice and any other index selects the terms. An index of -1, meaning no
     * selection, therefore falls to the non-zero branch.
     */
    private String getGdprText(int languageIndex, int versionIndex) {
        if (languageIndex == 0) {
            return versionIndex == 0 ? this.getGdprLegalEnglishText() : this.getTermsEnglishText();
        } else {
            return versionIndex == 0 ? this.getGdprLegalRomanianText() : this.getTermsRomanianText();
        }
    }

    private String getTermsRomanianText() {
        return "TERMENI DE UTILIZARE TAILORDRIVE\nEXAMPLE SOFTWARE S.R.L.\n\n1. Acceptare: prin folosirea aplicatiei TailorDrive confirmi ca ai citit si accepti acesti Termeni de Utilizare si informarea GDPR.\n\n2. Scopul aplicatiei: TailorDrive este un instrument de sincronizare, administrare si diagnosticare fisiere. Utilizatorul este responsabil pentru alegerea folderelor sincronizate si pentru verificarea rezultatelor.\n\n3. Backup: utilizatorul trebuie sa pastreze copii de siguranta ale fisierelor importante. Aplicatia poate crea, modifica, sincroniza, descarca, incarca sau sterge fisiere conform actiunilor utilizatorului si regulilor de sincronizare.\n\n4. Fara garantie: aplicatia este furnizata ca atare, fara garantii ca va functiona fara erori, intreruperi, conflicte, pierderi de conectivitate sau incompatibilitati cu sistemul utilizatorului.\n\n5. Limitarea raspunderii: in masura permisa de lege, EXAMPLE SOFTWARE S.R.L. nu raspunde pentru pierderi de date, fisiere corupte, fisiere sterse, intreruperi de activitate, pierderi de profit, defectiuni ale dispozitivului sau alte prejudicii indirecte rezultate din folosirea aplicatiei.\n\n6. Securitate: utilizatorul trebuie sa protejeze dispozitivul, contul, parola si accesul la fisiere. Compania nu raspunde pentru folosirea neautorizata cauzata de lipsa protectiei dispozitivului sau a credentialelor.\n\n7. Servicii externe: functionarea poate depinde de internet, servere, sistemul de operare, permisiuni locale si furnizori tehnici. Unele functionalitati pot fi indisponibile temporar.\n\n8. Suport si modificari: compania poate actualiza aplicatia, termenii si serviciile. Versiunea aplicabila este cea disponibila in aplicatie sau comunicata de companie.\n\n9. Contact: contact@example-software.example sau adresa oficiala de contact EXAMPLE SOFTWARE S.R.L.\n\nPrin apasarea butonului OK confirmi ca ai citit si esti de acord cu Termenii de Utilizare si informarea GDPR.";
    }

    private String getGdprLegalRomanianText() {
        return "NOTA DE INFORMARE PRIVIND PRELUCRAREA DATELOR CU CARACTER PERSONAL\nEXAMPLE SOFTWARE S.R.L.\n\n1. Operatorul: EXAMPLE SOFTWARE S.R.L. este operatorul datelor prelucrate prin aplicatia TailorDrive si serviciile asociate.\n\n2. Scopul informarii: explicam ce date prelucram, in ce scop, pe ce temeiuri, cui le putem divulga, cat timp le pastram si ce drepturi ai conform GDPR.\n\n3. Persoane vizate: utilizatori ai aplicatiei, clienti, reprezentanti ai clientilor sau partenerilor, solicitanti de oferte, persoane care contacteaza compania, candidati, angajati, colaboratori, vizitatori ai site-ului si ai sediului.\n\n4. Categorii de date: nume, prenume, functie, companie, e-mail, telefon, username, parole sau hash-uri tehnice, token-uri de autentificare, identificatori tehnici, IP, jurnale, informatii despre dispozitiv, fisiere sau foldere sincronizate, setari locale, solicitari de suport, CV-uri si alte date furnizate voluntar.\n\n5. Scopuri si temeiuri: autentificare, creare si administrare cont, furnizarea serviciilor, sincronizarea fisierelor, comunicare operationala, suport tehnic, securitate, prevenirea fraudelor, obligatii legale, apararea drepturilor, recrutare si marketing permis. Temeiurile includ contractul, obligatia legala, interesul legitim si consimtamantul.\n\n6. Stocare locala si securitate: aplicatia poate salva local configuratii, token-uri, jurnale si informatii tehnice pentru functionare, reluarea sincronizarii si diagnosticare. Utilizatorul trebuie sa protejeze dispozitivul.\n\n7. Destinatari: furnizori IT, hosting, suport, contabilitate, juridic, audit, parteneri contractuali, autoritati publice, instante sau alti destinatari cand este necesar sau impus de lege.\n\n8. Transferuri internationale: daca datele sunt transferate in afara SEE, folosim garantii adecvate si temei legal conform GDPR.\n\n9. Perioada de stocare: pastram datele pe perioada necesara scopului, pe durata relatiei contractuale si ulterior conform obligatiilor legale, termenelor de prescriptie si politicilor interne.\n\n10. Refuzul furnizarii datelor: poate face imposibila crearea contului, autentificarea, furnizarea serviciului, sincronizarea, raspunsul la solicitari sau indeplinirea obligatiilor legale.\n\n11. Decizii automatizate: nu luam decizii bazate exclusiv pe prelucrare automata cu efecte juridice sau similare semnificative asupra ta.\n\n12. Drepturi: acces, rectificare, stergere, restrictionare, opozitie, portabilitate, retragere a consimtamantului si plangere la ANSPDCP. Drepturile nu sunt absolute si fiecare cerere este analizata conform legii.\n\n13. Contact: contact@example-software.example sau adresa oficiala de contact EXAMPLE SOFTWARE S.R.L.\n\n14. Modificari: informarea poate fi actualizata periodic. Versiunea aplicabila este cea disponibila in aplicatie sau comunicata de companie.\n\nPrin apasarea butonului OK confirmi ca ai citit si inteles aceasta informare.";
    }

    private String getTermsEnglishText() {
        return "TAILORDRIVE TERMS OF USE\nEXAMPLE SOFTWARE S.R.L.\n\n1. Acceptance: by using TailorDrive, you confirm that you have read and agree to these Terms of Use and the GDPR notice.\n\n2. Purpose of the application: TailorDrive is a file synchronization, management and diagnostic tool. You are responsible for choosing synchronized folders and checking synchronization results.\n\n3. Backups: you must keep backup copies of important files. The application may create, modify, synchronize, download, upload or delete files according to your actions and synchronization rules.\n\n4. No warranty: the application is provided as is, without warranties that it will run without errors, interruptions, conflicts, connectivity loss or incompatibilities with your system.\n\n5. Limitation of liability: to the extent permitted by law, EXAMPLE SOFTWARE S.R.L. is not liable for data loss, corrupted files, deleted files, business interruption, loss of profit, device issues or other indirect damages resulting from use of the application.\n\n6. Security: you must protect your device, account, password and file access. The company is not liable for unauthorized use caused by insufficient protection of the device or credentials.\n\n7. External services: operation may depend on internet access, servers, the operating system, local permissions and technical providers. Some features may be temporarily unavailable.\n\n8. Support and changes: the company may update the application, terms and services. The applicable version is the version available in the application or communicated by the company.\n\n9. Contact: contact@example-software.example or the official contact address of EXAMPLE SOFTWARE S.R.L.\n\nBy pressing OK, you confirm that you have read and agree to the Terms of Use and GDPR notice.";
    }

    private String getGdprLegalEnglishText() {
        return "GENERAL INFORMATION NOTICE ON PERSONAL DATA PROCESSING\nEXAMPLE SOFTWARE S.R.L.\n\n1. Controller: EXAMPLE SOFTWARE S.R.L. is the controller of personal data processed through the TailorDrive application and related services.\n\n2. Purpose: this notice explains what data we process, for what purposes, on what legal grounds, to whom we may disclose it, how long we keep it and what rights you have under GDPR.\n\n3. Data subjects: application users, clients, client or partner representatives, offer applicants, persons contacting the company, candidates, employees, collaborators, website visitors and office visitors.\n\n4. Data categories: name, surname, position, company, email, phone, username, passwords or technical hashes, authentication tokens, technical identifiers, IP, logs, device information, synchronized files or folders, local settings, support requests, CVs and other voluntarily provided data.\n\n5. Purposes and legal bases: authentication, account creation and management, service provision, file synchronization, operational communication, technical support, security, fraud prevention, legal obligations, protection of rights, recruitment and permitted marketing. Legal bases include contract, legal obligation, legitimate interest and consent.\n\n6. Local storage and security: the application may locally store configurations, tokens, logs and technical information for operation, synchronization recovery and diagnostics. The user should protect the device.\n\n7. Recipients: IT providers, hosting, support, accounting, legal, audit, contractual partners, public authorities, courts or other recipients when necessary or required by law.\n\n8. International transfers: where data is transferred outside the EEA, we use appropriate safeguards and a valid legal basis under GDPR.\n\n9. Retention: we keep data for the period necessary for the purpose, during the contractual relationship and afterwards according to legal obligations, limitation periods and internal policies.\n\n10. Refusal: refusal may make account creation, authentication, service provision, synchronization, responses to requests or legal compliance impossible.\n\n11. Automated decisions: we do not make decisions based solely on automated processing that produce legal or similarly significant effects.\n\n12. Rights: access, rectification, erasure, restriction, objection, portability, withdrawal of consent and complaint to the Romanian data protection authority. Rights are assessed according to law.\n\n13. Contact: contact@example-software.example or the official contact address of EXAMPLE SOFTWARE S.R.L.\n\n14. Changes: this notice may be updated periodically. The applicable version is available in the application or communicated by the company.\n\nBy pressing OK, you confirm that you have read and understood this notice.";
    }

    /**
     * Passes the tray an actions wrapper around this instance. If install returns false, the field
     * goes back to null, which makes window close exit the app.
     */
    private void installTray() {
        this.tray = new DesktopTray(new DriveDesktopTrayActions(this));
        if (!this.tray.install()) {
            this.tray = null;
            this.status.setText("System tray is not supported on this computer.");
            LOGGER.warn("System tray is not supported on this computer");
        } else {
            LOGGER.info("System tray installed");
        }

    }

    /**
     * Checks that both fields are filled, saves the current form into the config, then runs the
     * network login on a background task behind a progress popup. The outcome goes back to the FX
     * thread to update state and UI.
     */
    private void signIn() {
        AppConfig loginConfig;
        String passwordValue;
        final String username = this.user.getText().trim();
        LOGGER.info("Sign-in requested for user {}", username);
        // isBlank on the password means a password of spaces only is rejected. The username has
        // already been trimmed, so surrounding spaces are not sent.
        if (!username.isBlank() && !this.password.getText().isBlank()) {
            passwordValue = this.password.getText();
            try {
                // The config is saved before the network call, so the username and folder are kept
                // even if the login then fails.
                this.config = this.currentConfig();
                this.config.save();
                this.applyStartAtLoginPreference(false);
                // Copied into a local variable so the background lambda sees this exact config,
                // even if the config field changes while the login runs.
                loginConfig = this.config;
            } catch (Exception exception) {
                LOGGER.error("Sign-in failed for user {}", username, exception);
                this.status.setText(this.loginErrorMessage(exception));
                if (this.tray != null) {
                    this.tray.setConnected(false);
                }

                return;
            }

            Stage progressPopup = this.showLoginProgressDialog();
            // supplyAsync with no executor runs performLogin on the common ForkJoin pool, keeping
            // the FX thread free. An exception there reaches whenComplete as the failure value,
            // usually wrapped in a CompletionException.
            CompletableFuture.supplyAsync(() -> this.performLogin(loginConfig, username, passwordValue)).whenComplete((result, failure) -> {
                // whenComplete runs on the background thread, so closing the popup and touching
                // fields or controls is passed back to the FX thread.
                Platform.runLater(() -> {
                    progressPopup.close();
                    if (failure != null) {
                        this.handleLoginFailure(username, failure);
                    } else {
                        this.handleLoginSuccess(username, result);
                    }

                });
            });
        } else {
            this.status.setText("Invalid email or password.");
        }
    }

    /**
     * Runs off the FX thread: it logs in, stores the returned session in the credential vault, and
     * builds a sync engine for the configured folder. An exception at any step fails the future
     * before anything is returned.
     */
    private LoginResult performLogin(AppConfig loginConfig, String username, String passwordValue) {
        DriveApi loginApi = new ClientDriveApi(loginConfig.serverUrl(), loginConfig.appContext(), DESKTOP_VERSION);
        LoginResponse loginResponse = loginApi.login(username, passwordValue);
        // Stored only after login succeeds, so a failed login does not replace an existing saved
        // session.
        new CredentialVault().save(username, loginResponse);
        // The engine reports status from whatever thread it runs on, so each message is passed to
        // the FX thread before it touches the label or the tray.
        SyncEngine loginEngine = new SyncEngine(loginApi, loginConfig.syncFolder(), (message) -> {
            Platform.runLater(() -> {
                this.updateSyncStatus(message);
            });
        }, loginResponse);
        return new LoginResult(loginConfig, loginApi, loginEngine);
    }

    /**
     * Restores a saved session at startup without asking for a password. It stops early when there
     * is no saved session, or when a different username is configured; a network failure only
     * leaves a "please sign in" status.
     */
    private void attemptSilentLogin() {
        CredentialVault.StoredSession session = new CredentialVault().load().orElse(null);
        if (session == null) {
            return;
        }

        // The comparison ignores case. A null or blank configured username accepts any stored
        // session, while a different non-blank name leaves the saved session unused.
        if (this.config.username() != null && !this.config.username().isBlank() && !this.config.username().equalsIgnoreCase(session.username())) {
            return;
        }

        this.user.setText(session.username());
        this.status.setText("Restoring session...");
        Stage progressPopup = this.showLoginProgressDialog();
        AppConfig loginConfig = this.config;
        // The config reference is taken on the FX thread first, so the background task does not
        // read the field while the FX thread may be changing it.
        CompletableFuture.supplyAsync(() -> {
            return this.restoreStoredSession(loginConfig, session);
        }).whenComplete((result, exception) -> {
            Platform.runLater(() -> {
                progressPopup.close();
                if (exception != null) {
                    LOGGER.warn("Silent login failed for user {}", session.username(), exception);
                    this.status.setText("Saved session expired. Please sign in.");
                    if (this.tray != null) {
                        this.tray.setConnected(false);
                    }

                } else {
                    this.handleLoginSuccess(session.username(), result);
                }
            });
        });
    }

    /**
     * Runs off the FX thread: it rebuilds an API client from the stored session instead of logging
     * in again, checks it with a server call, and builds the sync engine.
     */
    private LoginResult restoreStoredSession(AppConfig loginConfig, CredentialVault.StoredSession session) {
        DriveApi restoredApi = new ClientDriveApi(loginConfig.serverUrl(), loginConfig.appContext(), DESKTOP_VERSION);
        LoginResponse loginResponse = session.toLoginResponse();
        restoredApi.restoreSession(loginResponse);
        // The folder list itself is not used. The call acts as a check: if the stored session no
        // longer works and the call throws, the future fails and the user is asked to sign in.
        restoredApi.folders();
        SyncEngine restoredEngine = new SyncEngine(restoredApi, loginConfig.syncFolder(), (message) -> {
            Platform.runLater(() -> {
                this.updateSyncStatus(message);
            });
        }, loginResponse);
        return new LoginResult(loginConfig, restoredApi, restoredEngine);
    }

    /**
     * Runs on the FX thread. It publishes the login result to the shared fields, starts the sync
     * timer, and clears the password. With a tray, the window is hidden to the tray; without one,
     * the settings scene is shown.
     */
    private void handleLoginSuccess(String username, LoginResult result) {
        this.config = result.config();
        this.api = result.api();
        this.engine = result.engine();
        this.syncButton.setDisable(false);
        // config and engine must be assigned before this call, because startSchedule reads the
        // engine and the interval from them. The immediate first run starts sync straight after
        // login.
        this.startSchedule();
        this.syncPaused = false;
        this.status.setText("Connected");
        this.password.clear();
        LOGGER.info("Sign-in succeeded for user {}", username);
        if (this.tray != null) {
            this.tray.setConnected(true);
            this.tray.setSyncPaused(false);
            this.tray.setSyncStatus("Waiting for synchronization");
            // With a tray the window is hidden, because the app now runs in the background until
            // it is opened from the tray.
            this.stage.hide();
        } else {
            this.showSettingsScene();
        }

    }

    /**
     * Logs the failure, shows a status message, and marks the tray as disconnected. A 426 status
     * from the server also opens an upgrade dialog.
     */
    private void handleLoginFailure(String username, Throwable exception) {
        LOGGER.error("Sign-in failed for user {}", username, exception);
        BradaVexDriveClientException apiException = this.findClientException(exception);
        // 426 is the HTTP Upgrade Required status. The download link, if any, is taken from the
        // exception message, since no other field of the exception is read here.
        if (apiException != null && apiException.getStatusCode() == 426) {
            this.status.setText("Desktop version is not supported anymore.");
            this.showVersionDialog("Upgrade required", "Current version " + DESKTOP_VERSION + " is not supported anymore. Please upgrade to latest version.", true, this.extractDownloadUrl(apiException));
        } else {
            this.status.setText(this.loginErrorMessage(exception));
        }

        if (this.tray != null) {
            this.tray.setConnected(false);
        }

    }

    /**
     * Starts one sync pass outside the timer. It may be called off the FX thread, so the
     * not-signed-in path goes through runOnJavaFx.
     */
    void syncNow() {
        // Read once into a local variable, so the null check and the sync call use the same engine
        // even if the field is replaced in between.
        SyncEngine currentEngine = this.engine;
        if (currentEngine == null) {
            this.runOnJavaFx(() -> {
                this.showWindow();
                this.status.setText("Sign in before starting synchronization.");
            });
        } else {
            LOGGER.info("Manual synchronization requested");
            // Runs on the common pool, separate from the scheduler's drive-sync thread; the call
            // returns at once and progress arrives through the status callback.
            CompletableFuture.runAsync(currentEngine::sync);
        }
    }

    /**
     * Asks the server for its current desktop version in a background task and shows the outcome
     * in a modal dialog.
     */
    void checkVersion() {
        this.status.setText("Checking desktop version...");
        // currentConfig reads the text fields, so it is called here on the calling thread before
        // the background task starts.
        AppConfig current = this.currentConfig();
        CompletableFuture.supplyAsync(() -> new ClientDriveApi(current.serverUrl(), current.appContext(), DESKTOP_VERSION).desktopVersion()).whenComplete((response, exception) -> Platform.runLater(() -> this.handleVersionCheckResult(response, exception)));
    }

    /**
     * A failed call, a missing response, or a blank version all show the same "check failed"
     * dialog. Only a strictly greater remote version offers a download; an equal or lower one is
     * reported as up to date.
     */
    private void handleVersionCheckResult(DesktopVersionResponse response, Throwable exception) {
        if (exception != null) {
            LOGGER.warn("Desktop version check failed", exception);
            this.showVersionDialog("Version check failed", "Error occurred while checking the desktop version. Please contact admin.", false, null);
        } else {
            String remoteVersion = response == null ? null : response.version;
            if (remoteVersion != null && !remoteVersion.isBlank()) {
                // Example: a remote "0.2" compared with "0.1.0" gives 2 against 1 in the second
                // part, so the result is positive and the update dialog is shown.
                if (this.compareVersions(remoteVersion, DESKTOP_VERSION) > 0) {
                    this.showVersionDialog("New version available", "Installed version: " + DESKTOP_VERSION + "\nAvailable version: " + remoteVersion, true, response.downloadUrl);
                } else {
                    this.showVersionDialog("Version up to date", "Version " + DESKTOP_VERSION + " is up to date.", false, null);
                }
            } else {
                this.showVersionDialog("Version check failed", "Error occurred while checking the desktop version. Please contact admin.", false, null);
            }

        }
    }

    /**
     * Must run on the FX thread; the engine callbacks in performLogin and restoreStoredSession
     * pass messages here through Platform.runLater.
     */
    private void updateSyncStatus(String message) {
        this.status.setText(message);
        if (this.tray != null) {
            this.tray.setSyncStatus(message);
        }

    }

    /**
     * Maps HTTP 400, 401 and 403 to a credentials message. Everything else, including failures
     * with no client exception in the cause chain, gets the generic message.
     */
    private String loginErrorMessage(Throwable exception) {
        BradaVexDriveClientException apiException = this.findClientException(exception);
        if (apiException != null && (apiException.getStatusCode() == 400 || apiException.getStatusCode() == 401 || apiException.getStatusCode() == 403)) {
            return "Invalid email or password.";
        } else {
            return "Error occurred. Please contact admin.";
        }
    }

    /**
     * Returns the first http or https address found in the exception message, or null when there
     * is none.
     */
    private String extractDownloadUrl(Throwable exception) {
        // A null exception becomes an empty string. A null message becomes the text "null", which
        // has no address in it, so the result is null.
        String message = exception == null ? "" : String.valueOf(exception.getMessage());
        // The match runs from the scheme up to the first whitespace, double quote, single quote or
        // closing brace. This stops an address embedded in a JSON-like message at its closing
        // quote.
        Matcher matcher = Pattern.compile("https?://[^\\s\\\"'}]+").matcher(message);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Follows getCause links from the given throwable and returns the first client exception,
     * which finds one wrapped inside a CompletionException. If none is found before the chain
     * ends, it returns null.
     */
    private BradaVexDriveClientException findClientException(Throwable exception) {
        for(Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof BradaVexDriveClientException clientException) {
                return clientException;
            }
        }

        return null;
    }

    /**
     * Compares the numeric parts from left to right, treating missing parts as 0. Examples: "1.2"
     * equals "1.2.0", and "0.10" is greater than "0.9" because 10 beats 9. It returns a negative,
     * zero or positive int like Integer.compare.
     */
    private int compareVersions(String left, String right) {
        int[] leftParts = this.versionParts(left);
        int[] rightParts = this.versionParts(right);
        int max = Math.max(leftParts.length, rightParts.length);

        for(int i = 0; i < max; ++i) {
            int leftPart = i < leftParts.length ? leftParts[i] : 0;
            int rightPart = i < rightParts.length ? rightParts[i] : 0;
            if (leftPart != rightPart) {
                return Integer.compare(leftPart, rightPart);
            }
        }

        return 0;
    }

    /**
     * Turns a version string into integer parts. It trims the string, then keeps only the leading
     * run of digits and dots.
     */
    private int[] versionParts(String version) {
        // Drops everything from the first character that is neither a digit nor a dot. Example:
        // "1.4.2-beta" becomes "1.4.2". A string that begins with a letter, such as "v1.2",
        // becomes empty.
        String cleaned = version == null ? "" : version.trim().replaceFirst("[^0-9.].*$", "");
        if (cleaned.isBlank()) {
            // An empty or null version becomes the single part 0, so it compares equal to "0" and
            // "0.0".
            return new int[]{0};
        } else {
            // An empty segment, for example in "1..2", becomes an empty string, which the parse
            // below turns into 0.
            String[] parts = cleaned.split("\\.");
            int[] result = new int[parts.length];

            for(int i = 0; i < parts.length; ++i) {
                try {
                    result[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException ignored) {
                    // Segments that do not parse, including numbers too large for an int, count as
                    // 0 instead of failing the whole comparison.
                    result[i] = 0;
                }
            }

            return result;
        }
    }

    /**
     * Shows a non-closable "signing in" popup and returns it, so the completion callback can close
     * it when the background login ends. It must be called on the FX thread.
     */
    private Stage showLoginProgressDialog() {
        Stage popup = new Stage(StageStyle.TRANSPARENT);
        // initOwner and initModality must be set before the popup is shown. A hidden main window
        // gets no owner, and the popup blocks the whole application instead of only that window.
        if (this.stage.isShowing()) {
            popup.initOwner(this.stage);
            popup.initModality(Modality.WINDOW_MODAL);
        } else {
            popup.initModality(Modality.APPLICATION_MODAL);
        }

        popup.setResizable(false);
        popup.setTitle("Signing in");
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(48.0, 48.0);
        Label title = new Label("Signing in...");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        Label copy = new Label("Please wait while TailorDrive connects to the server.");
        copy.setWrapText(true);
        copy.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: #5f6368;");
        VBox text = new VBox(6.0, title, copy);
        HBox content = new HBox(16.0, spinner, text);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(24.0));
        content.setStyle("-fx-background-color: white;-fx-background-radius: 12px;-fx-border-color: #dfe7f3;-fx-border-radius: 12px;-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 18, 0.08, 0, 6);");
        StackPane root = new StackPane(content);
        root.setPadding(new Insets(8.0));
        Scene scene = new Scene(root, 430.0, 150.0);
        scene.setFill(Color.TRANSPARENT);
        popup.setScene(scene);
        popup.show();
        return popup;
    }

    private void chooseSyncFolder() {
        this.chooseSyncFolder(true);
    }

    private void chooseSyncFolder(boolean refreshConnectedScene) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select BradaVexDrive sync folder");

        try {
            Path configured = Path.of(this.folder.getText().trim());
            if (configured.toFile().isDirectory()) {
                chooser.setInitialDirectory(configured.toFile());
            }
        } catch (Exception ignored) {
            // An invalid path leaves the chooser on its default directory.
        }

        File selected = chooser.showDialog(this.stage.isShowing() ? this.stage : null);
        if (selected != null) {
            this.folder.setText(selected.getAbsolutePath());
            this.config = this.currentConfig();
            this.config.save();
            this.status.setText("Sync folder updated. Sign in again to restart synchronization for this folder.");
            LOGGER.info("Sync folder changed to {}", selected.getAbsolutePath());
            if (this.engine != null) {
                this.status.setText("Sync folder updated.");
                this.syncNow();
                if (refreshConnectedScene) {
                    this.showSettingsScene();
                }
            }

        }
    }

    /**
     * Shows a draggable modal message box with OK and, when an update is offered, a download
     * button. showAndWait blocks the calling FX code until the box is closed.
     */
    private void showVersionDialog(String titleText, String message, boolean updateAvailable, String downloadUrl) {
        Stage popup = new Stage(StageStyle.TRANSPARENT);
        if (this.stage.isShowing()) {
            popup.initOwner(this.stage);
            popup.initModality(Modality.WINDOW_MODAL);
        } else {
            popup.initModality(Modality.APPLICATION_MODAL);
        }

        popup.setResizable(false);
        popup.setTitle(titleText);
        Label title = new Label(titleText);
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: white;");
        Button close = this.windowButton("X");
        close.setOnAction((event) -> {
            popup.close();
        });
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(12.0, title, spacer, close);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(8.0, 10.0, 8.0, 16.0));
        header.setStyle("-fx-background-color: " + PRIMARY_DARK + ";-fx-background-radius: 12px 12px 0 0;");
        // Lambdas can only capture effectively final variables, so the drag offsets live in a
        // two-slot array whose contents the press handler can still change.
        final double[] popupDragOffset = new double[2];
        header.setOnMousePressed((event) -> {
            popupDragOffset[0] = event.getSceneX();
            popupDragOffset[1] = event.getSceneY();
        });
        header.setOnMouseDragged((event) -> {
            popup.setX(event.getScreenX() - popupDragOffset[0]);
            popup.setY(event.getScreenY() - popupDragOffset[1]);
        });
        Label copy = new Label(message);
        copy.setWrapText(true);
        copy.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 14px; -fx-text-fill: #5f6368;");
        Button ok = this.secondaryButton("OK");
        ok.setOnAction((event) -> {
            popup.close();
        });
        HBox actions;
        // Only the update case adds the download button. Its handler closes the popup before
        // opening the browser.
        if (updateAvailable) {
            Button getNewVersion = this.primaryButton("Get new version");
            getNewVersion.setMinWidth(170.0);
            getNewVersion.setOnAction((event) -> {
                popup.close();
                this.openVersionDownload(downloadUrl);
            });
            actions = new HBox(10.0, ok, getNewVersion);
        } else {
            actions = new HBox(10.0, ok);
        }

        actions.setAlignment(Pos.CENTER_RIGHT);
        VBox content = new VBox(16.0, copy, actions);
        content.setPadding(new Insets(22.0, 24.0, 24.0, 24.0));
        content.setStyle("-fx-background-color: white;-fx-background-radius: 0 0 12px 12px;");
        VBox card = new VBox(header, content);
        card.setPrefWidth(460.0);
        card.setStyle("-fx-background-color: white;-fx-background-radius: 12px;-fx-border-color: #dfe7f3;-fx-border-radius: 12px;-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 18, 0.08, 0, 6);");
        StackPane root = new StackPane(card);
        root.setPadding(new Insets(8.0));
        Scene scene = new Scene(root, 480.0, 230.0);
        scene.setFill(Color.TRANSPARENT);
        popup.setScene(scene);
        popup.showAndWait();
    }

    /**
     * Opens the given download address, or the web front end when the address is null or blank.
     * Where the Desktop API is unsupported, nothing is opened and nothing is shown.
     */
    private void openVersionDownload(String downloadUrl) {
        try {
            // URI.create throws IllegalArgumentException for malformed text, and the catch below
            // turns that into a status message.
            URI uri = downloadUrl != null && !downloadUrl.isBlank() ? URI.create(downloadUrl.trim()) : this.webFrontEndUri();
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(uri);
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not open desktop download link", exception);
            this.status.setText("Could not open download link.");
        }

    }

    /**
     * Modal dialog offering to open the local sync folder. It is built with the same owner,
     * modality and drag rules as showVersionDialog.
     */
    private void showFolderActionDialog() {
        Stage popup = new Stage(StageStyle.TRANSPARENT);
        if (this.stage.isShowing()) {
            popup.initOwner(this.stage);
            popup.initModality(Modality.WINDOW_MODAL);
        } else {
            popup.initModality(Modality.APPLICATION_MODAL);
        }

        popup.setResizable(false);
        popup.setTitle("Folder");
        Label title = new Label("Folder");
        title.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: white;");
        Button close = this.windowButton("X");
        close.setOnAction((event) -> {
            popup.close();
        });
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(12.0, title, spacer, close);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(8.0, 10.0, 8.0, 16.0));
        header.setStyle("-fx-background-color: " + PRIMARY_DARK + ";-fx-background-radius: 12px 12px 0 0;");
        final double[] popupDragOffset = new double[2];
        header.setOnMousePressed((event) -> {
            popupDragOffset[0] = event.getSceneX();
            popupDragOffset[1] = event.getSceneY();
        });
        header.setOnMouseDragged((event) -> {
            popup.setX(event.getScreenX() - popupDragOffset[0]);
            popup.setY(event.getScreenY() - popupDragOffset[1]);
        });
        Label question = new Label("What do you want to do?");
        question.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: " + TEXT + ";");
        Label copy = new Label("Open the current synchronized folder. Changing the sync folder is disabled.");
        copy.setWrapText(true);
        copy.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-text-fill: #5f6368;");
        Button goToFolder = this.primaryButton("Go to folder");
        goToFolder.setMinWidth(150.0);
        goToFolder.setOnAction((event) -> {
            popup.close();
            this.openLocalSyncFolder();
        });
        Button changeFolder = this.secondaryButton("Change sync folder");
        changeFolder.setMinWidth(190.0);
        // The change option is shown but disabled, so only the open action can be used from this
        // dialog.
        this.markUnavailable(changeFolder);
        HBox actions = new HBox(10.0, changeFolder, goToFolder);
        actions.setAlignment(Pos.CENTER_RIGHT);
        VBox content = new VBox(14.0, question, copy, actions);
        content.setPadding(new Insets(22.0, 24.0, 24.0, 24.0));
        content.setStyle("-fx-background-color: white;-fx-background-radius: 0 0 12px 12px;");
        VBox card = new VBox(header, content);
        card.setMaxWidth(460.0);
        card.setPrefWidth(460.0);
        card.setStyle("-fx-background-color: white;-fx-background-radius: 12px;-fx-border-color: #dfe7f3;-fx-border-radius: 12px;-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 18, 0.08, 0, 6);");
        StackPane root = new StackPane(card);
        root.setPadding(new Insets(8.0));
        Scene scene = new Scene(root, 480.0, 230.0);
        scene.setFill(Color.TRANSPARENT);
        popup.setScene(scene);
        popup.showAndWait();
    }

    /**
     * Falls back to currentConfig when no config is loaded yet, so the folder from the form field
     * is opened. Failures such as a missing folder are logged and shown in the status line.
     */
    private void openLocalSyncFolder() {
        try {
            Path syncFolder = (this.config == null ? this.currentConfig() : this.config).syncFolder();
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(syncFolder.toFile());
                this.status.setText("Opened sync folder.");
            } else {
                this.status.setText("Desktop folder opening is not supported on this computer.");
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not open sync folder", exception);
            this.status.setText("Could not open sync folder: " + exception.getMessage());
        }

    }

    /**
     * Saves the chosen interval and start-at-login choice. If signed in and not paused, it
     * restarts the timer so the new interval applies, then reports the startup-entry result in the
     * status line. Any failure, including an empty selection, shows up as a "could not save"
     * status.
     */
    private void saveSettings() {
        try {
            String selected = this.syncInterval.getSelectionModel().getSelectedItem();
            // The picker has no empty item, but a missing selection still throws here so the catch
            // below reports it in the usual way.
            if (selected == null || selected.isBlank()) {
                throw new IllegalArgumentException("Select a sync interval.");
            }

            int minutes = Integer.parseInt(selected);
            // Example: choosing "15" stores 900 seconds; the picker only offers 1, 5 and 15, so at
            // most 900 seconds.
            int seconds = minutes * 60;
            AppConfig base = this.currentConfig();
            // The rest comes from currentConfig, so the username and folder fields and the
            // duplicate-scan values on disk are kept; only the interval and start-at-login flag
            // are replaced.
            this.config = new AppConfig(base.serverUrl(), base.appContext(), base.syncFolder(), seconds, base.username(), base.gdprAccepted(), this.startAtLogin.isSelected(), base.duplicateScanDate(), base.duplicateScanCount(), base.duplicateScanTotalCount());
            this.config.save();
            // Restarting with a delayed first run applies the new interval without starting an
            // extra sync right away.
            if (this.engine != null && !this.syncPaused) {
                this.startSchedule(false);
            }

            StartupManager.StartupResult startupResult = this.applyStartAtLoginPreference(false);
            String message = "Settings saved. Sync interval: " + minutes + " minutes.";
            if (startupResult != null && !startupResult.message().isBlank()) {
                message = message + " " + startupResult.message();
            }

            this.status.setText(message);
        } catch (Exception exception) {
            this.status.setText("Could not save settings: " + exception.getMessage());
        }

    }

    /**
     * Builds a config from the in-memory settings plus the current username and folder field text.
     * The duplicate-scan values are read fresh from disk.
     */
    private AppConfig currentConfig() {
        AppConfig base = this.config == null ? AppConfig.load() : this.config;
        // Loading again here means duplicate-scan values written to disk since config was loaded
        // are carried forward instead of being overwritten by older in-memory values.
        AppConfig saved = AppConfig.load();
        return new AppConfig(base.serverUrl(), base.appContext(), Path.of(this.folder.getText().trim()), base.syncIntervalSeconds(), this.user.getText().trim(), base.gdprAccepted(), base.startAtLogin(), saved.duplicateScanDate(), saved.duplicateScanCount(), saved.duplicateScanTotalCount());
    }

    /**
     * Applies the config's start-at-login flag through StartupManager and logs the result. It
     * returns null when no config is loaded, and copies the message to the status line only when
     * asked and when the message is not blank.
     */
    private StartupManager.StartupResult applyStartAtLoginPreference(boolean showStatus) {
        if (this.config == null) {
            return null;
        }

        StartupManager.StartupResult result = StartupManager.apply(this.config.startAtLogin());
        LOGGER.info("Start at login setting: {}", result.message());
        if (showStatus && result.message() != null && !result.message().isBlank()) {
            this.status.setText(result.message());
        }

        return result;
    }

    private void populateFields(AppConfig value) {
        this.user.setText(value.username());
        this.folder.setText(value.syncFolder().toString());
    }

    /**
     * Builds the web application address from the configured server URL and application context.
     * Trailing slashes are removed from the server URL, and slashes at either end are removed from
     * the context.
     */
    URI webApplicationUri() {
        AppConfig baseConfig = this.config == null ? AppConfig.load() : this.config;
        String base = baseConfig.serverUrl().trim().replaceAll("/+$", "");
        // Example: a server URL ending in "/" and a context of "/files/" yield the server address
        // followed by "/files/"; a blank context yields the server address plus a single "/".
        String appContext = baseConfig.appContext().trim().replaceAll("^/+|/+$", "");
        return URI.create(appContext.isBlank() ? base + "/" : base + "/" + appContext + "/");
    }

    /**
     * Same server URL handling as webApplicationUri, but with a fixed path segment instead of the
     * configured context; account creation, password change and download fallback all use this
     * address.
     */
    URI webFrontEndUri() {
        AppConfig baseConfig = this.config == null ? AppConfig.load() : this.config;
        String base = baseConfig.serverUrl().trim().replaceAll("/+$", "");
        String appContext = "bradavex-drive";
        return URI.create(appContext.isBlank() ? base + "/" : base + "/" + appContext + "/");
    }

    private void startSchedule() {
        this.startSchedule(true);
    }

    /**
     * Replaces any existing timer with a new daemon thread that runs engine.sync at fixed delays
     * of the configured interval. It needs engine and config to be set.
     */
    private void startSchedule(boolean runImmediately) {
        // shutdownNow interrupts a sync in progress and cancels pending runs, so two timers never
        // run at the same time.
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }

        this.scheduler = Executors.newSingleThreadScheduledExecutor((runnable) -> {
            Thread thread = new Thread(runnable, "drive-sync");
            // A daemon thread does not keep the JVM alive once the FX runtime has exited.
            thread.setDaemon(true);
            return thread;
        });
        // With fixed delay, the interval counts from the end of one run to the start of the next.
        // Example: 300 seconds and runImmediately false gives a first run after 300 seconds. A
        // non-positive interval makes scheduleWithFixedDelay throw IllegalArgumentException.
        this.scheduler.scheduleWithFixedDelay(this.engine::sync, runImmediately ? 0L : this.config.syncIntervalSeconds(), this.config.syncIntervalSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Opens the login scene in front of other windows and puts the cursor in the password field,
     * since the username is usually already filled.
     */
    void showSignInView() {
        this.showLoginScene();
        this.showWindow();
        this.password.requestFocus();
    }

    /**
     * Shows settings when signed in and the login scene otherwise; showDuplicateScannerView and
     * showFolderSelector use the same engine check.
     */
    void showSettingsView() {
        if (this.engine == null) {
            this.showSignInView();
        } else {
            this.showSettingsScene();
            this.showWindow();
        }
    }

    void showDuplicateScannerView() {
        if (this.engine == null) {
            this.showSignInView();
        } else {
            this.showDuplicateScannerScene();
            this.showWindow();
        }
    }

    /**
     * Tray entry point: login scene when not signed in, settings otherwise. showSettingsView
     * repeats the engine check, with the same outcome.
     */
    void openFromTray() {
        if (this.engine == null) {
            this.showSignInView();
        } else {
            this.showSettingsView();
        }

    }

    void showFolderSelector() {
        if (this.engine == null) {
            this.showSignInView();
        } else {
            this.showFolderActionDialog();
        }
    }

    /**
     * show brings back a stage hidden to the tray; toFront and requestFocus raise it above other
     * windows and give it focus.
     */
    void showWindow() {
        this.stage.show();
        this.stage.toFront();
        this.stage.requestFocus();
    }

    /**
     * Stops the timer, removes the tray icon and frees the instance lock before exiting.
     * Platform.exit then also makes JavaFX call stop, which repeats the same cleanup.
     */
    void shutdown() {
        LOGGER.info("Application shutdown requested");
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }

        if (this.tray != null) {
            this.tray.close();
        }

        this.releaseInstanceLock();
        // Needed because implicit exit is off; without it, the runtime would keep running after
        // the last window closes.
        Platform.exit();
    }

    /**
     * Runs the action at once when already on the FX thread; otherwise queues it with
     * Platform.runLater. Callers on other threads use it so they never touch controls directly.
     */
    void runOnJavaFx(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }

    }

    /**
     * Called by JavaFX when the runtime exits, including after shutdown. Here releaseInstanceLock
     * does nothing on its second call because the lock fields were already set to null.
     */
    public void stop() {
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }

        if (this.tray != null) {
            this.tray.close();
        }

        this.releaseInstanceLock();
    }

    public static void main(String[] args) {
        launch(args);
    }

    static {
        // Logging is set up before the logger is fetched, so LOGGER is bound to that setup. This
        // runs once, when the class is first initialised, before any instance exists.
        LoggingBootstrap.initialize();
        LOGGER = LoggerFactory.getLogger(DriveDesktopApp.class);
    }

    /**
     * Carries the three login products from the background task to the FX thread, where
     * handleLoginSuccess assigns them to fields in one step.
     */
    private record LoginResult(AppConfig config, DriveApi api, SyncEngine engine) {
    }
}
