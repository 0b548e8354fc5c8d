package ca.gc.aafc.seqdb.filters;

/*
 * Requires the property at the filter path to equal the value.
 *
 */

public class FilterRow extends FilterUnit {

  private String filter;

  private Object value;

  public FilterRow(String filter, Object value) {
    this.filter = filter;
    this.value = value;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public FilterUnit createCopy() {
    // The value object is shared with the copy; only the filter path, which setFilter changes, is
    // independent.
    return new FilterRow(filter, value);
  }
}
