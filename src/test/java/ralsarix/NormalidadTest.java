/*
 * Checks the normality tab: one row per pasted column, with n, three approximate tests and their p
 * values, a decision and a suggestion, plus a summary note and a copy button. The table is found
 * by its "p JB" column header. Each test pastes its own data and presses "Evaluar normalidad".
 * Columns that cannot be tested get dashes, "No aplica" and a reason.
 */
package ralsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NormalidadTest {

    private MainFrame f;
    private Component tab;
    private JTable normalidad;

    @BeforeEach
    void abrir() {
        f = Gui.abrir();
        tab = Gui.pestana(f, "3. Normalidad");
        normalidad = Gui.tabla(tab, "p JB");
    }

    @AfterEach
    void cerrar() {
        Gui.cerrarTodo();
    }

    // J11: SW approx., K-S and Jarque-Bera with p, decision and suggestion; "No aplica" with reason; summary note; "Copiar tabla"
    @Test
    void evaluaLaNormalidad() throws Exception {
        Gui.pegar(f, Gui.DATOS);
        Gui.pulsar(tab, "Evaluar normalidad");
        // The sample data has five columns, so the table has five rows.
        assertEquals(5, normalidad.getRowCount());
        List<Object> edad = Gui.fila(normalidad, 0);
        assertEquals(List.of("Edad", 6), edad.subList(0, 2));
        // Indices 4 to 9 are the K-S statistic, p K-S, Jarque-Bera, p JB, the decision and the
        // suggestion, as in the copied header. Statistics print with a leading zero ("0.122"), and
        // p values print without one (".836").
        assertEquals(List.of("0.122", ".836", "0.808", ".668", "No se rechaza normalidad",
                "Puede usar Pearson si la relación es lineal"), edad.subList(4, 10));
        assertEquals(List.of("Ciudad", 6, "—", "—", "—", "—", "—", "—", "No aplica",
                "No se evalúa normalidad: variable nominal/categórica"), Gui.fila(normalidad, 3));
        assertEquals("No se evalúa normalidad: variable dicotómica; solo tiene dos categorías", normalidad.getValueAt(4, 9));

        Document nota = Gui.todos(tab, JEditorPane.class).get(0).getDocument();
        String texto = nota.getText(0, nota.getLength());
        // The three evaluated variables plus the two not evaluated account for all five rows.
        assertTrue(texto.contains("Variables evaluadas con prueba de normalidad: 3. Variables con normalidad no rechazada: 3. Variables no evaluadas: 2."));
        assertTrue(texto.contains("Ciudad (Nominal): No se evalúa normalidad"));

        Gui.pulsar(tab, "Copiar tabla");
        assertEquals("Tabla de normalidad copiada.", Gui.aceptar());
        String[] lineas = ((String) Gui.portapapeles(DataFlavor.stringFlavor)).split("\n");
        // One header line plus five data rows gives six lines.
        assertEquals(6, lineas.length);
        assertTrue(lineas[0].startsWith("Variable\tn\tShapiro-Wilk aprox.\tp SW\tK-S aprox.\tp K-S\tJarque-Bera\tp JB\t"));
    }

    // J11: a skewed variable is rejected; under 3 numeric values it is "No aplica"
    @Test
    void rechazaSesgadasYNoEvaluaConPocosDatos() {
        // "Sesgo" gets ten values, one of them 50. "Corto" gets 1, 2 and the text "x".
        Gui.pegar(f, "Sesgo\tCorto\n1\t1\n1\t2\n1\tx\n1\n1\n1\n1\n2\n3\n50\n");
        Gui.pulsar(tab, "Evaluar normalidad");
        assertEquals("Se rechaza normalidad", normalidad.getValueAt(0, 8));
        assertEquals("Preferir Spearman o Kendall", normalidad.getValueAt(0, 9));
        // n is 2 because the non-numeric "x" is not counted, and 2 is below the minimum of three
        // values.
        assertEquals(List.of("Corto", 2, "—"), Gui.fila(normalidad, 1).subList(0, 3));
        assertEquals("No aplica", normalidad.getValueAt(1, 8));
        assertEquals("No se evalúa: requiere al menos 3 datos numéricos válidos", normalidad.getValueAt(1, 9));
    }
}
