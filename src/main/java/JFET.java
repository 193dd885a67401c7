/*
 * Runs a junction field-effect transistor demonstration, either as an applet or, through main,
 * inside a frame. init picks the display language, and start builds the Swing controls and a Swing
 * Timer once. initComponents loads the pictures into a TransistorPainter, lays out the panels and
 * calls initCrystal, which fills the painter's lattice, impurity and zone arrays. The painter's
 * public fields are the shared state: every control writes into them and then asks the painter to
 * refresh. While the start button has the painter running, each timer tick re-reads the controls
 * through initValues and repaints, and a stop is only noticed on the next tick.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own ActionListener for the buttons, radio buttons and check box, and as the
 * ChangeListener of every spinner. All Swing events therefore arrive on the event thread in
 * actionPerformed or stateChanged.
 */
public class JFET extends JApplet implements ActionListener, ChangeListener {
    
    /**
     * Shown in front of the source text in the last row of the settings panel.
     */
    static String versionNumber = "v1.0";
    // GUI
    TransistorPainter painter;
    JSpinner crystalSizeSpinner;
    JSpinner recombinationTimeSpinner;
    JSpinner collectorVoltageSpinner;
    JSpinner baseVoltageSpinner;
    JSpinner electronMobilitySpinner;
    JSpinner holeMobilitySpinner;
    JSpinner temperatureSpinner;    
    JButton startButton;
    JButton restartButton;
    JButton moveUpButton;
    JButton moveDownButton;
    JButton moveRightButton;
    JButton moveLeftButton;
    JButton chargeBalanceButton;
    JLabel crystalSizeLabel;
    JLabel recombinationTimeLabel;
    JLabel collectorVoltageLabel;
    JLabel baseVoltageLabel;
    JLabel electronMobilityLabel;
    JLabel holeMobilityLabel;
    JLabel temperatureLabel;
    JLabel crystalSizeUnitLabel;
    JLabel baseVoltageUnitLabel;
    JLabel electronMobilityUnitLabel;
    JLabel temperatureUnitLabel;
    JLabel collectorVoltageUnitLabel;
    JLabel sourceLabel;
    JCheckBox showStatsCheckBox;
    JRadioButton NPNButton;
    JRadioButton PNPButton;
    // *** Computing all changes of the scene ***
    Timer timer;
    /**
     * Timer period and initial delay in milliseconds; 100 gives about ten scene updates per
     * second.
     */
    int timerPause = 100; 
    /**
     * Static so main can set it before any applet object exists; init may replace it from the page
     * parameter. Only the value German selects German texts. This initial value, kept when no
     * parameter arrives, ends in the English branch of initComponents.
     */
    static String language = "initalValue";    
    /**
     * Sentinel that survives when getParameter throws, so init can tell that nothing was read.
     */
    String givenParam = "nothing yet";
    /**
     * main reassigns it from the chosen language before using it as the frame title.
     */
    static String ApplicationTitle = "Junction field-effect transistor";

    /**
     * Seeded with 1 so the first layout built from it is the same on every run; initCrystal
     * reseeds it with 2 for PNP. The number and order of nextInt calls in initCrystal decide every
     * impurity position, so adding, removing or moving a draw changes the whole layout.
     */
    Random RandomGenerator = new java.util.Random( 1 );
    
    /**
     * Compared by equality with atomsSinceCandidate. That counter grows by exactly one per atom,
     * so it cannot step past this value.
     */
    int impurityPause = 23;    
    
    /**
     * Reads the LanguageSettings page parameter. If getParameter throws a NullPointerException, as
     * it can when main creates the object outside a browser, the catch leaves givenParam at its
     * sentinel, and the language chosen by main stays.
     */
    public void init() {
        // Turns off bold fonts in the Metal look and feel; it must be set before initComponents
        // creates the components.
        UIManager.put( "swing.boldMetal", Boolean.FALSE );
        try {
            givenParam = getParameter( "LanguageSettings" );
        } catch( NullPointerException e ) {
            System.out.println( "could not get parameter 'LanguageSettings'" );
        }
        // A null parameter and the untouched sentinel both skip the update; any other non-German
        // value switches to English.
        if( givenParam != null && givenParam.compareTo("nothing yet") != 0 ) {
             if( givenParam.compareTo( "German" ) == 0 ) {
                language = "German";
            } else {
                language = "English";
            }
        }
    }

    public void start() {
        // A revisited page calls start again; the controls and the timer are built only once.
        if( timer != null ) {
            return;
        }
        initComponents();
        // Created but not started, with its initial delay equal to timerPause; only the start
        // button starts it.
        timer = new Timer( timerPause, new timerEvent() );
    }

    /**
     * Runs the program in a window. A first argument of German selects German; any other argument,
     * or none, selects English. No browser drives the applet here, so init and start are called by
     * hand, and init keeps this language when it reads no parameter.
     */
    public static void main( String[] args ) {
        // The language can be given as first argument
        if( args.length > 0 ) {
            if( args[0].compareTo("German") == 0 ) {
                language = "German";
            } else {
                language = "English";
            }
         } else {
            language = "English";
        }
        // Choose title for application
        if( language.compareTo("German") == 0 ) {
            ApplicationTitle = "JFET Transistor";
        } else {
            ApplicationTitle = "Junction field effect transistor";
        } 
        JFrame frame = new JFrame( ApplicationTitle );
        frame.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
        // If started from java console
        JApplet applet = new JFET();
        applet.init();
        applet.start();
        // The two-argument add with a name places the applet in the centre of the content pane's
        // BorderLayout.
        frame.getContentPane().add( "Center", applet );
        // Sizes the frame to the preferred sizes of the panels built in initComponents, the
        // painter included.
        frame.pack();
        frame.setVisible( true );       
    }

