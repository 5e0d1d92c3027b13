/*
 * End-to-end tests that drive the running Spring Boot app through MockMvc while its JavaFX window
 * is shown. A print is confirmed by counting files in the cups-pdf output directory, and print-log
 * rows and combo boxes are read on the FX thread through onFx. That directory keeps files between
 * tests, so each test takes a count first and waits for that count plus the prints it expects. The
 * shared screen is built once in showWindow, which also records the serial port state just after
 * startup for the last test.
 */
package com.alrito.printingserver;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alrito.printingcommon.utils.NamaPDFPrintUtil;
import com.alrito.printingserver.utils.SerialPortConfig;
import com.alrito.printingserver.utils.WeightScaleConnector;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import jssc.SerialPort;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs against the stand-ins that stubs/start.sh starts: the printers PDF (default) and Archive,
 * the ERP server on port 8090 and the scale at /dev/ttyUSB0, and the window on DISPLAY.
 */
@SpringBootTest
@AutoConfigureMockMvc
class PrinterServerTest {
  /**
   * The trailing slash matters because fetchReport resolves "printReport" against this url.
   */
  private static final String URL = "http://localhost:8090/erp/";
  /**
   * cups-pdf writes one file here for each job it prints.
   */
  private static final File PRINTED = new File("/var/spool/cups-pdf/out");
  private static HomeScreen screen;
  /** The port saved and the port open once the window is up, when the port saved before is gone. */
  private static String portSavedAtStart;
  private static String portOpenAtStart;

  @Autowired private MockMvc mockMvc;

  @BeforeAll
  static void showWindow() throws Exception {
    // Saved before the window is built, so startup finds a saved port that does not exist; the
    // last test checks what it was replaced with.
    SerialPortConfig.saveSelectedPort("/dev/ttyGone");
    // Starts the JavaFX toolkit, which onFx's runLater needs.
    Platform.startup(() -> {});
    screen = onFx(() -> {
      Stage stage = new Stage();
      // The root is cast back to HomeScreen below so the tests can look up its controls.
      stage.setScene(new Scene(HomeScreen.instance(null)));
      stage.show();
      return (HomeScreen) stage.getScene().getRoot();
    });
    portSavedAtStart = SerialPortConfig.loadSelectedPort();
    // serialPort is a private static field, read by reflection; a null or closed port is recorded
    // as null.
    Field field = WeightScaleConnector.class.getDeclaredField("serialPort");
    field.setAccessible(true);
    SerialPort port = (SerialPort) field.get(null);
    portOpenAtStart = port != null && port.isOpened() ? port.getPortName() : null;
  }

  @Test
  void printFetchesAndPrintsTheReport() throws Exception {
    int before = printedCount();
    mockMvc.perform(post("/print").contentType("application/json;charset=UTF-8")
            .content(json("{'tempPrintId': '11', 'fileName': 'Invoice', 'url': '" + URL + "'}")))
        .andExpect(content().string("done"));
    awaitPrinted(before + 1);
  }

  @Test
  void namaPrintPrintsEveryEntryAndLogsSuccess() throws Exception {
    int before = printedCount();
    // Rows added by this request are found by index from this size.
    int rows = onFx(() -> logList().getItems().size());
    // The first entry names printer PDF; the second names none, so findPrinter falls back to the
    // window's choice.
    namaPrint(URL, "done",
        "{'tempPrintId': '21', 'printerName': 'PDF', 'entityType': 'SalesInvoice',"
            + " 'entityCode': 'SI-1', 'entityId': '42'},"
            + " {'tempPrintId': '22', 'entityType': 'Receipt', 'entityCode': 'RC-1', 'entityId': '7'}");
    awaitPrinted(before + 2);
    List<PrintLogEntry> added =
        onFx(() -> List.copyOf(logList().getItems().subList(rows, rows + 2)));
    assertThat(added).extracting(PrintLogEntry::getEntityCode).containsExactly("SI-1", "RC-1");
    assertThat(added).allMatch(PrintLogEntry::isSuccess).allMatch(e -> e.getFromUrl().equals(URL));
    assertThat(onFx(() -> ((TextArea) screen.lookup(".text-area")).getText()))
        .startsWith("Successfully printed ");
  }

