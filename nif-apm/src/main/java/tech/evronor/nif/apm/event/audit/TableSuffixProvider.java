/*
 * Supplies a table-name suffix; the default implementation recomputes it on every call.
 */
package tech.evronor.nif.apm.event.audit;

public interface TableSuffixProvider {
  String tableSuffix();
}
