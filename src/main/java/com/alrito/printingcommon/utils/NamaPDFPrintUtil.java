/*
 * Prints report PDFs through one shared instance. printReports works through the pairs in order:
 * it picks a printer with findPrinter, fetches the PDF with fetchReport, prints it with PDFBox,
 * then bumps a running total and tells printProgressListener. A failing entry adds one line to the
 * caller's errors list and does not stop the loop. The printer chosen in the window is stored
 * through updateSelectedPrinter and read at print time. logPrintOperation only logs and notifies
 * printLogListener; nothing else here calls it. Both listeners are public static fields and may be
 * null, so each use checks them first.
 */
package com.alrito.printingcommon.utils;

import com.alrito.common.Pair;
import com.alrito.common.utilities.NaMaLogger;
import com.alrito.common.utilities.ObjectChecker;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Fetches report PDFs from the ERP server and prints them.
 */
public class NamaPDFPrintUtil {
  /**
   * Created eagerly when the class loads; instance() always returns this object.
   */
  private static final NamaPDFPrintUtil INSTANCE = new NamaPDFPrintUtil();

  /** Told the running total of printed copies after each copy. */
  public static IntConsumer printProgressListener;
  /** Told the request of each logged print operation and whether it succeeded. */
  public static BiConsumer<Map<String, Object>, Boolean> printLogListener;

  /**
   * One client is reused for every report fetch.
   */
  private final HttpClient httpClient = HttpClient.newHttpClient();
  /**
   * Counts copies printed by every call since start and is never reset, so the progress listener
   * receives a lifetime total rather than a per-request one.
   */
  private final AtomicInteger totalPrintedCount = new AtomicInteger();
  /**
   * Written by updateSelectedPrinter and read by findPrinter, possibly on different threads, so
   * volatile makes the latest choice visible.
   */
  private volatile String selectedPrinterName;

  public static NamaPDFPrintUtil instance() {
    return INSTANCE;
  }

  public PrintService defaultPrinter() {
    return PrintServiceLookup.lookupDefaultPrintService();
  }

  public List<PrintService> availablePrinters() {
    // Passing null for both the flavor and the attributes returns every installed print service.
    return Arrays.asList(PrintServiceLookup.lookupPrintServices(null, null));
  }

  public void updateSelectedPrinter(String printerName) {
    selectedPrinterName = printerName;
  }

  /**
   * Prints each tempPrintId's report on its printer, in order. A failing entry adds one line to
   * errors and the next entry still prints.
   */
  public void printReports(
      Map<String, Object> request,
      Map<String, String> parameters,
      List<Pair<String, String>> tempPrintIdsWithPrinterName,
      List<String> errors) {
    for (Pair<String, String> entry : tempPrintIdsWithPrinterName) {
      try {
        // The printer is resolved before the fetch, so an unknown printer fails without contacting
        // the ERP server.
        PrintService printer = findPrinter(entry.getSecond());
        print(fetchReport(request, parameters, entry.getFirst()), printer, entry.getFirst());
        // Counted only after job.print returns without throwing.
        int total = totalPrintedCount.incrementAndGet();
        if (printProgressListener != null) printProgressListener.accept(total);
      } catch (Exception e) {
        NaMaLogger.error(e);
        // Example: an unknown printer gives "tempPrintId 31: unknown printer Nowhere". When the
        // message is null, the exception's toString is used instead.
        errors.add(
            "tempPrintId " + entry.getFirst() + ": " + Objects.toString(e.getMessage(), e.toString()));
      }
    }
  }

  public void logPrintOperation(Map<String, Object> request, boolean success) {
    NaMaLogger.info(
        "Print of {0} {1}", request.get("printParams"), success ? "succeeded" : "failed");
    if (printLogListener != null) printLogListener.accept(request, success);
  }

  /** The printer named, else the one chosen in the window, else the default printer. */
  private PrintService findPrinter(String printerName) throws PrintException {
    // A null or empty printer name falls back to the window's choice, and if that is also empty,
    // to the system default.
    String name = ObjectChecker.isEmptyOrNull(printerName) ? selectedPrinterName : printerName;
    if (ObjectChecker.isEmptyOrNull(name)) {
      PrintService printer = defaultPrinter();
      if (printer == null) throw new PrintException("no printer is installed");
      return printer;
    }
    // The name must match exactly, case included; the first match wins.
    return availablePrinters().stream()
        .filter(printer -> printer.getName().equals(name))
        .findFirst()
        .orElseThrow(() -> new PrintException("unknown printer " + name));
  }

  /** Posts the parameters, form-encoded, to the request's url resolved against printReport. */
  private byte[] fetchReport(
      Map<String, Object> request, Map<String, String> parameters, String tempPrintId)
      throws IOException, InterruptedException {
    String url = ObjectChecker.toStringOrEmpty(request.get("url"));
    if (url.isEmpty()) throw new IOException("no url to fetch the report from");
    // The parameters are copied so the caller's map is untouched, and the tempPrintId put here
    // replaces any tempPrintId in parameters.
    Map<String, String> form = new HashMap<>(parameters);
    form.put("tempPrintId", tempPrintId);
    // Example: {fileName=Invoice, tempPrintId=11} becomes "fileName=Invoice&tempPrintId=11", with
    // pairs in HashMap order.
    String body =
        form.entrySet().stream()
            .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
            .collect(Collectors.joining("&"));
    HttpRequest httpRequest =
        HttpRequest.newBuilder(URI.create(url).resolve("printReport"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();
    HttpResponse<byte[]> response =
        httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
    // Only 200 is accepted; any other status, including other 2xx codes, becomes an IOException.
    if (response.statusCode() != 200) {
      throw new IOException("the ERP server answered " + response.statusCode());
    }
    return response.body();
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private void print(byte[] pdf, PrintService printer, String jobName)
      throws IOException, PrinterException {
    // The document stays open while job.print reads its pages, and try-with-resources closes it
    // afterwards.
    try (PDDocument document = Loader.loadPDF(pdf)) {
      PrinterJob job = PrinterJob.getPrinterJob();
      // The job is named after the tempPrintId.
      job.setJobName(jobName);
      job.setPrintService(printer);
      job.setPageable(new PDFPageable(document));
      job.print();
    }
  }
}
