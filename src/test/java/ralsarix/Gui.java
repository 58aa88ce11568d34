package ralsarix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

/**
 * The only test helper: opens the program's window, finds its controls by their own texts, clicks
 * them on the event thread and answers the modal dialogs they open.
 */
final class Gui {

    /** Tab-separated input: a decimal comma, a blank line, a missing cell, a text column and a two-value column. */
    static final String DATOS = "Edad\tPeso\tDoble\tCiudad\tSexo\n"
            + "20\t60,5\t40\tLima\t1\n25\t62\t50\tCusco\t2\n\n30\t65\t60\tLima\t1\n"
            + "35\t\t70\tPuno\t2\n40\t71\t80\tCusco\t1\n45\t75\t90\tLima\t2\n";

    private Gui() {}

    static <T> T edt(Callable<T> c) {
        // The FutureTask brings the result or the exception back to the calling thread. This must
        // not be called from the event thread, since invokeAndWait refuses it there.
        FutureTask<T> t = new FutureTask<>(c);
        try {
            SwingUtilities.invokeAndWait(t);
            return t.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void edt(Runnable r) {
        edt(() -> { r.run(); return null; });
    }

    /** Polls on the event thread until the search finds something, for at most 10 s. */
    static <T> T esperar(Callable<T> buscar) {
        // 200 tries × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            T t = edt(buscar);
            if (t != null) return t;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        throw new AssertionError("No apareció a tiempo");
    }

    static MainFrame abrir() {
        return edt(() -> {
            MainFrame f = new MainFrame();
            f.setVisible(true);
            return f;
        });
    }

    static void cerrarTodo() {
        // Also disposes dialogs, popups and the splash.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    static <T> List<T> todos(Component raiz, Class<T> tipo) {
        List<T> lista = new ArrayList<>();
        // Depth-first with the root first, in component order. The position indexes in combo,
        // pestanas and the lists returned here rely on this order.
        if (tipo.isInstance(raiz)) lista.add(tipo.cast(raiz));
        if (raiz instanceof Container) {
            for (Component c : ((Container) raiz).getComponents()) lista.addAll(todos(c, tipo));
        }
        return lista;
    }

    static AbstractButton boton(Component raiz, String texto) {
        // The first button with exactly this text wins, in tree order.
        for (AbstractButton b : todos(raiz, AbstractButton.class)) if (texto.equals(b.getText())) return b;
        throw new AssertionError("Sin control: " + texto);
    }

    static JTabbedPane pestanas(MainFrame f) {
        return todos(f, JTabbedPane.class).get(0);
    }

    static Component pestana(MainFrame f, String titulo) {
        JTabbedPane t = pestanas(f);
        // A missing title gives index -1, and getComponentAt then throws.
        return t.getComponentAt(t.indexOfTab(titulo));
    }

    /** The table of the part whose columns include the given one. */
    static JTable tabla(Component raiz, String columna) {
        // Assumes each table's model is an AbstractTableModel. Columns are matched by name.
        for (JTable t : todos(raiz, JTable.class)) if (((javax.swing.table.AbstractTableModel) t.getModel()).findColumn(columna) >= 0) return t;
        throw new AssertionError("Sin tabla con " + columna);
    }

    @SuppressWarnings("unchecked")
    static JComboBox<String> combo(Component raiz, int posicion) {
        return todos(raiz, JComboBox.class).get(posicion);
    }

    static List<Object> fila(JTable t, int fila) {
        List<Object> valores = new ArrayList<>();
        for (int j = 0; j < t.getColumnCount(); j++) valores.add(t.getValueAt(fila, j));
        return valores;
    }

    /** Clicks later on the event thread and returns once the click is handled or has opened a modal dialog. */
    static void pulsar(AbstractButton b) {
        // invokeLater keeps a modal dialog opened by the click from blocking the test thread. The
        // empty task then returns once the click has run, or once the dialog's own loop pumps
        // events.
        SwingUtilities.invokeLater(b::doClick);
        edt(() -> { });
    }

    static void pulsar(Component raiz, String texto) {
        pulsar(boton(raiz, texto));
    }

    private static <T extends Component> T enDialogo(Class<T> tipo) {
        return esperar(() -> {
            for (Window w : Window.getWindows()) {
                // Returns the first showing dialog that holds the component.
                if (w instanceof JDialog && w.isShowing() && !todos(w, tipo).isEmpty()) return todos(w, tipo).get(0);
            }
            return null;
        });
    }

    /**
     * Waits for the shown message or question, runs the step on it, answers with the option and
     * returns its text once the click that opened it has gone on.
     */
    static String responder(int opcion, Consumer<JOptionPane> antes) {
        JOptionPane p = enDialogo(JOptionPane.class);
        // The message is read before answering, while the dialog is still open.
        String texto = String.valueOf(p.getMessage());
        antes.accept(p);
        // setValue closes the option pane's dialog. The empty task then waits for the code that
        // opened it to go on.
        edt(() -> p.setValue(opcion));
        edt(() -> { });
        return texto;
    }

    static String responder(int opcion) {
        return responder(opcion, p -> { });
    }

    static String aceptar() {
        return responder(JOptionPane.OK_OPTION);
    }

    /** Waits for the file chooser and approves the file; null cancels it. */
    static void guardarComo(File archivo) {
        JFileChooser ch = enDialogo(JFileChooser.class);
        edt(() -> {
            if (archivo == null) {
                ch.cancelSelection();
            } else {
                ch.setSelectedFile(archivo);
                ch.approveSelection();
            }
        });
        edt(() -> { });
    }

    static void portapapeles(Transferable t) {
        // No owner is notified when the contents change.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
    }

    static Object portapapeles(DataFlavor sabor) throws Exception {
        return Toolkit.getDefaultToolkit().getSystemClipboard().getData(sabor);
    }

    /** Puts the text on the clipboard, pastes it and returns the program's message. */
    static String pegar(MainFrame f, String datos) {
        portapapeles(new StringSelection(datos));
        pulsar(f, "Pegar desde Excel/Sheets");
        return aceptar();
    }

    /** The header text of a data column: its name and its type. */
    static String encabezado(MainFrame f, int col) {
        JTable t = todos(pestana(f, "1. Datos"), JTable.class).get(0);
        // Row -1 asks the header renderer for the header cell. Its label text carries the name and
        // the type.
        return edt(() -> ((JLabel) t.getTableHeader().getDefaultRenderer()
                .getTableCellRendererComponent(t, t.getColumnName(col), false, false, -1, col)).getText());
    }

    /** Sends a mouse event to the middle of a data column's header. */
    static void ratonEnEncabezado(MainFrame f, int col, int id, int boton, int clics) {
        JTableHeader h = todos(pestana(f, "1. Datos"), JTable.class).get(0).getTableHeader();
        Rectangle r = h.getHeaderRect(col);
        // The modifier mask matches the button, and only the right button marks the event as a
        // popup trigger.
        int mascara = boton == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        edt(() -> h.dispatchEvent(new MouseEvent(h, id, System.currentTimeMillis(), mascara,
                r.x + r.width / 2, r.y + r.height / 2, clics, boton == MouseEvent.BUTTON3, boton)));
    }

    /** Right-clicks a data column's header, picks the type in the menu and returns the program's message. */
    static String asignarTipo(MainFrame f, int col, String tipo) {
        ratonEnEncabezado(f, col, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1);
        JMenuItem item = esperar(() -> {
            for (Window w : Window.getWindows()) {
                // The popup may be in any window, so all windows are searched and only a shown
                // item counts.
                for (JMenuItem m : todos(w, JMenuItem.class)) if (m.isShowing() && tipo.equals(m.getText())) return m;
            }
            return null;
        });
        pulsar(item);
        return aceptar();
    }
}
