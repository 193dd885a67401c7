/*
 * Draws a lattice model of a bipolar transistor crystal on an AWT component and, while running,
 * advances the simulation one step per paint call. Each paint starts from a cached background of
 * contacts and silicon sites. It then overlays doped sites, carriers, injection arrows and
 * optional zone charge totals. While isRunning is true, each carrier may make one lattice hop
 * under inverse-square forces plus thermal noise, and opposite carriers recombine. Carriers are
 * also added, removed or moved so that the edge, base and collector zone totals track the set
 * voltages. The site arrays, carrier lists and zone sums are shared fields that each step reads
 * and rewrites in a fixed order.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Holds all simulation state as package-visible fields that other code sets before repainting. The
 * lattice has 12200 sites in 122 rows of 100 columns. A site's column is index % 100 and its row
 * is index / 100; the code finds both by repeatedly subtracting 100.
 */
class TransistorPainter extends Component
{
	//display related stuff
	int sceneHeight     =	540;
	/**
	 * The 960 by 540 pixel scene sets the buffer sizes, the preferred size and the area inside
	 * which atom sprites are drawn.
	 */
	int sceneWidth		=   960;
	/**
	 * Set to 1 to write each frame as numbered PNG files under picsequence. Each paint writes two
	 * files: one before the stats overlay and one after the frame is finished.
	 */
	int savePics		=	0;

	//atom stuff
	double AtomCoords[][]  = new double[12200][2];
	/**
	 * A value of 1 picks the Up sprite variant for a doped or occupied site; any other value picks
	 * the Down variant.
	 */
	int AtomIsUp[]			= new int[12200];
	/**
	 * Carrier on each site: 0 means none, 1 an electron (counted in electronNumber and as -1 in
	 * the zone sums), 2 a hole (counted in holeNumber and as +1). It is rebuilt from
	 * chargePlacesNew at the end of each running step.
	 */
	int AtomElectron[]		= new int[12200];
	/**
	 * Values 1 and 2 select the dark red and dark blue sprites. The force rules also compare them
	 * against AtomElectron kinds. A site with any other value gets no doping sprite.
	 */
	int AtomType[]			= new int[12200]; //low - N, high - P
	/**
	 * Per-site counter. A positive value is the number of paints a carrier arriving there waits
	 * before it may hop; it drops by one per paint. A negative value marks a pending
	 * recombination; it rises by one per paint while recombinationTime is under 100, and the
	 * carrier is removed when the counter reaches -1. Both counts advance only while vibration is
	 * 0.
	 */
	int AtomMoveNow[]		= new int[12200];

	//charges stuff
	int chargeNumber = 0, impurityNumber = 0;
	/**
	 * Per-site value from 0 to 3. It chooses which three neighbour offsets a carrier on that site
	 * may hop to.
	 */
	int directionState[] = new int[12200];
	/**
	 * Sites of carriers at the start of a step. The force loop reads positions from here. Entries
	 * past chargeNumber may be stale sites left over from a longer list; the cleanup clears their
	 * AtomElectron marks.
	 */
	int chargePlaces[] = new int[12200];
	/**
	 * Sites of impurity atoms. The first impurityNumber entries act as fixed charges in the force
	 * loop.
	 */
	int impurityPlaces[] = new int[12200];

	/**
	 * Working carrier list for the step: [0] is the site, [1] the kind (1 electron, 2 hole), [2]
	 * the site's AtomMoveNow value copied at the end of the step. Hops, injections and removals
	 * edit this list, and it is then copied into chargePlaces.
	 */
	int chargePlacesNew[][] = new int[12200][3];
	/**
	 * 100 arrow slots for injection markers. A slot is free when its electronInjectTime is 0.
	 * Setting the time to 25 shows a triangle for 25 paints at (X, Y) in scene units, pointing as
	 * electronInjectDirection says: 1 right, 2 left, 3 down, 4 up.
	 */
	double electronInjectX[] = new double[100];
	double electronInjectY[] = new double[100];
	int electronInjectTime[] = new int[100];
	int electronInjectDirection[] = new int[100];

	/**
	 * Carrier charge in each of 11 zones, with electrons -1 and holes +1. Added to
	 * impuritySumZones, it gives the Q labels and feeds the balance and voltage tests.
	 */
	int chargeSumZones[] = new int[11];
	/**
	 * Impurity charge per zone. Paint only reads it and adds it to chargeSumZones.
	 */
	int impuritySumZones[] = new int[11];

	//simulation stuff
	double crystalSize = 20;
	/**
	 * Starts different from crystalSize so the first paint builds the static layer. Paint sets it
	 * to crystalSize as its last step.
	 */
	double crystalSizeOld = 21;
	/**
	 * Starting value of a recombination countdown, stored negated. At 5, a marked carrier is
	 * removed on the fourth paint after marking. At 100 or more the countdown stops advancing.
	 */
	int recombinationTime = 5;
	/**
	 * Scales the random push added to every force sum; at 0 there is no noise.
	 */
	double crystalTemperature = 0;
	/**
	 * A change in collector voltage rebuilds the static layer. A positive value makes each running
	 * step move carriers from the right edge to the left edge, for both transistor types.
	 */
	int collectorVoltage = 0, collectorVoltageOld = 0;
	/**
	 * Hop delay bound for holes: after a hop, the target site waits rnd.nextInt(15), which is 0 to
	 * 14 paints.
	 */
	int holeMobility = 15;

	/**
	 * A change in base voltage rebuilds the static layer and resets equilibriumReached. A positive
	 * value makes each step drive the top and bottom base zone totals toward baseVoltage / 10,
	 * using integer division.
	 */
	int baseVoltage = 0;
	int middleLayer = 20;

	/**
	 * Hop delay bound for electrons: 0 to 9 paints at the default.
	 */
	int electronMobility = 10;
	/**
	 * Running counts of electrons and holes, shown as e and h. They are updated whenever a carrier
	 * is added or removed.
	 */
	int electronNumber = 0, holeNumber = 0;

	//rendering stuff
	BufferedImage bufferImage = null;
	/**
	 * Cached background of contacts and silicon sites. It is rebuilt only when the view, a voltage
	 * or the type changes, or while vibrating. bufferImage gets a copy of it at the start of every
	 * paint.
	 */
	BufferedImage staticLayerImage = null;
	Graphics2D bufferImageSurface = null;
	Graphics2D staticLayerSurface = null;
	/**
	 * isRunning enables the simulation step after drawing. showStats draws zone totals, counters
	 * and zone outlines.
	 */
	boolean isRunning = false, showStats = true;

	//atoms pixels
	BufferedImage atomSilicon = null;
	/**
	 * Sprite images that paint scales to the atom size. Each one must be set before a paint that
	 * draws it.
	 */
	BufferedImage atomLightRedUp = null;
	BufferedImage atomLightRedDown = null;
	BufferedImage atomLightBlueUp = null;
	BufferedImage atomLightBlueDown = null;
	BufferedImage atomDarkBlueUp = null;
	BufferedImage atomDarkBlueDown = null;
	BufferedImage atomDarkRedUp = null;
	BufferedImage atomDarkRedDown = null;
	BufferedImage atomGreyUp = null;
	BufferedImage atomGreyDown = null;
	BufferedImage atomGoldUp = null;
	BufferedImage atomGoldDown = null;
	BufferedImage recombination = null;

	/**
	 * Path of the last saved frame, rewritten for each save.
	 */
	String picName = "drawing.jpg";
	/**
	 * Chooses the NPN or PNP carrier rules and contact colours. transistorTypeOld lets paint
	 * detect a change and rebuild the static layer.
	 */
	String transistorType = "NPN", transistorTypeOld = "NPN"; //PNP
	int picNumber = 0;

	/**
	 * At 1, the lattice is redrawn with random jitter every paint, and the doped sites, carriers,
	 * arrows and per-site counters are skipped.
	 */
	int vibration = 0;
	double vibrateX = 0, vibrateY = 0;
	/**
	 * Pan offset in scene units, added before scaling. The Old copies detect a pan and trigger a
	 * static rebuild.
	 */
	int upperLeftCornerX = 30, upperLeftCornerY = 0;
	int upperLeftCornerXold = 0, upperLeftCornerYold = 0;
	int baseVoltageOld = 0;
	/**
	 * Numerator of every pair force: strength = forceFactor / r^2.
	 */
	double forceFactor = 5;

	/**
	 * How many chargePlaces entries the cleanup clears in AtomElectron.
	 */
	int chargeNumberEnd = 0;
	/**
	 * equilibriumReached is set to 1 once a base zone total meets its target; after that, base
	 * control adds or removes carriers without arrows until baseVoltage changes. chargeBalance at
	 * 1 makes each step move a carrier between the left and right edges; it returns to 0 once
	 * zones 0 plus 8 equal zones 9 plus 10.
	 */
	int equilibriumReached = 0, chargeBalance = 0;

	/**
	 * X bounds are lattice columns and Y bounds are lattice rows. The box tests treat them as
	 * exclusive. The outlines draw them at 87 units per column and 37 units per row, below a
	 * 200-unit top margin.
	 */
	int GATE_XMIN_01 = 30, GATE_XMAX_01 = 70, GATE_YMIN_01 = 41, GATE_YMAX_01 = 79; //delimiters for ground zones, collector
	int GATE_XMIN_02 = 37, GATE_XMAX_02 = 63, GATE_YMIN_02 = 26, GATE_YMAX_02 = 94; //delimiters for all zones, base (excluded special - up down - which must exceed middle layer)
	int GATE_XMIN_03 = 23, GATE_XMAX_03 = 77, GATE_YMIN_03 = 52, GATE_YMAX_03 = 68; //delimiters for all zones, free electrons

	/**
	 * Lets a layout manager size the component to the whole 960 by 540 scene.
	 */
	@Override
	public Dimension getPreferredSize()
		{
		//maximum visible/useful size of the scene
		return new Dimension(sceneWidth, sceneHeight);
		}

