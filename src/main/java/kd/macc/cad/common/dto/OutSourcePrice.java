package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;

/** One element price of an outsourcing price bill for a material; type 1 is the main, 2 an extra element. */
public record OutSourcePrice(Long material, int type, Long element, Long subElement, BigDecimal price,
                             Date effectDate, Date expDate, String keycol, Long keycolid) {
}
