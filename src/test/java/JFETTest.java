/*
 * Tests drive the JFET window and its TransistorPainter directly, without the timer. `open` builds
 * the component as `main` would, `run` presses Start and then stops the Swing timer, and `step`
 * paints onto an off-screen image so that each paint advances the model exactly one step.
 * Assertions then read the painter's public arrays (carrier sites, zone tallies, injection slots)
 * after a known number of steps. `JFET.language` is static and shared by every test, so `open`
 * sets it before each construction, and `close` stops the timer and disposes the frame after each
 * test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each fixture is built the way JFET.main builds the window, and the model is advanced by
 * painting onto an image, one step per paint once Start has set isRunning.
 */
class JFETTest {
    /**
     * Set by `open`. They stay null in the tests that build JFET instances another way, which is
     * why `close` checks them.
     */
    private JFrame frame;
    private JFET jfet;
    private TransistorPainter painter;
    /**
     * Used only as a paint target for stepping the model; its pixels are never read.
     */
    private final BufferedImage canvas = new BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB);

    /**
     * The language must be set before `init`, because `init` keeps the current static value when
     * no applet parameter overrides it. `pack` lays out the component without showing the frame,
     * and the painter is read only after `init` and `start` have run.
     */
    private void open(String language) {
        JFET.language = language;
        jfet = new JFET();
        jfet.init();
        jfet.start();
        frame = new JFrame();
        frame.getContentPane().add("Center", jfet);
        frame.pack();
        painter = jfet.painter;
    }

    /** Presses Start, then leaves the stepping to the test instead of the timer. */
    private void run() {
        // A zero press time clicks the button with no visible delay.
        jfet.startButton.doClick(0);
        // `isRunning` stays set after the timer stops, so from here on only the explicit paints in
        // `step` advance the model.
        jfet.timer.stop();
    }

    /**
     * One paint is one model step, so `step(10)` moves the simulation exactly ten steps. The
     * graphics object is disposed after the loop.
     */
    private void step(int times) {
        Graphics surface = canvas.getGraphics();
        for (int i = 0; i < times; i++) {
            painter.paint(surface);
        }
        surface.dispose();
    }

    /**
     * Net charge of a zone: the impurity tally plus the carrier tally for that zone index.
     */
    private int q(int zone) {
        return painter.impuritySumZones[zone] + painter.chargeSumZones[zone];
    }

    private boolean sidesBalanced() {
        // Zones 0 and 8 on one side must equal zones 9 and 10 on the other. The charge-balance
        // test stops as soon as this holds.
        return q(0) + q(8) == q(9) + q(10);
    }

    @AfterEach
    void close() {
        if (jfet != null && jfet.timer != null) {
            jfet.timer.stop();
        }
        if (frame != null) {
            frame.dispose();
        }
    }

    /**
     * `main` shows a frame itself, so the frame is found by its visible title, disposed, and its
     * first content component is returned as the JFET. `fail` is generic, so it also serves as the
     * return value when no frame matches.
     */
    private static JFET openedByMain(String[] args, String title) {
        JFET.main(args);
        for (Frame shown : Frame.getFrames()) {
            if (shown.isVisible() && title.equals(shown.getTitle())) {
                shown.dispose();
                return (JFET) ((JFrame) shown).getContentPane().getComponent(0);
            }
        }
        return fail("no window titled " + title);
    }

    @Test
    void mainOpensTheWindowInTheLanguageOfItsFirstArgument() {
        // German gives the title "JFET Transistor", while an empty argument array gives the
        // English title.
        JFET german = openedByMain(new String[] {"German"}, "JFET Transistor");
        assertEquals("Neustart", german.restartButton.getText());
        assertEquals("Ladungsausgleich", german.chargeBalanceButton.getText());
        JFET english = openedByMain(new String[0], "Junction field effect transistor");
        assertEquals("Restart", english.restartButton.getText());
        assertEquals("Charge balance", english.chargeBalanceButton.getText());
    }

    /**
     * The proxy answers only `getParameter("LanguageSettings")`, and every other call returns
     * null. The method name is checked first, so calls without arguments never reach `args[0]`.
     */
    private static AppletStub stub(String languageSettings) {
        return (AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(), new Class<?>[] {AppletStub.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "LanguageSettings".equals(args[0]) ? languageSettings : null);
    }

    @Test
    void appletParameterChoosesTheLanguage() {
        // A recognised parameter sets the language, and an unrecognised one ("French") falls back
        // to English even though German was set just before. An instance with no stub leaves the
        // static value untouched.
        JFET.language = "English";
        JFET applet = new JFET();
        applet.setStub(stub("German"));
        applet.init();
        assertEquals("German", JFET.language);
        JFET other = new JFET();
        other.setStub(stub("French"));
        other.init();
        assertEquals("English", JFET.language);
        JFET.language = "German";
        new JFET().init();
        assertEquals("German", JFET.language);
    }

    @Test
    void startRunsAndTheNextTickAfterStopStopsTheTimer() throws Exception {
        open("English");
        jfet.startButton.doClick(0);
        assertTrue(painter.isRunning);
        assertTrue(jfet.timer.isRunning());
        assertEquals("Stop", jfet.startButton.getText());
        // The second click clears `isRunning` at once, but the timer stops only on its next tick.
        // The loop polls for up to 100 × 20 ms, and the empty `invokeAndWait` flushes pending EDT
        // events so the label reset has happened before it is checked.
        jfet.startButton.doClick(0);
        assertFalse(painter.isRunning);
        for (int wait = 0; wait < 100 && jfet.timer.isRunning(); wait++) {
            Thread.sleep(20);
        }
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(jfet.timer.isRunning());
        assertEquals("Start", jfet.startButton.getText());
    }

    @Test
    void runningMovesCarriersAndKeepsTheirSitesMarked() {
        open("English");
        run();
        step(10);
        assertEquals(painter.chargeNumber, painter.electronNumber + painter.holeNumber);
        boolean moved = false;
        for (int k = 0; k < painter.chargeNumber; k++) {
            // Every carrier's kind in `chargePlacesNew` must match the kind marked on its site in
            // `AtomElectron`, so the two stay in step as carriers move.
            assertEquals(painter.chargePlacesNew[k][1], painter.AtomElectron[painter.chargePlaces[k]]);
            // At least one carrier must stand on a site whose `AtomType` is 0, which means it has
            // left the typed sites.
            moved |= painter.AtomType[painter.chargePlaces[k]] == 0;
        }
        assertTrue(moved);
        // With both voltages at 0 no contact moves a carrier, so no arrow is shown.
        assertTrue(IntStream.of(painter.electronInjectTime).allMatch(time -> time == 0));
    }

    @Test
    void restartPutsOneCarrierBackOnEachImpurity() {
        open("English");
        int electrons = painter.electronNumber;
        int holes = painter.holeNumber;
        // A base voltage of 50 changes the electron count within ten steps, so the restart check
        // below starts from a changed state.
        jfet.baseVoltageSpinner.setValue(50);
        run();
        step(10);
        assertFalse(painter.electronNumber == electrons);
        jfet.restartButton.doClick(0);
        assertEquals(painter.impurityNumber, painter.chargeNumber);
        assertEquals(electrons, painter.electronNumber);
        assertEquals(holes, painter.holeNumber);
        for (int k = 0; k < painter.impurityNumber; k++) {
            // After a restart, carrier k sits on impurity k and the site's kind equals its
            // impurity type.
            assertEquals(painter.impurityPlaces[k], painter.chargePlaces[k]);
            assertEquals(painter.AtomType[painter.impurityPlaces[k]], painter.AtomElectron[painter.impurityPlaces[k]]);
        }
    }

    @Test
    void chargeBalanceMovesCarriersUntilBothSidesMatch() {
        open("English");
        // A collector voltage of 30 unbalances the sides. It is set back to 0 before balancing, so
        // the voltage does not keep pushing charge.
        jfet.collectorVoltageSpinner.setValue(30);
        run();
        step(10);
        assertFalse(sidesBalanced());
        jfet.collectorVoltageSpinner.setValue(0);
        jfet.chargeBalanceButton.doClick(0);
        assertEquals(1, painter.chargeBalance);
        for (int steps = 0; steps < 300; steps++) {
            // Balance is sampled before the step. On the step after a balanced state the flag must
            // drop to 0, and on every earlier step it must still be 1.
            boolean balanced = sidesBalanced();
            step(1);
            assertEquals(balanced ? 0 : 1, painter.chargeBalance);
            if (balanced) {
                return;
            }
        }
        fail("the sides never matched");
    }

    @Test
    void moveButtonsShiftTheViewBy25() {
        open("English");
        int x = painter.upperLeftCornerX;
        int y = painter.upperLeftCornerY;
        jfet.moveUpButton.doClick(0);
        assertEquals(y - 25, painter.upperLeftCornerY);
        // The first down press returns to y, and the second reaches y + 25.
        jfet.moveDownButton.doClick(0);
        jfet.moveDownButton.doClick(0);
        assertEquals(y + 25, painter.upperLeftCornerY);
        jfet.moveLeftButton.doClick(0);
        assertEquals(x - 25, painter.upperLeftCornerX);
        jfet.moveRightButton.doClick(0);
        jfet.moveRightButton.doClick(0);
        assertEquals(x + 25, painter.upperLeftCornerX);
    }

    /** Carrier kind on the impurities of the channel, left of the gate columns. */
    private int channelCarrier() {
        // Site indices are row × 100 + column, so `% 100` gives the column. Every impurity left of
        // `GATE_XMIN_01` must carry the same kind, and 0 is returned if there are none.
        int kind = 0;
        for (int k = 0; k < painter.impurityNumber; k++) {
            if (painter.impurityPlaces[k] % 100 < painter.GATE_XMIN_01) {
                assertTrue(kind == 0 || kind == painter.AtomElectron[painter.impurityPlaces[k]]);
                kind = painter.AtomElectron[painter.impurityPlaces[k]];
            }
        }
        return kind;
    }

    @Test
    void pnpAndNpnRebuildTheCrystal() {
        open("English");
        jfet.PNPButton.doClick(0);
        assertEquals("PNP", painter.transistorType);
        // PNP puts the gate rows at 38 through 96 with holes (kind 2) in the channel. NPN starts
        // the gate at row 40 with electrons (kind 1).
        assertEquals(38, painter.GATE_YMIN_01);
        assertEquals(96, painter.GATE_YMAX_02);
        assertEquals(2, channelCarrier());
        int[] layout = Arrays.copyOf(painter.impurityPlaces, painter.impurityNumber);
        jfet.NPNButton.doClick(0);
        assertEquals("NPN", painter.transistorType);
        assertEquals(40, painter.GATE_YMIN_01);
        assertEquals(1, channelCarrier());
        jfet.PNPButton.doClick(0);
        // Switching back to PNP must rebuild the same impurity layout, so the layout is determined
        // by the type alone.
        assertTrue(Arrays.equals(layout, Arrays.copyOf(painter.impurityPlaces, painter.impurityNumber)));
    }

    @Test
    void collectorVoltageCarriesElectronsToColumnZero() {
        open("English");
        jfet.collectorVoltageSpinner.setValue(37);
        // The value 37 is read back as 30, and the painter receives the same 30.
        assertEquals(30, jfet.collectorVoltageSpinner.getValue());
        assertEquals(30, painter.collectorVoltage);
        run();
        for (int steps = 0; steps < 20; steps++) {
            step(1);
            for (int slot = 0; slot < 100; slot++) {
                // The search looks for an active injection slot at the x coordinate of column 0,
                // which must point in direction 1.
                if (painter.electronInjectTime[slot] > 0 && painter.electronInjectX[slot] == painter.AtomCoords[0][0]) {
                    assertEquals(1, painter.electronInjectDirection[slot]);
                    int site = 0;
                    // Sites in one column are 100 apart, so stepping by 100 walks down column 0
                    // until the row's y matches the slot. For example, the y of row 3 stops at
                    // site 300, which must hold an electron.
                    while (painter.AtomCoords[site][1] != painter.electronInjectY[slot]) {
                        site += 100;
                    }
                    assertEquals(1, painter.AtomElectron[site]);
                    // A matching active slot must exist at the x coordinate of column 98, the
                    // other contact.
                    assertTrue(IntStream.range(0, 100).anyMatch(other -> painter.electronInjectTime[other] > 0
                            && painter.electronInjectX[other] == painter.AtomCoords[98][0]));
                    return;
                }
            }
        }
        fail("no electron was carried to column 0");
    }

    @Test
    void baseVoltageSteersTheBaseZoneToItsTarget() {
        open("English");
        // The value 57 reaches the painter as 50.
        jfet.baseVoltageSpinner.setValue(57);
        assertEquals(50, painter.baseVoltage);
        run();
        for (int steps = 0; steps < 300; steps++) {
            // The zone 3 and 4 charges are recorded before each step. When `equilibriumReached`
            // turns 1, one of them was -13 just before, and zone 3 is then below -8.
            int upper = q(3);
            int lower = q(4);
            step(1);
            if (painter.equilibriumReached == 1) {
                assertTrue(upper == -13 || lower == -13);
                assertTrue(q(3) < -8);
                return;
            }
        }
        fail("the base never reached its target");
    }

    @Test
    void spinnersReachThePainter() {
        open("English");
        jfet.electronMobilitySpinner.setValue(5);
        jfet.holeMobilitySpinner.setValue(20);
        jfet.crystalSizeSpinner.setValue(10);
        jfet.recombinationTimeSpinner.setValue(7);
        jfet.temperatureSpinner.setValue(30);
        // The values are not passed through unchanged: mobility 5 becomes 16 and 20 becomes 1.
        // Crystal size is scaled by `sceneWidth / 960 × 2.2`.
        assertEquals(16, painter.electronMobility);
        assertEquals(1, painter.holeMobility);
        assertEquals(10 * painter.sceneWidth / 960.0 * 2.2, painter.crystalSize);
        assertEquals(7, painter.recombinationTime);
        assertEquals(30, painter.crystalTemperature);
    }

    @Test
    void closeElectronAndHoleRecombine() {
        open("English");
        jfet.recombinationTimeSpinner.setValue(5);
        // All carriers and move counters are cleared. The state is then rebuilt by hand with the
        // counts, `chargePlaces`, `chargePlacesNew` and `AtomElectron` all agreeing.
        Arrays.fill(painter.AtomElectron, 0);
        Arrays.fill(painter.AtomMoveNow, 0);
        // Site 6050 is row 60, column 50, and the hole at 6150 is the same column one row lower.
        // The distance must be under 51.
        int electron = 6050;
        int hole = electron + 100;
        assertTrue(Math.hypot(painter.AtomCoords[hole][0] - painter.AtomCoords[electron][0],
                painter.AtomCoords[hole][1] - painter.AtomCoords[electron][1]) < 51);
        painter.chargeNumber = 2;
        painter.electronNumber = 1;
        painter.holeNumber = 1;
        painter.chargePlaces[0] = electron;
        painter.chargePlaces[1] = hole;
        painter.chargePlacesNew[0] = new int[] {electron, 1, 0};
        painter.chargePlacesNew[1] = new int[] {hole, 2, 0};
        painter.AtomElectron[electron] = 1;
        painter.AtomElectron[hole] = 2;
        run();
        step(1);
        // One step marks both carriers with the negated recombination time, -5.
        assertEquals(-5, painter.AtomMoveNow[electron]);
        assertEquals(-5, painter.AtomMoveNow[hole]);
        step(3);
        // Three more steps keep both carriers, and the fifth removes both.
        assertEquals(2, painter.chargeNumber);
        step(1);
        assertEquals(0, painter.chargeNumber);
        assertEquals(0, painter.electronNumber + painter.holeNumber);
    }

    @Test
    void untickingShowStatisticWhileStoppedHidesTheStatistic() {
        open("English");
        // `showStats` starts set, and one click while stopped clears it.
        jfet.showStatsCheckBox.doClick(0);
        assertFalse(painter.showStats);
    }

    @Test
    void everySpriteIsLoaded() {
        open("English");
        BufferedImage[] sprites = {painter.atomSilicon, painter.atomLightBlueUp, painter.atomLightBlueDown,
            painter.atomLightRedUp, painter.atomLightRedDown, painter.atomDarkBlueUp, painter.atomDarkBlueDown,
            painter.atomDarkRedUp, painter.atomDarkRedDown, painter.atomGreyUp, painter.atomGreyDown,
            painter.atomGoldUp, painter.atomGoldDown, painter.recombination};
        // Every sprite image must be non-null once the window is opened.
        for (BufferedImage sprite : sprites) {
            assertNotNull(sprite);
        }
    }

    @Test
    void eachStepKeepsOneCarrierPerSiteAndTalliesEachZone() {
        open("English");
        jfet.collectorVoltageSpinner.setValue(30);
        jfet.baseVoltageSpinner.setValue(50);
        run();
        for (int steps = 0; steps < 20; steps++) {
            step(1);
            Set<Integer> sites = new HashSet<>();
            int total = 0, zone0 = 0, zone3 = 0, zone7 = 0;
            for (int k = 0; k < painter.chargeNumber; k++) {
                // Holes count +1 and electrons -1. For example, site 1240 is row 12, column 40, so
                // it falls in zone 3.
                int site = painter.chargePlaces[k], column = site % 100, row = site / 100;
                int charge = painter.chargePlacesNew[k][1] == 2 ? 1 : -1;
                // No two carriers may share a site.
                assertTrue(sites.add(site), "two carriers on site " + site);
                total += charge;
                zone0 += column < 10 ? charge : 0;
                zone3 += column > 37 && column < 63 && row < 26 ? charge : 0;
                zone7 += column > 23 && column < 77 && row >= 52 && row <= 68 ? charge : 0;
            }
            // The zone tallies must add up to the net carrier charge. Zone 0 is columns 0–9, zone
            // 3 is columns 38–62 in rows 0–25, and zone 7 is columns 24–76 in rows 52–68.
            assertEquals(total, IntStream.of(painter.chargeSumZones).sum());
            assertEquals(zone0, painter.chargeSumZones[0]);
            assertEquals(zone3, painter.chargeSumZones[3]);
            assertEquals(zone7, painter.chargeSumZones[7]);
        }
    }
}
