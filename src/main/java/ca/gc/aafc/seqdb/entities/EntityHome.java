package ca.gc.aafc.seqdb.entities;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/*
 * Data access for one entity class, through the current session of the session factory.
 *
 */

public class EntityHome<T> {

  private final Class<T> entityClass;

  private SessionFactory sessionFactory;

  /**
   * @param instance an instance of the entity class this home serves.
   */
  @SuppressWarnings("unchecked")
  public EntityHome(T instance) {
    // The home serves the runtime class of the instance, so a subclass instance makes it load and
    // query that subclass.
    entityClass = (Class<T>)instance.getClass();
  }

  public void setSessionFactory(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  private Session getSession() {
    // setSessionFactory must have been called first; the current session also needs a session
    // context bound to the calling thread.
    return sessionFactory.getCurrentSession();
  }

  /**
   * @return the entity with that id, or null when the id is null or no entity has it.
   */
  public T findById(Integer id) {
    // A null id is answered here, before the session is reached.
    if (id == null) {
      return null;
    }

    return getSession().get(entityClass, id);
  }

  public void persist(T transientInstance) {
    getSession().persist(transientInstance);
  }

  /**
   * Saves a new instance or updates a detached or loaded one.
   */
  public void attachDirty(T instance) {
    getSession().saveOrUpdate(instance);
  }

  public void delete(T persistentInstance) {
    getSession().delete(persistentInstance);
  }

  @SuppressWarnings("deprecation")
  public Criteria createCriteria() {
    return getSession().createCriteria(entityClass);
  }
}
