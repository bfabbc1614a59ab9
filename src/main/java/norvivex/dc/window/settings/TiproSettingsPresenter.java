/*
 * Builds the settings page for an external HID input device, its gong sound and its audio routing,
 * and stores all of it as one JSON-serialised AudioSettings record under the audio/video settings
 * key. The constructor loads the stored record into existingSetting. createView, which runs once
 * through getView, uses that record to seed every control. scanDevices, startResampling and
 * previewGongFile do slow work on their own threads and send UI changes back through
 * Platform.runLater. The resampled gong file is shared between threads through the volatile
 * resampledGongFile field. onSave reads the controls back, writes the JSON, parses it again and
 * passes the result to Globals and TiproAudioRouter.
 */
package norvivex.dc.window.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.WorkingDirectoryManager;
import norvivex.modules.audio.AudioResampler;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.plugins.inputdevices.devices.tipro.TiproAudioRouter;
import norvivex.service.AudioVideoSettings;
import norvivex.service.NorvivexServiceManager;
import norvivex.settings.SettingsPresenter;

/**
 * The controls are kept as fields so onSave can read them. onSave therefore needs getView to have
 * built the view first, or these fields are still null.
 */
public class TiproSettingsPresenter implements SettingsPresenter
{
    private static final Logger logger = LoggerFactory.getLogger( TiproSettingsPresenter.class );
    /**
     * One Gson instance with default settings, shared by every presenter, turns AudioSettings into
     * JSON on save and back into an object on load.
     */
    private static final Gson gson = new GsonBuilder().create();
    /**
     * Localised label for the "use default device" entry. It is shown as the first entry of each
     * audio combo, and selectedDevice treats it as the marker that turns back into null.
     */
    private final String AUDIO_DEVICE_DEFAULT = Globals.getLocalisedString( "extdev_audio_device_default" );

    /**
     * One row of the device combo, holding the ids that onSave stores and the text the list shows.
     * The five-argument constructor builds the "none" placeholder; the HidDevice constructor
     * builds rows from a scan.
     */
    static class HidDeviceItem
    {
        final String displayName;
        final int vendorId;
        final int productId;
        final int usagePage;
        final int interfaceNumber;

        HidDeviceItem( String displayName, int vendorId, int productId, int usagePage, int interfaceNumber )
        {
            this.displayName = displayName;
            this.vendorId = vendorId;
            this.productId = productId;
            this.usagePage = usagePage;
            this.interfaceNumber = interfaceNumber;
        }

        /**
         * Builds the label from manufacturer, product and four-digit hex ids, with "[TIPRO] " in
         * front for vendor id 0x1222. For example, manufacturer M, product P, vendor 0x1222 and
         * product 0x0010 give "[TIPRO] M P  [1222:0010]". Without a manufacturer the result is
         * "[TIPRO] P  [1222:0010]".
         */
        HidDeviceItem( HidDevice device )
        {
            String product = device.getProduct();
            String manufacturer = device.getManufacturer();
            if( product == null || product.isEmpty() )
                product = "Unknown Device";
            String typeLabel = (device.getVendorId() == 0x1222) ? "[TIPRO] " : "";
            if( manufacturer != null && !manufacturer.isEmpty() )
                displayName = typeLabel + manufacturer + " " + product
                        + String.format( "  [%04X:%04X]", device.getVendorId(), device.getProductId() );
            else
                displayName = typeLabel + product
                        + String.format( "  [%04X:%04X]", device.getVendorId(), device.getProductId() );
            this.vendorId = device.getVendorId();
            this.productId = device.getProductId();
            this.usagePage = device.getUsagePage();
            this.interfaceNumber = device.getInterfaceNumber();
        }

        /**
         * Returns the same label as the converter and the cell factory, so the item reads the same
         * wherever it is turned into text.
         */
        @Override
        public String toString()
        {
            return displayName;
        }
    }

    /**
     * The store that is read once in the constructor, then written and read again in onSave.
     */
    private final AudioVideoSettings settings;
    /**
     * The settings as loaded at construction. The constructor makes sure this is not null. It only
     * supplies starting values for the controls and the saved vendor id that the scan preselects.
     */
    private AudioSettings existingSetting;

    private Node view;
    private CheckBox enabledCheckBox;
    private ComboBox<HidDeviceItem> deviceComboBox;