    /**
     * Looks the picture up under pictures/ relative to this class, which has no package, so the
     * folder sits at the root of the class path. A missing file makes getResource return null, and
     * ImageIO.read then throws. An unreadable file makes read throw or return null. In every
     * failing case the image is null, so the painter's picture fields can hold null.
     */
    private BufferedImage loadImage( String fileName ) {
        BufferedImage loadedImage;
        String fileNameFull = "pictures/" + fileName;
        try {
            URL imageURL = JFET.class.getResource( fileNameFull );
            loadedImage = ImageIO.read(imageURL);
        } catch( Exception e ) {
            loadedImage = null;
            System.out.println( "Error loading Image '" + fileNameFull + "': " + e  );
        }
        return loadedImage;
    }

    
    
    /**
     * Builds the whole interface once, from start. It ends with initCrystal, which needs both the
     * spinners and the painter created here. The language field selects the texts.
     */
    public void initComponents() {
        JPanel buttonPanel;
        JPanel splitButtonPanel;
        JPanel settingsPanel;
        JPanel superPanel;
        GridBagConstraints c;
        // GridBagLayout copies the constraints on each add, so one object is reused. Each
        // placement below changes only the fields that differ, and fields set once, such as insets
        // and ipadx, stay in force for every later add.
        c = new GridBagConstraints();
        Font font0 = new Font("Arial", Font.PLAIN, 12);
        // Build GUI
        getContentPane().setLayout(new BorderLayout());        
        settingsPanel = new JPanel();
        buttonPanel = new JPanel();
        splitButtonPanel = new JPanel();
        superPanel = new JPanel();
        settingsPanel.setLayout(new GridBagLayout());
        buttonPanel.setLayout(new GridBagLayout());
        // Stacks the settings panel above the panel holding the scene.
        superPanel.setLayout(new BoxLayout(superPanel, BoxLayout.PAGE_AXIS));
        superPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));        
        if( language.compareTo("German") == 0 ) {
            startButton = new JButton("Start");
            restartButton = new JButton("Neustart");
            chargeBalanceButton = new JButton("Ladungsausgleich");
            moveUpButton = new JButton("Hoch");
            moveDownButton = new JButton("Runter");
            moveLeftButton = new JButton("Links");
            moveRightButton = new JButton("Rechts");
            collectorVoltageLabel = new JLabel( "Kollektorspannung:" );
            crystalSizeLabel = new JLabel( "Größe:" );
            recombinationTimeLabel = new JLabel( "Rekombinationszeit:" );
            baseVoltageLabel = new JLabel( "Basisspannung" );
            electronMobilityLabel = new JLabel( "Elekt. Mob." );
            holeMobilityLabel = new JLabel( "Lochbewegl." );
            temperatureLabel = new JLabel( "Temperatur" );
            showStatsCheckBox = new JCheckBox( "Statistik anzeigen" );
        } else if( language.compareTo("XXX") == 0 ) {
            crystalSizeLabel = new JLabel( "XXX:" );
        } else {
            startButton = new JButton("Start");
            restartButton = new JButton("Restart");
            chargeBalanceButton = new JButton("Charge balance");
            moveUpButton = new JButton("Up");
            moveDownButton = new JButton("Down");
            moveLeftButton = new JButton("Left");
            moveRightButton = new JButton("Right");
            collectorVoltageLabel = new JLabel( "Collector voltage:" );
            crystalSizeLabel = new JLabel( "Size:" );
            recombinationTimeLabel = new JLabel( "Recombination Time:" );
            baseVoltageLabel =  new JLabel( "Base voltage" );
            electronMobilityLabel = new JLabel( "Elect. mob." );
            holeMobilityLabel = new JLabel( "Hole mobility" );
            temperatureLabel = new JLabel( "Temperature" );
            showStatsCheckBox = new JCheckBox( "Show statistic" );
        }
        // language independent GUI text
        NPNButton = new JRadioButton( "NPN" );
        PNPButton = new JRadioButton( "PNP" );
        crystalSizeUnitLabel = new JLabel( "%" );
        baseVoltageUnitLabel = new JLabel( "%" );
        electronMobilityUnitLabel = new JLabel( "%" );
        temperatureUnitLabel = new JLabel( "%" );
        collectorVoltageUnitLabel = new JLabel( "%" );
        sourceLabel = new JLabel( versionNumber + "   Source & info:    www.jfet-demo.example" );
        showStatsCheckBox.setFont( font0 );
        // Statistics start switched on; initValues copies this state into painter.showStats.
        showStatsCheckBox.setSelected( true );
        showStatsCheckBox.setActionCommand("showStatsPressed");
        showStatsCheckBox.addActionListener(this);
        NPNButton.setFont( font0 );
        NPNButton.setActionCommand("NPNButtonPressed");
        // The listener is added only after this call, so no event fires for the preselection. The
        // painter's gate bounds and type stay as TransistorPainter starts them until a radio
        // button is clicked.
        NPNButton.setSelected( true );
        NPNButton.addActionListener(this);
        PNPButton.setFont( font0 );
        PNPButton.setActionCommand("PNPButtonPressed");
        PNPButton.setSelected( false );
        PNPButton.addActionListener(this);
        ButtonGroup transistorTypeButtonGrp = new ButtonGroup();
        transistorTypeButtonGrp.add(NPNButton);
        transistorTypeButtonGrp.add(PNPButton);
        // Base and collector voltage run from 0 to 100 in steps of 10; initValues rounds typed
        // values between steps down.
        SpinnerNumberModel model0 = new SpinnerNumberModel( 0, 0, 100, 10);
        baseVoltageSpinner = new JSpinner( model0 );
        // The text field is narrowed to four columns and right-aligned. getTextField returns null
        // for a non-default editor, so the styling is then skipped instead of failing; every
        // spinner below repeats this pattern.
        JFormattedTextField tf0 = getTextField( baseVoltageSpinner );
        if (tf0 != null) {
            tf0.setFont( font0 );
            tf0.setColumns(4);
            tf0.setHorizontalAlignment(JTextField.RIGHT);
        }
        // Every spinner reports to stateChanged, which re-reads all values, not only the one that
        // moved.
        baseVoltageSpinner.addChangeListener(this);
        SpinnerNumberModel model0b = new SpinnerNumberModel( 0, 0, 100, 10);
        collectorVoltageSpinner = new JSpinner( model0b );
        JFormattedTextField tf0b = getTextField( collectorVoltageSpinner );
        if (tf0b != null) {
            tf0b.setFont( font0 );
            tf0b.setColumns(4);
            tf0b.setHorizontalAlignment(JTextField.RIGHT);
        }
        collectorVoltageSpinner.addChangeListener(this);
        // The mobility spinners run from 1 to 20. initValues stores 21 minus the value, so the
        // default 18 reaches the painter as 3 and the hole default of 10 as 11.
        SpinnerNumberModel model1 = new SpinnerNumberModel(18, 1, 20, 1);
        electronMobilitySpinner = new JSpinner( model1 );
        JFormattedTextField tf1 = getTextField( electronMobilitySpinner );
        if (tf1 != null) {
            tf1.setFont( font0 );
            tf1.setColumns(4);
            tf1.setHorizontalAlignment(JTextField.RIGHT);
        }
        electronMobilitySpinner.addChangeListener(this);
        SpinnerNumberModel model2 = new SpinnerNumberModel( 10, 1, 20, 1 );
        holeMobilitySpinner = new JSpinner( model2 );
        JFormattedTextField tf2 = getTextField( holeMobilitySpinner );
        if (tf2 != null) {
            tf2.setFont( font0 );
            tf2.setColumns(4);
            tf2.setHorizontalAlignment(JTextField.RIGHT);
        }
        holeMobilitySpinner.addChangeListener(this);
        // Crystal size starts at its minimum of 5 and can reach 100.
        SpinnerNumberModel model4 = new SpinnerNumberModel( 5, 5, 100, 1 );
        crystalSizeSpinner = new JSpinner( model4 );
        JFormattedTextField tf4 = getTextField( crystalSizeSpinner );
        if (tf4 != null) {
            tf4.setFont( font0 );
            tf4.setColumns(4);
            tf4.setHorizontalAlignment(JTextField.RIGHT);
        }
        crystalSizeSpinner.addChangeListener(this);
        crystalSizeLabel.setLabelFor(crystalSizeSpinner);
        // Recombination time may be 0 and is passed to the painter unchanged.
        SpinnerNumberModel model5 = new SpinnerNumberModel( 15, 0, 100, 1 );
        recombinationTimeSpinner = new JSpinner( model5 );
        JFormattedTextField tf5 = getTextField( recombinationTimeSpinner );
        if (tf5 != null) {
            tf5.setFont( font0 );
            tf5.setColumns(4);
            tf5.setHorizontalAlignment(JTextField.RIGHT);
        }
        recombinationTimeSpinner.addChangeListener(this);
        SpinnerNumberModel model6 = new SpinnerNumberModel( 10, 1, 100, 1 );
        temperatureSpinner = new JSpinner( model6 );
        JFormattedTextField tf6 = getTextField( temperatureSpinner );
        if (tf6 != null) {
            tf6.setFont( font0 );
            tf6.setColumns(4);
            tf6.setHorizontalAlignment(JTextField.RIGHT);
        }
        temperatureSpinner.addChangeListener(this);
        // GUI end
        // Load pictures
        painter = new TransistorPainter();
        painter.atomSilicon = loadImage("silicon.png");
        painter.atomLightBlueUp = loadImage("silicon-lightblue-up.png");
        painter.atomLightBlueDown = loadImage("silicon-lightblue-down.png");
        painter.atomLightRedUp = loadImage("silicon-lightred-up.png");
        painter.atomLightRedDown = loadImage("silicon-lightred-down.png");
        painter.atomDarkBlueUp = loadImage("silicon-darkblue-up.png");
        painter.atomDarkBlueDown = loadImage("silicon-darkblue-down.png");
        painter.atomDarkRedUp = loadImage("silicon-darkred-up.png");
        painter.atomDarkRedDown = loadImage("silicon-darkred-down.png");
        painter.atomGreyUp = loadImage("aluminum-up.png");
        painter.atomGreyDown = loadImage("aluminum-down.png");
        painter.atomGoldUp = loadImage("phosphorus-up.png");        
        painter.atomGoldDown = loadImage("phosphorus-down.png");
        painter.recombination = loadImage("recombination.png");        
        crystalSizeUnitLabel.setFont( font0 );
        collectorVoltageUnitLabel.setFont( font0 );
        collectorVoltageLabel.setFont( font0 );
        crystalSizeLabel.setFont( font0 );
        recombinationTimeLabel.setFont( font0 );
        sourceLabel.setFont( font0 );
        // ActionListener items of JFET
        startButton.setFont( font0 );
        startButton.setActionCommand("startButtonPressed");
        startButton.addActionListener(this);
        restartButton.setFont( font0 );
        restartButton.setActionCommand("restartButtonPressed");
        restartButton.addActionListener(this);
        chargeBalanceButton.setFont( font0 );
        chargeBalanceButton.setActionCommand("chargeBalanceButtonPressed");
        chargeBalanceButton.addActionListener(this);
        moveUpButton.setFont( font0 );
        moveUpButton.setActionCommand("moveUpButtonPressed");
        moveUpButton.addActionListener(this);
        moveDownButton.setFont( font0 );
        moveDownButton.setActionCommand("moveDownButtonPressed");
        moveDownButton.addActionListener( this );
        moveLeftButton.setFont( font0 );
        moveLeftButton.setActionCommand("moveLeftButtonPressed");
        moveLeftButton.addActionListener( this );
        moveRightButton.setFont( font0 );
        moveRightButton.setActionCommand("moveRightButtonPressed");
        moveRightButton.addActionListener( this );
        // The four move buttons form a cross in a 3 by 3 grid: up at column 1 row 0, left and
        // right in row 1, down at column 1 row 2.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        buttonPanel.add( moveUpButton, c );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        buttonPanel.add( moveLeftButton, c );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 1;
        buttonPanel.add( moveRightButton, c );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        buttonPanel.add( moveDownButton, c );
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        // The move cross sits below the size controls, spanning columns 9 to 11 and rows 1 to 3;
        // gridheight stays 3 until it is set back to 1 just below.
        c.gridx = 9;
        c.gridy = 1;
        c.gridwidth = 3;
        c.gridheight = 3;
        settingsPanel.add( buttonPanel, c );
        c.fill = GridBagConstraints.HORIZONTAL;
        // Padding and insets are set only after the move cross was added, so they apply to every
        // later control but not to the cross.
        c.ipadx = 10;
        c.insets = new Insets( 5, 5, 5, 5 );
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 9;
        c.gridy = 0;
        c.gridwidth = 1;
        // Row 0 from left to right: collector voltage in columns 0 to 2, temperature in 3 to 5,
        // recombination time in 6 and 7 with no unit label, and size in 9 to 11.
        settingsPanel.add( crystalSizeLabel, c );
        c.gridx = 10;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( crystalSizeSpinner, c );
        c.gridx = 11;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( crystalSizeUnitLabel, c );
        c.gridx = 3;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( temperatureLabel, c );
        c.gridx = 4;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( temperatureSpinner, c );
        c.gridx = 5;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( temperatureUnitLabel, c );
        c.gridx = 6;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( recombinationTimeLabel, c );
        c.gridx = 7;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( recombinationTimeSpinner, c );
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( collectorVoltageLabel, c );
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( collectorVoltageSpinner, c );
        c.gridx = 2;
        c.gridy = 0;
        c.gridwidth = 1;
        settingsPanel.add( collectorVoltageUnitLabel, c );
        // Row 1 holds base voltage in columns 0 to 2, electron mobility in 3 and 4, and hole
        // mobility in 6 and 7.
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        settingsPanel.add( baseVoltageLabel, c );
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        settingsPanel.add( baseVoltageSpinner, c );
        c.gridx = 2;
        c.gridy = 1;
        c.gridwidth = 1;
        settingsPanel.add( baseVoltageUnitLabel, c );
        c.gridx = 3;
        c.gridy = 1;
        c.gridwidth = 1;
        settingsPanel.add( electronMobilityLabel, c );
        c.gridx = 4;
        c.gridy = 1;
        c.gridwidth = 1;
        settingsPanel.add( electronMobilitySpinner, c );
        c.gridx = 5;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridx = 6;
        c.gridy = 1;
        c.gridwidth = 1;
        settingsPanel.add( holeMobilityLabel, c );
        c.gridx = 7;
        c.gridy = 1;
        c.gridwidth = 1;
        settingsPanel.add( holeMobilitySpinner, c );
        c.gridx = 8;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        // Row 2 holds the statistics box, then start and restart at two columns each (1 to 2 and 3
        // to 4), then NPN and PNP. Row 3 holds charge balance and the source label.
        settingsPanel.add( showStatsCheckBox, c );
        c.gridx = 6;
        c.gridy = 2;
        c.gridwidth = 1;
        settingsPanel.add( NPNButton, c );
        c.gridx = 7;
        c.gridy = 2;
        c.gridwidth = 1;
        settingsPanel.add( PNPButton, c );  
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 2;
        settingsPanel.add( startButton, c );
        c.gridx = 3;
        c.gridy = 2;
        c.gridwidth = 2;
        settingsPanel.add( restartButton, c );
        c.gridx = 3;
        c.gridy = 3;
        c.gridwidth = 1;
        settingsPanel.add( chargeBalanceButton, c );
        c.gridx = 6;
        c.gridy = 3;
        c.gridwidth = 3;
        // The source label keeps its own width and aligns to the end of its three cells.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_END;
        settingsPanel.add( sourceLabel, c );
        splitButtonPanel.add( "Center", painter );
        superPanel.add( settingsPanel );
        superPanel.add( splitButtonPanel );
        getContentPane().add( superPanel );
        // Pressing Enter in the window activates the start button.
        getRootPane().setDefaultButton( startButton );
        // Must come after the spinners and the painter exist, since initValues reads both.
        initCrystal();
    }

        /**
         * Returns the formatted text field of a default spinner editor. For any other editor it
         * reports the class on standard error and returns null, which every caller checks.
         */
        public JFormattedTextField getTextField( JSpinner spinner ) {
        JComponent editor = spinner.getEditor();
        if ( editor instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor)editor).getTextField();
        } else {
            System.err.println("Unexpected editor type: "
                               + spinner.getEditor().getClass()
                               + " isn't a descendant of DefaultEditor");
            return null;
        }
    }
    
    /**
     * Copies every control into the painter. It is called on each spinner change, on each timer
     * tick and before each crystal build, so a control change reaches the painter by the next tick
     * at the latest.
     */
    public void initValues() {
        // Scaled by the painter's sceneWidth. With a sceneWidth of 960 each spinner unit gives
        // 2.2, so the default 5 becomes 11.0.
        painter.crystalSize = ( (Integer) crystalSizeSpinner.getValue() ).doubleValue() * painter.sceneWidth / 960.0 * 2.2;
        painter.recombinationTime = (Integer) recombinationTimeSpinner.getValue();
        painter.collectorVoltage = (Integer) collectorVoltageSpinner.getValue();
        // Integer division snaps the value down to the spinner step, so 47 becomes 40. Writing it
        // back fires one more change event and re-enters stateChanged. The second pass finds 40,
        // and setting an equal value fires nothing, so the repetition stops.
        painter.collectorVoltage = ( painter.collectorVoltage / 10 ) * 10;
        collectorVoltageSpinner.setValue( painter.collectorVoltage );
        // Inverted range: spinner 1 gives 20 and spinner 20 gives 1.
        painter.holeMobility = 21 - (Integer) holeMobilitySpinner.getValue();
        painter.baseVoltage = (Integer) baseVoltageSpinner.getValue();
        painter.baseVoltage = ( painter.baseVoltage / 10 ) * 10;
        baseVoltageSpinner.setValue( painter.baseVoltage );
        painter.electronMobility = 21 - ((Integer) electronMobilitySpinner.getValue()).intValue();
        painter.crystalTemperature = (Integer) temperatureSpinner.getValue();
        painter.showStats = showStatsCheckBox.isSelected();
    }
    
    
    /**
     * Rebuilds the lattice from scratch: 12200 atom positions with their row parity and direction
     * step, a sparse set of impurity atoms each carrying one charge carrier, and the per-zone
     * impurity balances. Called from initComponents and on each transistor type change; spinner
     * changes never rebuild it.
     */
    public void initCrystal() {
        int row, channelSkipSum = 0;
        double atomSpacing;
        initValues();
        // Every coordinate offset below is a multiple of this spacing.
        atomSpacing = 50;
        if( painter.transistorType == "PNP" ) {
            // Reseeding makes every PNP layout identical. NPN builds continue the sequence where
            // it stands, so a later NPN build can differ from the first one.
            RandomGenerator.setSeed( 2 );
        }
        // Counts the rows of atoms to alternate the lattice offsets
        int directionStep = 0;
        int atomsInRow = 0;
        int atomsSinceCandidate = 2;
        // Next free slot in chargePlaces, chargePlacesNew and impurityPlaces; at the end it is the
        // impurity total.
        int impurityCount = 0;
        // The counters restart from zero and end as the numbers of type 1 and type 2 impurities.
        painter.electronNumber = 0; painter.holeNumber = 0;
        double xx = 0.0;
        // The first row starts three short vertical steps (cosine of the fixed angle times the
        // spacing) plus two full spacings down.
        double yy = 3 * Math.cos( 1.0471975666666666 ) * atomSpacing + 2 * atomSpacing;
        // All 11 zone balances are cleared before counting.
        for( int ml = 0; ml < 11; ml++ ) {
            painter.impuritySumZones[ml] = 0;
        }
        // One pass per atom. j is the atom index, and the loops below derive its column and row by
        // repeated subtraction instead of a modulo.
        for( int j = 0; j < 200 * 61; j++ ) {
            int remainder200 = j;
            while( remainder200 > 199 ) {
                remainder200 = remainder200 - 200;
            }
            // j mod 200 above 99 means an odd row, so AtomIsUp alternates by row, starting with 0
            // on row 0.
            if( remainder200 > 99 ) {
                painter.AtomIsUp[j] = 1;
            } else {
                painter.AtomIsUp[j] = 0;
            }
            // remainder100 is the column (j mod 100) and row is j / 100, so the lattice is 122
            // rows of 100 atoms.
            int remainder100 = j;
            row = 0;
            while( remainder100 > 99 ) {
                remainder100 = remainder100 - 100;
                row = row + 1;
            }
            // Stored before the step below, so these are the coordinates of atom j itself.
            painter.AtomCoords[j][0] = xx;
            painter.AtomCoords[j][1] = yy;
            // Neighbours in a row are 2 times the sine of the angle times the spacing apart.
            xx = xx + 2 * Math.sin( 1.0471975666666666 ) * atomSpacing;
            atomsInRow = atomsInRow + 1;
            // At the end of each row, the current directionStep sets the next row's x start (half
            // an atom step after steps 0 and 1, none after 2 and 3) and its vertical gap (the
            // short cosine step after 0 and 2, a full spacing after 1 and 3). The step value
            // cycles every four rows.
            if( atomsInRow == 100 ) {
                atomsInRow = 0;
                if( (directionStep == 0) | (directionStep == 1) ) {
                    xx = Math.sin( 1.0471975666666666 ) * atomSpacing;
                } else {
                    xx = 0;
                }
                if( (directionStep == 0) | (directionStep == 2) ) {
                    yy = yy + Math.cos( 1.0471975666666666 ) * atomSpacing;
                } else {
                    yy = yy + atomSpacing;
                }
                directionStep = directionStep + 1;
                if( directionStep == 4 ) {
                    directionStep = 0;
                }
            }
            painter.directionState[j] = directionStep;
            // Every atom starts as plain lattice with no carrier and no move count; only the
            // chosen impurities are overwritten below.
            painter.AtomType[j] = 0;
            painter.AtomElectron[j] = 0;
            painter.AtomMoveNow[j] = 0;
            atomsSinceCandidate = atomsSinceCandidate + 1;
            // An impurity candidate comes every 22 to 24 atoms. atomsSinceCandidate starts at 2,
            // so the first candidate is j = 20. Each reset to -1, 0 or 1 makes the next gap 24, 23
            // or 22 atoms.
            if( atomsSinceCandidate == impurityPause ) {
                atomsSinceCandidate = RandomGenerator.nextInt( 3 ) - 1;
                boolean inGateRegion;
                // inGateRegion is true only for columns GATE_XMIN_01 to GATE_XMAX_01 inclusive
                // whose row is up to GATE_YMIN_01 or from GATE_YMAX_01 on. With the NPN bounds,
                // column 50 row 10 is inside and column 50 row 60 is outside.
                if( (remainder100 < painter.GATE_XMIN_01) | (remainder100 > painter.GATE_XMAX_01) | ((row > painter.GATE_YMIN_01) & (row < painter.GATE_YMAX_01)) ) {
                    inGateRegion = false;
                    // Outside the gate region a candidate is used only when the sum ends at 0: a
                    // draw of 0 on a sum of 0, or any draw that lifts the sum past 30. For
                    // example, 0 + 12 = 12 skips, and 12 + 25 = 37 resets to 0 and places. The
                    // draw happens even for skipped candidates.
                    channelSkipSum = channelSkipSum + RandomGenerator.nextInt( 55 );
                    if( channelSkipSum > 30 ) {
                        channelSkipSum = 0;
                    }
                } else {
                    // Inside the gate region the opposite doping is used
                    inGateRegion = true;
                    // The reset places this candidate and also restarts the skip sequence for the
                    // next outside candidate.
                    channelSkipSum = 0;
                }
                if( channelSkipSum == 0 ) {
                    // The slot also fills chargePlacesNew, where column 1 holds the carrier type
                    // (1 counts toward electronNumber, 2 toward holeNumber) and column 2 starts at
                    // 0. impurityPlaces keeps the fixed position that restart returns carriers to.
                    painter.chargePlaces[impurityCount] = j;
                    // Save values for charge transport
                    painter.chargePlacesNew[impurityCount][0] = j;
                    // Type = 2 = holeNumber
                    if( inGateRegion == false ) {
                        if( painter.transistorType == "NPN" ) {
                            painter.chargePlacesNew[impurityCount][1] = 1;
                            // Move counters are drawn from 0 to 1 for type 1 carriers and from 0
                            // to 5 for type 2, as restart does.
                            painter.AtomMoveNow[j] = RandomGenerator.nextInt( 2 );
                        } else {
                            painter.chargePlacesNew[impurityCount][1] = 2;
                            painter.AtomMoveNow[j] = RandomGenerator.nextInt( 6 );
                        }
                    } else {
                        if( painter.transistorType == "NPN" ) {
                            painter.chargePlacesNew[impurityCount][1] = 2;
                            painter.AtomMoveNow[j] = RandomGenerator.nextInt( 6 );
                        } else {
                            painter.chargePlacesNew[impurityCount][1] = 1;
                            painter.AtomMoveNow[j] = RandomGenerator.nextInt( 2 );
                        }
                    }
                    painter.chargePlacesNew[impurityCount][2] = 0;
                    painter.impurityPlaces[impurityCount] = j;
                    impurityCount = impurityCount + 1;
                    // *** Impurities are set
                    if( ((inGateRegion == false) & (painter.transistorType == "NPN")) | ((inGateRegion == true) & (painter.transistorType == "PNP")) ) {
                        painter.AtomType[j] = 1;
                        painter.AtomElectron[j] = 1;
                        painter.electronNumber = painter.electronNumber + 1;
                        // Type 1 impurities add 1 to a zone and type 2 subtract 1. Zone 0 is
                        // columns 0 to 9, 8 runs from 10 to GATE_XMIN_03, 9 from GATE_XMAX_03 to
                        // 89, and 10 from 90 on. Above the gate, zones 3, 1 and 5 are nested
                        // areas; below it, 4, 2 and 6. The paired subtractions make each of them
                        // exclusive, and 7 is the band between the GATE_03 rows.
                        if( remainder100 < 10 ) {
                            painter.impuritySumZones[0] = painter.impuritySumZones[0] + 1;
                        }
                        // With the NPN bounds, an impurity at column 40 row 10 adds to zone 1 and
                        // takes from 5, then adds to 3 and takes from 1, then adds to 5: the net
                        // is +1 in zone 3 only. At column 40 row 30 only the 01 and 03 tests
                        // match, leaving +1 in zone 1. With these bounds each impurity lands in
                        // exactly one zone.
                        if( (remainder100 > painter.GATE_XMIN_01) & (remainder100 < painter.GATE_XMAX_01) & (row < painter.GATE_YMIN_01) ) {
                            painter.impuritySumZones[1] = painter.impuritySumZones[1] + 1;
                            painter.impuritySumZones[5] = painter.impuritySumZones[5] - 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_01) & (remainder100 < painter.GATE_XMAX_01) & (row > painter.GATE_YMAX_01) ) {
                            painter.impuritySumZones[2] = painter.impuritySumZones[2] + 1;
                            painter.impuritySumZones[6] = painter.impuritySumZones[6] - 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_02) & (remainder100 < painter.GATE_XMAX_02) & (row < painter.GATE_YMIN_02) ) {
                            painter.impuritySumZones[3] = painter.impuritySumZones[3] + 1;
                            painter.impuritySumZones[1] = painter.impuritySumZones[1] - 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_02) & (remainder100 < painter.GATE_XMAX_02) & (row > painter.GATE_YMAX_02) ) {
                            painter.impuritySumZones[4] = painter.impuritySumZones[4] + 1;
                            painter.impuritySumZones[2] = painter.impuritySumZones[2] - 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_03) & (remainder100 < painter.GATE_XMAX_03) & (row < painter.GATE_YMIN_03) ) {
                            painter.impuritySumZones[5] = painter.impuritySumZones[5] + 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_03) & (remainder100 < painter.GATE_XMAX_03) & (row > painter.GATE_YMAX_03) ) {
                            painter.impuritySumZones[6] = painter.impuritySumZones[6] + 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_03) & (remainder100 < painter.GATE_XMAX_03) & (row >= painter.GATE_YMIN_03) & (row <= painter.GATE_YMAX_03) ) {
                            painter.impuritySumZones[7] = painter.impuritySumZones[7] + 1;
                        }
                        if( (remainder100 >= 10) & (remainder100 <= painter.GATE_XMIN_03) ) {
                            painter.impuritySumZones[8] = painter.impuritySumZones[8] + 1;
                        }
                        if( (remainder100 >= painter.GATE_XMAX_03) & (remainder100 < 90) ) {
                            painter.impuritySumZones[9] = painter.impuritySumZones[9] + 1;
                        }
                        if( (remainder100 >= 90) ) {
                            painter.impuritySumZones[10] = painter.impuritySumZones[10] + 1;
                        }
                    } else {
                        painter.AtomType[j] = 2;
                        painter.AtomElectron[j] = 2;
                        painter.holeNumber = painter.holeNumber + 1;
                        if( remainder100 < 10 ) {
                            painter.impuritySumZones[0] = painter.impuritySumZones[0] - 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_01) & (remainder100 < painter.GATE_XMAX_01) & (row < painter.GATE_YMIN_01) ) {
                            painter.impuritySumZones[1] = painter.impuritySumZones[1] - 1;
                            painter.impuritySumZones[5] = painter.impuritySumZones[5] + 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_01) & (remainder100 < painter.GATE_XMAX_01) & (row > painter.GATE_YMAX_01) ) {
                            painter.impuritySumZones[2] = painter.impuritySumZones[2] - 1;
                            painter.impuritySumZones[6] = painter.impuritySumZones[6] + 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_02) & (remainder100 < painter.GATE_XMAX_02) & (row < painter.GATE_YMIN_02) ) {
                            painter.impuritySumZones[3] = painter.impuritySumZones[3] - 1;
                            painter.impuritySumZones[1] = painter.impuritySumZones[1] + 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_02) & (remainder100 < painter.GATE_XMAX_02) & (row > painter.GATE_YMAX_02) ) {
                            painter.impuritySumZones[4] = painter.impuritySumZones[4] - 1;
                            painter.impuritySumZones[2] = painter.impuritySumZones[2] + 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_03) & (remainder100 < painter.GATE_XMAX_03) & (row < painter.GATE_YMIN_03) ) {
                            painter.impuritySumZones[5] = painter.impuritySumZones[5] - 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_03) & (remainder100 < painter.GATE_XMAX_03) & (row > painter.GATE_YMAX_03) ) {
                            painter.impuritySumZones[6] = painter.impuritySumZones[6] - 1;
                        }
                        if( (remainder100 > painter.GATE_XMIN_03) & (remainder100 < painter.GATE_XMAX_03) & (row >= painter.GATE_YMIN_03) & (row <= painter.GATE_YMAX_03) ) {
                            painter.impuritySumZones[7] = painter.impuritySumZones[7] - 1;
                        }
                        if( (remainder100 >= 10) & (remainder100 <= painter.GATE_XMIN_03) ) {
                            painter.impuritySumZones[8] = painter.impuritySumZones[8] - 1;
                        }
                        if( (remainder100 >= painter.GATE_XMAX_03) & (remainder100 < 90) ) {
                            painter.impuritySumZones[9] = painter.impuritySumZones[9] - 1;
                        }
                        if( (remainder100 >= 90) ) {
                            painter.impuritySumZones[10] = painter.impuritySumZones[10] - 1;
                        }
                    }
                }
            }
        }
        // Charge sums start as the negated balance. A zone holding 5 type 1 and 2 type 2
        // impurities has balance 3 and a charge sum of -3.
        for( int iz = 0; iz < 11; iz++ ) {
            painter.chargeSumZones[iz] = -painter.impuritySumZones[iz];
        }
        // Each impurity got one carrier above, so the carrier and impurity counts start equal.
        painter.chargeNumber = impurityCount;
        painter.impurityNumber = impurityCount;
        // Only the first 100 injection slots are cleared; restart clears the same 100.
        for( int g = 0; g < 100; g++ ) {
            painter.electronInjectTime[g] = 0;
            painter.electronInjectDirection[g] = 0;
        }
    }

    /**
     * Redraws with fresh control values but leaves the lattice and impurities alone, so a spinner
     * change never moves an impurity.
     */
    public void stateChanged( ChangeEvent e ) {
        initValues();
        painter.refreshScene();
    }

    /**
     * Each command string matches exactly one of these independent tests. While the timer runs,
     * the next tick redraws anyway, so most branches refresh only when stopped.
     */
    public void actionPerformed(ActionEvent e) {
        if( "showStatsPressed".equals( e.getActionCommand() ) ) {
            if( painter.isRunning == false ) {
                // While running, initValues on the next tick picks up the check box instead.
                painter.showStats = showStatsCheckBox.isSelected();
                painter.refreshScene();
            }
        }        
        if( "moveDownButtonPressed".equals( e.getActionCommand() ) ) {
            // Each move shifts the view origin by 25 in the painter's coordinates; a larger Y
            // moves it down.
            painter.upperLeftCornerY = painter.upperLeftCornerY + 25;
            if( painter.isRunning == false ) {
                painter.refreshScene();
            }
        }
        if( "moveUpButtonPressed".equals( e.getActionCommand() ) ) {
            painter.upperLeftCornerY = painter.upperLeftCornerY - 25;
            if( painter.isRunning == false ) {
                painter.refreshScene();
            }
        }
        if( "moveLeftButtonPressed".equals( e.getActionCommand() ) ) {
            painter.upperLeftCornerX = painter.upperLeftCornerX - 25;
            if( painter.isRunning == false ) {
                painter.refreshScene();
            }
        }
        if( "moveRightButtonPressed".equals( e.getActionCommand() ) ) {
            painter.upperLeftCornerX = painter.upperLeftCornerX + 25;
            if( painter.isRunning == false ) {
                painter.refreshScene();
            }
        }
        if( "NPNButtonPressed".equals( e.getActionCommand() ) ) {
            // The gate bounds must be set before initCrystal, which reads them to place impurities
            // and sort them into zones. The NPN and PNP settings differ only in the row bounds of
            // areas 01 and 02 and in middleLayer.
            painter.GATE_XMIN_01 = 30;
            painter.GATE_XMAX_01 = 70;
            painter.GATE_YMIN_01 = 40;
            painter.GATE_YMAX_01 = 80;
            painter.GATE_XMIN_02 = 37;
            painter.GATE_XMAX_02 = 63;
            painter.GATE_YMIN_02 = 26;
            painter.GATE_YMAX_02 = 94;
            // Gate
            painter.GATE_XMIN_03 = 23;
            painter.GATE_XMAX_03 = 77;
            painter.GATE_YMIN_03 = 52;
            painter.GATE_YMAX_03 = 68;
            painter.transistorType = "NPN";
            painter.middleLayer = 20;
            initCrystal();
            if( painter.isRunning == false ) {
                painter.refreshScene();
            }
        }
        if( "PNPButtonPressed".equals( e.getActionCommand() ) ) {
            painter.GATE_XMIN_01 = 30;
            painter.GATE_XMAX_01 = 70;
            painter.GATE_YMIN_01 = 38;
            painter.GATE_YMAX_01 = 82;
            painter.GATE_XMIN_02 = 37;
            painter.GATE_XMAX_02 = 63;
            painter.GATE_YMIN_02 = 24;
            painter.GATE_YMAX_02 = 96;
            // Gate
            painter.GATE_XMIN_03 = 23;
            painter.GATE_XMAX_03 = 77;
            painter.GATE_YMIN_03 = 52;
            painter.GATE_YMAX_03 = 68;
            painter.transistorType = "PNP";
            painter.middleLayer = 12;
            initCrystal();
            if( painter.isRunning == false ) {
                painter.refreshScene();
            }
        }
        if( "chargeBalanceButtonPressed".equals( e.getActionCommand() ) ) {        
            // Only sets the painter's flag; nothing is redrawn here.
            painter.chargeBalance = 1;
        }
        if( "restartButtonPressed".equals( e.getActionCommand() ) ) {
            // Unseeded, so the move counters differ on every restart, unlike the layout from
            // initCrystal. Impurity positions and AtomType stay; only the carriers are put back.
            Random random;
            random = new Random();
            painter.electronNumber = 0; painter.holeNumber = 0;
            painter.equilibriumReached = 0;
            // Clearing all 12200 atoms first removes carriers that have moved away from their
            // impurities.
            for( int j = 0; j < 200 * 61; j = j + 1 ) {
                painter.AtomElectron[j] = 0;
                painter.AtomMoveNow[j] = 0;
            }
            // initCrystal sets AtomType to 1 or 2 at every impurity, so each slot gets one carrier
            // back, and electronNumber plus holeNumber matches impurityNumber again.
            for( int kg = 0; kg < painter.impurityNumber; kg = kg + 1 ) {
                painter.chargePlacesNew[kg][0] = painter.impurityPlaces[kg];
                painter.chargePlaces[kg] = painter.impurityPlaces[kg];
                if( painter.AtomType[painter.impurityPlaces[kg]] == 1 ) {
                    painter.AtomElectron[painter.impurityPlaces[kg]] = 1;
                    painter.electronNumber = painter.electronNumber + 1;
                    painter.chargePlacesNew[kg][1] = 1;
                    painter.AtomMoveNow[painter.impurityPlaces[kg]] = random.nextInt( 2 );
                }
                // Type = 2 = holeNumber
                if( painter.AtomType[painter.impurityPlaces[kg]] == 2 ) {
                    painter.AtomElectron[painter.impurityPlaces[kg]] = 2;
                    painter.holeNumber = painter.holeNumber + 1;
                    painter.chargePlacesNew[kg][1] = 2;
                    painter.AtomMoveNow[painter.impurityPlaces[kg]] = random.nextInt( 6 );
                }
            }
            for( int gj = 0; gj < 100; gj++ ) {
                painter.electronInjectTime[gj] = 0;
                painter.electronInjectDirection[gj] = 0;
            }
            painter.chargeNumber = painter.impurityNumber;
            // Refreshes even while running, so the reset shows at once.
            painter.refreshScene();
        }
        if( "startButtonPressed".equals( e.getActionCommand() ) ) {
            // Stopping only clears isRunning; on its next tick the timer stops itself and restores
            // the button text.
            if( painter.isRunning == true ) {
                painter.isRunning = false;
            } else {
                if( language.compareTo("German") == 0 ) {
                    startButton.setText( "Stopp" );
                } else if( language.compareTo("XXX") == 0 ) {
                    startButton.setText( "Stop" );
                } else {
                    startButton.setText( "Stop" );
                }
                // Keeps the first tick timerPause milliseconds after the press.
                if( timer.getInitialDelay() != timerPause ) {
                    timer.setInitialDelay( timerPause );
                }
                timer.start();
                painter.isRunning = true;
            }
        }
    }

    /**
     * Runs on each tick. When isRunning has been cleared, it stops the timer and resets the start
     * label, then still reads the controls and redraws once, so the final state is shown.
     */
    private class timerEvent implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            if( painter.isRunning == false ) {
                timer.stop();
                if( language.compareTo("German") == 0 ) {
                    startButton.setText( "Start" );
                } else if( language.compareTo("XXX") == 0 ) {
                    startButton.setText( "Start" );
                } else {
                    startButton.setText( "Start" );
                }
            }
            initValues();
            painter.refreshScene();
        }
    }    

}
