/*
 * Helpers build groups, specimens and tags and print the tag tree. All but specimen go through
 * inTransaction; specimen uses the caller's session and so belongs inside one.
 */
package ca.gc.aafc.seqdb.service;

import ca.gc.aafc.seqdb.entities.Group;
import ca.gc.aafc.seqdb.entities.ProjectTag;
import ca.gc.aafc.seqdb.entities.Specimen;
import ca.gc.aafc.seqdb.interfaces.TagManagementI;
import ca.gc.aafc.seqdb.presentation.PGroup;
import ca.gc.aafc.seqdb.presentation.PProjectTag;

import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.Before;

/*
 * Empties the database before each test, and runs each call in its own transaction on the
 * thread's current session, as one request of the application would.
 *
 */

public abstract class DatabaseTestSupport {

  protected interface Work<T> {
    T run() throws Exception;
  }

  /**
   * Every test instance shares the one static factory, so all tests use the same database and
   * configuration.
   */
  protected final SessionFactory factory = SequenceDBManager.staticCreateOrGetTestSessionFactory();

  protected <T> T inTransaction(Work<T> work) throws Exception {
    Transaction transaction = factory.getCurrentSession().beginTransaction();
    try {
      T result = work.run();
      transaction.commit();
      return result;
    } catch (Exception e) {
      // Rolls back, then rethrows, so a failed step leaves nothing behind and still fails the
      // test.
      transaction.rollback();
      throw e;
    }
  }

  @Before
  public void emptyDatabase() throws Exception {
    inTransaction(() -> {
      Session session = factory.getCurrentSession();
      // These are MySQL statements: checks are turned off so tables that others reference can be
      // truncated in any order, and TRUNCATE also resets auto-increment counters.
      session.createNativeQuery("SET FOREIGN_KEY_CHECKS = 0").executeUpdate();
      for (Object table : session.createNativeQuery("SHOW TABLES").list()) {
        session.createNativeQuery("TRUNCATE TABLE " + table).executeUpdate();
      }
      // The result is returned only because Work must yield a value.
      return session.createNativeQuery("SET FOREIGN_KEY_CHECKS = 1").executeUpdate();
    });
  }

  protected <T> T save(T entity) throws Exception {
    return inTransaction(() -> {
      // Persisting inside the transaction lets the identity column assign the id, which the
      // returned entity then carries.
      factory.getCurrentSession().persist(entity);
      return entity;
    });
  }

  /**
   * Persists with the given session and opens no transaction, so call it inside inTransaction.
   */
  protected static Specimen specimen(Session session, String name, Group group) {
    Specimen specimen = new Specimen();
    specimen.setName(name);
    specimen.setGroup(group);
    session.persist(specimen);
    return specimen;
  }

  protected PGroup saveGroup(String name) throws Exception {
    Group group = new Group();
    group.setGroupName(name);
    return GroupManager.groupFactory(save(group));
  }

  protected PProjectTag addTag(TagManagementI tagManager, String name, PGroup group,
                               Integer parentId) throws Exception {
    return inTransaction(() -> tagManager.addTag(new PProjectTag(
        null, name, null, group, null, parentId, null, null, null, null, null, null)));
  }

  /**
   * @return every tag as name(lft,rgt), in lft order.
   */
  protected String tree() throws Exception {
    // A root holding one child prints as "A(1,4) B(2,3)".
    return inTransaction(() -> factory.getCurrentSession()
        .createQuery("from ProjectTag t order by t.lft", ProjectTag.class).list().stream()
        .map(t -> t.getName() + "(" + t.getLft() + "," + t.getRgt() + ")")
        .collect(Collectors.joining(" ")));
  }
}
