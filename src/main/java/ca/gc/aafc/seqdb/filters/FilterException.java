package ca.gc.aafc.seqdb.filters;

/*
 * Thrown when filters can not be applied to a query.
 *
 */

public class FilterException extends Exception {

  /**
   * Exception is Serializable, so a fixed version id is declared.
   */
  private static final long serialVersionUID = 1L;
}