    private CheckBox gongEnabledCheckBox;
    private TextField gongFileField;
    private ProgressIndicator gongProgressIndicator;
    private Label gongStatusLabel;
    private Button gongPlayButton;
    /**
     * Written by the resampler thread and read on the FX thread by previewGongFile and onSave;
     * volatile makes the new file visible to those readers without locking.
     */
    private volatile File resampledGongFile;
    /**
     * True while a background resample runs. It is part of the browse button's disable binding, so
     * no second file can be chosen until the current job reports back.
     */
    private final BooleanProperty resamplingInProgress = new SimpleBooleanProperty( false );
    private CheckBox gongMonitorCheckBox;
    private Slider gongDelaySlider;
    private Label gongDelayValueLabel;

    private CheckBox hookEnabledCheckBox;
    private CheckBox hookTerminationCheckBox;

    private ComboBox<String> handsetDeviceCombo;
    private ComboBox<String> speakerDeviceCombo;
    private ComboBox<String> handsetMicCombo;
    private Slider duckingSlider;
    private Label duckingValueLabel;

    /**
     * A failure while reading or parsing the stored JSON is logged and ignored. When no value is
     * stored, Gson returns null. In both cases the code falls back to a fresh AudioSettings, so
     * createView never sees null.
     */
    public TiproSettingsPresenter( final AudioVideoSettings settings )
    {
        this.settings = settings;
        try
        {
            existingSetting = gson.fromJson(
                    settings.getApplicationSetting( AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey() ),
                    AudioSettings.class );
        }
        catch( Exception ex )
        {
            logger.warn( "Failed to load settings: {}", ex.getMessage() );
        }
        if( existingSetting == null )
            existingSetting = new AudioSettings();
    }

    @Override
    public String getTitle()
    {
        return Globals.getLocalisedString( "extdev_settings" );
    }

    /**
     * Builds the view on the first call and returns the same node afterwards, so the controls and
     * the first device scan are created only once per presenter.
     */
    @Override
    public Node getView()
    {
        if( view == null )
            view = createView();
        return view;
    }

    /**
     * Creates every control, fills it from existingSetting and ties its enabled state to the
     * master check box through property bindings, so no listeners are needed for enabling. It ends
     * by starting a device scan whose results reach the device combo later.
     */
    private Node createView()
    {
        final VBox container = new VBox( 12 );
        container.setPadding( new Insets( 20 ) );

        enabledCheckBox = new CheckBox( Globals.getLocalisedString( "extdev_enable" ) );
        enabledCheckBox.setSelected( existingSetting.isTiproEnabled() );

        final Label deviceLabel = new Label( Globals.getLocalisedString( "extdev_device" ) );
        deviceLabel.setStyle( "-fx-font-weight: bold;" );

        deviceComboBox = new ComboBox<>();
        deviceComboBox.setPrefWidth( 450 );
        // The combo is never made editable here, so only toString is used. It shows null as an
        // empty string; fromString just returns null.
        deviceComboBox.setConverter( new StringConverter<>()
        {
            @Override
            public String toString( HidDeviceItem item )
            {
                return item == null ? "" : item.displayName;
            }

            @Override
            public HidDeviceItem fromString( String s )
            {
                return null;
            }
        } );

        // The cell sets its text to null when it is empty or holds null. Reused cells then do not
        // keep an earlier device's label after the list is replaced by a new scan.
        deviceComboBox.setCellFactory( lv -> new ListCell<>()
        {
            @Override
            protected void updateItem( HidDeviceItem item, boolean empty )
            {
                super.updateItem( item, empty );
                setText( (empty || item == null) ? null : item.displayName );
                setAlignment( Pos.CENTER_LEFT );
            }
        } );

        final Button scanButton = new Button( Globals.getLocalisedString( "extdev_scan" ) );
        scanButton.setOnAction( event -> scanDevices() );

        final HBox deviceRow = new HBox( 10, deviceComboBox, scanButton );
        deviceRow.setAlignment( Pos.CENTER_LEFT );

        gongEnabledCheckBox = new CheckBox( Globals.getLocalisedString( "extdev_gong_enabled" ) );
        gongEnabledCheckBox.setSelected( existingSetting.isGongEnabled() );
        // Every gong control depends on the master check box. The ones below also depend on this
        // box, and the delay row additionally depends on the monitor box.
        gongEnabledCheckBox.disableProperty().bind( enabledCheckBox.selectedProperty().not() );

        final Label gongFileLabel = new Label( Globals.getLocalisedString( "extdev_gong_file" ) );
        gongFileLabel.setStyle( "-fx-font-weight: bold;" );

        gongFileField = new TextField();
        gongFileField.setEditable( false );
        gongFileField.setPromptText( Globals.getLocalisedString( "extdev_gong_file_prompt" ) );
        HBox.setHgrow( gongFileField, Priority.ALWAYS );

        gongProgressIndicator = new ProgressIndicator();
        gongProgressIndicator.setPrefSize( 24, 24 );
        gongProgressIndicator.setVisible( false );
        gongProgressIndicator.setManaged( false );

        final Button gongBrowseButton = new Button( Globals.getLocalisedString( "extdev_gong_browse" ) );
        // The third condition stops a second resample from starting while one is still running,
        // because the button only comes back after the job's runLater callback clears the flag.
        gongBrowseButton.disableProperty().bind(
                enabledCheckBox.selectedProperty().not()
                        .or( gongEnabledCheckBox.selectedProperty().not() )
                        .or( resamplingInProgress ) );
        gongBrowseButton.setOnAction( event -> {
            final FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle( Globals.getLocalisedString( "extdev_gong_file" ) );
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter( "Audio files (*.wav, *.mp3)", "*.wav", "*.mp3" ),
                    new FileChooser.ExtensionFilter( "WAV files (*.wav)", "*.wav" ),
                    new FileChooser.ExtensionFilter( "MP3 files (*.mp3)", "*.mp3" ) );

            // A new TextField starts with empty text, so isBlank works before any path is set.
            // When a path is present and its folder still exists, the dialog opens there;
            // otherwise the dialog keeps its own default folder.
            final String current = gongFileField.getText();
            if( !current.isBlank() )
            {
                final File currentFile = new File( current );
                if( currentFile.getParentFile() != null && currentFile.getParentFile().exists() )
                    fileChooser.setInitialDirectory( currentFile.getParentFile() );
            }

            // A cancelled dialog returns null and changes nothing. A chosen file starts a resample
            // whose output replaces the stored gong file.
            final File chosen = fileChooser.showOpenDialog( gongFileField.getScene().getWindow() );
            if( chosen != null )
                startResampling( chosen );
        } );