  @Test
  void aFailingEntryIsReportedAndLoggedWhileTheNextStillPrints() throws Exception {
    int before = printedCount();
    // The expected answer is the errors line built in printReports from findPrinter's message, and
    // entry 32 still prints, so only one more file appears.
    namaPrint(URL, "tempPrintId 31: unknown printer Nowhere",
        "{'tempPrintId': '31', 'printerName': 'Nowhere', 'entityType': 'SalesInvoice',"
            + " 'entityCode': 'SI-2', 'entityId': '43'}, {'tempPrintId': '32'}");
    awaitPrinted(before + 1);
    // The newest log row records a failure.
    assertThat(onFx(() -> logList().getItems().get(logList().getItems().size() - 1)))
        .matches(entry -> !entry.isSuccess());
    // An empty url makes fetchReport throw before any request is sent.
    namaPrint("", "tempPrintId 33: no url to fetch the report from", "{'tempPrintId': '33'}");
  }

  @Test
  void windowListsTheDefaultPrinterFirstAndPrintsOnTheChosenOne() throws Exception {
    ComboBox<String> printers = comboBox(0);
    String defaultPrinter = NamaPDFPrintUtil.instance().defaultPrinter().getName();
    // The default printer comes first, appears only once, and Archive is listed too.
    assertThat(onFx(printers::getItems))
        .startsWith(defaultPrinter).containsOnlyOnce(defaultPrinter).contains("Archive");
    assertThat(onFx(printers::getValue)).isEqualTo(defaultPrinter);
    int archived = archivedCount();
    int before = printedCount();
    // Controls are changed on the FX thread; the next print without a printerName should then go
    // to Archive.
    onFx(() -> { printers.setValue("Archive"); return null; });
    try {
      namaPrint(URL, "done", "{'tempPrintId': '41'}");
      // The Archive job count is checked straight after the request returns, without waiting.
      assertThat(archivedCount()).isEqualTo(archived + 1);
      awaitPrinted(before + 1);
    } finally {
      // Restored so later entries without a printerName print on the default printer again.
      onFx(() -> { printers.setValue(defaultPrinter); return null; });
    }
  }

  @Test
  void portChosenInTheWindowIsSavedAndReadsTheScale() throws Exception {
    // The second combo box holds serial ports; choosing one is expected to save it at once.
    onFx(() -> { comboBox(1).setValue("/dev/ttyUSB0"); return null; });
    assertThat(SerialPortConfig.loadSelectedPort()).isEqualTo("/dev/ttyUSB0");
    mockMvc.perform(get("/readScaleWeight")).andExpect(content().string("3766"));
  }

  @Test
  void aSavedPortThatIsGoneGivesWayToTheFirstPortWhichIsSavedAndOpened() {
    // Expects startup to replace the missing saved port with the first available one, and both to
    // save and open it.
    String first = WeightScaleConnector.getAvailablePorts()[0];
    assertThat(portSavedAtStart).isEqualTo(first);
    assertThat(portOpenAtStart).isEqualTo(first);
  }

  private void namaPrint(String url, String answer, String entries) throws Exception {
    mockMvc.perform(post("/namaPrint").contentType(MediaType.APPLICATION_JSON)
            .content(json("{'url': '" + url + "', 'printParams': [" + entries + "]}")))
        .andExpect(content().string(answer));
  }

  /** JSON written with single quotes, for reading. */
  private static String json(String singleQuoted) {
    // Values therefore cannot contain an apostrophe.
    return singleQuoted.replace('\'', '"');
  }

  @SuppressWarnings("unchecked")
  private static ListView<PrintLogEntry> logList() {
    return (ListView<PrintLogEntry>) screen.getBottom();
  }

  @SuppressWarnings("unchecked")
  private static ComboBox<String> comboBox(int index) {
    // Indexes into what lookupAll returns: 0 is the printer box and 1 the port box, as these tests
    // use them.
    return (ComboBox<String>) List.copyOf(screen.lookupAll(".combo-box")).get(index);
  }

  private static <T> T onFx(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    Platform.runLater(task);
    // Waits at most 10 seconds. An exception from call comes back wrapped in an
    // ExecutionException, and a timeout throws TimeoutException.
    return task.get(10, TimeUnit.SECONDS);
  }

  private static int printedCount() {
    String[] files = PRINTED.list();
    // list returns null when the directory does not exist, which counts as 0.
    return files == null ? 0 : files.length;
  }

  /** cups-pdf writes a job's file shortly after the print call returns. */
  private static void awaitPrinted(int count) throws InterruptedException {
    // Polls every 200 ms up to 100 times, about 20 seconds. The final check is exact, so an extra
    // file also fails.
    for (int i = 0; i < 100 && printedCount() < count; i++) Thread.sleep(200);
    assertThat(printedCount()).isEqualTo(count);
  }

  private static int archivedCount() throws Exception {
    // Lists Archive's jobs, finished or not, one per line, so the line count is the job count.
    Process lpstat = new ProcessBuilder("lpstat", "-W", "all", "-o", "Archive").start();
    return (int) new String(lpstat.getInputStream().readAllBytes()).lines().count();
  }
}
