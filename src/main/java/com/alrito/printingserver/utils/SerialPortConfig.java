/*
 * Reads and writes serial port settings kept in a properties file. The fallbacks describe a
 * 2400-baud, 7-data-bit, 1-stop-bit, even-parity link with zero weight decimals. Every load method
 * re-reads the file on each call, so the next open or parse picks up a changed file without a
 * restart. A missing file, blank values and non-integers all resolve to the defaults rather than
 * failing.
 */
package com.alrito.printingserver.utils;

import com.alrito.common.utilities.NaMaLogger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import jssc.SerialPort;

public class SerialPortConfig {
  /**
   * This is a relative name, resolved against the process's working directory.
   */
  private static final String CONFIG_FILE = "serial-port-config.properties";
  private static final String PORT_NAME_KEY = "selected.port";
  private static final String BAUD_RATE_KEY = "baud.rate";
  private static final String DATA_BITS_KEY = "data.bits";
  private static final String STOP_BITS_KEY = "stop.bits";
  private static final String PARITY_KEY = "parity";
  private static final String WEIGHT_DECIMALS_KEY = "weight.decimals";
  private static final String DEFAULT_PORT = "";

  public static final int DEFAULT_BAUD_RATE = SerialPort.BAUDRATE_2400;
  public static final int DEFAULT_DATA_BITS = SerialPort.DATABITS_7;
  public static final int DEFAULT_STOP_BITS = SerialPort.STOPBITS_1;
  public static final int DEFAULT_PARITY = SerialPort.PARITY_EVEN;
  public static final int DEFAULT_WEIGHT_DECIMALS = 0;

  private static Properties loadProperties() {
    Properties props = new Properties();
    Path configPath = Paths.get(CONFIG_FILE);
    // With no file, callers get an empty set and therefore every default.
    if (!Files.exists(configPath)) {
      return props;
    }
    try (InputStream input = new FileInputStream(CONFIG_FILE)) {
      props.load(input);
    } catch (IOException e) {
      // A read failure is only logged; the method still returns the props object, and callers fall
      // back to defaults for any key it lacks.
      NaMaLogger.error("Error loading serial port configuration: {0}", e.getMessage());
    }
    return props;
  }

  private static int readInt(Properties props, String key, int defaultValue) {
    String raw = props.getProperty(key);
    if (raw == null || raw.trim().isEmpty()) {
      return defaultValue;
    }
    try {
      // Surrounding spaces are trimmed, so " 9600 " yields 9600, while "96x0" is logged and the
      // default is returned.
      return Integer.parseInt(raw.trim());
    } catch (NumberFormatException e) {
      NaMaLogger.error(
          "Invalid integer for {0}: {1} - falling back to {2}", key, raw, defaultValue);
      return defaultValue;
    }
  }

  public static String loadSelectedPort() {
    Properties props = loadProperties();
    String port = props.getProperty(PORT_NAME_KEY, DEFAULT_PORT);
    NaMaLogger.info("Loaded serial port configuration: {0}", port);
    return port;
  }

  public static int loadBaudRate() {
    return readInt(loadProperties(), BAUD_RATE_KEY, DEFAULT_BAUD_RATE);
  }

  public static int loadDataBits() {
    return readInt(loadProperties(), DATA_BITS_KEY, DEFAULT_DATA_BITS);
  }

  public static int loadStopBits() {
    return readInt(loadProperties(), STOP_BITS_KEY, DEFAULT_STOP_BITS);
  }

  public static int loadParity() {
    return readInt(loadProperties(), PARITY_KEY, DEFAULT_PARITY);
  }

  public static int loadWeightDecimals() {
    return readInt(loadProperties(), WEIGHT_DECIMALS_KEY, DEFAULT_WEIGHT_DECIMALS);
  }

  public static void saveSelectedPort(String portName) {
    // Existing settings are loaded first so that rewriting the file keeps the baud, bits, parity
    // and decimal keys alongside the new port.
    Properties props = loadProperties();
    props.setProperty(PORT_NAME_KEY, portName);
    try (OutputStream output = new FileOutputStream(CONFIG_FILE)) {
      props.store(output, "Serial Port Configuration");
      NaMaLogger.info("Saved serial port configuration: {0}", portName);
    } catch (IOException e) {
      NaMaLogger.error("Error saving serial port configuration: {0}", e.getMessage());
    }
  }
}
