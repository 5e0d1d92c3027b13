/*
 * Serves the scale's current reading over GET, converting the text from WeightScaleConnector.read
 * into a BigDecimal.
 */
package com.alrito.printingserver.conrtollers;

import com.alrito.common.utilities.NaMaLogger;
import com.alrito.printingserver.utils.WeightScaleConnector;

import java.math.BigDecimal;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WeightScaleController {

  @CrossOrigin
  @GetMapping(value = "/readScaleWeight")
  public BigDecimal readScaleWeight() {
    String weight = WeightScaleConnector.read();
    try {
      return new BigDecimal(weight);
    } catch (Exception e) {
      NaMaLogger.error(e);
      // An empty or non-numeric reading makes the BigDecimal constructor throw, so the response
      // body is null.
      return null;
    }
  }
}
