package com.alrito.printingserver.utils;

import com.alrito.common.utilities.NaMaLogger;
import com.alrito.common.utilities.ObjectChecker;

import java.nio.charset.StandardCharsets;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 *
 * <p>
 *    This class manages a connection to a physical weight scale device.
 *    It handles opening/closing the serial port, configuring the port,
 *    requesting a weight reading, and parsing raw device output.
 * </p>
 *
 * <p>
 *    The parsing logic extracts a payload of the following form from the device
 *    response:
 * </p>
 *
 * <pre>
 *   {@code
 *   STX + [+|-] + digits + 2 trailing bytes + ETX
 *   0x02
 *   }
 * </pre>
 *
 * <p>
 *    The 2 bytes right before ETX are excluded. Digits are then
 *    formatted using the number of decimals configured by the user:
 * </p>
 *
 * <pre>
 *   1. read digit string from bytes between STX and ETX
 *   2. strip sign
 *   3. place decimal point (integer part = digits minus decimals)
 *      - decimals = 0          ->  "3766"
 *      - decimals = 2          ->  "37.66"
 *      - decimals not less than the digit count -> digits unchanged
 * </pre>
 */
public class WeightScaleConnector {

  private static SerialPort serialPort;
  private static final byte STX = 0x02;
  private static final byte ETX = 0x03;

  public static String[] getAvailablePorts() {
    return SerialPortList.getPortNames();
  }

  /**
   * An empty or null port name leaves any earlier port field unchanged and opens nothing.
   */
  public static void open(String portName) {

    if (ObjectChecker.isEmptyOrNull(portName)) return;

    int baudRate = SerialPortConfig.loadBaudRate();
    int dataBits = SerialPortConfig.loadDataBits();
    int stopBits = SerialPortConfig.loadStopBits();
    int parity = SerialPortConfig.loadParity();

    try {
      // A new port replaces the static field without closing any port opened before.
      serialPort = new SerialPort(portName);
      NaMaLogger.info(
          "Current Active COMM Port is {0} ({1} {2}{3}{4})",
          serialPort.getPortName(), baudRate, dataBits, parityLabel(parity), stopBits);
      serialPort.openPort();
      serialPort.setParams(baudRate, dataBits, stopBits, parity);
    } catch (SerialPortException e) {
      NaMaLogger.error(e);
      // Failures are rethrown unchecked so callers cannot go on with a port that is not
      // configured.
      throw new RuntimeException(e);
    }
  }

  private static String parityLabel(int parity) {
    switch (parity) {
      case SerialPort.PARITY_NONE:
        return "N";
      case SerialPort.PARITY_ODD:
        return "O";
      case SerialPort.PARITY_EVEN:
        return "E";
      case SerialPort.PARITY_MARK:
        return "M";
      case SerialPort.PARITY_SPACE:
        return "S";
      default:
        return "?";
    }
  }

  // One request at a time: concurrent reads would share the port and mix the replies.
  public static synchronized String read() {
    NaMaLogger.info("Read from {0}  ", serialPort.getPortName());
    try {

      // Sends the request command; the reply is expected within the sleep that follows.
      serialPort.writeString("P\r\n");
      Thread.sleep(300); // wait for scale to send everything back

      // Returns whatever arrived in the 300 ms; a reply that is slower or split across reads is
      // parsed from incomplete data.
      byte[] bytes = serialPort.readBytes();

      if (bytes != null && bytes.length > 0) {
        NaMaLogger.info(
            "Raw bytes (ascii): {0}",
            new String(bytes, StandardCharsets.US_ASCII).trim());
        return parseWeight(bytes);
      }
      return "";
    } catch (Exception e) {
      NaMaLogger.error(e);
      throw new RuntimeException(e);
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 3);
    for (byte b : bytes) sb.append(String.format("%02X ", b));
    return sb.toString().trim();
  }

  private static String parseWeight(byte[] bytes) {
    int etxIdx = -1;
    int stxIdx = -1;
    // Scans backwards so that the last complete STX-to-ETX frame in the buffer is used.
    for (int i = bytes.length - 1; i >= 0; i--) {
      if (etxIdx < 0 && bytes[i] == ETX) {
        etxIdx = i;
      } else if (etxIdx >= 0 && bytes[i] == STX) {
        stxIdx = i;
        break;
      }
    }
    // With STX at 0 and ETX at 4 there are 3 bytes between them; after the 2 bytes before ETX are
    // skipped, one digit remains.
    if (stxIdx < 0 || etxIdx - stxIdx < 4) {
      // Too short: at least one byte plus the 2 bytes skipped before ETX
      // must lie between STX and ETX
      return "";
    }
    char sign = (char) (bytes[stxIdx + 1] & 0xFF);
    // Without a leading sign, the first byte is treated as a digit.
    int digitsStart = (sign == '+' || sign == '-') ? (stxIdx + 2) : (stxIdx + 1);
    int digitsEnd = etxIdx - 2;
    StringBuilder digits = new StringBuilder(digitsEnd - digitsStart);
    for (int i = digitsStart; i < digitsEnd; i++) {
      char c = (char) (bytes[i] & 0xFF);
      // Any non-digit byte, including a space used as padding, rejects the whole reading.
      if (c < '0' || c > '9') return "";
      digits.append(c);
    }
    if (digits.length() == 0) return "";
    int decimals = SerialPortConfig.loadWeightDecimals();
    String formatted = formatWithDecimals(digits.toString(), decimals);
    return (sign == '-') ? "-" + formatted : formatted;
  }

  private static String formatWithDecimals(String digits, int decimals) {
    // Leading zeros are stripped but one zero is kept: "0037" gives "37" and "0000" gives "0".
    if (decimals <= 0) return digits.replaceFirst("^0+(?!$)", "");
    // With too few digits, for example "5" with 2 decimals, the digits come back with no point
    // added.
    if (decimals >= digits.length()) return digits;
    String intPart = digits.substring(0, digits.length() - decimals).replaceFirst("^0+(?!$)", "");
    String fracPart = digits.substring(digits.length() - decimals);
    // Makes sure the integer part is never empty, for example "00" before the fractional part
    // becomes "0".
    if (intPart.isEmpty()) intPart = "0";
    return intPart + "." + fracPart;
  }

  public static void close() {
    try {
      if (serialPort != null) serialPort.closePort();
    } catch (Exception e) {
      NaMaLogger.error(e);
    }
  }
}
