/*
 * Returns a table-name suffix built from the current time, at a granularity set by the Policy
 * fixed at construction; CUSTOMER has no case of its own and falls to the year-month default.
 */
package tech.evronor.nif.apm.event.audit;

import java.util.Calendar;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Times;

@RequiredArgsConstructor
public class DefaultTableSuffixProvider implements TableSuffixProvider {

  private final Policy policy;

  @Override
  public String tableSuffix() {
    switch (policy) {
      case YEAR:
        return Times.format("yyyy", Times.now());
      case SEASON:
        Calendar cal = Calendar.getInstance();
        // Calendar months count from zero, so August (7) gives 7 / 3 + 1 = 3, producing a suffix
        // such as yyyy_q3.
        int quarter = cal.get(Calendar.MONTH) / 3 + 1;
        return Times.format("yyyy", cal.getTime()) + "_q" + quarter;
      case MONTH:
        return Times.format("yyyy_MM", Times.now());
      default:
        return Times.format("yyyy_MM", Times.now());

    }
  }
}