        gongStatusLabel = new Label();
        gongStatusLabel.setStyle( "-fx-text-fill: gray; -fx-font-size: 11;" );

        // Hidden and left out of layout until a resampled file exists. initGongFileState or a
        // successful resample reveals it.
        gongPlayButton = new Button( Globals.getLocalisedString( "extdev_gong_play" ) );
        gongPlayButton.setVisible( false );
        gongPlayButton.setManaged( false );
        // Unlike the browse button, this one is not bound to resamplingInProgress. startResampling
        // hides it instead for the length of the job.
        gongPlayButton.disableProperty().bind(
                enabledCheckBox.selectedProperty().not()
                        .or( gongEnabledCheckBox.selectedProperty().not() ) );
        gongPlayButton.setOnAction( event -> previewGongFile() );

        final HBox gongFileRow = new HBox( 10, gongFileField, gongBrowseButton, gongProgressIndicator, gongPlayButton );
        gongFileRow.setAlignment( Pos.CENTER_LEFT );

        final HBox gongStatusRow = new HBox( 10, gongStatusLabel );
        gongStatusRow.setAlignment( Pos.CENTER_LEFT );
        gongStatusRow.setVisible( false );
        gongStatusRow.setManaged( false );

        gongMonitorCheckBox = new CheckBox( Globals.getLocalisedString( "extdev_gong_monitor_enabled" ) );
        gongMonitorCheckBox.setSelected( existingSetting.isGongMonitorEnabled() );
        gongMonitorCheckBox.disableProperty().bind(
                enabledCheckBox.selectedProperty().not()
                        .or( gongEnabledCheckBox.selectedProperty().not() ) );

        final int savedGongDelay = existingSetting.getGongMonitorDelayMs();
        final Label gongDelayLabel = new Label( Globals.getLocalisedString( "extdev_gong_monitor_delay" ) );
        // The slider runs from 0 to 1000 ms. Major ticks fall every 250 ms, with four minor ticks
        // between them, one every 50 ms. Values do not snap, so any fraction is possible.
        gongDelaySlider = new Slider( 0, 1000, savedGongDelay );
        gongDelaySlider.setMajorTickUnit( 250 );
        gongDelaySlider.setMinorTickCount( 4 );
        gongDelaySlider.setSnapToTicks( false );
        gongDelaySlider.setPrefWidth( 200 );
        gongDelayValueLabel = new Label( savedGongDelay + " ms" );
        gongDelayValueLabel.setMinWidth( 50 );
        // The label shows the value cut down to a whole number, the same cast onSave uses. For
        // example, 437.8 shows as "437 ms" and is stored as 437.
        gongDelaySlider.valueProperty().addListener( (obs, oldVal, newVal) ->
                gongDelayValueLabel.setText( (int) newVal.doubleValue() + " ms" ) );
        final HBox gongDelayRow = new HBox( 10, gongDelayLabel, gongDelaySlider, gongDelayValueLabel );
        gongDelayRow.setAlignment( Pos.CENTER_LEFT );
        // The delay row is enabled only when the master, gong and monitor boxes are all selected.
        gongDelayRow.disableProperty().bind(
                enabledCheckBox.selectedProperty().not()
                        .or( gongEnabledCheckBox.selectedProperty().not() )
                        .or( gongMonitorCheckBox.selectedProperty().not() ) );