	/**
	 * Only schedules a repaint. The simulation advances inside paint, so each paint that follows
	 * runs at most one step.
	 */
	void refreshScene()
		{
		//refresh the whole scene
		repaint();
		}

    /**
     * Renders one frame and, while isRunning, advances the simulation one step. The order is:
     * static layer, dynamic overlay and counters, first save, stats, simulation step, border and
     * copy to screen, second save. Everything in the buffer is drawn before the step, so the
     * screen shows the state from before this paint's step.
     */
    @Override
	public void paint(Graphics surface)
    {
    	Graphics2D screen = (Graphics2D)surface;
    	// a, b, j and h serve as site indices in some branches and as list indices in others.
    	// Check which meaning a branch uses before changing it.
    	int a = 0, b = 0;
    	double pushX = 0.0, pushY = 0.0, pushAngle = 0.0, distance = 0.0, strength = 0.0;
    	int j = 0, row = 0, targetTaken = 0, h = 0, column = 0;
    	// Triangle vertices for the current injection arrow, rewritten for each slot.
    	int xpoints[] = new int[3];
    	int ypoints[] = new int[3];

    	// Buffers are made on the first paint: staticLayerImage holds the static layer and
    	// bufferImage the full frame. Component.createImage may return null while the component is
    	// not displayable.
    	if (bufferImage == null)
    	{
    		//create stuffs
    		bufferImage = (BufferedImage) createImage(sceneWidth, sceneHeight);
    		bufferImageSurface = bufferImage.createGraphics();

    		staticLayerImage = (BufferedImage) createImage(sceneWidth, sceneHeight);
    		staticLayerSurface = staticLayerImage.createGraphics();

    		// The 26 point font applies to all text drawn later on the frame buffer.
    		Font font = new Font("Arial", Font.PLAIN, 26);
    		bufferImageSurface.setFont(font);
    	}

    	// Saved here and restored after the frame is copied to the screen.
    	Composite originalComposite = screen.getComposite();

    	// A new generator per paint feeds the jitter, thermal pushes, hop delays and random target
    	// sites.
    	Random rnd = new Random();

        // The static layer (background, contacts and silicon lattice) is rebuilt into
        // staticLayerImage only after a change of zoom, offset, either voltage or transistor type,
        // or on every frame while vibration is 1. crystalSizeOld starts at 21 against 20, so the first paint
        // always builds it.
        if (((crystalSize != crystalSizeOld) | (upperLeftCornerXold != upperLeftCornerX) | (upperLeftCornerYold != upperLeftCornerY)
        		| (collectorVoltage != collectorVoltageOld) | (baseVoltage != baseVoltageOld) | (vibration == 1) | (transistorType != transistorTypeOld)) )
        {
            // Clearing to light grey erases the previous lattice before the redraw.
            staticLayerSurface.setBackground(new Color(217, 217, 217));
            staticLayerSurface.clearRect(0, 0, sceneWidth, sceneHeight);

            // Base contact colour: light grey at zero base voltage, reddish for PNP and dark grey
            // otherwise.
            if (baseVoltage == 0)
            {
                staticLayerSurface.setColor(new Color(200, 200, 200));
            }
            else
            {
            	if (transistorType == "PNP")
            	{
            		staticLayerSurface.setColor(new Color(255, 100, 100));
            	}
            	else
            	{
            		staticLayerSurface.setColor(new Color(100, 100, 100));
            	}
            }

            //base contacts
            staticLayerSurface.fillRect((int) ((3220 + upperLeftCornerX) * crystalSize / 100), (int) ((0 + upperLeftCornerY) * crystalSize / 100), (int) (2260 * crystalSize / 100), (int) (230 * crystalSize / 100));
            // Second base contact, along the bottom. Both base contacts are 2260 units wide and
            // 230 high, starting at x 3220. At zoom 20 with offset 30, each is 452 by 46 pixels
            // starting at pixel 650.
            staticLayerSurface.fillRect((int) ((3220 + upperLeftCornerX) * crystalSize / 100), (int) ((4750 + upperLeftCornerY) * crystalSize / 100), (int) (2260 * crystalSize / 100), (int) (230 * crystalSize / 100));

            //left and right contacts
            if ((collectorVoltage == 0) && (baseVoltage == 0))
            {
                staticLayerSurface.setColor(new Color(200, 200, 200));
            }
            else
            {
            	if (transistorType == "NPN")
            	{
            		staticLayerSurface.setColor(new Color(150, 150, 150));
            	}
            	else
            	{
            		staticLayerSurface.setColor(new Color(255, 150, 150));
            	}
            }
            // Left contact, 200 by 5000 units at x 0. It is grey when both voltages are 0,
            // otherwise mid grey for NPN and pink for PNP.
            staticLayerSurface.fillRect((int) ((0 + upperLeftCornerX) * crystalSize / 100), (int) ((0 + upperLeftCornerY) * crystalSize / 100), (int) (200 * crystalSize / 100), (int) (5000 * crystalSize / 100));

            if (collectorVoltage == 0)
            {
                staticLayerSurface.setColor(new Color(200, 200, 200));
            }
            else
            {
            	if (transistorType == "PNP")
            	{
            		staticLayerSurface.setColor(new Color(150, 150, 150));
            	}
            	else
            	{
            		staticLayerSurface.setColor(new Color(255, 150, 150));
            	}
            }
            // Right contact at x 8470. Its colour depends on collector voltage alone, with the NPN
            // and PNP colours swapped relative to the left contact.
            staticLayerSurface.fillRect((int) ((8470 + upperLeftCornerX) * crystalSize / 100), (int) ((0 + upperLeftCornerY) * crystalSize / 100), (int) (200 * crystalSize / 100), (int) (5000 * crystalSize / 100));

            // cycle is n with 200 subtracted while it stays above 200, which gives the site's
            // position within a pair of rows.
            int cycle;

            // The first pass draws the even rows. When cycle hits 99, the last column of an even
            // row, n jumps 100 ahead, so after n++ it starts the next even row: indices 0-99, then
            // 200-299, and so on. With vibration on, each site gets its own offset from -2.5 to
            // 2.45 units.
            for (int n = 0; n < 12200; n++)
            {
            	if (vibration == 1)
            	{
                    vibrateX = (rnd.nextInt(100) - 50) / 20.0;
                    vibrateY = (rnd.nextInt(100) - 50) / 20.0;
            	}

            	// Silicon sprites go onto the cached layer, shifted by the current jitter. At zoom
            	// 20 each is 12 pixels square.
            	staticLayerSurface.drawImage(atomSilicon, (int) ((AtomCoords[n][0] + upperLeftCornerX + vibrateX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY + vibrateY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);

            	cycle = n;
                for (; cycle > 200;)
                {
                    cycle = cycle - 200;
                }

                if (cycle == 99)
                {
                    n = n + 100;
                }
            }

            // The second pass draws the odd rows the same way, jumping at cycle 199. Both passes
            // add vibrateX and vibrateY, but only the first pass changes them.
            for (int n = 100; n < 12200; n++)
            {
            	staticLayerSurface.drawImage(atomSilicon, (int) ((AtomCoords[n][0] + upperLeftCornerX + vibrateX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY + vibrateY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);

                cycle = n;
                for (; cycle > 200;)
                {
                    cycle = cycle - 200;
                }

                if (cycle == 199)
                {
                    n = n + 100;
                }
            }

            // The reset happens before baseVoltageOld is updated, so base control shows arrows
            // again after a base voltage change.
            if (baseVoltage != baseVoltageOld)
            {
                equilibriumReached = 0;
            }

            // Storing the current view, voltages and type marks the layer as up to date.
            // crystalSizeOld is stored at the end of paint instead.
            upperLeftCornerXold = upperLeftCornerX;
        	upperLeftCornerYold = upperLeftCornerY;
            baseVoltageOld = baseVoltage;
            collectorVoltageOld = collectorVoltage;
            transistorTypeOld = transistorType;
        }

        // Each frame starts from the cached layer, so nothing dynamic from the previous frame
        // remains.
        bufferImageSurface.drawImage(staticLayerImage, 0, 0, sceneWidth, sceneHeight, this);

        // While vibration is 1, this whole block is skipped: no doped or carrier sprites, no
        // arrows, and no countdowns in AtomMoveNow or electronInjectTime.
        if (vibration == 0)
        {
            for (int n = 0; n < 12200; n++)
            {
            	// Sprites are drawn only for sites whose top-left corner falls inside the scene.
            	// The counter updates below run for every site.
            	if ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100 >= 0 && (AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100 <= sceneWidth
                        && (AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100 >= 0 && (AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100 <= sceneHeight)
                {
                    // The doping sprite is drawn first, so a carrier sprite on the same site
                    // covers it.
                    if (AtomType[n] == 1)
                    {
                        if (AtomIsUp[n] == 1)
                        {
                        	bufferImageSurface.drawImage(atomDarkRedUp, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                        }
                        else
                        {
                        	bufferImageSurface.drawImage(atomDarkRedDown, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                        }
                    }

                    if (AtomType[n] == 2)
                    {
                        if (AtomIsUp[n] == 1)
                        {
                        	bufferImageSurface.drawImage(atomDarkBlueUp, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                        }
                        else
                        {
                        	bufferImageSurface.drawImage(atomDarkBlueDown, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                        }
                    }

                    // Holes: grey on a type 2 site, light red elsewhere.
                    if (AtomElectron[n] == 2)
                    {
                        if (AtomType[n] == 2)
                        {
                            if (AtomIsUp[n] == 1)
                            {
                            	bufferImageSurface.drawImage(atomGreyUp, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                            else
                            {
                            	bufferImageSurface.drawImage(atomGreyDown, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                        }
                        else
                        {
                            if (AtomIsUp[n] == 1)
                            {
                            	bufferImageSurface.drawImage(atomLightRedUp, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                            else
                            {
                            	bufferImageSurface.drawImage(atomLightRedDown, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                        }
                    }

                    // Electrons: gold on a type 1 site, light blue elsewhere.
                    if (AtomElectron[n] == 1)
                    {
                        if (AtomType[n] == 1)
                        {
                            if (AtomIsUp[n] == 1)
                            {
                            	bufferImageSurface.drawImage(atomGoldUp, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                            else
                            {
                            	bufferImageSurface.drawImage(atomGoldDown, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                        }
                        else
                        {
                            if (AtomIsUp[n] == 1)
                            {
                            	bufferImageSurface.drawImage(atomLightBlueUp, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                            else
                            {
                            	bufferImageSurface.drawImage(atomLightBlueDown, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100), (int) (0.6 * crystalSize), (int) (0.6 * crystalSize), this);
                            }
                        }
                    }

                    // A pending recombination adds a halo three atom widths across, starting 0.75
                    // atom widths up and left of the site. At zoom 20 it is 36 pixels, offset by
                    // 9.
                    if (AtomMoveNow[n] < 0)
                    {
                    	bufferImageSurface.drawImage(recombination, (int) ((AtomCoords[n][0] + upperLeftCornerX) * crystalSize / 100 - 0.6 * crystalSize * 0.75), (int) ((AtomCoords[n][1] + upperLeftCornerY) * crystalSize / 100 - 0.6 * crystalSize * 0.75), (int) (0.6 * crystalSize * 3), (int) (0.6 * crystalSize * 3), this);
                    }
                }

                // Hop delays count down by one per paint and stop at 0, the value the simulation
                // step needs before a carrier may move.
                if (AtomMoveNow[n] > 0)
                {
                    AtomMoveNow[n]--;
                }

                // Recombination countdowns rise toward -1, where the step removes the carrier.
                // With recombinationTime at 100 or more they do not change.
                if ((AtomMoveNow[n] < 0) && (recombinationTime < 100))
                {
                    AtomMoveNow[n]++;
                }

                // Arrow slots share this loop: each of the first 100 iterations also draws and
                // ages one slot, whether or not its site is visible.
                if (n < 100 && electronInjectTime[n] > 0)
                {
                	// Direction 1 puts the tip at the point, with the base 200 units to its left
                	// and reaching 70 units above and below, so the arrow points right. At zoom 20
                	// the triangle is 40 by 28 pixels.
                	if (electronInjectDirection[n] == 1)
                	{
                		xpoints[0] = (int) ((electronInjectX[n] + upperLeftCornerX) * crystalSize / 100);
                		xpoints[1] = (int) (xpoints[0] - 200 * crystalSize / 100);
                		xpoints[2] = xpoints[1];
                		ypoints[0] = (int) ((electronInjectY[n] + upperLeftCornerY) * crystalSize / 100);
                		ypoints[1] = (int) (ypoints[0] - 70 * crystalSize / 100);
                		ypoints[2] = (int) (ypoints[0] + 70 * crystalSize / 100);
                	}
                	// Directions 2, 3 and 4 follow the same pattern, with the base to the right
                	// of, above or below the tip.
                	if (electronInjectDirection[n] == 2)
                	{
                		xpoints[0] = (int) ((electronInjectX[n] + upperLeftCornerX) * crystalSize / 100);
                		xpoints[1] = (int) (xpoints[0] + 200 * crystalSize / 100);
                		xpoints[2] = xpoints[1];
                		ypoints[0] = (int) ((electronInjectY[n] + upperLeftCornerY) * crystalSize / 100);
                		ypoints[1] = (int) (ypoints[0] - 70 * crystalSize / 100);
                		ypoints[2] = (int) (ypoints[0] + 70 * crystalSize / 100);
                	}
                	if (electronInjectDirection[n] == 3)
                	{
                		xpoints[0] = (int) ((electronInjectX[n] + upperLeftCornerX) * crystalSize / 100);
                		xpoints[1] = (int) (xpoints[0] - 70 * crystalSize / 100);
                		xpoints[2] = (int) (xpoints[0] + 70 * crystalSize / 100);
                		ypoints[0] = (int) ((electronInjectY[n] + upperLeftCornerY) * crystalSize / 100);
                		ypoints[1] = (int) (ypoints[0] - 200 * crystalSize / 100);
                		ypoints[2] = ypoints[1];
                	}
                	if (electronInjectDirection[n] == 4)
                	{
                		xpoints[0] = (int) ((electronInjectX[n] + upperLeftCornerX) * crystalSize / 100);
                		xpoints[1] = (int) (xpoints[0] - 70 * crystalSize / 100);
                		xpoints[2] = (int) (xpoints[0] + 70 * crystalSize / 100);
                		ypoints[0] = (int) ((electronInjectY[n] + upperLeftCornerY) * crystalSize / 100);
                		ypoints[1] = (int) (ypoints[0] + 200 * crystalSize / 100);
                		ypoints[2] = ypoints[1];
                	}

                	// Between the x of sites 10 and 90, a downward arrow below the y of site 6100,
                	// or an upward arrow above it, is shifted 200 units so its base sits at the
                	// point instead of its tip. Outside that band, right-pointing arrows are
                	// shifted 200 units right in the same way.
                	if (electronInjectX[n] > AtomCoords[10][0] && electronInjectX[n] < AtomCoords[90][0])
                	{
                		if (electronInjectY[n] > AtomCoords[6100][1])
                		{
                        	if (electronInjectDirection[n] == 3)
                        	{
                        		ypoints[0] = (int) (ypoints[0] + 200 * crystalSize / 100);
                        		ypoints[1] = (int) (ypoints[1] + 200 * crystalSize / 100);
                        		ypoints[2] = (int) (ypoints[2] + 200 * crystalSize / 100);
                        	}
                		}
                		else
                		{
                        	if (electronInjectDirection[n] == 4)
                        	{
                        		ypoints[0] = (int) (ypoints[0] - 200 * crystalSize / 100);
                        		ypoints[1] = (int) (ypoints[1] - 200 * crystalSize / 100);
                        		ypoints[2] = (int) (ypoints[2] - 200 * crystalSize / 100);
                        	}
                		}
                	}
                	else
                	{
                    	if (electronInjectDirection[n] == 1)
                    	{
                    		xpoints[0] = (int) (xpoints[0] + 200 * crystalSize / 100);
                    		xpoints[1] = (int) (xpoints[1] + 200 * crystalSize / 100);
                    		xpoints[2] = (int) (xpoints[2] + 200 * crystalSize / 100);
                    	}
                	}

                	// Each paint ages the slot; at 0 the slot is free for reuse.
                	electronInjectTime[n]--;

                	bufferImageSurface.setColor(new Color(100, 100, 217));
                	bufferImageSurface.fillPolygon(xpoints, ypoints, 3);
                }
            }
        }

        // The nostat frame is saved here, before the stats overlay and the simulation step.
        // picNumber advances once per paint, so both files share a number; frame 7 becomes
        // drawing-nostat-000007.png.
        if (savePics == 1)
        {
            picNumber++;
            picName = "picsequence/" + "drawing-nostat-" + (new DecimalFormat("000000")).format(picNumber) + ".png";

            try
            {
                // If the write fails, for example because the picsequence directory is absent, the
                // exception is printed and painting goes on.
                ImageIO.write(bufferImage, "PNG", new File(picName));
            }
            catch (IOException ei)
            {
                ei.printStackTrace();
            }
        }

        // Each Q label shows the impurity plus carrier charge of one zone, placed near that zone.
        // Labels for zones 0 and 8 to 10 run along the top; zones 1 to 7 are stacked at x 4000.
        if (showStats == true)
        {
        	bufferImageSurface.setColor(new Color(0, 150, 0));
        	// DecimalFormat("#") prints whole numbers without grouping, so a total of -13 shows as
        	// Q = -13.
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[0] + chargeSumZones[0]), (int) ((0.0 + upperLeftCornerX) * crystalSize / 100), (int) ((500 + upperLeftCornerY) * crystalSize / 100));

        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[3] + chargeSumZones[3]), (int) ((4000.0 + upperLeftCornerX) * crystalSize / 100), (int) ((700 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[1] + chargeSumZones[1]), (int) ((4000.0 + upperLeftCornerX) * crystalSize / 100), (int) ((1500 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[5] + chargeSumZones[5]), (int) ((4000.0 + upperLeftCornerX) * crystalSize / 100), (int) ((2000 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[6] + chargeSumZones[6]), (int) ((4000.0 + upperLeftCornerX) * crystalSize / 100), (int) ((3050 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[2] + chargeSumZones[2]), (int) ((4000.0 + upperLeftCornerX) * crystalSize / 100), (int) ((3550 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[4] + chargeSumZones[4]), (int) ((4000.0 + upperLeftCornerX) * crystalSize / 100), (int) ((4350 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[7] + chargeSumZones[7]), (int) ((4000.0 + upperLeftCornerX) * crystalSize / 100), (int) ((2525 + upperLeftCornerY) * crystalSize / 100));

        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[8] + chargeSumZones[8]), (int) ((922.0 + upperLeftCornerX) * crystalSize / 100), (int) ((500 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[9] + chargeSumZones[9]), (int) ((6904.0 + upperLeftCornerX) * crystalSize / 100), (int) ((500 + upperLeftCornerY) * crystalSize / 100));
        	bufferImageSurface.drawString("Q = " + (new DecimalFormat("#")).format(impuritySumZones[10] + chargeSumZones[10]), (int) ((7842.0 + upperLeftCornerX) * crystalSize / 100), (int) ((500 + upperLeftCornerY) * crystalSize / 100));

        	bufferImageSurface.setColor(new Color(0, 0, 150));
        	// The counters sit at fixed pixel positions and do not move with zoom or pan.
        	bufferImageSurface.drawString("e = " + (new DecimalFormat("#")).format(electronNumber), 25, 20);
        	bufferImageSurface.drawString("h = " + (new DecimalFormat("#")).format(holeNumber), 200, 20);
        	bufferImageSurface.drawString("c = " + (new DecimalFormat("#")).format(chargeNumber), 650, 20);

        	bufferImageSurface.setColor(new Color(0, 150, 0));

        	// Full-height green lines mark x 873 and 7793 units and the column bounds of box 03.
        	// Each starts 200 units below the pan offset and stops the same pixel distance above
        	// the bottom of the scene.
        	bufferImageSurface.fillRect((int) ((873.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, sceneHeight - (2*(int) ((upperLeftCornerY + 200) * crystalSize / 100)));

        	bufferImageSurface.fillRect((int) ((GATE_XMIN_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, sceneHeight - (2*(int) ((upperLeftCornerY + 200) * crystalSize / 100)));
        	bufferImageSurface.fillRect((int) ((GATE_XMAX_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, sceneHeight - (2*(int) ((upperLeftCornerY + 200) * crystalSize / 100)));
        	bufferImageSurface.fillRect((int) ((7793.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, sceneHeight - (2*(int) ((upperLeftCornerY + 200) * crystalSize / 100)));

        	// Each gate box is drawn as two brackets. The upper one has sides running from the top
        	// margin down GATE_YMIN * 37 units and a crossbar at that depth. The lower one has
        	// sides starting at GATE_YMAX * 37 + 200 units, running GATE_YMIN * 39 units, with a
        	// bar at their top. For box 01 at zoom 20 with offset 30, the left side is at pixel
        	// 528 and the upper bar at 343.
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_01 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_01 * 37 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMAX_01 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_01 * 37 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_01 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMIN_01 * 37 + upperLeftCornerY + 200) * crystalSize / 100), (int) ((GATE_XMAX_01 - GATE_XMIN_01) * 87 * crystalSize / 100 + 3), 3);
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_01 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_01 * 37 + upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_01 * 39 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMAX_01 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_01 * 37 + upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_01 * 39 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_01 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_01 * 37 + upperLeftCornerY + 200) * crystalSize / 100), (int) ((GATE_XMAX_01 - GATE_XMIN_01) * 87 * crystalSize / 100 + 3), 3);

        	bufferImageSurface.fillRect((int) ((GATE_XMIN_02 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_02 * 37 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMAX_02 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_02 * 37 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_02 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMIN_02 * 37 + upperLeftCornerY + 200) * crystalSize / 100), (int) ((GATE_XMAX_02 - GATE_XMIN_02) * 87 * crystalSize / 100 + 3), 3);
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_02 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_02 * 37 + upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_02 * 39 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMAX_02 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_02 * 37 + upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_02 * 39 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_02 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_02 * 37 + upperLeftCornerY + 200) * crystalSize / 100), (int) ((GATE_XMAX_02 - GATE_XMIN_02) * 87 * crystalSize / 100 + 3), 3);

        	bufferImageSurface.fillRect((int) ((GATE_XMIN_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_03 * 37 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMAX_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_03 * 37 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMIN_03 * 37 + upperLeftCornerY + 200) * crystalSize / 100), (int) ((GATE_XMAX_03 - GATE_XMIN_03) * 87 * crystalSize / 100 + 3), 3);
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_03 * 37 + upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_03 * 39 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMAX_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_03 * 37 + upperLeftCornerY + 200) * crystalSize / 100), 3, (int) (GATE_YMIN_03 * 39 * crystalSize / 100));
        	bufferImageSurface.fillRect((int) ((GATE_XMIN_03 * 87.0 + upperLeftCornerX) * crystalSize / 100), (int) ((GATE_YMAX_03 * 37 + upperLeftCornerY + 200) * crystalSize / 100), (int) ((GATE_XMAX_03 - GATE_XMIN_03) * 87 * crystalSize / 100 + 3), 3);
        }

        // Simulation step: hops from forces, edge balancing, base and collector control, removal
        // of recombined carriers, then a rebuild of chargePlaces, the zone sums and AtomElectron
        // from chargePlacesNew.
        if ((isRunning == true))
        {
            // Forces are read from chargePlaces and AtomElectron as the previous step left them,
            // while hops are written to chargePlacesNew. A carrier's pushes therefore ignore hops
            // made earlier in this loop, but its occupancy check sees them.
            for (int a2 = 0; a2 < chargeNumber; a2++)
            {
                a = chargePlaces[a2];

                // Only an occupied site whose delay has run out is processed; a waiting or
                // recombining carrier is skipped.
                if ((AtomElectron[a] != 0) && (AtomMoveNow[a] == 0))
                {
                    pushX = 0;
                    pushY = 0;

                    for (int b2 = 0; b2 < impurityNumber; b2++)
                    {
                        b = impurityPlaces[b2];

                        if (b != a)
                        {
                            // strength = forceFactor / r^2 and distance = r; example,
                            // forceFactor 5 at r = 50 gives strength 0.002. The unit vector is
                            // (dx / distance, -dy / distance) with the y difference reversed. So
                            // pushY grows toward the top of the screen, and the angle later taken
                            // from atan2(pushY, pushX) counts upward as positive.
                            strength = forceFactor / Math.pow(Math.sqrt(Math.pow(AtomCoords[a][0] - AtomCoords[b][0], 2) + Math.pow(AtomCoords[a][1] - AtomCoords[b][1], 2)), 2);

                            distance = Math.sqrt(Math.pow(AtomCoords[a][0] - AtomCoords[b][0], 2) + Math.pow(AtomCoords[a][1] - AtomCoords[b][1], 2));

                            // Repulsion: an electron is pushed away from a type 2 impurity and a
                            // hole from a type 1 impurity.
                            if (((AtomType[b] == 2) && (AtomElectron[a] == 1)) | ((AtomType[b] == 1) && (AtomElectron[a] == 2)))
                            {
                                pushX = pushX + strength * (AtomCoords[a][0] - AtomCoords[b][0]) / distance;
                                pushY = pushY + strength * (AtomCoords[b][1] - AtomCoords[a][1]) / distance;
                            }

                            // Attraction: an electron toward an impurity site holding a hole, or
                            // any carrier toward an impurity whose type equals its kind. In the
                            // second case the pull is cut to 0.5% within 800 units, so at r = 400
                            // a pull of 5 / 160000 = 3.1e-5 becomes about 1.6e-7. Both rules can
                            // match one pair, such as an electron near a type 2 impurity holding a
                            // hole, and then they cancel.
                            if (((AtomElectron[b] == 2) && (AtomElectron[a] == 1)) | (AtomType[b] == AtomElectron[a]))
                            {
                                if ((AtomType[b] == AtomElectron[a]) && distance < 400 * 2)
                                {
                                    strength = 0.005 * strength;
                                }

                                pushX = pushX - strength * (AtomCoords[a][0] - AtomCoords[b][0]) / distance;
                                pushY = pushY - strength * (AtomCoords[b][1] - AtomCoords[a][1]) / distance;
                            }
                        }
                    }

                    // Carrier pairs follow the same forceFactor / r^2 law: like kinds push apart
                    // and unlike kinds pull together.
                    for (int b2 = 0; b2 < chargeNumber; b2++)
                    {
                        b = chargePlaces[b2];

                        if (b != a)
                        {
                            strength = forceFactor / Math.pow(Math.sqrt(Math.pow(AtomCoords[a][0] - AtomCoords[b][0], 2) + Math.pow(AtomCoords[a][1] - AtomCoords[b][1], 2)), 2);

                            distance = Math.sqrt(Math.pow(AtomCoords[a][0] - AtomCoords[b][0], 2) + Math.pow(AtomCoords[a][1] - AtomCoords[b][1], 2));

                            // Opposite carriers closer than 51 units, both free, are marked to
                            // recombine with counter -recombinationTime. The loop stops there with
                            // pushX and pushY only partly summed. The hop below is then skipped,
                            // because the counter is no longer 0.
                            if (distance < 17 * 3)
                            {
                                if ((((AtomElectron[a] == 2) && (AtomElectron[b] == 1)) | ((AtomElectron[a] == 1) && (AtomElectron[b] == 2))) && (AtomMoveNow[a] == 0) && (AtomMoveNow[b] == 0))
                                {
                                    AtomMoveNow[a] = -1 * recombinationTime;
                                    AtomMoveNow[b] = -1 * recombinationTime;
                                    break;
                                }
                            }

                            if ((AtomElectron[b] == AtomElectron[a]))
                            {
                                pushX = pushX + strength * (AtomCoords[a][0] - AtomCoords[b][0]) / distance;
                                pushY = pushY + strength * (AtomCoords[b][1] - AtomCoords[a][1]) / distance;
                            }

                            if (((AtomElectron[b] == 1) && (AtomElectron[a] == 2)) | ((AtomElectron[b] == 2) && (AtomElectron[a] == 1)))
                            {
                                pushX = pushX - strength * (AtomCoords[a][0] - AtomCoords[b][0]) / distance;
                                pushY = pushY - strength * (AtomCoords[b][1] - AtomCoords[a][1]) / distance;
                            }
                        }
                    }

                    // Thermal noise on each axis is (nextInt(100) - 50) * crystalTemperature * 10
                    // / 2.5e8. At temperature 100 it spans -2e-4 to 1.96e-4, comparable to the
                    // force 5 / 200^2 = 1.25e-4 from a carrier 200 units away.
                    pushX = pushX + (rnd.nextInt(100) - 50) * crystalTemperature * 10 / 250000000.0;
                    pushY = pushY + (rnd.nextInt(100) - 50) * crystalTemperature * 10 / 250000000.0;

                    if (AtomMoveNow[a] == 0)
                    {
                        // pushAngle is the push direction in radians. The thresholds below are
                        // pi/6, 5pi/6 and pi/2. With no push at all, atan2(0, 0) is 0, so a free
                        // carrier still hops: to index + 100 in state 0, to index - 99 in state 1.
                        pushAngle = Math.atan2(pushY, pushX);
                        // b stays -1, meaning no hop, unless one of the state branches picks a
                        // target.
                        b = -1;

                        //if not crossed
                        if (directionState[a] == 0)
                        {
                            // State 0: a push between pi/6 and 5pi/6 goes to a - 100; a push at
                            // 5pi/6 or more, or below -pi/2, goes to a + 99; anything else goes to
                            // a + 100. For example, from a = 5050 an angle of 1.0 targets 4950 and
                            // an angle of -2.0 targets 5149.
                            if ((pushAngle > 0.523598783333) && (pushAngle < 2.61799391667))
                            {
                                b = a - 100;
                            }
                            else
                            if ((pushAngle >= 2.61799391667) | (pushAngle < -1.57079635))
                            {
                                b = a + 99;
                            }
                            else
                            {
                                b = a + 100;
                            }
                        }

                        //if mirror
                        if (directionState[a] == 1)
                        {
                            // State 1 reflects state 0 across the horizontal. A push between
                            // -5pi/6 and -pi/6 goes to a + 100; a push at -5pi/6 or less, or above
                            // pi/2, goes to a - 100; the rest go to a - 99.
                            if ((pushAngle <  -0.523598783333) && (pushAngle > -2.61799391667))
                            {
                                b = a + 100;
                            }
                            else
                            if ((pushAngle <= -2.61799391667) | (pushAngle > 1.57079635))
                            {
                                b = a - 100;
                            }
                            else
                            {
                                b = a - 99;
                            }
                        }

                        //if crossed
                        if (directionState[a] == 2)
                        {
                            // State 2 uses the state 0 angle ranges, with targets a - 100, a + 100
                            // and a + 101.
                            if ((pushAngle > 0.523598783333) && (pushAngle < 2.61799391667))
                            {
                                b = a - 100;
                            }
                            else
                            if ((pushAngle >= 2.61799391667) | (pushAngle < -1.57079635))
                            {
                                b = a + 100;
                            }
                            else
                            {
                                b = a + 100 + 1;
                            }
                        }

                        //if mirror crossed
                        if (directionState[a] == 3)
                        {
                            // State 3 uses the state 1 angle ranges, with targets a + 100, a - 101
                            // and a - 100. Any directionState outside 0 to 3 leaves b at -1, and
                            // the carrier stays put.
                            if ((pushAngle < -0.523598783333) && (pushAngle > -2.61799391667))
                            {
                                b = a + 100;
                            }
                            else
                            if ((pushAngle <= -2.61799391667) | (pushAngle > 1.57079635))
                            {
                                b = a - 100 - 1;
                            }
                            else
                            {
                                b = a - 100;
                            }
                        }

                        // The target must be a real site whose x differs from the source's by less
                        // than 200 units; anything else is dropped.
                        if (b < 12200 && b > -1 && Math.abs(AtomCoords[b][0] - AtomCoords[a][0]) < 200)
                        {
                        	j = -1;

                            // One pass finds the carrier's own list slot j and checks occupancy.
                            // If any carrier's new site already equals b, j is reset and the hop
                            // is dropped.
                            for (int b2 = 0; b2 < chargeNumber; b2++)
                            {
                                if ((chargePlacesNew[b2][0] == b))
                                {
                                    j = -1;
                                    break;
                                }

                                if ((chargePlaces[b2] == a))
                                {
                                    j = b2;
                                }
                            }

                            if (j > -1)
                            {
                            	// The arrival site gets a random delay: 0 to electronMobility - 1
                            	// paints for electrons, 0 to holeMobility - 1 for holes. nextInt
                            	// needs a positive bound, so both mobilities must be above 0.
                            	if (AtomElectron[a] == 1)
                            	{
                                	AtomMoveNow[b] = rnd.nextInt(electronMobility);
                            	}
                            	else
                            	{
                                	AtomMoveNow[b] = rnd.nextInt(holeMobility);
                            	}

                                // Only the new list changes here. The old site's AtomElectron mark
                                // is cleared during the cleanup later in the step.
                                chargePlacesNew[j][0] = b;
                                chargePlacesNew[j][1] = AtomElectron[a];
                            }
                        }
                    }
                }
            }

            // Edge balancing compares the left edge zones 0 and 8 with the right edge zones 9 and
            // 10, and moves at most one carrier per step from one end to the other.
            if (chargeBalance == 1)
            {
                if (impuritySumZones[0] + chargeSumZones[0] + impuritySumZones[8] + chargeSumZones[8] > impuritySumZones[9] + chargeSumZones[9] + impuritySumZones[10] + chargeSumZones[10])
                {
                	// Left side higher: NPN picks a column 0 site in rows 0 to 121 and moves the
                	// first electron found beyond column 97 there. PNP picks a column 99 site in
                	// rows 0 to 120 and moves the first hole found below column 3. Either way the
                	// left total falls.
                	if (transistorType == "NPN")
                	{
                        b = rnd.nextInt(122) * 100;
                	}
                	else
                	{
                        b = rnd.nextInt(121) * 100 + 99;
                	}

                	j = -1;
                	targetTaken = 0;

                    // The scan stops at once if the random target is occupied; otherwise it
                    // records the first matching carrier.
                    for (int b2 = 0; b2 < chargeNumber; b2++)
                    {
                        if ((chargePlacesNew[b2][0] == b))
                        {
                            targetTaken = -1;
                            break;
                        }

                        if (j == -1)
                        {
                        	// The empty-bodied loop reduces the site index to its column.
                        	for (column = chargePlacesNew[b2][0]; column > 99; column = column - 100) {}
                        	if (((column > 97 && transistorType == "NPN") | (column < 3 && transistorType == "PNP")) && (((chargePlacesNew[b2][1] == 1 && transistorType == "NPN")) | ((chargePlacesNew[b2][1] == 2 && transistorType == "PNP"))))
                        	{
                        		j = b2;
                        	}
                        }
                    }

                    if (targetTaken == 0 && j > -1)
                    {
                    	// Two arrows mark the move, one on the carrier's old row and one on the
                    	// target row. The second search starts at the slot just filled, which is
                    	// no longer free, so it takes the next free one. If no slot is free, the
                    	// move still happens without arrows.
                    	int inj1 = 0;

                        for (int b2 = 0; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                            	if (transistorType == "NPN")
                            	{
                                	electronInjectX[b2] = AtomCoords[98][0];
                            	}
                            	else
                            	{
                            		electronInjectX[b2] = AtomCoords[0][0];
                            	}

                                electronInjectY[b2] = AtomCoords[chargePlacesNew[j][0]][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 1; //left to right
                                inj1 = b2;
                                break;
                            }
                    	}

                    	for (int b2 = inj1; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                        		if (transistorType == "NPN")
                        		{
                            		electronInjectX[b2] = AtomCoords[0][0];
                        		}
                        		else
                        		{
                        			electronInjectX[b2] = AtomCoords[98][0];
                        		}

                                electronInjectY[b2] = AtomCoords[b][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 1; //left to right
                                break;
                    		}
                    	}

                        // The moved carrier restarts with a stored counter of 0.
                        chargePlacesNew[j][0] = b;
                    	if (transistorType == "NPN")
                    	{
                            chargePlacesNew[j][1] = 1;
                    	}
                    	else
                    	{
                    		chargePlacesNew[j][1] = 2;
                    	}
                        chargePlacesNew[j][2] = 0;
                    }
                }

                // Right side higher: the reverse move. NPN moves an electron from column 0 or 1 to
                // a column 99 site; PNP moves a hole from beyond column 97 to a column 0 site. The
                // arrows point left.
                if (impuritySumZones[0] + chargeSumZones[0] + impuritySumZones[8] + chargeSumZones[8] < impuritySumZones[9] + chargeSumZones[9] + impuritySumZones[10] + chargeSumZones[10])
                {
                	if (transistorType == "NPN")
                	{
                        b = rnd.nextInt(121) * 100 + 99;
                	}
                	else
                	{
                		b = rnd.nextInt(122) * 100;
                	}

                    j = -1;
                	targetTaken = 0;

                    for (int b2 = 0; b2 < chargeNumber; b2++)
                    {
                        if ((chargePlacesNew[b2][0] == b))
                        {
                            targetTaken = -1;
                            break;
                        }

                        if (j == -1)
                        {
                        	for (column = chargePlacesNew[b2][0]; column > 99; column = column - 100) {}
                        	if (((column < 2 && transistorType == "NPN") | (column > 97 && transistorType == "PNP")) && (((chargePlacesNew[b2][1] == 1 && transistorType == "NPN")) | ((chargePlacesNew[b2][1] == 2 && transistorType == "PNP"))))
                        	{
                        		j = b2;
                        	}
                        }
                    }

                    if (targetTaken == 0 && j > -1)
                    {
                    	int inj1 = 0;

                        for (int b2 = 0; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                            	if (transistorType == "NPN")
                            	{
                                	electronInjectX[b2] = AtomCoords[0][0];
                            	}
                            	else
                            	{
                                	electronInjectX[b2] = AtomCoords[98][0];
                            	}

                            	electronInjectY[b2] = AtomCoords[chargePlacesNew[j][0]][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 2; //right to left
                                inj1 = b2;
                                break;
                            }
                    	}

                    	for (int b2 = inj1; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                    			if (transistorType == "NPN")
                    			{
                        			electronInjectX[b2] = AtomCoords[98][0];
                    			}
                    			else
                    			{
                    				electronInjectX[b2] = AtomCoords[0][0];
                    			}

                            	electronInjectY[b2] = AtomCoords[b][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 2; //right to left
                                break;
                    		}
                    	}

                        chargePlacesNew[j][0] = b;
                    	if (transistorType == "NPN")
                    	{
                            chargePlacesNew[j][1] = 1;
                    	}
                    	else
                    	{
                    		chargePlacesNew[j][1] = 2;
                    	}
                        chargePlacesNew[j][2] = 0;
                    }
                }
            }

            // Balancing ends once the two totals match. This check runs every running step, even
            // when chargeBalance is already 0.
            if (impuritySumZones[0] + chargeSumZones[0] + impuritySumZones[8] + chargeSumZones[8] == impuritySumZones[9] + chargeSumZones[9] + impuritySumZones[10] + chargeSumZones[10])
            {
                chargeBalance = 0;
            }

            // NPN base control: with a positive base voltage, the top base box (zone 3), then the
            // bottom one (zone 4), is driven until its total plus 8 equals -baseVoltage / 10. At
            // baseVoltage 50 the target is -5, so the zone must reach -13.
            if (transistorType == "NPN")
            {
                if (baseVoltage > 0)
                {
                    if ((impuritySumZones[3] + chargeSumZones[3]) + 8 == -baseVoltage / 10)
                    {
                        equilibriumReached = 1;
                    }

                    // Not negative enough: remove one hole from rows 0 to 2 of the box, columns 38
                    // to 62, and one electron from columns 0 to 2. Both must have a stored counter
                    // of 0 or more, so carriers already marked for recombination are passed over.
                    if ((impuritySumZones[3] + chargeSumZones[3] + 8) > -baseVoltage / 10)
                    {
                        int pairMissing = -1;
                    	for (j = 0; j < chargeNumber; j++)
                        {
                        	if ((chargePlacesNew[j][1] == 2))
                            {
                        		// b becomes the column of this carrier and row its row.
                        		b = chargePlacesNew[j][0];
                        		row = 0;
                                while ((b > 99))
                                {
                                    b = b - 100;
                                    row++;
                                }
                                if ((b > GATE_XMIN_02 && b < GATE_XMAX_02 && row < 3))
	                        	{
	                        		if ((chargePlacesNew[j][2] >= 0))
	                                {
		                        		a = j;
		                        		pairMissing = 0;
		                        		break;
	                                }
	                        	}
                            }
                        }

                        // The electron is searched for only once a hole was found. h holds a value
                        // from this search only when pairMissing ends at 0.
                        if (pairMissing == 0)
                        {
                        	pairMissing = -1;
                            for (j = 0; j < chargeNumber; j++)
                            {
                                if (((chargePlacesNew[j][1] == 1) && (chargePlacesNew[j][2] >= 0)))
                                {
                                	for (b = chargePlacesNew[j][0]; b > 99; b = b - 100) {}
                                    if ((b < 3))
                                    {
                                    	pairMissing = 0;
                                    	h = j;
                                    	break;
                                    }
                                }
                            }
                        }

                        if ((pairMissing == 0))
                        {
                        	// Before equilibrium the hole is not removed at once. It is marked
                        	// with -recombinationTime and leaves later through the -1 removal, and
                        	// arrows show the pair. After equilibrium it is removed now by
                        	// shifting the list down one slot.
                        	if ((equilibriumReached == 0))
                            {

                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[chargePlacesNew[a][0]][0];
                                        electronInjectY[b2] = AtomCoords[0][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 3; //top to bottom
                                        inj1 = b2;
                                        break;
                                    }
                            	}

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[chargePlacesNew[h][0]][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 2; //right to left
                                        break;
                            		}
                            	}

                                // The list entry gets the same negative value, so later base
                                // control scans, which need a counter of 0 or more, skip this
                                // hole.
                                chargePlacesNew[a][2] = -1 * recombinationTime;

                                AtomMoveNow[chargePlacesNew[a][0]] = chargePlacesNew[a][2];
                            }
                            else
                            {
                                chargeNumber--;

                                for (b = a; b < chargeNumber; b++)
                                {
                                    chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                    chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                    chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                                }

                                holeNumber--;
                            }

                            // In both cases the electron is removed now. Its index h drops by one
                            // only if the hole ahead of it was also shifted out, which happens
                            // only after equilibrium.
                            chargeNumber--;

                            if (h > a && (equilibriumReached != 0))
                            {
                                h--;
                            }

                            for (b = h; b < chargeNumber; b++)
                            {
                                chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                            }

                            electronNumber--;
                        }
                    }

                    if ((impuritySumZones[3] + chargeSumZones[3] + 8) < -baseVoltage / 10)
                    {
                    	// Too negative. Add a hole at a random column 38 to 62 of row 0 and an
                    	// electron at column 0 of a random row from 0 to 119. If either site is
                    	// taken, the whole adjustment is skipped. In this branch a and h are
                    	// sites.
                    	a = rnd.nextInt(GATE_XMAX_02 - GATE_XMIN_02 - 1) + GATE_XMIN_02 + 1;
                    	h = rnd.nextInt(120) * 100;

                    	int sitesTaken = 0;

                        for (j = 0; j < chargeNumber; j++)
                        {
                            if (((chargePlacesNew[j][0] == a) | (chargePlacesNew[j][0] == h)))
                            {
                                sitesTaken = -1;
                                break;
                            }
                        }

                        if ((sitesTaken == 0))
                        {
                        	if ((equilibriumReached == 0))
                            {
                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[a][0];
                                        electronInjectY[b2] = AtomCoords[0][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 4; //bottom to top
                                        inj1 = b2;
                                        break;
                                    }
                            	}

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[h][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 1; //left to right
                                        break;
                            		}
                            	}
                            }

                            // Both new carriers are appended with counter 0, the hole before the
                            // electron.
                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = a;
                            chargePlacesNew[chargeNumber - 1][1] = 2;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = h;
                            chargePlacesNew[chargeNumber - 1][1] = 1;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            holeNumber++;
                            electronNumber++;
                        }
                    }

                    // The same three checks for the bottom box, zone 4.
                    if ((impuritySumZones[4] + chargeSumZones[4] + 8) == -baseVoltage / 10)
                    {
                        equilibriumReached = 1;
                    }

                    if ((impuritySumZones[4] + chargeSumZones[4] + 8) > -baseVoltage / 10)
                    {
                        int pairMissing = -1;
                    	for (j = 0; j < chargeNumber; j++)
                        {
                        	if ((chargePlacesNew[j][1] == 2))
                            {
                        		b = chargePlacesNew[j][0];
                        		row = 0;
                                while ((b > 99))
                                {
                                    b = b - 100;
                                    row++;
                                }
                                // Holes for the bottom box come from rows 118 to 121, and its
                                // arrows start at the y of site 12100 in the last row.
                                if ((b > GATE_XMIN_02 && b < GATE_XMAX_02 && row > 117))
	                        	{
	                        		if ((chargePlacesNew[j][2] >= 0))
	                                {
		                        		a = j;
		                        		pairMissing = 0;
		                        		break;
	                                }
	                        	}
                            }
                        }

                        if (pairMissing == 0)
                        {
                        	pairMissing = -1;
                            for (j = 0; j < chargeNumber; j++)
                            {
                                if ((chargePlacesNew[j][1] == 1 && chargePlacesNew[j][2] >= 0))
                                {
                                	for (b = chargePlacesNew[j][0]; b > 99; b = b - 100) {}
                                    if (b < 3)
                                    {
                                    	pairMissing = 0;
                                    	h = j;
                                    	break;
                                    }
                                }
                            }
                        }

                        if ((pairMissing == 0))
                        {
                        	if ((equilibriumReached == 0))
                            {

                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[chargePlacesNew[a][0]][0];
                                        electronInjectY[b2] = AtomCoords[12100][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 4; //bottom to top
                                        inj1 = b2;
                                        break;
                                    }
                                }

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[chargePlacesNew[h][0]][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 2; //right to left
                                        break;
                            		}
                            	}

                                chargePlacesNew[a][2] = -1 * recombinationTime;
                                AtomMoveNow[chargePlacesNew[a][0]] = chargePlacesNew[a][2];
                            }
                            else
                            {
                                chargeNumber--;

                                for (b = a; b < chargeNumber; b++)
                                {
                                    chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                    chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                    chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                                }

                                holeNumber--;
                            }

                            chargeNumber--;

                            if (h > a && (equilibriumReached != 0))
                            {
                                h--;
                            }

                            for (b = h; b < chargeNumber; b++)
                            {
                                chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                            }

                            electronNumber--;
                        }
                    }

                    if ((impuritySumZones[4] + chargeSumZones[4] + 8) < -baseVoltage / 10)
                    {
                    	// New bottom box holes go to row 119 (11900 plus a column from 38 to 62),
                    	// and new electrons to column 0 of rows 0 to 119.
                    	a = rnd.nextInt(GATE_XMAX_02 - GATE_XMIN_02 - 1) + GATE_XMIN_02 + 1 + 11900;
                    	h = rnd.nextInt(120) * 100;

                    	int sitesTaken = 0;

                        for (j = 0; j < chargeNumber; j++)
                        {
                            if ((chargePlacesNew[j][0] == a) | (chargePlacesNew[j][0] == h))
                            {
                                sitesTaken = -1;
                                break;
                            }
                        }

                        if ((sitesTaken == 0))
                        {
                        	if ((equilibriumReached == 0))
                            {
                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[a][0];
                                        electronInjectY[b2] = AtomCoords[12100][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 3; //top to bottom
                                        inj1 = b2;
                                        break;
                                    }
                            	}

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[h][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 1; //left to right
                                        break;
                            		}
                            	}
                            }

                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = a;
                            chargePlacesNew[chargeNumber - 1][1] = 2;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = h;
                            chargePlacesNew[chargeNumber - 1][1] = 1;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            holeNumber++;
                            electronNumber++;
                        }
                    }
                }

                // NPN collector: this runs while the collector voltage is positive, zone 0's total
                // is above -(collectorVoltage + baseVoltage) / 10 and zone 10's is below
                // collectorVoltage / 10 + 8. Each time, if a random column 0 target is free, one
                // electron beyond column 97 moves there. At collector 100 and base 50, it runs
                // while zone 0 exceeds -15 and zone 10 is under 18.
                if (collectorVoltage > 0 && (impuritySumZones[0] + chargeSumZones[0]) > -(collectorVoltage + baseVoltage) / 10 && (impuritySumZones[10] + chargeSumZones[10]) < collectorVoltage / 10 + 8)
            	{
                	int inj1 = 0;
                	b = rnd.nextInt(122) * 100;

                	j = -1;
                	targetTaken = 0;

                    for (int b2 = 0; b2 < chargeNumber; b2++)
                    {
                        if ((chargePlacesNew[b2][0] == b))
                        {
                            targetTaken = -1;
                            break;
                        }

                        if (j == -1)
                        {
                        	for (column = chargePlacesNew[b2][0]; column > 99; column = column - 100) {}
                        	if (column > 97 && (chargePlacesNew[b2][1] == 1))
                        	{
                        		j = b2;
                        	}
                        }
                    }

                    if (targetTaken == 0 && j > -1)
                    {
                        for (int b2 = 0; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                            	electronInjectX[b2] = AtomCoords[98][0];
                                electronInjectY[b2] = AtomCoords[chargePlacesNew[j][0]][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 1; //left to right
                                inj1 = b2;
                                break;
                            }
                    	}

                    	for (int b2 = inj1; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                        		electronInjectX[b2] = AtomCoords[0][0];
                        		electronInjectY[b2] = AtomCoords[b][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 1; //left to right
                                break;
                    		}
                    	}

                        chargePlacesNew[j][0] = b;
                        chargePlacesNew[j][1] = 1;
                        chargePlacesNew[j][2] = 0;
                    }
            	}
            }
            else
        	//PNP
        	{
                // PNP base control follows the NPN pattern with signs reversed. Each zone total
                // minus 8 is driven toward +baseVoltage / 10, electrons take the place of the box
                // holes, and holes take the place of the edge electrons.
                if (baseVoltage > 0)
                {
                    if ((impuritySumZones[3] + chargeSumZones[3]) - 8 == baseVoltage / 10)
                    {
                        equilibriumReached = 1;
                    }

                    // Not positive enough: remove an electron from box rows 0 to 2 and a hole from
                    // columns 0 to 2. Unlike NPN, both leave the list at once whether or not
                    // equilibrium was reached, so h is shifted down whenever it follows a.
                    if ((impuritySumZones[3] + chargeSumZones[3]) - 8 < baseVoltage / 10)
                    {
                    	int pairMissing = -1;
                    	for (j = 0; j < chargeNumber; j++)
                        {
                        	if ((chargePlacesNew[j][1] == 1))
                            {
                        		b = chargePlacesNew[j][0];
                        		row = 0;
                                while ((b > 99))
                                {
                                    b = b - 100;
                                    row++;
                                }
                                if ((b > GATE_XMIN_02 && b < GATE_XMAX_02 && row < 3))
	                        	{
	                        		if ((chargePlacesNew[j][2] >= 0))
	                                {
		                        		a = j;
		                        		pairMissing = 0;
		                        		break;
	                                }
	                        	}
                            }
                        }

                        if (pairMissing == 0)
                        {
                        	pairMissing = -1;
                            for (j = 0; j < chargeNumber; j++)
                            {
                                if ((chargePlacesNew[j][1] == 2 && chargePlacesNew[j][2] >= 0))
                                {
                                	for (b = chargePlacesNew[j][0]; b > 99; b = b - 100) {}
                                    if (b < 3)
                                    {
                                    	pairMissing = 0;
                                    	h = j;
                                    	break;
                                    }
                                }
                            }
                        }

                        if ((pairMissing == 0))
                        {
                        	if ((equilibriumReached == 0))
                            {
                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[chargePlacesNew[a][0]][0];
                                        electronInjectY[b2] = AtomCoords[0][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 4; //bottom to top
                                        inj1 = b2;
                                        break;
                                    }
                            	}

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[chargePlacesNew[h][0]][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 1; //left to right
                                        break;
                            		}
                            	}
                            }

                            chargeNumber--;

                            for (b = a; b < chargeNumber; b++)
                            {
                                chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                            }

                            chargeNumber--;

                            if (h > a)
                            {
                                h--;
                            }

                            for (b = h; b < chargeNumber; b++)
                            {
                                chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                            }

                            holeNumber--;
                            electronNumber--;
                        }
                    }

                    // Too positive: add an electron at a random box column of row 0 and a hole at
                    // column 0 of a random row from 0 to 119, skipping the change if either site
                    // is taken.
                    if ((impuritySumZones[3] + chargeSumZones[3]) - 8 > baseVoltage / 10)
                    {
                    	a = rnd.nextInt(GATE_XMAX_02 - GATE_XMIN_02 - 1) + GATE_XMIN_02 + 1;
                    	h = rnd.nextInt(120) * 100;

                    	int sitesTaken = 0;

                        for (j = 0; j < chargeNumber; j++)
                        {
                            if (((chargePlacesNew[j][0] == a) | (chargePlacesNew[j][0] == h)))
                            {
                                sitesTaken = -1;
                                break;
                            }
                        }

                        if ((sitesTaken == 0))
                        {
                        	if ((equilibriumReached == 0))
                            {
                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[a][0];
                                        electronInjectY[b2] = AtomCoords[0][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 3; //top to bottom
                                        inj1 = b2;
                                        break;
                                    }
                            	}

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[h][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 2; //right to left
                                        break;
                            		}
                            	}
                            }

                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = a;
                            chargePlacesNew[chargeNumber - 1][1] = 1;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = h;
                            chargePlacesNew[chargeNumber - 1][1] = 2;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            holeNumber++;
                            electronNumber++;
                        }
                    }

                    // The same checks for the bottom box, zone 4, using rows 118 to 121 for
                    // removals and row 119 for additions.
                    if ((impuritySumZones[4] + chargeSumZones[4]) - 8 == baseVoltage / 10)
                    {
                        equilibriumReached = 1;
                    }

                    if ((impuritySumZones[4] + chargeSumZones[4]) - 8 < baseVoltage / 10)
                    {
                    	int pairMissing = -1;
                    	for (j = 0; j < chargeNumber; j++)
                        {
                        	if ((chargePlacesNew[j][1] == 1))
                            {
                        		b = chargePlacesNew[j][0];
                        		row = 0;
                                while ((b > 99))
                                {
                                    b = b - 100;
                                    row++;
                                }
                                if ((b > GATE_XMIN_02 && b < GATE_XMAX_02 && row > 117))
	                        	{
	                        		if ((chargePlacesNew[j][2] >= 0))
	                                {
		                        		a = j;
		                        		pairMissing = 0;
		                        		break;
	                                }
	                        	}
                            }
                        }

                        if (pairMissing == 0)
                        {
                        	pairMissing = -1;
                            for (j = 0; j < chargeNumber; j++)
                            {
                                if ((chargePlacesNew[j][1] == 2) && (chargePlacesNew[j][2] >= 0))
                                {
                                	for (b = chargePlacesNew[j][0]; b > 99; b = b - 100) {}
                                    if (b < 3)
                                    {
                                    	pairMissing = 0;
                                    	h = j;
                                    	break;
                                    }
                                }
                            }
                        }

                        if ((pairMissing == 0))
                        {
                        	if ((equilibriumReached == 0))
                            {
                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[chargePlacesNew[a][0]][0];
                                        electronInjectY[b2] = AtomCoords[12100][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 3; //top to bottom
                                        inj1 = b2;
                                        break;
                                    }
                            	}

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[chargePlacesNew[h][0]][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 1; //left to right
                                        break;
                            		}
                            	}
                            }

                            chargeNumber--;

                            for (b = a; b < chargeNumber; b++)
                            {
                                chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                            }

                            chargeNumber--;

                            if (h > a)
                            {
                                h--;
                            }

                            for (b = h; b < chargeNumber; b++)
                            {
                                chargePlacesNew[b][0] = chargePlacesNew[b + 1][0];
                                chargePlacesNew[b][1] = chargePlacesNew[b + 1][1];
                                chargePlacesNew[b][2] = chargePlacesNew[b + 1][2];
                            }

                            holeNumber--;
                            electronNumber--;
                        }
                    }

                    if ((impuritySumZones[4] + chargeSumZones[4]) - 8 > baseVoltage / 10)
                    {
                    	a = rnd.nextInt(GATE_XMAX_02 - GATE_XMIN_02 - 1) + GATE_XMIN_02 + 1 + 11900;
                    	h = rnd.nextInt(120) * 100;

                    	int sitesTaken = 0;

                        for (j = 0; j < chargeNumber; j++)
                        {
                            if ((chargePlacesNew[j][0] == a) | (chargePlacesNew[j][0] == h))
                            {
                                sitesTaken = -1;
                                break;
                            }
                        }

                        if ((sitesTaken == 0))
                        {
                        	if ((equilibriumReached == 0))
                            {
                            	int inj1 = 0;

                                for (int b2 = 0; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[a][0];
                                        electronInjectY[b2] = AtomCoords[12100][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 4; //bottom to top
                                        inj1 = b2;
                                        break;
                                    }
                            	}

                            	for (int b2 = inj1; b2 < 100; b2++)
                            	{
                            		if (electronInjectTime[b2] == 0)
                            		{
                                    	electronInjectX[b2] = AtomCoords[0][0];
                                        electronInjectY[b2] = AtomCoords[h][1];
                                        electronInjectTime[b2] = 25;
                                        electronInjectDirection[b2] = 2; //right to left
                                        break;
                            		}
                            	}
                            }

                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = a;
                            chargePlacesNew[chargeNumber - 1][1] = 1;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            chargeNumber++;
                            chargePlacesNew[chargeNumber - 1][0] = h;
                            chargePlacesNew[chargeNumber - 1][1] = 2;
                            chargePlacesNew[chargeNumber - 1][2] = 0;

                            holeNumber++;
                            electronNumber++;
                        }
                    }
                }

                // PNP collector: this runs while zone 0's total is below collectorVoltage / 10 + 2
                // and the negated zone 10 total is below collectorVoltage / 10 + 8. Each time it
                // moves one hole from beyond column 97 to a free random column 0 site, with
                // left-pointing arrows.
                if ((collectorVoltage > 0) && (impuritySumZones[0] + chargeSumZones[0]) < (collectorVoltage) / 10 + 2 && -(impuritySumZones[10] + chargeSumZones[10]) < (collectorVoltage) / 10 + 8)
            	{
                	int inj1 = 0;
                	b = rnd.nextInt(122) * 100;

                	j = -1;
                	targetTaken = 0;

                    for (int b2 = 0; b2 < chargeNumber; b2++)
                    {
                        if ((chargePlacesNew[b2][0] == b))
                        {
                            targetTaken = -1;
                            break;
                        }

                        if (j == -1)
                        {
                        	for (column = chargePlacesNew[b2][0]; column > 99; column = column - 100) {}
                        	if (column > 97 && (chargePlacesNew[b2][1] == 2))
                        	{
                        		j = b2;
                        	}
                        }
                    }

                    if (targetTaken == 0 && j > -1)
                    {
                    	for (int b2 = 0; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                            	electronInjectX[b2] = AtomCoords[98][0];
                                electronInjectY[b2] = AtomCoords[chargePlacesNew[j][0]][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 2; //right to left
                                inj1 = b2;
                                break;
                            }
                    	}

                    	for (int b2 = inj1; b2 < 100; b2++)
                    	{
                    		if (electronInjectTime[b2] == 0)
                    		{
                        		electronInjectX[b2] = AtomCoords[0][0];
                        		electronInjectY[b2] = AtomCoords[b][1];
                                electronInjectTime[b2] = 25;
                                electronInjectDirection[b2] = 2; //right to left
                                break;
                    		}
                    	}

                        chargePlacesNew[j][0] = b;
                        chargePlacesNew[j][1] = 2;
                        chargePlacesNew[j][2] = 0;
                    }
            	}
            }

            // AtomElectron must be cleared at every site the previous list held before the marks
            // are rebuilt. The clear covers chargeNumber + 40 entries, capped at 12200, so it
            // reaches all old entries as long as the list shrank by no more than 40 in this step.
            if (chargeNumber < 12200 - 40)
            {
                chargeNumberEnd = chargeNumber + 40;
            }
            else
            {
                chargeNumberEnd = 12200;
            }

            for (int b2 = 0; b2 < chargeNumberEnd; b2++)
            {
                AtomElectron[chargePlaces[b2]] = 0;
            }

            // Carriers whose recombination countdown reached -1 are removed. The site counter is
            // reset, the matching count drops, the last entry is copied into this slot, and b2
            // steps back so the copied entry is checked too. List order is not preserved.
            for (int b2 = 0; b2 < chargeNumber; b2++)
            {
                if (AtomMoveNow[chargePlacesNew[b2][0]] == -1)
                {
                    AtomMoveNow[chargePlacesNew[b2][0]] = 0;

                    if (chargePlacesNew[b2][1] == 1)
                    {
                        electronNumber--;
                    }
                    else
                    {
                        holeNumber--;
                    }

                    chargePlacesNew[b2][0] = chargePlacesNew[chargeNumber - 1][0];
                    chargePlacesNew[b2][1] = chargePlacesNew[chargeNumber - 1][1];
                    chargePlacesNew[b2][2] = chargePlacesNew[chargeNumber - 1][2];
                    chargeNumber--;
                    b2--;
                }
            }

            // Zone sums are recomputed from scratch for the final positions.
            for (int b2 = 0; b2 < 11; b2++)
            {
            	chargeSumZones[b2] = 0;
            }

            for (int b2 = 0; b2 < chargeNumber; b2++)
            {
                // chargePlaces takes the new positions. Each list entry also stores its site
                // counter, so base control can tell marked carriers (negative) from free ones.
                chargePlaces[b2] = chargePlacesNew[b2][0];

                chargePlacesNew[b2][2] = AtomMoveNow[chargePlacesNew[b2][0]];

                row = 0;
                b = chargePlacesNew[b2][0];
                while ((b > 99))
                {
                    b = b - 100;
                    row++;
                }

                // Electrons subtract one and holes add one. At top and bottom the boxes nest, 02
                // inside 01 inside 03, and each inner match cancels its count in the enclosing
                // zone, so every carrier lands in exactly one zone. Example: an electron at column
                // 50, row 10 touches zones 1, 5, 3, 1 and 5 in turn and nets -1 in zone 3 only.
                if (chargePlacesNew[b2][1] == 1)
                {
                	if (b < 10)
                	{
                		chargeSumZones[0]--;
                	}
                	if (b > GATE_XMIN_01 && b < GATE_XMAX_01 && row < GATE_YMIN_01)
                	{
                		chargeSumZones[1]--;
                		chargeSumZones[5]++;
                	}
                	if (b > GATE_XMIN_01 && b < GATE_XMAX_01 && row > GATE_YMAX_01)
                	{
                		chargeSumZones[2]--;
                		chargeSumZones[6]++;
                	}
                	if (b > GATE_XMIN_02 && b < GATE_XMAX_02 && row < GATE_YMIN_02)
                	{
                		chargeSumZones[3]--;
                		chargeSumZones[1]++;
                	}
                	if (b > GATE_XMIN_02 && b < GATE_XMAX_02 && row > GATE_YMAX_02)
                	{
                		chargeSumZones[4]--;
                		chargeSumZones[2]++;
                	}
                	if (b > GATE_XMIN_03 && b < GATE_XMAX_03 && row < GATE_YMIN_03)
                	{
                		chargeSumZones[5]--;
                	}
                	if (b > GATE_XMIN_03 && b < GATE_XMAX_03 && row > GATE_YMAX_03)
                	{
                		chargeSumZones[6]--;
                	}
                	if (b > GATE_XMIN_03 && b < GATE_XMAX_03 && row >= GATE_YMIN_03 && row <= GATE_YMAX_03)
                	{
                		chargeSumZones[7]--;
                	}
                	if (b >= 10 && b <= GATE_XMIN_03)
                	{
                		chargeSumZones[8]--;
                	}
                	if (b >= GATE_XMAX_03 && b <  90)
                	{
                		chargeSumZones[9]--;
                	}
                	if (b >= 90)
                	{
                		chargeSumZones[10]--;
                	}
                }

                // Holes use the same zone tests with opposite signs.
                if (chargePlacesNew[b2][1] == 2)
                {
                	if (b < 10)
                	{
                		chargeSumZones[0]++;
                	}
                	if (b > GATE_XMIN_01 && b < GATE_XMAX_01 && row < GATE_YMIN_01)
                	{
                		chargeSumZones[1]++;
                		chargeSumZones[5]--;
                	}
                	if (b > GATE_XMIN_01 && b < GATE_XMAX_01 && row > GATE_YMAX_01)
                	{
                		chargeSumZones[2]++;
                		chargeSumZones[6]--;
                	}
                	if (b > GATE_XMIN_02 && b < GATE_XMAX_02 && row < GATE_YMIN_02)
                	{
                		chargeSumZones[3]++;
                		chargeSumZones[1]--;
                	}
                	if (b > GATE_XMIN_02 && b < GATE_XMAX_02 && row > GATE_YMAX_02)
                	{
                		chargeSumZones[4]++;
                		chargeSumZones[2]--;
                	}
                	if (b > GATE_XMIN_03 && b < GATE_XMAX_03 && row < GATE_YMIN_03)
                	{
                		chargeSumZones[5]++;
                	}
                	if (b > GATE_XMIN_03 && b < GATE_XMAX_03 && row > GATE_YMAX_03)
                	{
                		chargeSumZones[6]++;
                	}
                	if (b > GATE_XMIN_03 && b < GATE_XMAX_03 && row >= GATE_YMIN_03 && row <= GATE_YMAX_03)
                	{
                		chargeSumZones[7]++;
                	}
                	if (b >= 10 && b <= GATE_XMIN_03)
                	{
                		chargeSumZones[8]++;
                	}
                	if (b >= GATE_XMAX_03 && b <  90)
                	{
                		chargeSumZones[9]++;
                	}
                	if (b >= 90)
                	{
                		chargeSumZones[10]++;
                	}
                }

                // Writing AtomElectron last makes it match the final list for the next paint's
                // drawing and forces.
                AtomElectron[chargePlacesNew[b2][0]] = chargePlacesNew[b2][1];
            }
        }

        // The one-pixel black border is drawn after the simulation step, then the buffer is copied
        // to the screen.
        bufferImageSurface.setColor(new Color(0, 0, 0));
        bufferImageSurface.drawRect(0, 0, sceneWidth - 1, sceneHeight - 1);
        screen.drawImage(bufferImage, 0,0, this);

        screen.setComposite(originalComposite);

        // The second save holds the full frame with stats and border, under the same number as the
        // nostat file.
        if (savePics == 1)
        {
        	picName = "picsequence/" + "drawing-" + (new DecimalFormat("000000")).format(picNumber) + ".png";
            try
            {
                ImageIO.write(bufferImage, "PNG", new File(picName));
            }
            catch (IOException ei)
            {
                ei.printStackTrace();
            }
        }

        // The zoom is marked current at the end of every paint, while the other Old fields are
        // updated only inside the rebuild block.
        crystalSizeOld = crystalSize;
    }
}
