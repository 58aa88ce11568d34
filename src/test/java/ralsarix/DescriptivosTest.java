/*
 * Checks the descriptives tab after Gui.DATOS is pasted. Its two tables are found by a column
 * name: "Media" for the descriptives and "% válido" for the frequencies. Rows are read with
 * Gui.fila as lists of cell values. Statistics appear as text with three decimals, while counts
 * stay integers.
 */
package ralsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DescriptivosTest {

    private MainFrame f;
    private Component tab;
    private JTable descriptivos;
    private JTable frecuencias;

    @BeforeEach
    void abrir() {
        f = Gui.abrir();
        Gui.pegar(f, Gui.DATOS);
        tab = Gui.pestana(f, "2. Descriptivos");
        descriptivos = Gui.tabla(tab, "Media");
        frecuencias = Gui.tabla(tab, "% válido");
    }

    @AfterEach
    void cerrar() {
        Gui.cerrarTodo();
    }

    // J8: n, missing, mean, median, mode, min, max, range, variance, SD, skewness, kurtosis
    @Test
    void analizaUnaVariable() {
        Gui.pulsar(tab, "Analizar variable");
        assertEquals(1, descriptivos.getRowCount());
        List<Object> edad = Gui.fila(descriptivos, 0);
        // Edad is 20, 25, 30, 35, 40 and 45, so the mean and median are 32.5, the range is 25, and
        // the sample variance is 437.5/5 = 87.5 with an SD of 9.354. Every value occurs once, and
        // the mode shown is the smallest value, 20.
        assertEquals(List.of("Edad", "Numérico continuo", 6, 0, "32.500", "32.500", "20.000", "20.000", "45.000",
                "25.000", "87.500", "9.354"), edad.subList(0, 12));
        // The data are symmetric, so skewness is zero. It is compared as a number with a tolerance
        // because the formatted text could carry a sign.
        assertEquals(0, Double.parseDouble((String) edad.get(12)), 1e-9);
        // Matches Σ(x−mean)⁴/(n·s⁴) − 3 = 55234.375/(6·7656.25) − 3 ≈ −1.798, with s the sample
        // SD.
        assertEquals("-1.798", edad.get(13));
    }

    // J8: every variable; a decimal comma read as a point, missing cells counted, text-only row for nominal and dichotomous
    @Test
    void analizaTodasLasVariables() {
        Gui.pulsar(tab, "Analizar todas");
        assertEquals(5, descriptivos.getRowCount());
        List<Object> peso = Gui.fila(descriptivos, 1);
        // The pasted "60,5" counts as 60.5, so (60.5+62+65+71+75)/5 = 66.7; the empty cell makes n
        // 5 with 1 missing.
        assertEquals(List.of("Peso", "Numérico continuo", 5, 1, "66.700"), peso.subList(0, 5));
        // Index 7 is the minimum column.
        assertEquals("60.500", peso.get(7));
        assertEquals(List.of("Ciudad", "Nominal", 6, 0, "—", "—", "Lima", "—"), Gui.fila(descriptivos, 3).subList(0, 8));
        // Sexo has 1 and 2 three times each, and the mode shown is "1".
        assertEquals(List.of("Sexo", "Dicotómico", 6, 0, "—", "—", "1"), Gui.fila(descriptivos, 4).subList(0, 7));
    }

    // J9: f, %, % válido, % acumulado and Total, title naming the variable
    @Test
    void generaLaTablaDeFrecuencias() {
        // Index 3 in the variable combo is Ciudad.
        Gui.edt(() -> Gui.combo(tab, 0).setSelectedIndex(3));
        Gui.pulsar(tab, "Tabla de frecuencias");
        assertEquals(List.of("Ciudad", "Cusco", 2, "33.3%", "33.3%", "33.3%"), Gui.fila(frecuencias, 0));
        assertEquals(List.of("Ciudad", "Lima", 3, "50.0%", "50.0%", "83.3%"), Gui.fila(frecuencias, 1));
        // Categories are in alphabetical order. Percentages are 2/6 = 33.3%, 3/6 = 50.0% and 1/6 =
        // 16.7%, and they accumulate to 33.3%, 83.3% and 100.0%.
        assertEquals(List.of("Ciudad", "Puno", 1, "16.7%", "16.7%", "100.0%"), Gui.fila(frecuencias, 2));
        assertEquals(List.of("Ciudad", "Total", 6, "100.0%", "100.0%", "100.0%"), Gui.fila(frecuencias, 3));
        assertTrue(Gui.todos(tab, JLabel.class).stream()
                .anyMatch(l -> "Tabla de frecuencias de la variable \"Ciudad\"".equals(l.getText())));
    }

    // J9: numbers are ordered as numbers, not as text
    @Test
    void ordenaLosValoresNumericosComoNumeros() {
        // Sorted as text, these would read 10, 100, 9.
        Gui.pegar(f, "Puntos\n9\n10\n100\n9\n");
        Gui.pulsar(tab, "Tabla de frecuencias");
        assertEquals(List.of("9", "10", "100", "Total"),
                List.of(frecuencias.getValueAt(0, 1), frecuencias.getValueAt(1, 1), frecuencias.getValueAt(2, 1), frecuencias.getValueAt(3, 1)));
    }

    // J9 error path: no variable chosen
    @Test
    void frecuenciasSinVariableAvisa() {
        // Clearing empties the variable combo, so no variable is selected.
        Gui.pulsar(f, "Limpiar datos");
        Gui.pulsar(tab, "Tabla de frecuencias");
        assertEquals("Seleccione una variable para generar la tabla de frecuencias.", Gui.aceptar());
    }

    // J10: tab-separated text on the clipboard, frequencies under their title
    @Test
    void copiaDescriptivosYFrecuencias() throws Exception {
        Gui.pulsar(tab, "Analizar variable");
        Gui.pulsar(tab, "Copiar descriptivos");
        assertEquals("Descriptivos copiados.", Gui.aceptar());
        String[] lineas = ((String) Gui.portapapeles(DataFlavor.stringFlavor)).split("\n");
        assertEquals(2, lineas.length);
        assertTrue(lineas[0].startsWith("Variable\tTipo\tn\tPerdidos\tMedia\t"));
        assertTrue(lineas[1].startsWith("Edad\tNumérico continuo\t6\t0\t32.500\t"));

        Gui.pulsar(tab, "Tabla de frecuencias");
        Gui.pulsar(tab, "Copiar tabla de frecuencias");
        Gui.aceptar();
        // The frequency copy starts with a title line and a header line. Edad has six distinct
        // values plus a Total row, so Total lands at index 8.
        lineas = ((String) Gui.portapapeles(DataFlavor.stringFlavor)).split("\n");
        assertEquals("Tabla de frecuencias de la variable \"Edad\"", lineas[0]);
        assertEquals("Variable\tValor/Categoría\tf\t%\t% válido\t% acumulado", lineas[1]);
        assertEquals("Edad\t20\t1\t16.7%\t16.7%\t16.7%", lineas[2]);
        assertEquals("Edad\tTotal\t6\t100.0%\t100.0%\t100.0%", lineas[8]);
    }

    // J10 error path: nothing to copy
    @Test
    void copiarSinTablasAvisa() {
        Gui.pulsar(tab, "Copiar descriptivos");
        assertEquals("No hay datos para copiar.", Gui.aceptar());
        Gui.pulsar(tab, "Copiar tabla de frecuencias");
        assertEquals("No hay tabla de frecuencias para copiar. Primero pulse 'Tabla de frecuencias'.", Gui.aceptar());
    }
}