        // Must come after gongFileField, gongStatusLabel and gongPlayButton are created, because
        // it writes to all three.
        initGongFileState();

        hookEnabledCheckBox = new CheckBox( Globals.getLocalisedString( "extdev_hook_enabled" ) );
        hookEnabledCheckBox.setSelected( existingSetting.isTiproHookEnabled() );

        hookTerminationCheckBox = new CheckBox( Globals.getLocalisedString( "extdev_hook_termination_enabled" ) );
        hookTerminationCheckBox.setSelected( existingSetting.isTiproHookTerminationEnabled() );

        // ---- Audio routing sub-panel ----
        final Label audioRoutingLabel = new Label( Globals.getLocalisedString( "extdev_audio_routing" ) );
        audioRoutingLabel.setStyle( "-fx-font-weight: bold;" );

        final Label handsetLabel = new Label( Globals.getLocalisedString( "extdev_handset_device" ) );
        // Starts from the saved device name; null or blank selects the default entry.
        handsetDeviceCombo = buildAudioDeviceCombo( existingSetting.getTiproHandsetDevice() );
        handsetDeviceCombo.setPrefWidth( 350 );
        final HBox handsetRow = new HBox( 10, handsetLabel, handsetDeviceCombo );
        handsetRow.setAlignment( Pos.CENTER_LEFT );

        final Label speakerLabel = new Label( Globals.getLocalisedString( "extdev_speaker_device" ) );
        speakerDeviceCombo = buildAudioDeviceCombo( existingSetting.getTiproSpeakerDevice() );
        speakerDeviceCombo.setPrefWidth( 350 );
        final HBox speakerRow = new HBox( 10, speakerLabel, speakerDeviceCombo );
        speakerRow.setAlignment( Pos.CENTER_LEFT );

        final Label handsetMicLabel = new Label( Globals.getLocalisedString( "extdev_handset_mic_device" ) );
        handsetMicCombo = buildAudioInputDeviceCombo( existingSetting.getTiproHandsetMicDevice() );
        handsetMicCombo.setPrefWidth( 350 );
        final HBox handsetMicRow = new HBox( 10, handsetMicLabel, handsetMicCombo );
        handsetMicRow.setAlignment( Pos.CENTER_LEFT );

        final int savedDucking = existingSetting.getTiproDuckingLevel();
        final Label duckingLabel = new Label( Globals.getLocalisedString( "extdev_ducking_level" ) );
        // Ducking level as a whole percentage from 0 to 100. It is cut to an int the same way as
        // the gong delay, both in the label and in onSave.
        duckingSlider = new Slider( 0, 100, savedDucking );
        duckingSlider.setMajorTickUnit( 25 );
        duckingSlider.setMinorTickCount( 4 );
        duckingSlider.setSnapToTicks( false );
        duckingSlider.setPrefWidth( 200 );
        duckingValueLabel = new Label( savedDucking + "%" );
        duckingValueLabel.setMinWidth( 40 );
        duckingSlider.valueProperty().addListener( (obs, oldVal, newVal) ->
                duckingValueLabel.setText( (int) newVal.doubleValue() + "%" ) );
        final HBox duckingRow = new HBox( 10, duckingLabel, duckingSlider, duckingValueLabel );
        duckingRow.setAlignment( Pos.CENTER_LEFT );

        // Grouping the routing rows in one box lets a single binding disable all of them together.
        final VBox audioRoutingSection = new VBox( 8, audioRoutingLabel, handsetRow, speakerRow, handsetMicRow, duckingRow );

        // One negated master binding, shared by every control that depends only on the master
        // check box.
        final var disabledBinding = enabledCheckBox.selectedProperty().not();
        deviceComboBox.disableProperty().bind( disabledBinding );
        scanButton.disableProperty().bind( disabledBinding );
        hookEnabledCheckBox.disableProperty().bind( disabledBinding );
        hookTerminationCheckBox.disableProperty().bind( disabledBinding );
        audioRoutingSection.disableProperty().bind( disabledBinding );

