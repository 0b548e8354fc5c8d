package ca.gc.aafc.seqdb.service;

import ca.gc.aafc.seqdb.filters.FilterException;
import ca.gc.aafc.seqdb.filters.FilterGroup;
import ca.gc.aafc.seqdb.filters.FilterRow;
import ca.gc.aafc.seqdb.filters.FilterUnit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

/*
 * Base of the managers: the session factory they work through, and sorting and filtering of
 * criteria queries.
 *
 */

public abstract class SequenceDBManager {

  protected SessionFactory fact;

  /**
   * Built once per JVM from hibernate.cfg.xml; system properties override its settings.
   */
  private static SessionFactory testSessionFactory;

  public void setSessionFactory(SessionFactory sessionFactory) {
    fact = sessionFactory;
  }

  public SessionFactory createOrGetTestSessionFactory() {
    return staticCreateOrGetTestSessionFactory();
  }

  /**
   * synchronized so that threads racing on the first call build only one factory.
   */
  public static synchronized SessionFactory staticCreateOrGetTestSessionFactory() {
    if (testSessionFactory == null) {
      Configuration configuration = new Configuration().configure();
      // Added after configure() so that -D settings win over hibernate.cfg.xml.
      configuration.addProperties(System.getProperties());
      testSessionFactory = configuration.buildSessionFactory();
    }

    return testSessionFactory;
  }

  /**
   * Sorts by the column, descending for a negative sortOrder, unless the column is null, and ANDs
   * the filters onto the criteria. A path such as "a.b.c" is reached through left outer joins on
   * "a" and "a.b", so a filter on a missing association matches nothing rather than dropping rows
   * from an OR group.
   */
  public void addSortAndFilterCriteria(String sortColumn, int sortOrder, List<FilterUnit> filters,
                                       Criteria criteria) throws FilterException {
    // One alias set is shared by the sort and all filters, so each association is joined only
    // once. Creating the same alias twice on a Criteria fails.
    Set<String> aliases = new HashSet<String>();

    if (sortColumn != null) {
      String property = aliasProperty(sortColumn, aliases, criteria);
      // A sortOrder of 0 sorts ascending.
      criteria.addOrder(sortOrder < 0 ? Order.desc(property) : Order.asc(property));
    }

    // An empty filter list adds no restriction.
    for (FilterUnit filter : filters) {
      criteria.add(toCriterion(filter, aliases, criteria));
    }
  }

  private Criterion toCriterion(FilterUnit filter, Set<String> aliases, Criteria criteria) {
    if (filter instanceof FilterGroup) {
      FilterGroup filterGroup = (FilterGroup)filter;
      Junction junction = filterGroup.getOperator() == FilterGroup.FilterGroupOperator.AND
                              ? Restrictions.conjunction() : Restrictions.disjunction();
      for (FilterUnit member : filterGroup.getFilters()) {
        junction.add(toCriterion(member, aliases, criteria));
      }
      return junction;
    }

    FilterRow filterRow = (FilterRow)filter;
    return Restrictions.eq(aliasProperty(filterRow.getFilter(), aliases, criteria),
                           filterRow.getValue());
  }

  /**
   * Returns the path's last property qualified by the alias of the association that holds it,
   * joining that association first: "a.b.c" becomes "a_b.c".
   */
  private String aliasProperty(String path, Set<String> aliases, Criteria criteria) {
    int last = path.lastIndexOf('.');
    if (last < 0) {
      return path;
    }

    // For "a.b.c", joinAssociation("a.b") returns "a_b", and ".c" is appended to give "a_b.c".
    return joinAssociation(path.substring(0, last), aliases, criteria) + path.substring(last);
  }

  private String joinAssociation(String associationPath, Set<String> aliases, Criteria criteria) {
    int last = associationPath.lastIndexOf('.');
    if (last >= 0) {
      // Shorter prefixes are joined first, so "a" is joined before "a.b".
      joinAssociation(associationPath.substring(0, last), aliases, criteria);
    }

    String alias = associationPath.replace('.', '_');
    // add is false when the association was already joined by the sort or an earlier filter.
    if (aliases.add(alias)) {
      criteria.createAlias(associationPath, alias, JoinType.LEFT_OUTER_JOIN);
    }
    return alias;
  }

  protected abstract Class getBaseClass();
}
