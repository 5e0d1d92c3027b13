// Stand-in for the ERP server's report endpoint, for trying and testing the print server on a
// machine without the ERP server; it is not part of the program. JDK only, run as
// `java stubs/ErpServer.java PORT`. A POST to .../printReport with form parameters answers a
// one-page PDF, written by hand, whose text shows the fileName and tempPrintId asked for; 400
// when tempPrintId is missing, 404 for any other path.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ErpServer {

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
        String[] keyValue = pair.split("=", 2);
        if (keyValue.length == 2) {
          form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
              URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
      }
      int status = 200;
      byte[] body;
      if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/printReport")) {
        status = 404;
        body = "not found".getBytes(StandardCharsets.UTF_8);
      } else if (!form.containsKey("tempPrintId")) {
        status = 400;
        body = "tempPrintId is missing".getBytes(StandardCharsets.UTF_8);
      } else {
        body = pdf("fileName: " + form.get("fileName") + "   tempPrintId: " + form.get("tempPrintId"));
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
      }
      System.out.println(exchange.getRequestURI() + " " + form + " -> " + status);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("ERP server stand-in on http://localhost:" + args[0] + "/erp/");
  }

  /** A one-page PDF, one line of Helvetica text. */
  static byte[] pdf(String text) {
    String content = "BT /F1 16 Tf 72 720 Td ("
        + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
    String[] objects = {
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]"
            + " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    int[] offsets = new int[objects.length];
    for (int i = 0; i < objects.length; i++) {
      offsets[i] = pdf.length();
      pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
    }
    int xref = pdf.length();
    pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
    for (int offset : offsets) {
      pdf.append(String.format("%010d 00000 n \n", offset));
    }
    pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
        .append(xref).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }
}