        container.getChildren().addAll(
                enabledCheckBox,
                new Separator(),
                deviceLabel,
                deviceRow,
                new Separator(),
                gongEnabledCheckBox,
                gongFileLabel,
                gongFileRow,
                gongStatusRow,
                gongMonitorCheckBox,
                gongDelayRow,
                new Separator(),
                hookEnabledCheckBox,
                hookTerminationCheckBox,
                new Separator(),
                audioRoutingSection );

        // The scan runs on its own thread, so the device combo stays empty until its runLater
        // callback fills it and picks a selection.
        scanDevices();

        return container;
    }

    /* ------------------------------------------------------------------ */
    /* Audio routing helpers                                                */
    /* ------------------------------------------------------------------ */

    private ComboBox<String> buildAudioDeviceCombo( final String savedDevice )
    {
        // The list starts with the default label, followed by every output mixer name. If the
        // saved name is not among them, it is added at the end and selected, so a device that is
        // missing now keeps its setting and is saved back unchanged.
        final ObservableList<String> items = FXCollections.observableArrayList();
        items.add( AUDIO_DEVICE_DEFAULT );
        for( final String name : enumerateAudioOutputDevices() )
            items.add( name );

        final ComboBox<String> combo = new ComboBox<>( items );
        // Shows null as the default label, so a combo with no selection still displays the default
        // choice.
        combo.setConverter( new StringConverter<>()
        {
            @Override
            public String toString( String s )
            {
                return s == null ? AUDIO_DEVICE_DEFAULT : s;
            }

            @Override
            public String fromString( String s )
            {
                return s;
            }
        } );

        if( savedDevice != null && !savedDevice.isBlank() )
        {
            if( items.contains( savedDevice ) )
                combo.getSelectionModel().select( savedDevice );
            else
            {
                items.add( savedDevice );
                combo.getSelectionModel().select( savedDevice );
            }
        }
        else
            combo.getSelectionModel().selectFirst();

        return combo;
    }

    /**
     * Collects the names of mixers whose first source line type is SourceDataLine and which
     * support a 48 kHz, 16-bit, mono, signed little-endian line. A mixer that throws while being
     * queried is skipped. The order follows AudioSystem.getMixerInfo.
     */
    private static List<String> enumerateAudioOutputDevices()
    {
        final List<String> result = new ArrayList<>();
        final DataLine.Info lineInfo = new DataLine.Info( SourceDataLine.class,
                new AudioFormat( 48000, 16, 1, true, false ) );
        for( final Mixer.Info info : AudioSystem.getMixerInfo() )
        {
            try
            {
                final Mixer mixer = AudioSystem.getMixer( info );
                final Line.Info[] lines = mixer.getSourceLineInfo();
                // Only the first entry of the line list is checked, and a mixer with no source
                // lines is skipped before the support test runs.
                if( lines.length >= 1 && lines[0].getLineClass().equals( SourceDataLine.class )
                        && mixer.isLineSupported( lineInfo ) )
                    result.add( info.getName() );
            }
            catch( Exception ignored )
            {
                // skip unavailable mixers
            }
        }
        return result;
    }

    /**
     * The capture version of enumerateAudioOutputDevices. It checks target lines for
     * TargetDataLine with the same 48 kHz mono 16-bit format and skips mixers that throw.
     */
    private static List<String> enumerateAudioInputDevices()
    {
        final List<String> result = new ArrayList<>();
        final DataLine.Info lineInfo = new DataLine.Info( TargetDataLine.class,
                new AudioFormat( 48000, 16, 1, true, false ) );
        for( final Mixer.Info info : AudioSystem.getMixerInfo() )
        {
            try
            {
                final Mixer mixer = AudioSystem.getMixer( info );
                final Line.Info[] lines = mixer.getTargetLineInfo();
                if( lines.length >= 1 && lines[0].getLineClass().equals( TargetDataLine.class )
                        && mixer.isLineSupported( lineInfo ) )
                    result.add( info.getName() );
            }
            catch( Exception ignored )
            {
                // skip unavailable mixers
            }
        }
        return result;
    }

    /**
     * Works like buildAudioDeviceCombo, but lists capture mixers and is used only for the handset
     * microphone.
     */
    private ComboBox<String> buildAudioInputDeviceCombo( final String savedDevice )
    {
        final ObservableList<String> items = FXCollections.observableArrayList();
        items.add( AUDIO_DEVICE_DEFAULT );
        for( final String name : enumerateAudioInputDevices() )
            items.add( name );

        final ComboBox<String> combo = new ComboBox<>( items );
        combo.setConverter( new StringConverter<>()
        {
            @Override
            public String toString( String s )
            {
                return s == null ? AUDIO_DEVICE_DEFAULT : s;
            }

            @Override
            public String fromString( String s )
            {
                return s;
            }
        } );

        if( savedDevice != null && !savedDevice.isBlank() )
        {
            if( items.contains( savedDevice ) )
                combo.getSelectionModel().select( savedDevice );
            else
            {
                items.add( savedDevice );
                combo.getSelectionModel().select( savedDevice );
            }
        }
        else
            combo.getSelectionModel().selectFirst();

        return combo;
    }

    /**
     * Turns a combo choice into the stored value: the default label and no selection both give
     * null. For example, choosing the default entry stores null, while choosing a mixer named X
     * stores "X".
     */
    private String selectedDevice( final ComboBox<String> combo )
    {
        final String v = combo.getSelectionModel().getSelectedItem();
        return (v == null || v.equals( AUDIO_DEVICE_DEFAULT )) ? null : v;
    }

    /* ------------------------------------------------------------------ */
    /* Gong resampling helpers                                              */
    /* ------------------------------------------------------------------ */

    private File getGongOutputFile()
    {
        // Points to sounds/gong_sound_<hash>.wav in the working directory and creates the folder
        // if needed. The hash comes from NorvivexServiceManager.getIntHashUserConnection, so each
        // hash value has its own file, and each new resample overwrites it. If the path cannot be
        // built, the problem is logged and null is returned.
        try
        {
            final String soundsDir = WorkingDirectoryManager.getInstance()
                    .createFolderInWorkingDirectoryIfNotExist( "sounds" );
            final String fileName = "gong_sound_" + NorvivexServiceManager.getIntHashUserConnection() + ".wav";
            return new File( soundsDir, fileName );
        }
        catch( Exception ex )
        {
            logger.warn( "Failed to compute gong output path: {}", ex.getMessage() );
        }
        return null;
    }

    private void initGongFileState()
    {
        // If a resampled file for the current name already exists, it becomes resampledGongFile
        // and its path and play button are shown. Otherwise the field stays empty and the play
        // button stays hidden.
        final File outputFile = getGongOutputFile();
        if( outputFile != null && outputFile.exists() )
        {
            resampledGongFile = outputFile;
            gongFileField.setText( outputFile.getAbsolutePath() );
            gongStatusLabel.setText( outputFile.getName() );
            gongPlayButton.setVisible( true );
            gongPlayButton.setManaged( true );
        }
    }

    private void startResampling( final File sourceFile )
    {
        // These UI changes run on the FX thread before the worker starts. The flag disables
        // browsing at once, and the play button is hidden so the file is not previewed while it is
        // being rewritten.
        resamplingInProgress.set( true );
        gongProgressIndicator.setVisible( true );
        gongProgressIndicator.setManaged( true );
        gongStatusLabel.setText( Globals.getLocalisedString( "extdev_gong_resampling" ) );
        gongStatusLabel.setStyle( "-fx-text-fill: gray; -fx-font-size: 11;" );
        gongPlayButton.setVisible( false );
        gongPlayButton.setManaged( false );

        // Decoding, resampling and writing run off the FX thread so the dialog keeps responding.
        // All control updates go back through Platform.runLater.
        new Thread( () -> {
            try
            {
                final byte[] pcm = AudioResampler.resample( sourceFile );
                final File outputFile = getGongOutputFile();
                if( outputFile == null )
                    throw new IOException( "Could not resolve output path" );
                AudioResampler.saveAsWav( pcm, outputFile );
                // Assigned before the runLater block, so onSave sees the new file even if it runs
                // before the UI update.
                resampledGongFile = outputFile;
                Platform.runLater( () -> {
                    gongFileField.setText( outputFile.getAbsolutePath() );
                    gongStatusLabel.setText( outputFile.getName() );
                    gongPlayButton.setVisible( true );
                    gongPlayButton.setManaged( true );
                    gongProgressIndicator.setVisible( false );
                    gongProgressIndicator.setManaged( false );
                    resamplingInProgress.set( false );
                } );
            }
            catch( Exception ex )
            {
                // On failure resampledGongFile keeps its earlier value and the play button stays
                // hidden. The message appears in red, and the flag is cleared so browsing works
                // again.
                logger.warn( "Resampling failed for '{}': {}", sourceFile.getName(), ex.getMessage() );
                Platform.runLater( () -> {
                    gongStatusLabel.setText( "Error: " + ex.getMessage() );
                    gongStatusLabel.setStyle( "-fx-text-fill: red; -fx-font-size: 11;" );
                    gongProgressIndicator.setVisible( false );
                    gongProgressIndicator.setManaged( false );
                    resamplingInProgress.set( false );
                } );
            }
        }, "GongResampler" ).start();
    }

    private void previewGongFile()
    {
        // Copies the volatile field to a local once, so the existence check and the playback use
        // the same file even if a resample finishes in between.
        final File fileToPlay = resampledGongFile;
        if( fileToPlay == null || !fileToPlay.exists() )
            return;

        new Thread( () -> {
            try
            {
                final AudioInputStream ais = AudioSystem.getAudioInputStream( fileToPlay );
                final Clip clip = AudioSystem.getClip();
                clip.open( ais );
                // The clip and its stream are released only when playback stops. The method never
                // waits for the sound, so repeated clicks can play overlapping clips.
                clip.addLineListener( event -> {
                    if( event.getType() == LineEvent.Type.STOP )
                    {
                        clip.close();
                        try
                        {
                            ais.close();
                        }
                        catch( Exception ignored )
                        {
                        }
                    }
                } );
                clip.start();
            }
            catch( Exception ex )
            {
                logger.warn( "Failed to preview gong file: {}", ex.getMessage() );
            }
        }, "GongPreview" ).start();
    }

    /* ------------------------------------------------------------------ */
    /* Device scanning                                                      */
    /* ------------------------------------------------------------------ */

    private void scanDevices()
    {
        // Lists attached HID devices on a background thread and builds the combo items there. The
        // items go to the FX thread only in the final runLater, so the list in use is replaced
        // whole instead of changed bit by bit.
        final Thread scanThread = new Thread( () -> {
            final ObservableList<HidDeviceItem> items = FXCollections.observableArrayList();
            // Placeholder row with vendor id 0 and interface -1. onSave treats vendor 0 as "no
            // device", and it stays as the only row when the scan fails.
            items.add( new HidDeviceItem( Globals.getLocalisedString( "extdev_none" ), 0, 0, 0, -1 ) );

            try
            {
                final HidServicesSpecification spec = new HidServicesSpecification();
                // Auto start is off so services start only here and are always shut down in the
                // finally block, leaving no HID services running after one scan.
                spec.setAutoStart( false );
                final HidServices hidServices = HidManager.getHidServices( spec );
                hidServices.start();

                try
                {
                    // Non-TIPRO mice (usage 0x02) and keyboards (usage 0x06) are hidden from the list
                    final Set<String> blocked = new HashSet<>();
                    // First pass: records vendor:product pairs that any non-TIPRO interface
                    // reports as a generic-desktop mouse or keyboard. The second pass then hides
                    // every interface of such a device, not only the one that matched.
                    for( final HidDevice device : hidServices.getAttachedHidDevices() )
                    {
                        if( device.getVendorId() == 0x1222
                                || device.getUsagePage() != 0x0001 )
                            continue;
                        final int usage = device.getUsage();
                        if( usage == 0x02 || usage == 0x06 )
                            blocked.add( device.getVendorId() + ":" + device.getProductId() );
                    }

                    // Second pass: keeps the first interface seen for each vendor:product pair and
                    // skips interfaces without a product name. For example, a TIPRO unit with
                    // three interfaces yields one row.
                    final Set<String> seen = new HashSet<>();
                    final List<HidDeviceItem> knownItems = new ArrayList<>();
                    final List<HidDeviceItem> otherItems = new ArrayList<>();

                    for( final HidDevice device : hidServices.getAttachedHidDevices() )
                    {
                        final String product = device.getProduct();
                        if( product == null || product.isEmpty() )
                            continue;
                        final String key = device.getVendorId() + ":" + device.getProductId();
                        if( blocked.contains( key ) || seen.contains( key ) )
                            continue;
                        seen.add( key );

                        // TIPRO rows come before other devices, right after the "none" row.
                        if( device.getVendorId() == 0x1222 )
                            knownItems.add( new HidDeviceItem( device ) );
                        else
                            otherItems.add( new HidDeviceItem( device ) );
                    }

                    items.addAll( knownItems );
                    items.addAll( otherItems );
                }
                finally
                {
                    hidServices.shutdown();
                }
            }
            catch( Exception ex )
            {
                logger.warn( "Failed to enumerate HID devices: {}", ex.getMessage() );
            }

            // Selection order: first the first row whose nonzero vendor id equals the saved one,
            // then the first TIPRO row, then "none". For example, with saved vendor 0 and one
            // TIPRO device attached, the TIPRO row is chosen; with only "none" listed, that row is
            // selected at once.
            Platform.runLater( () -> {
                deviceComboBox.setItems( items );
                if( items.size() <= 1 )
                {
                    deviceComboBox.getSelectionModel().selectFirst();
                    return;
                }
                final int vid = existingSetting.getTiproVendorId();
                for( final HidDeviceItem item : items )
                {
                    if( item.vendorId == vid && item.vendorId != 0 )
                    {
                        deviceComboBox.getSelectionModel().select( item );
                        return;
                    }
                }
                for( final HidDeviceItem item : items )
                {
                    if( item.vendorId == 0x1222 )
                    {
                        deviceComboBox.getSelectionModel().select( item );
                        return;
                    }
                }
                deviceComboBox.getSelectionModel().selectFirst();
            } );
        }, "ExtDeviceScan" );
        scanThread.start();
    }

    @Override
    public void onInitialize()
    {
    }

    @Override
    public void onOpened()
    {
    }

    /**
     * Returns null on every call; this page never reports a validation problem.
     */
    @Override
    public String onValidate()
    {
        return null;
    }

    @Override
    public void onCancel()
    {
    }

    /**
     * Saving from this page never asks for an application restart.
     */
    @Override
    public boolean isNeedRestartApplication()
    {
        return false;
    }

    @Override
    public boolean onSave()
    {
        // Writes into Globals.AUDIO_VIDEO_SETTING when it exists, so values this page does not
        // edit keep their current global state. A new record is used only when that global is
        // null.
        AudioSettings sJson = Globals.AUDIO_VIDEO_SETTING;
        if( sJson == null )
            sJson = new AudioSettings();

        final HidDeviceItem selected = deviceComboBox.getSelectionModel().getSelectedItem();
        // Both no selection and the vendor-0 "none" row count as no device. In that case the
        // vendor and product ids below are left as they already were.
        final boolean hasDevice = selected != null && selected.vendorId != 0;

        sJson.setTiproEnabled( enabledCheckBox.isSelected() );
        sJson.setGongEnabled( gongEnabledCheckBox.isSelected() );
        sJson.setTiproHookEnabled( hookEnabledCheckBox.isSelected() );
        sJson.setTiproHookTerminationEnabled( hookTerminationCheckBox.isSelected() );

        // A gong path is stored only after a file has been resampled or found at startup.
        // Otherwise the record's existing path is kept.
        if( resampledGongFile != null )
            sJson.setGongFilePath( resampledGongFile.getAbsolutePath() );

        sJson.setGongMonitorEnabled( gongMonitorCheckBox.isSelected() );
        sJson.setGongMonitorDelayMs( (int) gongDelaySlider.getValue() );

        if( hasDevice )
        {
            // TIPRO devices store no product filter; other devices store their own product id
            sJson.setTiproVendorId( selected.vendorId );
            // For example, product id 0x0A1B from another vendor is stored as "0x0A1B", always
            // written as four uppercase hex digits.
            if( selected.vendorId == 0x1222 )
                sJson.setTiproProductIds( "" );
            else
                sJson.setTiproProductIds( String.format( "0x%04X", selected.productId ) );
        }

        // Null values stand for the default device, following selectedDevice.
        sJson.setTiproHandsetDevice( selectedDevice( handsetDeviceCombo ) );
        sJson.setTiproSpeakerDevice( selectedDevice( speakerDeviceCombo ) );
        sJson.setTiproHandsetMicDevice( selectedDevice( handsetMicCombo ) );
        sJson.setTiproDuckingLevel( (int) duckingSlider.getValue() );

        // Saves the JSON first and then reads it back from the store, so Globals and the router
        // receive exactly what was stored, not the object built above. The method always returns
        // true.
        settings.putApplicationSetting(
                AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey(),
                gson.toJson( sJson, AudioSettings.class ) );

        final AudioSettings saved = gson.fromJson(
                settings.getApplicationSetting( AudioVideoSettings.SettingsKeys.AUDIO_VIDEO_CAM_JSON_SETTING.getKey() ),
                AudioSettings.class );
        Globals.setAudioVideoSettings( saved );
        TiproAudioRouter.updateSettings( saved );
        return true;
    }
}
