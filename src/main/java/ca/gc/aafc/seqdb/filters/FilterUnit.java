package ca.gc.aafc.seqdb.filters;

/*
 * A filter on a query: a single row or a group of filters.
 *
 */

public abstract class FilterUnit {

  /**
   * @return a deep copy, which can be changed without changing this filter.
   */
  public abstract FilterUnit createCopy();
}
