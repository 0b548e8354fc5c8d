/*
 * Holds a tree of filters whose leaves are FilterRow objects; SequenceDBManager turns each group
 * into a conjunction or disjunction of its members.
 */
package ca.gc.aafc.seqdb.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/*
 * Combines its filters with AND or OR.
 *
 */

public class FilterGroup extends FilterUnit {

  public enum FilterGroupOperator {
    AND, OR
  }

  private final FilterGroupOperator operator;

  private final List<FilterUnit> filters;

  public FilterGroup(FilterGroupOperator operator, List<FilterUnit> filters) {
    this.operator = operator;
    // The list is stored, not copied, so later changes to it by the caller change this group;
    // createCopy gives an independent tree.
    this.filters = filters;
  }

  public FilterGroupOperator getOperator() {
    return operator;
  }

  public List<FilterUnit> getFilters() {
    return filters;
  }

  /**
   * Passes every row of this group to the action, those of nested groups included.
   */
  public void iterateOverFilterRows(Consumer<FilterRow> action) {
    for (FilterUnit filter : filters) {
      // Any unit that is not a group is cast to FilterRow; nested groups are walked depth first,
      // in list order.
      if (filter instanceof FilterGroup) {
        ((FilterGroup)filter).iterateOverFilterRows(action);
      } else {
        action.accept((FilterRow)filter);
      }
    }
  }

  @Override
  public FilterUnit createCopy() {
    List<FilterUnit> copies = new ArrayList<FilterUnit>();
    for (FilterUnit filter : filters) {
      copies.add(filter.createCopy());
    }
    return new FilterGroup(operator, copies);
  }
}
