package ralsarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CorrelacionalTest {

    private MainFrame f;
    private Component tab;
    private JTable simple;
    private JTable apa;

    @BeforeEach
    void abrir() {
        f = Gui.abrir();
        Gui.pegar(f, Gui.DATOS);
        tab = Gui.pestana(f, "4. Correlacional");
        simple = Gui.tabla(tab, "Coef.");
        apa = Gui.tabla(Gui.pestana(f, "5. Resultados APA"), "Coef.");
    }

    @AfterEach
    void cerrar() {
        Gui.cerrarTodo();
    }

    /** Chooses the pair by position in the combos and the method, and calculates. */
    private List<Object> calcular(int v1, int v2, String metodo) {
        // All three selections are made in one event-thread task, before the click is queued.
        Gui.edt(() -> {
            Gui.combo(tab, 0).setSelectedIndex(v1);
            Gui.combo(tab, 1).setSelectedIndex(v2);
            Gui.combo(tab, 2).setSelectedItem(metodo);
        });
        Gui.pulsar(tab, "Calcular correlación");
        return simple.getRowCount() == 1 ? Gui.fila(simple, 0) : null;
    }

    // J12: one-row table, row added to tab 5, interpretation text
    @Test
    void calculaLaCorrelacionElegida() {
        // Doble is always 2 × Edad (20→40 … 45→90), so r is exactly 1 over all 6 rows.
        List<Object> fila = List.of("Edad", "Doble", "Pearson", "1.000", 6, "< .001", "***", "positiva", "muy alta",
                "Existe relación significativa");
        assertEquals(fila, calcular(0, 2, "Pearson"));
        assertEquals(1, apa.getRowCount());
        assertEquals(fila, Gui.fila(apa, 0));
        String texto = Gui.todos(tab, JTextArea.class).get(0).getText();
        assertTrue(texto.contains("(Edad) y la Variable 2 (Doble) mediante el coeficiente de Pearson"));
        assertTrue(texto.contains("(r = 1.000, n = 6, p < .001)"));
        assertTrue(texto.contains("se rechaza la hipótesis nula"));
    }

    // J12: the automatic choice and each coefficient on values worked out by hand
    @Test
    void eligeYCalculaCadaCoeficiente() {
        assertEquals(List.of("Spearman", "1.000", 6), calcular(0, 2, "Automático").subList(2, 5));
        // Peso has one empty cell, so the Edad–Peso pair has n = 5.
        assertEquals(List.of("Kendall", "1.000", 5), calcular(0, 1, "Kendall").subList(2, 5));
        // Column 4 is Sexo, with values 1,2,1,2,1,2.
        assertEquals(List.of("Kendall", "0.258", 6), calcular(0, 4, "Kendall").subList(2, 5));
        List<Object> biserial = calcular(0, 4, "Automático");
        // Sexo has two values, so the automatic choice is point-biserial.
        assertEquals(List.of("Punto-biserial", "0.267", 6), biserial.subList(2, 5));
        assertEquals(List.of("ns", "positiva", "baja", "No existe relación significativa"), biserial.subList(6, 10));
        // A manual Nominal type on Sexo moves the automatic choice to Eta. Ordinal on Doble then
        // moves it to Kendall.
        Gui.asignarTipo(f, 4, "Nominal");
        assertEquals(List.of("Eta", "0.293"), calcular(0, 4, "Automático").subList(2, 4));
        Gui.asignarTipo(f, 2, "Ordinal");
        assertEquals("Kendall", calcular(0, 2, "Automático").get(2));
        // Every calculation that succeeds adds one row to tab 5. Six calls above give six rows.
        assertEquals(6, apa.getRowCount());
    }

    // J12: with 30 or more pairs, Pearson only when both variables pass Jarque-Bera
    @Test
    void automaticoEligePearsonConMuestraGrandeYNormal() {
        Gui.pulsar(f, "Cargar datos demo");
        // The demo's 80 rows pass the 30-pair threshold.
        assertEquals("Pearson", calcular(0, 2, "Automático").get(2));
    }

    // J12 error paths: the same variable twice; not enough data
    @Test
    void avisaSiLaCorrelacionNoSePuedeCalcular() {
        calcular(1, 1, "Pearson");
        assertEquals("Seleccione dos variables diferentes.", Gui.aceptar());
        // Column 3 is Ciudad, which is text, so Pearson finds no valid pairs.
        calcular(0, 3, "Pearson");
        assertEquals("No hay suficientes datos válidos para calcular el coeficiente seleccionado.", Gui.aceptar());
        // The two failed calculations add nothing to tab 5.
        assertEquals(0, apa.getRowCount());
    }

    // J12: a column dragged to another place in the data table keeps its name, type and values
    @Test
    void columnaArrastradaConservaSusDatos() {
        // moveColumn changes only the view order, so the combos still list Edad first.
        Gui.edt(() -> Gui.tabla(Gui.pestana(f, "1. Datos"), "Edad").moveColumn(0, 2));
        assertEquals(List.of("Edad", "Doble", "Pearson", "1.000", 6), calcular(0, 2, "Pearson").subList(0, 5));
    }

    // J12: two pairs always line up, so they are never read as significant
    @Test
    void dosParesNoSonSignificativos() {
        // Pasting replaces the earlier data. The empty B in the last row leaves n = 2, and two
        // points always give r = ±1, so p = 1.000 and ns.
        Gui.pegar(f, "A\tB\n1\t2\n2\t5\n3\t\n");
        assertEquals(List.of("Pearson", "1.000", 2, "1.000", "ns"), calcular(0, 1, "Pearson").subList(2, 7));
    }

    // J12: a text category counts the rows that point-biserial and eta read
    @Test
    void categoriaDeTextoCuentaSusFilas() {
        // Rows with both Turno and Nota: 5, since one row has no Turno and one has no Nota. Rows
        // with Grupo and Nota: 6.
        Gui.pegar(f, "Turno\tNota\tGrupo\nMañana\t2\tA\nTarde\t4\tA\nMañana\t4\tB\nTarde\t8\tB\n"
                + "\t6\tC\nTarde\t\tC\nMañana\t6\tC\n");
        assertEquals(List.of("Punto-biserial", "0.430", 5), calcular(0, 1, "Automático").subList(2, 5));
        assertEquals(List.of("Eta", "0.739", 6), calcular(2, 1, "Automático").subList(2, 5));
    }

    // J13: every pair into tab 5, which is shown
    @Test
    void calculaLaMatrizCompleta() {
        Gui.pulsar(tab, "Calcular matriz completa");
        // Index 4 is "5. Resultados APA".
        assertEquals(4, Gui.pestanas(f).getSelectedIndex());
        // Pairs run in column order: Edad with each later variable. Edad–Peso keeps n = 5 from
        // Peso's empty cell.
        assertEquals(List.of("Edad", "Peso", "Spearman", "1.000", 5), Gui.fila(apa, 0).subList(0, 5));
        assertEquals(List.of("Edad", "Doble", "Spearman", "1.000", 6), Gui.fila(apa, 1).subList(0, 5));
        assertEquals(List.of("Edad", "Ciudad", "Eta", "0.138", 6), Gui.fila(apa, 2).subList(0, 5));
        assertEquals(List.of("Edad", "Sexo", "Punto-biserial", "0.267", 6), Gui.fila(apa, 3).subList(0, 5));
        assertTrue(Gui.todos(tab, JTextArea.class).get(0).getText().startsWith("Matriz correlacional generada."));
    }

    // J13: the demo's text column Sexo is paired with every other variable
    @Test
    void matrizDelDemoIncluyeSexo() {
        Gui.pulsar(f, "Cargar datos demo");
        Gui.pulsar(tab, "Calcular matriz completa");
        // 5 variables give 5·4/2 = 10 pairs.
        assertEquals(10, apa.getRowCount());
        assertEquals(List.of("Satisfacción académica", "Sexo", "Punto-biserial"), Gui.fila(apa, 2).subList(0, 3));
        // Sexo holds text in the demo, yet all 80 rows are counted.
        assertEquals(80, Gui.fila(apa, 2).get(4));
    }

    // J13 error path: under two variables
    @Test
    void matrizConUnaVariableAvisa() {
        Gui.pegar(f, "Solo\n1\n2\n3\n");
        Gui.pulsar(tab, "Calcular matriz completa");
        assertEquals("Se necesitan al menos dos variables con datos.", Gui.aceptar());
    }

    // J14: "Evaluar normalidad primero" runs the normality tests and shows tab 3; the one-row table copied for Excel
    @Test
    void evaluaNormalidadPrimeroYCopiaLaTabla() throws Exception {
        Gui.pulsar(tab, "Evaluar normalidad primero");
        assertEquals(2, Gui.pestanas(f).getSelectedIndex());
        // One row per variable: 5.
        assertEquals(5, Gui.tabla(Gui.pestana(f, "3. Normalidad"), "p JB").getRowCount());

        calcular(0, 2, "Pearson");
        Gui.pulsar(tab, "Copiar a Excel tabla de correlación");
        assertEquals("Tabla de correlación copiada. Puede pegarla en Excel o Word.", Gui.aceptar());
        // A header line and one data line, both tab-separated and ending in "\n".
        assertEquals("Variable 1\tVariable 2\tMétodo\tCoef.\tn\tp\tSig.\tDirección\tMagnitud\tDecisión\n"
                + "Edad\tDoble\tPearson\t1.000\t6\t< .001\t***\tpositiva\tmuy alta\tExiste relación significativa\n",
                Gui.portapapeles(DataFlavor.stringFlavor));
    }

    // J15: "Copiar tabla para Excel/Word" and "Limpiar resultados"; nothing to copy afterwards
    @Test
    void copiaYLimpiaLosResultadosAPA() throws Exception {
        Gui.pulsar(tab, "Calcular matriz completa");
        Component resultados = Gui.pestana(f, "5. Resultados APA");
        Gui.pulsar(resultados, "Copiar tabla para Excel/Word");
        assertEquals("Tabla de resultados copiada. Puede pegarla en Excel o Word.", Gui.aceptar());
        String[] lineas = ((String) Gui.portapapeles(DataFlavor.stringFlavor)).split("\n");
        assertEquals(apa.getRowCount() + 1, lineas.length);
        assertTrue(lineas[2].startsWith("Edad\tDoble\tSpearman\t1.000\t6\t"));

        Gui.pulsar(resultados, "Limpiar resultados");
        assertEquals(0, apa.getRowCount());
        Gui.pulsar(resultados, "Copiar tabla para Excel/Word");
        assertEquals("No hay datos para copiar.", Gui.aceptar());
    }
}
