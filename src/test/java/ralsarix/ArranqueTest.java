/*
 * Checks how the program starts. One test runs Main.main on its own thread and uses Gui.esperar to
 * poll the event thread, first for a showing JWindow and then for a showing MainFrame. It then
 * checks the splash size, that at least 2000 ms passed, and the seven tab titles in order. The
 * other test calls MainFrame.main directly and expects a frame with an icon and no splash.
 */
package ralsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArranqueTest {

    @AfterEach
    void cerrar() {
        // Every window is disposed because both finders scan all windows in the process, so a
        // frame left showing by an earlier test would be found first.
        Gui.cerrarTodo();
    }

    private static MainFrame ventanaMostrada() {
        // Returns null until a MainFrame is showing, which keeps Gui.esperar polling; isShowing
        // skips disposed frames that Frame.getFrames can still list.
        for (Frame f : Frame.getFrames()) if (f instanceof MainFrame && f.isShowing()) return (MainFrame) f;
        return null;
    }

    private static JWindow splashMostrado() {
        // Any showing JWindow is taken as the splash.
        for (Window w : Window.getWindows()) if (w instanceof JWindow && w.isShowing()) return (JWindow) w;
        return null;
    }

    // J0: splash with the icon for 2 s, then the main window with its icon and its 7 tabs
    @Test
    void mainMuestraSplashYLuegoLaVentana() throws Exception {
        long inicio = System.currentTimeMillis();
        // Start-up runs off the test thread so the test can poll while it proceeds; join at the
        // end waits for Main.main to return.
        Thread arranque = new Thread(() -> Main.main(new String[0]));
        arranque.start();

        JWindow splash = Gui.esperar(ArranqueTest::splashMostrado);
        assertEquals(400, splash.getWidth());
        assertEquals(400, splash.getHeight());
        // Assumes the splash's content pane is itself a JLabel holding an ImageIcon; any other
        // layout fails here with a ClassCastException.
        ImageIcon logo = (ImageIcon) ((JLabel) splash.getContentPane()).getIcon();
        assertEquals(400, logo.getIconWidth());
        assertEquals(400, logo.getIconHeight());

        MainFrame f = Gui.esperar(ArranqueTest::ventanaMostrada);
        // The clock started before the thread, so this bound holds only if the frame appeared no
        // sooner than 2 s after launch.
        assertTrue(System.currentTimeMillis() - inicio >= 2000);
        assertFalse(splash.isShowing());
        assertNotNull(f.getIconImage());
        JTabbedPane tabs = Gui.pestanas(f);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titulos.add(tabs.getTitleAt(i));
        assertEquals(List.of("1. Datos", "2. Descriptivos", "3. Normalidad", "4. Correlacional",
                "5. Resultados APA", "6. Gráficos", "7. Informe HTML"), titulos);
        arranque.join();
    }

    // J0: MainFrame.main opens the window alone, with no splash
    @Test
    void mainFrameAbreSoloLaVentana() {
        MainFrame.main(new String[0]);
        MainFrame f = Gui.esperar(ArranqueTest::ventanaMostrada);
        assertNotNull(f.getIconImage());
        // Checked once the frame is showing, so a splash opened and already closed would not be
        // seen.
        assertEquals(null, splashMostrado());
    }
}
