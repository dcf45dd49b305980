/*
 * Granularity choices for table suffixes, from month up to year.
 */
package tech.evronor.nif.apm.event.audit;

public enum Policy {
  MONTH, SEASON, YEAR, CUSTOMER;
}
