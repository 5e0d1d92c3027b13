/*
 * Two POST endpoints turn a JSON print request into a call to NamaPDFPrintUtil.printReports and
 * reply with "done" or the collected error messages joined by newlines. Each endpoint builds a
 * list of (tempPrintId, printerName) pairs and a string map of request values. It passes both,
 * along with the raw body and an errors list that the utility fills. /print takes a single
 * tempPrintId and forwards only four known keys. /namaPrint reads ids from a printParams list,
 * forwards every non-empty value and logs the outcome.
 */
package com.alrito.printingserver.conrtollers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrito.common.Pair;
import com.alrito.common.utilities.ObjectChecker;
import com.alrito.printingcommon.utils.NamaPDFPrintUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrintController {

  @CrossOrigin
  @PostMapping(value = "/print", consumes = "application/json;charset=UTF-8")
  public String print(@RequestBody Map<String, Object> requestBody) throws Exception {
    Map<String, String> parameters = new HashMap<>();
    // Only these keys reach the parameter map, but any other body field is still visible to
    // printReports through requestBody itself.
    List<String> serverParameters =
        Arrays.asList("tempPrintId", "fileName", "user", "pass");
    List<Pair<String, String>> tempPrintIdsWithPrinterName = new ArrayList<>();
    handleQueueAppRequest(tempPrintIdsWithPrinterName, requestBody);

    for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
      // Keys outside the list are left out of the map, and so are values that ObjectChecker treats
      // as empty or null.
      if (!serverParameters.contains(entry.getKey())
          || ObjectChecker.isEmptyOrNull(entry.getValue())) {
        continue;
      }
      parameters.put(entry.getKey(), ObjectChecker.toStringOrEmpty(entry.getValue()));
    }

    List<String> errors = new ArrayList<>();
    NamaPDFPrintUtil.instance()
        .printReports(requestBody, parameters, tempPrintIdsWithPrinterName, errors);
    // With no errors the reply is "done"; two messages "a" and "b" come back as "a\nb".
    return errors.isEmpty() ? "done" : String.join("\n", errors);
  }

  @CrossOrigin
  @PostMapping(value = "/namaPrint")
  public String namaPrint(@RequestBody String body) throws Exception {

    Map<String, String> parameters = new HashMap<>();
    // This runs outside the try, so malformed JSON throws from the endpoint without any
    // logPrintOperation call.
    Map<String, Object> requestBody = new ObjectMapper().readValue(body, Map.class);

    List<String> errors = new ArrayList<>();
    boolean success = false;
    try {
      List<Pair<String, String>> tempPrintIdsWithPrinterName = new ArrayList<>();
      handleNamaRequest(tempPrintIdsWithPrinterName, requestBody);

      for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
        if (ObjectChecker.isEmptyOrNull(entry.getValue())) {
          continue;
        }
        parameters.put(entry.getKey(), ObjectChecker.toStringOrEmpty(entry.getValue()));
      }
      NamaPDFPrintUtil.instance()
          .printReports(requestBody, parameters, tempPrintIdsWithPrinterName, errors);
      success = errors.isEmpty();
      NamaPDFPrintUtil.instance().logPrintOperation(requestBody, success);
    } catch (Exception e) {
      // If printReports throws before recording an error, success stays false and the reply is the
      // empty join of an empty list.
      NamaPDFPrintUtil.instance().logPrintOperation(requestBody, false);
    }
    return success ? "done" : String.join("\n", errors);
  }

  private void handleNamaRequest(
      List<Pair<String, String>> tempPrintIdsWithPrinterName, Map<String, Object> requestBody) {
    Object object = requestBody.get("printParams");
    if (!(object instanceof List)) {
      return;
    }
    List<Map<String, String>> printParams = (List<Map<String, String>>) object;
    for (Map<String, String> printParam : printParams) {
      if (ObjectChecker.isEmptyOrNull(printParam.get("tempPrintId"))) {
        // This stops at the first entry that lacks a tempPrintId; pairs already added stay in the
        // list and later entries are ignored.
        return;
      }
      tempPrintIdsWithPrinterName.add(
          new Pair<>(printParam.get("tempPrintId"), printParam.get("printerName")));
    }
  }

  private void handleQueueAppRequest(
      List<Pair<String, String>> tempPrintIdsWithPrinterName, Map<String, Object> requestBody) {
    Object object = requestBody.get("tempPrintId");
    if (ObjectChecker.isEmptyOrNull(object)) {
      return;
    }
    // The queue-app form carries no printer name, so the pair's second value is null.
    tempPrintIdsWithPrinterName.add(new Pair<>(ObjectChecker.toStringOrEmpty(object), null));
  }
}
