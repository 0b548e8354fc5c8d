/*
 * Stores project tags as a nested-set tree, in which each tag's lft and rgt bounds enclose the
 * bounds of all its descendants, and keeps those bounds consistent with bulk HQL updates whenever
 * a tag is added, moved or removed. A single tag named root, created on demand with bounds 1 and
 * 2, encloses every other tag, and most listings leave it out. The static factories turn entities
 * into PProjectTag objects. To look up each tag's parent they reach a session factory through the
 * Spring context held in a static field, or through a fallback factory. The remaining methods run
 * Hibernate Criteria queries, through one EntityHome per entity type, to count and validate the
 * specimens, mixed specimens, samples, PCR reactions, sequences and fragments attached to tags,
 * often across a tag's whole subtree. setSessionFactory must run, directly or through the default
 * constructor, before any other instance method, since every home is built there.
 */
package ca.gc.aafc.seqdb.service;

import ca.gc.aafc.seqdb.entities.EntityHome;
import ca.gc.aafc.seqdb.entities.Fragment;
import ca.gc.aafc.seqdb.entities.Group;
import ca.gc.aafc.seqdb.entities.MixedSpecimen;
import ca.gc.aafc.seqdb.entities.PcrReaction;
import ca.gc.aafc.seqdb.entities.ProjectTag;
import ca.gc.aafc.seqdb.entities.Sample;
import ca.gc.aafc.seqdb.entities.SeqSource;
import ca.gc.aafc.seqdb.entities.Sequence;
import ca.gc.aafc.seqdb.entities.Specimen;
import ca.gc.aafc.seqdb.entities.ValidationRule;
import ca.gc.aafc.seqdb.filters.FilterException;
import ca.gc.aafc.seqdb.filters.FilterGroup;
import ca.gc.aafc.seqdb.filters.FilterRow;
import ca.gc.aafc.seqdb.filters.FilterUnit;
import ca.gc.aafc.seqdb.interfaces.TagManagementI;
import ca.gc.aafc.seqdb.interfaces.ValidationRuleManagementI;
import ca.gc.aafc.seqdb.presentation.PGroup;
import ca.gc.aafc.seqdb.presentation.PProjectTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/*
 * Manages the tags
 *
 */

public class TagManager extends SequenceDBManager implements TagManagementI,
    ApplicationContextAware {

  /**
   * Store for ProjectTag reads, criteria and persists. It is created in setSessionFactory and
   * stays null until that runs.
   */
  private EntityHome<ProjectTag> home;

  /**
   * Resolves the group id carried by a PGroup into the Group entity in addTag and updateTag.
   */
  private EntityHome<Group> groupHome;

  /**
   * This and the following homes each serve one entity type for the count and validation queries.
   * All of them are bound to the same session factory as home.
   */
  private EntityHome<Specimen> specimenHome;

  private EntityHome<MixedSpecimen> mixedSpecimenHome;

  private EntityHome<Sample> sampleHome;

  private EntityHome<PcrReaction> pcrReactionHome;

  private EntityHome<Sequence> sequenceHome;

  private EntityHome<Fragment> fragmentHome;

  /**
   * Sequence sources hold the specimen, mixedSpecimen, pcrReaction and clusterCon links that the
   * sequence, workflow and linking counts test.
   */
  private EntityHome<SeqSource> seqSourceHome;

  /**
   * The root is recognised by this name alone. isRoot, findOrCreateRoot, deleteRoot and the chart,
   * validation and workflow queries all compare against it.
   */
  private static final String ROOT_NAME = "root";

  /**
   * Read only by findParentId(PProjectTag), which maps a missing parent id to 1 so that updateTag
   * can compare it with the stored parent. The match holds only when the root row has id 1.
   */
  private static final Integer ROOT_ID = 1;

  /**
   * Static, so the last context handed to any instance is shared by all of them and read by the
   * static factories. It stays null when no Spring container calls setApplicationContext.
   */
  private static ApplicationContext context;

  /**
   * Supplies the validation rule for each tag and entity type in getProjectTagValidationCounts.
   */
  @Autowired
  private ValidationRuleManagementI validationRuleManager;

  public static ApplicationContext getApplicationContext() {
    return context;
  }

  /**
   * Called by Spring because the class is ApplicationContextAware. Because it writes the static
   * field, it changes how pTagFactory and pTagShallowFactory find their session factory for every
   * instance.
   */
  public void setApplicationContext(ApplicationContext ac)
      throws BeansException {
    context = ac;
  }

  /**
   * Binds at once to the factory returned by createOrGetTestSessionFactory.
   */
  public TagManager() {
    this(true);
  }

  /**
   * With init false, no EntityHome exists until setSessionFactory is called from outside, so any
   * query made before that call fails.
   */
  public TagManager(boolean init) {
    if (init) {
      init();
    }
  }

  private void init() {
    // The factory is passed through setSessionFactory so that the homes are built in the same way
    // as when a container injects the factory.
    SessionFactory sessionFactory = createOrGetTestSessionFactory();
    setSessionFactory(sessionFactory);
  }

  /**
   * Stores the factory in the inherited fact field, which every HQL query here uses. It then
   * rebuilds each EntityHome on that factory, so criteria, persists and bulk updates all run in
   * the same current session. Calling it again replaces all the homes.
   */
  @Override
  public void setSessionFactory(SessionFactory sessionFactory) {
    super.fact = sessionFactory;

    // create an instance of tag
    home = new EntityHome<ProjectTag>(new ProjectTag());

    // set the session factory to the same session factory used by the SequenceDBManager
    home.setSessionFactory(sessionFactory);

    // create an instance of group
    groupHome = new EntityHome<Group>(new Group());

    groupHome.setSessionFactory(sessionFactory);

    //create an instance of specimen
    specimenHome = new EntityHome<Specimen>(new Specimen());

    specimenHome.setSessionFactory(sessionFactory);

    //create an instance of mixedSpecimen
    mixedSpecimenHome = new EntityHome<MixedSpecimen>(new MixedSpecimen());

    mixedSpecimenHome.setSessionFactory(sessionFactory);

    //create an instance of sample
    sampleHome = new EntityHome<Sample>(new Sample());

    sampleHome.setSessionFactory(sessionFactory);

    //create an instance of pcrReaction
    pcrReactionHome = new EntityHome<PcrReaction>(new PcrReaction());

    pcrReactionHome.setSessionFactory(sessionFactory);

    //create an instance of sequence
    sequenceHome = new EntityHome<Sequence>(new Sequence());

    sequenceHome.setSessionFactory(sessionFactory);

    //create an instance of fragment
    fragmentHome = new EntityHome<Fragment>(new Fragment());

    fragmentHome.setSessionFactory(sessionFactory);

    //create an instance of seqSource
    seqSourceHome = new EntityHome<SeqSource>(new SeqSource());

    seqSourceHome.setSessionFactory(sessionFactory);
  }


  //persistence helpers

  public static PProjectTag pTagFactory(ProjectTag tag) {

    // Builds the full presentation tag: the group comes from GroupManager.groupFactory, and the
    // parent id and name come from nested-set queries. A null tag yields null before any session
    // lookup.
    if (tag == null) {
      return null;
    }

    SessionFactory fact = null;

    // Inside Spring, the Hibernate SessionFactory is unwrapped from the JPA EntityManagerFactory
    // bean. Without a context, the code falls back to staticCreateOrGetTestSessionFactory.
    if (context != null) {
      fact = context.getBean(EntityManagerFactory.class).unwrap(SessionFactory.class);
    } else {
      fact = staticCreateOrGetTestSessionFactory();
    }

    PGroup pGroup = GroupManager.groupFactory(tag.getGroup());

    Integer parentId = null;

    String parentName = null;

    // The root gets neither a parent id nor a parent name. Any other tag gets its nearest
    // enclosing tag as parentId, but parentName stays null when that parent is the root. Example:
    // with root(1,6), A(2,5) and B(3,4), A gets the root's id and no name, while B gets A's id and
    // A's name.
    if (!isRoot(fact, tag)) {
      parentId = findParentId(fact, tag);

      if (parentId != null && !isRoot(fact, parentId)) {
        parentName = findParentName(fact, parentId);
      }
    }

    return new PProjectTag(tag.getTagId(), tag.getName(),
                           tag.getDescription(), pGroup, tag.getLastModified(), parentId, parentName, tag.getTitle(), tag.getStatus(),
                           tag.getFundingSource(), tag.getDurationFrom(), tag.getDurationUntil());
  }

  /**
   * Runs the same parent lookup as pTagFactory, but the group is a new PGroup that carries only
   * the id. The session factory here comes from the bean named sessionFactory rather than from the
   * EntityManagerFactory.
   */
  public static PProjectTag pTagShallowFactory(ProjectTag tag) {

    if (tag == null) {
      return null;
    }

    SessionFactory fact = null;

    if (context != null) {
      fact = (SessionFactory) context.getBean("sessionFactory");
    } else {
      fact = staticCreateOrGetTestSessionFactory();
    }

    PGroup pGroup = null;

    if (tag.getGroup() != null) {
      pGroup = new PGroup();
      pGroup.setId(tag.getGroup().getGroupId());
    }

    Integer parentId = null;

    String parentName = null;

    if (!isRoot(fact, tag)) {
      parentId = findParentId(fact, tag);

      if (parentId != null && !isRoot(fact, parentId)) {
        parentName = findParentName(fact, parentId);
      }
    }

    return new PProjectTag(tag.getTagId(), tag.getName(),
                           tag.getDescription(), pGroup, tag.getLastModified(), parentId, parentName, tag.getTitle(), tag.getStatus(),
                           tag.getFundingSource(), tag.getDurationFrom(), tag.getDurationUntil());
  }

  /**
   * Every persist in this class passes through here, so a tag without a name is rejected with a
   * RuntimeException before it reaches the database.
   */
  private void persistEntity(ProjectTag tag) {
    if (tag.getName() == null) {
      throw new RuntimeException("Can not persist a ProjectTag without a Name.");
    }

    home.persist(tag);
  }

  //interface

  /**
   * Returns a tag with an id equals to the passed id.
   *
   * @param tagId the tag id.
   * @return the corresponding ProjectTag instance, if the tag id is null, returns null; if the tag
   *         with the corresponding id is not found, also returns null.
   * @see ProjectTag
   */
  @Override
  public ProjectTag getTagById(Integer tagId) {
    ProjectTag tag = home.findById(tagId);

    return tag;
  }

  /**
   * Returns a tag with an id equals to the passed id.
   *
   * @param tagId the tag id.
   * @return the corresponding PProjectTag instance, if the tag id is null, returns null; if the tag
   *         with the corresponding id is not found, also returns null.
   * @see PProjectTag
   */
  @Override
  public PProjectTag getPTagById(Integer tagId, boolean shallow) {
    PProjectTag pTag = null;

    ProjectTag tag = home.findById(tagId);

    // A tag that is not found passes through as null, because both factories return null for a
    // null tag.
    if (shallow) {
      pTag = pTagShallowFactory(tag);
    } else {
      pTag = pTagFactory(tag);
    }

    return pTag;
  }

  /**
   * Returns a tag with a name equals to the passed name.
   *
   * @param name the tag name.
   * @return the corresponding ProjectTag instance, if the param is null, returns null; if the tag
   *         with the corresponding name is not found, also returns null.
   * @see ProjectTag
   */
  @Override
  public ProjectTag getTagByName(String name) {
    Criteria criteria = home.createCriteria();

    // uniqueResult returns null when no tag has the name. Hibernate throws
    // NonUniqueResultException when several tags share it.
    ProjectTag tag = (ProjectTag) criteria.add(Restrictions.eq("name", name)).uniqueResult();

    return tag;
  }

  /**
   * Persists the passed tag. If the tag is successfully added, the id will be set to the persisted
   * object.
   *
   * @param pTag the tag to persist.
   * @see ProjectTag
   */
  @Override
  public PProjectTag addTag(PProjectTag pTag) {

    // Only the group's id is used, and a PGroup without an id is refused before anything is
    // written.
    PGroup pGroup = pTag.getGroup();
    Group group = null;

    if (pGroup.getId() == null) {
      throw new RuntimeException("Can not add tag. Associated Group doesn't have an id.");
    }

    group = groupHome.findById(pGroup.getId());

    ProjectTag tag = new ProjectTag();

    tag.setName(pTag.getName());
    tag.setDescription(pTag.getDescription());
    tag.setTitle(pTag.getTitle());
    tag.setStatus(pTag.getStatus());
    tag.setFundingSource(pTag.getFundingSource());
    tag.setDurationFrom(pTag.getDurationFrom());
    tag.setDurationUntil(pTag.getDurationUntil());

    tag.setGroup(group);

    ProjectTag parent;

    // With no parent id, the tag goes directly under the root, and the root is created with bounds
    // (1, 2) if none exists yet.
    if (pTag.getParentId() == null) {
      parent = findOrCreateRoot();
    } else {
      parent = home.findById(pTag.getParentId());
    }

    // The new tag becomes the parent's last child. Every right bound at or past the parent's rgt
    // moves up by 2, which covers the parent itself and its ancestors, and every left bound past
    // that rgt also moves up by 2. This frees the slot parentRgt to parentRgt+1. Example: from
    // root(1,2), adding A gives root(1,4) and A(2,3). Adding B under the root next gives root(1,6)
    // and B(4,5).
    int parentRgt = parent.getRgt();

    String updateRgts = "update ProjectTag t set t.rgt = t.rgt + 2 where t.rgt >= "
                            + parentRgt;
    String updateLfts = "update ProjectTag t set t.lft = t.lft + 2 where t.lft > "
                            + parentRgt;

    // These bulk updates go straight to the database and leave entities already loaded in the
    // session untouched, which is why parentRgt is read from parent before they run.
    fact.getCurrentSession().createQuery(updateRgts).executeUpdate();
    fact.getCurrentSession().createQuery(updateLfts).executeUpdate();

    tag.setLft(parentRgt);
    tag.setRgt(parentRgt + 1);

    // Persisted only after the shift, with bounds that no other row now holds.
    persistEntity(tag);

    // The full factory is used, so the returned object carries the parent id and name read back
    // from the tree.
    return pTagFactory(tag);
  }

  /**
   * Deletes the tag with the passed id and closes the gap it leaves in the tree.
   *
   * @param tagId the id of the tag to remove.
   * @see ProjectTag
   */
  @Override
  public void removeTag(Integer tagId) {
    // An unknown id leaves tag null, and the next call then throws NullPointerException.
    ProjectTag tag = home.findById(tagId);

    //Remove entries from the join table
    tag.removeAllSpecimens();

    // The cleared specimen links are merged into the session before the row is deleted.
    home.attachDirty(tag);

    // The bounds are captured before the delete, because the three updates below are keyed on the
    // deleted tag's old interval.
    int deletedLft = tag.getLft();
    int deletedRgt = tag.getRgt();

    home.delete(tag);

    // The deleted tag's descendants lie strictly inside its interval. Shifting them by 1 lifts
    // each of them one level, so they become children of the deleted tag's parent instead of being
    // removed. The next two updates then close the 2-wide gap to the right. Example: with
    // root(1,8), A(2,7), B(3,4) and C(5,6), removing A gives B(2,3), C(4,5) and root(1,6).
    String deleteRftRgtUpdate1 = "update ProjectTag t set t.rgt = t.rgt - 1, t.lft = t.lft - 1"
                                     + " where t.lft > :deletedLft and t.rgt < :deletedRgt";

    String deleteRftRgtUpdate2 = "update ProjectTag t set t.rgt = t.rgt - 2 where t.rgt > "
                                     + deletedRgt;

    String deleteRftRgtUpdate3 = "update ProjectTag t set t.lft = t.lft - 2 where t.lft > "
                                     + deletedRgt;

    Query deleteRftRgtUpdate1Qry = fact.getCurrentSession()
                                       .createQuery(deleteRftRgtUpdate1);
    deleteRftRgtUpdate1Qry.setParameter("deletedLft", deletedLft);
    deleteRftRgtUpdate1Qry.setParameter("deletedRgt", deletedRgt);
    deleteRftRgtUpdate1Qry.executeUpdate();

    fact.getCurrentSession().createQuery(deleteRftRgtUpdate2).executeUpdate();

    fact.getCurrentSession().createQuery(deleteRftRgtUpdate3).executeUpdate();

  }

  /**
   * Updates the corresponding persistent tag of the passed tag.
   *
   * @param pTag the tag to update.
   * @see ProjectTag
   */
  @Override
  public PProjectTag updateTag(PProjectTag pTag) {

    // The current parent comes from the stored interval before anything changes, and it is null
    // for a tag with lft 1. It is compared with findParentId(pTag), which turns a missing parent
    // id into ROOT_ID, so a move to the top level compares against 1.
    ProjectTag tag = home.findById(pTag.getTagId());

    Integer existinTagParentId = findParentId(fact, tag);

    tag.setName(pTag.getName());
    tag.setDescription(pTag.getDescription());
    tag.setTitle(pTag.getTitle());
    tag.setStatus(pTag.getStatus());
    tag.setFundingSource(pTag.getFundingSource());
    tag.setDurationFrom(pTag.getDurationFrom());
    tag.setDurationUntil(pTag.getDurationUntil());

    // The group is looked up again by id on every update, even when it has not changed.
    tag.setGroup(groupHome.findById(pTag.getGroup().getId()));

    // See if parent has changed, if so update the LFT,RGT values in the tree
    if (!existinTagParentId.equals(findParentId(pTag))) {
      // A missing parent id means the root, which is created if absent, exactly as in addTag.
      ProjectTag parent;

      if (pTag.getParentId() == null) {
        parent = findOrCreateRoot();
      } else {
        parent = home.findById(pTag.getParentId());
      }

      // The parent's bounds are read before the gap is closed, and the branch below corrects them
      // for the shift that closing applies.
      int parentRgt = parent.getRgt();
      int parentLft = parent.getLft();

      // Only this tag moves. The close-gap updates match those in removeTag, so its descendants
      // are lifted under the old parent and stay there. The tag's own row falls outside every
      // close-gap condition.
      int deletedLft = tag.getLft();
      int deletedRgt = tag.getRgt();

      // after detaching from its current parent, Decerement LTRs of the
      // nodes in some sub-trees

      String deleteRftRgtUpdate1 = "update ProjectTag t set t.rgt = t.rgt - 1, t.lft = t.lft - 1"
                                       + " where t.lft > :deletedLft and t.rgt < :deletedRgt";

      // Right bounds past the old interval, including those of the old ancestors, drop by 2.
      String deleteRftRgtUpdate2 = "update ProjectTag t set t.rgt = t.rgt - 2 where t.rgt > "
                                       + deletedRgt;

      String deleteRftRgtUpdate3 = "update ProjectTag t set t.lft = t.lft - 2 where t.lft > "
                                       + deletedRgt;

      Query deleteRftRgtUpdate1Qry = fact.getCurrentSession()
                                         .createQuery(deleteRftRgtUpdate1);
      deleteRftRgtUpdate1Qry.setParameter("deletedLft", deletedLft);
      deleteRftRgtUpdate1Qry.setParameter("deletedRgt", deletedRgt);
      deleteRftRgtUpdate1Qry.executeUpdate();
      fact.getCurrentSession().createQuery(deleteRftRgtUpdate2).executeUpdate();

      fact.getCurrentSession().createQuery(deleteRftRgtUpdate3).executeUpdate();

      // attach to new parent
      if (parentRgt < deletedRgt && parentLft > deletedLft) {
        // A new parent inside the moved tag's old interval was lifted by 1 in the first update. A
        // parent to the right of it, or enclosing it, lost 2 in the second update. A parent wholly
        // to its left kept its bounds.
        parentRgt--;
      } else if (parentRgt > deletedRgt) {
        parentRgt -= 2;
      }

      // Same insertion as in addTag, now against the corrected parentRgt. Example: with root(1,8),
      // A(2,5), B(3,4) and C(6,7), moving B under C first closes the gap to root(1,6), A(2,3),
      // C(4,5). parentRgt 7 then becomes 5. Opening the slot gives C(4,7) and root(1,8), and B is
      // set to (5,6).
      String updateRgts = "update ProjectTag t set t.rgt = t.rgt + 2 where t.rgt >= "
                              + parentRgt;
      String updateLfts = "update ProjectTag t set t.lft = t.lft + 2 where t.lft > "
                              + parentRgt;

      fact.getCurrentSession().createQuery(updateRgts).executeUpdate();
      fact.getCurrentSession().createQuery(updateLfts).executeUpdate();

      // The new bounds are set on the managed entity, and the attachDirty and flush below write
      // them.
      tag.setLft(parentRgt);
      tag.setRgt(parentRgt + 1);
    }

    home.attachDirty(tag);

    // Flushing writes the tag's fields before pTagFactory queries the tree for its parent.
    fact.getCurrentSession().flush();

    return pTagFactory(tag);

  }

  /**
   * Returns a list containing all tags, sorted the way that parents always come first.
   *
   * @return a list of tags.
   * @see ProjectTag
   */
  @Override
  public ArrayList<PProjectTag> getTagHierarchyList() {

    ArrayList<PProjectTag> result = new ArrayList<PProjectTag>();

    // Pairs each node with every tag whose interval strictly encloses the node's left bound, that
    // is, with its ancestors. The root has no ancestors and drops out. The depth is the ancestor
    // count minus 1, so top-level tags get no indent. Example: with root(1,8), A(2,7) and B(3,4),
    // A has 1 ancestor and no indent, while B has 2 and gets "- ". Ordering by lft is pre-order,
    // so each parent precedes its children.
    String retrieveFullTreeWithHierarchyQueryString = "SELECT node.id, "
                                                          + "COUNT(parent.name) - 1, "
                                                          + " node.name, "
                                                          + "node.lft "
                                                          + " FROM ProjectTag AS node, "
                                                          + "ProjectTag AS parent "
                                                          + " WHERE node.lft "
                                                          + "> parent.lft AND node.lft "
                                                          + "< parent.rgt "
                                                          + " GROUP BY node.name,node.id ORDER BY node.lft";

    Session currentSession = fact.getCurrentSession();
    Query retrieveFullTreeWithHierarchyQuery = currentSession
                                                 .createQuery(retrieveFullTreeWithHierarchyQueryString);
    List<Object[]> resultList = retrieveFullTreeWithHierarchyQuery
                                  .list();

    for (Iterator<Object[]> iterator = resultList.iterator(); iterator
                                                                  .hasNext(); ) {
      Object[] resultTuple = iterator.next();
      // HQL returns the count as Long, hence the cast before repeat. The id is cast to Integer, as
      // the rest of the class treats tag ids.
      Integer tagId = (Integer)resultTuple[0];
      String indent = StringUtils.repeat("- ",
                                         ((Long)resultTuple[1]).intValue());
      String tagName = (String)resultTuple[2];

      String indentedTagName = indent + tagName;

      // Only the id and the indented name are filled in, and every other field keeps its
      // PProjectTag default.
      PProjectTag pTag = new PProjectTag();

      pTag.setTagId(tagId);
      pTag.setIndentedName(indentedTagName);

      result.add(pTag);

    }

    return result;
  }

  /**
   * Returns a list containing all tags, for a certain ProjectTag path down to root.
   *
   * @return a list of tag names corresponding to a ProjectTag path, specified by id, down to root.
   * @see ProjectTag
   */
  @Override
  public List<String> getTagSinglePath(Integer tagId) {

    List<String> result = new ArrayList<String>();

    // BETWEEN is inclusive, so the tag itself is the last row, and ordering by lft lists the
    // ancestors from the root downward. Example: for B in root(1,8), A(2,7), B(3,4), the rows are
    // root, A and B, and the method returns [A, B].
    String retrieveSinglePathQueryString = "SELECT parent.name FROM ProjectTag AS node, "
                                               + "ProjectTag AS parent WHERE node.lft BETWEEN parent.lft "
                                               + "AND parent.rgt AND node.tagId = :id ORDER BY parent.lft";

    Session currentSession = fact.getCurrentSession();
    Query singlePathQuery = currentSession
                              .createQuery(retrieveSinglePathQueryString);
    singlePathQuery.setParameter("id", tagId);
    List<Object> resultList = singlePathQuery.list();

    // The first row, root, is not returned. An unknown id yields no rows and an empty list.
    for (int i = 1; i < resultList.size(); i++) {
      result.add((String)resultList.get(i));
    }

    return result;
  }

  /**
   * Returns a list containing all tags, specified by id, which are the immediate children of the
   * tag passed
   *
   * @return a list of tag names corresponding to the immediate children of the tag specified by the
   *         tagId
   * @see ProjectTag
   */
  @Override
  public List<String> getTagImmediateChildren(Integer tagId) {
    List<String> result = new ArrayList<String>();

    // Finds the tag's depth. Under the inclusive BETWEEN the tag counts as its own ancestor, so
    // the count minus 1 is 0 for the root and 1 for a top-level tag. An unknown id gives no rows
    // and an empty list.
    String retrieveTagDepthQueryString = "SELECT node.name, "
                                             + "(COUNT(parent.name) - 1) FROM ProjectTag AS node,"
                                             + " ProjectTag AS parent "
                                             + "WHERE node.lft BETWEEN parent.lft AND parent.rgt"
                                             + " AND node.tagId = :id "
                                             + "GROUP BY node.name ORDER BY node.lft";

    Session currentSession = fact.getCurrentSession();
    Query tagDepthQuery = currentSession
                            .createQuery(retrieveTagDepthQueryString);
    tagDepthQuery.setParameter("id", tagId);
    List<Object[]> depthResult = tagDepthQuery.list();

    Integer tagDepth = 0;

    if (depthResult == null || depthResult.isEmpty()) {
      return result;
    }

    // Parsed through toString, so the numeric type of the HQL expression does not matter.
    tagDepth = Integer.parseInt(depthResult.get(0)[1].toString());

    // sub_parent pins the subtree of the given tag. For each node in that subtree, its inclusive
    // ancestor count minus (tagDepth + 1) is its distance below the tag. HAVING keeps distance 1
    // by naming col_1_0_, the SQL alias Hibernate generates for the second selected column.
    // Example: for A at depth 1 in root(1,8), A(2,7), B(3,4), B counts root, A and B, giving 3,
    // and 3 minus 2 is 1, so B is listed. A itself gives 0, and a grandchild would give 2.
    String retrieveImmediateChildrenQueryString = "SELECT node.name, (COUNT(parent.name) - "
                                                      + "(:tagDepth + 1)) FROM ProjectTag AS node,"
                                                      + " ProjectTag AS parent, "
                                                      + "ProjectTag AS sub_parent "
                                                      + "WHERE node.lft BETWEEN parent.lft AND "
                                                      + "parent.rgt AND node.lft BETWEEN "
                                                      + "sub_parent.lft AND sub_parent.rgt AND "
                                                      + "sub_parent.tagId = :tagId GROUP BY node.name"
                                                      + " HAVING col_1_0_ = 1 ORDER BY node.lft";

    Query immediateChildrenQuery = currentSession
                                     .createQuery(retrieveImmediateChildrenQueryString);
    immediateChildrenQuery.setParameter("tagDepth", tagDepth);
    immediateChildrenQuery.setParameter("tagId", tagId);
    List<Object[]> immediateChildrenList = immediateChildrenQuery.list();

    for (Object[] row : immediateChildrenList) {
      result.add((String)row[0]);
    }

    return result;
  }

  @Override
  protected Class getBaseClass() {
    return ProjectTag.class;
  }


  //helpers

  public static boolean isRoot(SessionFactory fact, ProjectTag tag) {

    // The root is decided by name alone, so any tag named root counts, whatever its bounds.
    return ROOT_NAME.equals(tag.getName());
  }

  /**
   * Loads the name of the tag with this id through findParentName and compares it with ROOT_NAME.
   * A null id throws RuntimeException, and an id with no row throws from findParentName.
   */
  public static boolean isRoot(SessionFactory fact, Integer tagId) {

    if (tagId == null) {
      throw new RuntimeException(
          "Cand establish if tag is a root. ProjectTag ID is null.");
    }

    String tagName = findParentName(fact, tagId);

    return ROOT_NAME.equals(tagName);
  }

  /**
   * Returns every descendant at any depth, not only direct children, because the query takes every
   * interval strictly inside the tag's. Each of those has an rgt below the tag's, so the sort key
   * is negative, and ascending order lists the smallest rgt first. Callers append the tag's own id
   * to cover the whole subtree. An unknown id leaves tag null, and reading its bounds then throws
   * NullPointerException.
   */
  @Override
  public List<Integer> getChildrenIds(Integer tagId) {
    ProjectTag tag = getTagById(tagId);

    String getParentQryStr = "select t2.tagId from ProjectTag as t2 where "
                                 + "t2.lft > :childLeft and "
                                 + "t2.rgt < :childRight "
                                 + "order by (t2.rgt - :childRight ) asc";

    Session currentSession = fact.getCurrentSession();

    Query getParentIdQry = currentSession.createQuery(getParentQryStr);
    getParentIdQry.setParameter("childRight", tag.getRgt());
    getParentIdQry.setParameter("childLeft", tag.getLft());
    List<Integer> resultList = getParentIdQry.list();

    return resultList;

  }

  /**
   * Looks up the root by name and uses the first row when several match. When none exists, a root
   * with bounds (1, 2) is persisted through persistEntity.
   */
  protected ProjectTag findOrCreateRoot() {

    ProjectTag root = null;

    List resultList = fact.getCurrentSession().createQuery(
        "from ProjectTag as t where t.name = '" + ROOT_NAME + "'")
                          .list();

    if (!resultList.isEmpty()) {
      root = (ProjectTag)resultList.get(0);
    } else {

      root = new ProjectTag();

      root.setName(ROOT_NAME);

      root.setLft(1);
      root.setRgt(2);

      persistEntity(root);
    }

    return root;
  }

  /**
   * Returns true only when exactly one root row was deleted. Zero rows gives false, and so do
   * several rows, although all of them are still deleted.
   */
  protected boolean deleteRoot() {
    String deleteRoot = "delete from ProjectTag where name = '" + ROOT_NAME
                            + "'";

    int rowsAffected = fact.getCurrentSession().createQuery(deleteRoot)
                           .executeUpdate();

    if (rowsAffected != 1) {
      return false;
    }

    return true;
  }

  /**
   * Used by updateTag, which turns a missing parent id into ROOT_ID so that it can be compared
   * with the stored parent.
   */
  private Integer findParentId(PProjectTag pTag) {
    if (pTag.getParentId() == null) {
      return ROOT_ID;
    } else {
      return pTag.getParentId();
    }
  }

  /**
   * Finds the nearest ancestor through the nested set. lft 1 marks the root, which returns null
   * without a query. Among the enclosing intervals, ascending rgt minus the child's rgt puts the
   * closest first. Example: with root(1,8), A(2,7) and B(3,4), for B the key is 3 for A and 4 for
   * the root, so A is returned. No enclosing row gives null.
   */
  private static Integer findParentId(SessionFactory fact, ProjectTag tag) {

    Integer parentId = null;

    if (tag.getLft() == 1) {
      return null;
    }

    String getParentQryStr = "select t2.tagId from ProjectTag as t2 where "
                                 + "t2.lft < :childLeft and "
                                 + "t2.rgt > :childRight "
                                 + "order by (t2.rgt - :childRight ) asc";

    Session currentSession = fact.getCurrentSession();

    Query getParentIdQry = currentSession.createQuery(getParentQryStr);

    getParentIdQry.setParameter("childRight", tag.getRgt());
    getParentIdQry.setParameter("childLeft", tag.getLft());

    List<Integer> resultList = getParentIdQry.list();

    if (!resultList.isEmpty()) {
      parentId = resultList.get(0);
    }

    return parentId;
  }

  /**
   * Returns the name of the tag whose id is passed, and callers pass a parent id. A null id
   * returns null before any query. An id with no row makes get(0) throw IndexOutOfBoundsException.
   */
  private static String findParentName(SessionFactory fact, Integer tagId) {

    if (tagId == null) {
      return null;
    }

    String parentName = null;

    String getParentQryStr = "select t2.name from ProjectTag as t2 where "
                                 + "t2.tagId = " + tagId;

    Session currentSession = fact.getCurrentSession();

    Query getParentIdQry = currentSession.createQuery(getParentQryStr);

    List<String> resultList = getParentIdQry.list();

    parentName = resultList.get(0);

    return parentName;
  }

  //query

  @Override
  public List<PProjectTag> getPTags() {
    // Loads every tag and sends each non-root one through the full factory, which runs the parent
    // queries once per tag.
    ArrayList<PProjectTag> pTags = new ArrayList<PProjectTag>();

    List tags = home.createCriteria().list();

    for (Object o : tags) {
      ProjectTag currentTag = (ProjectTag)o;

      if (!isRoot(fact, currentTag)) {
        pTags.add(pTagFactory(currentTag));
      }
    }

    return pTags;
  }

  @Override
  public List<PProjectTag> getPTags(List<PGroup> groups) {
    // The group ids are collected from the PGroups. createCriteria on group is an inner join, so
    // tags without a group never match.
    Collection<Integer> groupIds = new ArrayList<Integer>(groups.size());
    for (PGroup g : groups) {
      groupIds.add(g.getId());
    }

    Criteria criteria = home.createCriteria();
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", groupIds));

    List<PProjectTag> tags = new ArrayList<PProjectTag>();

    for (Object s : criteria.list()) {
      ProjectTag currentTag = (ProjectTag)s;
      if (!isRoot(fact, currentTag)) {
        tags.add(pTagFactory(currentTag));
      }
    }

    return tags;
  }

  @Override
  public List<PProjectTag> getPTags(int startingRecord, int pageSize, String sortColumn,
                                    int sortOrder, List<PGroup> groups, List<FilterUnit> filters)
      throws FilterException {

    Collection<Integer> groupIds = new ArrayList<Integer>(groups.size());
    for (PGroup g : groups) {
      groupIds.add(g.getId());
    }

    // Paging happens in the database before the root is skipped here, so a page that holds the
    // root returns one tag fewer.
    Criteria criteria = home.createCriteria();
    criteria.setMaxResults(pageSize);
    criteria.setFirstResult(startingRecord);
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", groupIds));
    // The inherited addSortAndFilterCriteria adds the sort and the filters to the same criteria
    // that holds the group restriction and paging.
    addSortAndFilterCriteria(sortColumn, sortOrder, filters, criteria);

    List<PProjectTag> tags = new ArrayList<PProjectTag>();

    for (Object s : criteria.list()) {
      ProjectTag currentTag = (ProjectTag)s;

      if (!isRoot(fact, currentTag)) {
        tags.add(pTagFactory(currentTag));
      }
    }

    return tags;
  }


  /**
   * Returns the number of tags available according to filters
   */
  @Override
  public Integer getTagCount(List<PGroup> groups, List<FilterUnit> filters) throws FilterException {
    Collection<Integer> groupIds = new ArrayList<Integer>(groups.size());
    for (PGroup g : groups) {
      groupIds.add(g.getId());
    }

    // rowCount counts the matching tags. The root is not skipped by name here, but the inner join
    // on group leaves out any tag without a group, as is the case for the root made by
    // findOrCreateRoot.
    Criteria criteria = home.createCriteria();
    criteria.setProjection(Projections.rowCount());
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", groupIds));
    // A count needs no order, so only the filters are passed.
    addSortAndFilterCriteria(null, 0, filters, criteria);

    return ((Long)criteria.list().get(0)).intValue();
  }


  @Override
  public List<Integer> getTagIds(int startingRecord, int pageSize, String sortColumn,
                                 int sortOrder, List<PGroup> groups, List<FilterUnit> filters)
      throws FilterException {

    Collection<Integer> groupIds = new ArrayList<Integer>(groups.size());
    for (PGroup g : groups) {
      groupIds.add(g.getId());
    }

    Criteria criteria = home.createCriteria();
    criteria.setMaxResults(pageSize);
    criteria.setFirstResult(startingRecord);
    // Projections.id makes the list hold tag ids rather than entities, with the same paging, sort
    // and filters as the paged getPTags.
    criteria.setProjection(Projections.id());
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", groupIds));
    addSortAndFilterCriteria(sortColumn, sortOrder, filters, criteria);

    return criteria.list();
  }

  @Override
  public Integer getPTagCountBySpecimen(Integer specimenId) {
    // Counts tags linked to the specimen through the alias join, with the root included if it is
    // linked. The rowCount result is turned into an Integer through toString.
    Criteria criteria = home.createCriteria();

    criteria.createAlias("specimens", "s")
            .add(Restrictions.eq("s.specimenId", specimenId));

    criteria.setProjection(Projections.rowCount());

    return Integer.parseInt(criteria.list().get(0).toString());
  }

  @Override
  public List<PProjectTag> getPTagsBySpecimen(Integer specimenId) {
    // Same join as the count, but the root is skipped and each tag goes through the full factory.
    Criteria criteria = home.createCriteria();

    criteria.createAlias("specimens", "s")
            .add(Restrictions.eq("s.specimenId", specimenId));

    List<PProjectTag> tags = new ArrayList<PProjectTag>();

    for (Object s : criteria.list()) {
      ProjectTag currentTag = (ProjectTag)s;

      if (!isRoot(fact, currentTag)) {
        tags.add(pTagFactory(currentTag));
      }
    }

    return tags;
  }

  @Override
  public Integer getPTagCountByMixedSpecimen(Integer mixedSpecimenId) {
    // Same pattern as the specimen count, over the mixedSpecimens association.
    Criteria criteria = home.createCriteria();

    criteria.createAlias("mixedSpecimens", "ms")
            .add(Restrictions.eq("ms.mixedSpecimenId", mixedSpecimenId));

    criteria.setProjection(Projections.rowCount());

    return Integer.parseInt(criteria.list().get(0).toString());
  }

  @Override
  public List<PProjectTag> getPTagsByMixedSpecimen(Integer mixedSpecimenId) {
    Criteria criteria = home.createCriteria();

    criteria.createAlias("mixedSpecimens", "ms")
            .add(Restrictions.eq("ms.mixedSpecimenId", mixedSpecimenId));

    List<PProjectTag> tags = new ArrayList<PProjectTag>();

    for (Object s : criteria.list()) {
      ProjectTag currentTag = (ProjectTag)s;

      if (!isRoot(fact, currentTag)) {
        tags.add(pTagFactory(currentTag));
      }
    }

    return tags;
  }

  @Override
  public Integer getPTagCountBySample(Integer sampleId) {
    // Same pattern, over the samples association.
    Criteria criteria = home.createCriteria();

    criteria.createAlias("samples", "s")
            .add(Restrictions.eq("s.sampleId", sampleId));

    criteria.setProjection(Projections.rowCount());

    return Integer.parseInt(criteria.list().get(0).toString());
  }

  @Override
  public List<PProjectTag> getPTagsBySample(Integer sampleId) {
    Criteria criteria = home.createCriteria();

    criteria.createAlias("samples", "s")
            .add(Restrictions.eq("s.sampleId", sampleId));

    List<PProjectTag> tags = new ArrayList<PProjectTag>();

    for (Object s : criteria.list()) {
      ProjectTag currentTag = (ProjectTag)s;

      if (!isRoot(fact, currentTag)) {
        tags.add(pTagFactory(currentTag));
      }
    }

    return tags;
  }

  @Override
  public Integer getPTagCountBySequence(Integer sequenceId) {
    // Same pattern, over the sequences association.
    Criteria criteria = home.createCriteria();

    criteria.createAlias("sequences", "s")
            .add(Restrictions.eq("s.sequenceId", sequenceId));

    criteria.setProjection(Projections.rowCount());

    return Integer.parseInt(criteria.list().get(0).toString());
  }

  @Override
  public List<PProjectTag> getPTagsBySequence(Integer sequenceId) {
    Criteria criteria = home.createCriteria();

    criteria.createAlias("sequences", "s")
            .add(Restrictions.eq("s.sequenceId", sequenceId));

    List<PProjectTag> tags = new ArrayList<PProjectTag>();

    for (Object s : criteria.list()) {
      ProjectTag currentTag = (ProjectTag)s;

      if (!isRoot(fact, currentTag)) {
        tags.add(pTagFactory(currentTag));
      }
    }

    return tags;
  }

  @Override
  public Integer getSpecimenCount(Integer tagId, List<FilterUnit> filters, List<String> groupNames)
      throws FilterException {
    // Counts across the whole subtree: the descendant ids from getChildrenIds plus the tag itself.
    // countDistinct keeps a specimen tagged at two levels of that subtree from being counted
    // twice. Example: a specimen on both A and its child B adds 1 when A is counted.
    List<Integer> tagIds = getChildrenIds(tagId);
    tagIds.add(tagId);
    Criteria criteria = specimenHome.createCriteria();
    // A null groupNames list skips the group restriction entirely.
    if (groupNames != null) {
      criteria.createCriteria("group").add(Restrictions.in("groupName", groupNames));
    }
    criteria.createAlias("tags", "tag");
    criteria.add(Restrictions.in("tag.tagId", tagIds))
            .setProjection(Projections.countDistinct("specimenId"));

    addSortAndFilterCriteria(null, 0, filters, criteria);

    Long count = (Long)criteria.uniqueResult();
    return count.intValue();
  }

  @Override
  public Integer getMixedSpecimenCount(Integer tagId, List<FilterUnit> filters,
                                       List<String> groupNames) throws FilterException {
    // Same subtree count as for specimens, but over mixed specimens and by distinct
    // mixedSpecimenId.
    List<Integer> tagIds = getChildrenIds(tagId);
    tagIds.add(tagId);
    Criteria criteria = mixedSpecimenHome.createCriteria();
    if (groupNames != null) {
      criteria.createCriteria("group").add(Restrictions.in("groupName", groupNames));
    }
    criteria.createAlias("tags", "tag");
    criteria.add(Restrictions.in("tag.tagId", tagIds))
            .setProjection(Projections.countDistinct("mixedSpecimenId"));

    addSortAndFilterCriteria(null, 0, filters, criteria);

    Long count = (Long)criteria.uniqueResult();
    return count.intValue();
  }

  @Override
  public Integer getSampleCount(Integer tagId, List<FilterUnit> filters, List<String> groupNames)
      throws FilterException {
    // Same subtree count, by distinct sampleId. The caller supplies filters rewritten for the
    // sample's path to specimens.
    List<Integer> tagIds = getChildrenIds(tagId);
    tagIds.add(tagId);
    Criteria criteria = sampleHome.createCriteria();
    if (groupNames != null) {
      criteria.createCriteria("group").add(Restrictions.in("groupName", groupNames));
    }
    criteria.createAlias("tags", "tag");
    criteria.add(Restrictions.in("tag.tagId", tagIds))
            .setProjection(Projections.countDistinct("sampleId"));

    addSortAndFilterCriteria(null, 0, filters, criteria);

    Long count = (Long)criteria.uniqueResult();
    return count.intValue();
  }

  /**
   * Returns the total number of directly associated sequences to the specified project tag
   */
  @Override
  public Integer getSequenceCount(Integer tagId) {
    // Counts only the sequences attached directly to this tag. The alias join yields one row per
    // linked sequence and rowCount counts those rows, while descendants are not included.
    Criteria criteria = home.createCriteria();
    criteria.createAlias("sequences", "sequence");
    criteria.add(Restrictions.eq("tagId", tagId))
            .setProjection(Projections.rowCount());

    Long count = (Long)criteria.uniqueResult();
    return count.intValue();
  }


  @Override
  public Integer getSequenceCount(Integer tagId, boolean consensus, List<FilterUnit> filters,
                                  List<String> groupNames) throws FilterException {
    // Counts sequence sources, not sequences, whose sequence is tagged anywhere in the subtree.
    // Here an empty groupNames list, rather than null, is what skips the group restriction.
    List<Integer> tagIds = getChildrenIds(tagId);
    tagIds.add(tagId);
    Criteria criteria = seqSourceHome.createCriteria();
    if (!groupNames.isEmpty()) {
      criteria.createCriteria("group").add(Restrictions.in("groupName", groupNames));
    }
    criteria.createAlias("sequence", "s");
    criteria.createAlias("s.tags", "tag");
    criteria.add(Restrictions.in("tag.tagId", tagIds))
            .setProjection(Projections.countDistinct("seqSourceId"));
    // consensus selects the sources that have a clusterCon value and otherwise those without one,
    // so the two calls split the sources between them.
    if (consensus) {
      criteria.add(Restrictions.isNotNull("clusterCon"));
    } else {
      criteria.add(Restrictions.isNull("clusterCon"));
    }

    addSortAndFilterCriteria(null, 0, filters, criteria);

    Long count = (Long)criteria.uniqueResult();
    return count.intValue();
  }

  /**
   * Returns a map from tag name to an array with the counts of specimens, mixed specimens,
   * samples, non-consensus sequences and consensus sequences, in that order.
   *
   * @param groups the groups that the counted entities must be in
   * @param projectTagId if not null, only this tag and its descendants are counted
   * @param filters filters to apply to each of the counts
   * @return a map from tag name to the counts of specimens, mixed specimens, samples,
   *         non-consensus sequences and consensus sequences
   * @throws FilterException
   */
  @Override
  public Map<String, Integer[]> getTagChartCounts(List<PGroup> groups,
                                                  Integer projectTagId, List<FilterUnit> filters)
      throws FilterException {

    List<String> groupNames = new ArrayList<String>(groups.size());
    for (PGroup g : groups) {
      groupNames.add(g.getGroupName());
    }

    // Sequence counts are limited by group only when exactly one group is given. With any other
    // number of groups, the empty list makes getSequenceCount skip the group restriction.
    List<String> seqGroupNames = new ArrayList<String>();
    if (groups.size() == 1) {
      seqGroupNames = groupNames;
    }

    List<ProjectTag> tags;
    Criteria criteria = home.createCriteria();
    // The root is excluded by name. With projectTagId, only that tag and its descendants are
    // charted.
    criteria.add(Restrictions.ne("name", ROOT_NAME));

    if (projectTagId != null) {
      List<Integer> projectTagIds = getChildrenIds(projectTagId);
      projectTagIds.add(projectTagId);
      criteria.add(Restrictions.in("tagId", projectTagIds));
    }
    tags = criteria.list();

    // Loop through all the tags and put the counts in the map
    LinkedHashMap<String, Integer[]> tagCounts = new LinkedHashMap<String, Integer[]>();
    // Each tag's counts cover its own subtree, so a parent's numbers include those of its
    // children. Keys are tag names in query order, and a later tag with the same name replaces the
    // earlier entry.
    for (ProjectTag tag : tags) {
      Integer[] counts = new Integer[5];
      counts[0] = getSpecimenCount(tag.getTagId(), filters, groupNames);
      counts[1] = getMixedSpecimenCount(tag.getTagId(), filters, groupNames);
      // Samples reach specimens through specimenReplicate.specimen, so the filters are rewritten
      // with that path. Sequence sources link to specimen directly.
      counts[2] = getSampleCount(
          tag.getTagId(),
          combineSpecimenAndMixedSpecimenFilters(filters, "specimenReplicate.specimen"),
          groupNames);
      counts[3] = getSequenceCount(
          tag.getTagId(),
          false,
          combineSpecimenAndMixedSpecimenFilters(filters, "specimen"),
          seqGroupNames);
      counts[4] = getSequenceCount(
          tag.getTagId(),
          true,
          combineSpecimenAndMixedSpecimenFilters(filters, "specimen"),
          seqGroupNames);

      tagCounts.put(tag.getName(), counts);
    }

    return tagCounts;
  }

  /*
   * Modifies list of filter units to be used to filter MixedSpecimen and Specimen:
   * copies of the filters are prefixed once with "mixedSpecimen" and once with the given
   * specimen root, and all of them are combined into a single OR group.
   */
  private List<FilterUnit> combineSpecimenAndMixedSpecimenFilters(List<FilterUnit> filters,
                                                                  String specimenFilterRoot) {
    // Each filter is copied because updateFilters rewrites paths in place. Without the copies, the
    // second prefix would stack on the first, giving specimen.mixedSpecimen.name for a filter on
    // name, and the caller's list would be altered before the next count. Example: with the root
    // specimen, a filter on name becomes mixedSpecimen.name OR specimen.name.
    List<FilterUnit> mixedSpecimenFilters = new ArrayList<FilterUnit>();
    for (FilterUnit filterUnit : filters) {
      mixedSpecimenFilters.add(filterUnit.createCopy());
    }
    mixedSpecimenFilters = updateFilters(mixedSpecimenFilters, "mixedSpecimen");

    List<FilterUnit> specimenFilters = new ArrayList<FilterUnit>();
    for (FilterUnit filterUnit : filters) {
      specimenFilters.add(filterUnit.createCopy());
    }

    specimenFilters = updateFilters(specimenFilters, specimenFilterRoot);

    List<FilterUnit> modifiedFilters = new ArrayList<FilterUnit>();
    modifiedFilters.addAll(mixedSpecimenFilters);
    modifiedFilters.addAll(specimenFilters);

    FilterGroup filterGroup = new FilterGroup(FilterGroup.FilterGroupOperator.OR, modifiedFilters);
    modifiedFilters = new ArrayList<FilterUnit>();
    modifiedFilters.add(filterGroup);
    return modifiedFilters;
  }


  /**
   * The list is copied, but its units are the same objects, so their paths change in place. A
   * FilterGroup has every row inside it prefixed, and any other unit is treated as a FilterRow.
   */
  private List<FilterUnit> updateFilters(List<FilterUnit> filters, final String rootEntity) {
    List<FilterUnit> filterCopy = new ArrayList<FilterUnit>(filters);

    for (FilterUnit filter : filterCopy) {
      if (filter instanceof FilterGroup) {
        ((FilterGroup)filter).iterateOverFilterRows(
            filterRow -> filterRow.setFilter(rootEntity + "." + filterRow.getFilter()));
      } else {
        ((FilterRow)filter).setFilter(rootEntity + "." + ((FilterRow)filter).getFilter());
      }
    }

    return filterCopy;
  }


  @Override
  public int[] getProjectTagValidationCounts(List<PGroup> groupFilter, List<PGroup> readableGroups,
                                             Integer projectTagId) {
    // Array to hold the results:
    // Index 0 is number of valid specimens.
    // Index 1 is number of specimens.
    // Index 2 is number of valid mixed specimens.
    // Index 3 is number of mixed specimens.
    // Index 4 is number of valid samples.
    // Index 5 is number of samples.
    // Index 6 is number of valid sequences.
    // Index 7 is number of sequences.
    // Index 8 is number of valid fragments.
    // Index 9 is number of fragments.
    int[] results = new int[10];

    // groupFilterIds limits the entities that are counted, while readableGroupIds limits which
    // tags are examined.
    List<Integer> groupFilterIds = groupFilter.stream().map(PGroup::getId)
                                              .collect(Collectors.toList());
    List<Integer> readableGroupIds = readableGroups.stream().map(PGroup::getId)
                                                   .collect(Collectors.toList());

    List<ProjectTag> tags;
    Criteria criteria = home.createCriteria();
    // The root is excluded by name, and the inner join on group also drops tags that have no
    // group.
    criteria.add(Restrictions.ne("name", ROOT_NAME));

    // Constrain based on accessible groups
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", readableGroupIds));

    // Add tag hierarchy
    if (projectTagId != null) {
      List<Integer> projectTagIds = getChildrenIds(projectTagId);
      projectTagIds.add(projectTagId);
      criteria.add(Restrictions.in("tagId", projectTagIds));
    }

    tags = criteria.list();

    // Unlike getTagChartCounts, each query here takes only the entities attached directly to the
    // tag. With projectTagId, the per-tag results over the subtree are summed, so an entity on two
    // of those tags is counted once for each.
    for (ProjectTag tag : tags) {
      // Validate specimens
      Criteria specimenCriteria = specimenHome.createCriteria();
      specimenCriteria.createAlias("tags", "tags");
      specimenCriteria.add(Restrictions.eq("tags.id", tag.getId()));
      specimenCriteria.createCriteria("group")
                      .add(Restrictions.in("groupId", groupFilterIds));
      List<Specimen> specimens = specimenCriteria.list();
      // The rule comes from the tag and entity type. validateAll's result is added at the even
      // index and the list size at the odd index.
      results[0] += ValidationRuleManager.validateAll(specimens,
                                                      validationRuleManager.getPValidationRule(
                                                          tag.getTagId(),
                                                          ValidationRule.EntityType.SPECIMEN));
      results[1] += specimens.size();
      // Dropping the reference lets the list be collected while the remaining queries for the same
      // tag run.
      specimens = null;

      // Validate mixed specimens
      Criteria mixedSpecimenCriteria = mixedSpecimenHome.createCriteria();
      mixedSpecimenCriteria.createAlias("tags", "tags");
      mixedSpecimenCriteria.add(Restrictions.eq("tags.id", tag.getId()));
      mixedSpecimenCriteria.createCriteria("group")
                           .add(Restrictions.in("groupId", groupFilterIds));
      List<MixedSpecimen> mixedSpecimens = mixedSpecimenCriteria.list();
      results[2] += ValidationRuleManager.validateAll(mixedSpecimens,
                                                      validationRuleManager.getPValidationRule(
                                                          tag.getTagId(),
                                                          ValidationRule.EntityType.MIXED_SPECIMEN));
      results[3] += mixedSpecimens.size();
      mixedSpecimens = null;

      // Validate samples
      Criteria sampleCriteria = sampleHome.createCriteria();
      sampleCriteria.createAlias("tags", "tags");
      sampleCriteria.add(Restrictions.eq("tags.id", tag.getId()));
      sampleCriteria.createCriteria("group")
                    .add(Restrictions.in("groupId", groupFilterIds));
      List<Sample> samples = sampleCriteria.list();
      results[4] += ValidationRuleManager.validateAll(samples,
                                                      validationRuleManager.getPValidationRule(
                                                          tag.getTagId(),
                                                          ValidationRule.EntityType.SAMPLE));
      results[5] += samples.size();
      samples = null;

      // Validate sequences
      Criteria sequenceCriteria = sequenceHome.createCriteria();
      sequenceCriteria.createAlias("tags", "tags");
      sequenceCriteria.add(Restrictions.eq("tags.id", tag.getId()));
      // Sequences get their group through seqSource, so the group filter goes on seqSource's
      // group.groupId.
      sequenceCriteria.createCriteria("seqSource")
                      .add(Restrictions.in("group.groupId", groupFilterIds));
      List<Sequence> sequences = sequenceCriteria.list();
      results[6] += ValidationRuleManager.validateAll(sequences,
                                                      validationRuleManager.getPValidationRule(
                                                          tag.getTagId(),
                                                          ValidationRule.EntityType.SEQUENCE));
      results[7] += sequences.size();
      sequences = null;

      // Validate fragments
      Criteria fragmentCriteria = fragmentHome.createCriteria();
      fragmentCriteria.createAlias("tags", "tags");
      fragmentCriteria.add(Restrictions.eq("tags.id", tag.getId()));
      fragmentCriteria.createCriteria("group")
                      .add(Restrictions.in("groupId", groupFilterIds));
      List<Fragment> fragments = fragmentCriteria.list();
      results[8] += ValidationRuleManager.validateAll(fragments,
                                                      validationRuleManager.getPValidationRule(
                                                          tag.getTagId(),
                                                          ValidationRule.EntityType.FRAGMENT));
      results[9] += fragments.size();
      fragments = null;
    }

    return results;
  }

  /**
   * Returns an array representing the counts for the end points in the Health report graph. This is
   * similar to getTagChartCounts but with specific queries relating to events rather than anything
   * else. For mixed specimens the array holds, in order: those without a sample, those with a
   * sample but no PCR reaction, those with a PCR reaction but no sequence from it, and those with
   * a sequence. The same four counts follow for specimens.
   *
   * @param groupFilter the groups the counted entities must be in
   * @param readableGroups the groups whose tags are included
   * @param projectTagId if not null, only this tag and its descendants are included
   * @return an array of 8 integers: the four mixed specimen counts followed by the four specimen
   *         counts.
   */
  @Override
  public int[] getWorkflowProgress(List<PGroup> groupFilter, List<PGroup> readableGroups,
                                   Integer projectTagId) {
    int[] results = new int[8];

    List<Integer> groupFilterIds = groupFilter.stream().map(PGroup::getId)
                                              .collect(Collectors.toList());
    List<Integer> readableGroupIds = readableGroups.stream().map(PGroup::getId)
                                                   .collect(Collectors.toList());

    List<ProjectTag> tags;
    Criteria criteria = home.createCriteria();
    criteria.add(Restrictions.ne("name", ROOT_NAME));

    // Constrain based on accessible groups
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", readableGroupIds));

    // Add tag hierarchy
    if (projectTagId != null) {
      List<Integer> projectTagIds = getChildrenIds(projectTagId);
      projectTagIds.add(projectTagId);
      criteria.add(Restrictions.in("tagId", projectTagIds));
    }

    tags = criteria.list();

    // Loop through all the tags and add the results together
    for (ProjectTag tag : tags) {
      // Every count below is for entities attached directly to this tag and in the filtered
      // groups. The stages are nested, so each bucket is the difference between two consecutive
      // counts.
      int tagId = tag.getId();
      // Collect counts for tag
      int totalMixedSpecimens = getMixedSpecimenCount(tagId, groupFilterIds);
      int mixedSpecimenWithSamples = getMixedSpecimenWithSampleCount(tagId, groupFilterIds);
      int mixedSpecimenWithPcrReactions = getMixedSpecimenWithPcrCount(tagId, groupFilterIds);
      int mixedSpecimenWithPcrReactionsAndSequences = getMixedSpecimenWithPcrAndSequenceCount(
          tagId,
          groupFilterIds);
      int mixedSpecimenWithSequences = getMixedSpecimenWithSequenceCount(tagId, groupFilterIds);
      int totalSpecimens = getSpecimenCount(tagId, groupFilterIds);
      int specimenWithSamples = getSpecimenWithSampleCount(tagId, groupFilterIds);
      int specimenWithPcrReactions = getSpecimenWithPcrCount(tagId, groupFilterIds);
      int specimenWithPcrReactionsAndSequences = getSpecimenWithPcrAndSequenceCount(
          tagId,
          groupFilterIds);
      int specimenWithSequences = getSpecimenWithSequenceCount(tagId, groupFilterIds);

      // Set ints
      results[0] += totalMixedSpecimens - mixedSpecimenWithSamples;
      // Example: 10 mixed specimens, 7 with a sample, 4 with a PCR reaction, 3 with a PCR-linked
      // sequence source and 5 with any sequence source give 3, 3, 1 and 5 at indexes 0 to 3. Index
      // 3 uses the count of any sequence source, so the four values need not add up to the total.
      results[1] += mixedSpecimenWithSamples - mixedSpecimenWithPcrReactions;
      results[2] += mixedSpecimenWithPcrReactions - mixedSpecimenWithPcrReactionsAndSequences;
      results[3] += mixedSpecimenWithSequences;
      results[4] += totalSpecimens - specimenWithSamples;
      results[5] += specimenWithSamples - specimenWithPcrReactions;
      results[6] += specimenWithPcrReactions - specimenWithPcrReactionsAndSequences;
      results[7] += specimenWithSequences;
    }

    return results;
  }


  /**
   * rowCount over the tag and group joins, with the tag fixed to one id.
   */
  private Integer getMixedSpecimenCount(Integer tagId, List<Integer> groupFilterIds) {
    Criteria criteria = mixedSpecimenHome.createCriteria();
    criteria.createAlias("tags", "tag");
    criteria.add(Restrictions.eq("tag.tagId", tagId));
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", groupFilterIds));
    criteria.setProjection(Projections.rowCount());

    Long count = (Long)criteria.uniqueResult();
    return count.intValue();
  }

  /**
   * The detached subquery yields the ids of this tag's mixed specimens in the filtered groups.
   * Samples pointing at any of them are projected to distinct mixed specimen ids, which are loaded
   * and then counted in Java by list size.
   */
  private Integer getMixedSpecimenWithSampleCount(Integer tagId, List<Integer> groupFilterIds) {
    DetachedCriteria mixedSpecimenCriteria = DetachedCriteria.forClass(MixedSpecimen.class);
    mixedSpecimenCriteria.createAlias("tags", "tag");
    mixedSpecimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    mixedSpecimenCriteria.createCriteria("group")
                         .add(Restrictions.in("groupId", groupFilterIds));
    mixedSpecimenCriteria.setProjection(Projections.id());

    Criteria sampleCriteria = sampleHome.createCriteria();
    sampleCriteria.createCriteria("mixedSpecimen")
                  .add(Subqueries.propertyIn("mixedSpecimenId", mixedSpecimenCriteria));
    sampleCriteria.setProjection(
        Projections.distinct(Projections.property("mixedSpecimen.mixedSpecimenId")));

    return sampleCriteria.list().size();
  }

  /**
   * Uses two nested subqueries: mixed specimen ids, then the ids of samples on those specimens.
   * PCR reactions on those samples are then reduced to distinct mixed specimen ids.
   */
  private Integer getMixedSpecimenWithPcrCount(Integer tagId, List<Integer> groupFilterIds) {
    DetachedCriteria mixedSpecimenCriteria = DetachedCriteria.forClass(MixedSpecimen.class);
    mixedSpecimenCriteria.createAlias("tags", "tag");
    mixedSpecimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    mixedSpecimenCriteria.createCriteria("group")
                         .add(Restrictions.in("groupId", groupFilterIds));
    mixedSpecimenCriteria.setProjection(Projections.id());

    DetachedCriteria sampleCritieria = DetachedCriteria.forClass(Sample.class);
    sampleCritieria.createCriteria("mixedSpecimen")
                   .add(Subqueries.propertyIn("mixedSpecimenId", mixedSpecimenCriteria));
    sampleCritieria.setProjection(Projections.id());

    Criteria pcrReactionCriteria = pcrReactionHome.createCriteria();
    pcrReactionCriteria.createCriteria("sample")
                       .add(Subqueries.propertyIn("sampleId", sampleCritieria));
    pcrReactionCriteria.createAlias("sample.mixedSpecimen", "mixedSpecimen");
    pcrReactionCriteria.setProjection(
        Projections.distinct(Projections.property("mixedSpecimen.mixedSpecimenId")));

    return pcrReactionCriteria.list().size();
  }

  /**
   * Counts mixed specimens that have at least one sequence source with a pcrReaction set.
   */
  private Integer getMixedSpecimenWithPcrAndSequenceCount(Integer tagId,
                                                          List<Integer> groupFilterIds) {
    DetachedCriteria mixedSpecimenCriteria = DetachedCriteria.forClass(MixedSpecimen.class);
    mixedSpecimenCriteria.createAlias("tags", "tag");
    mixedSpecimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    mixedSpecimenCriteria.createCriteria("group")
                         .add(Restrictions.in("groupId", groupFilterIds));
    mixedSpecimenCriteria.setProjection(Projections.id());

    Criteria seqSourceCriteria = seqSourceHome.createCriteria();
    seqSourceCriteria.add(Restrictions.isNotNull("pcrReaction"));
    seqSourceCriteria.createCriteria("mixedSpecimen")
                     .add(Subqueries.propertyIn("mixedSpecimenId", mixedSpecimenCriteria));
    seqSourceCriteria.setProjection(
        Projections.distinct(Projections.property("mixedSpecimen.mixedSpecimenId")));

    return seqSourceCriteria.list().size();
  }

  /**
   * Same as the previous count but without the pcrReaction condition, so for the same inputs it is
   * never smaller.
   */
  private Integer getMixedSpecimenWithSequenceCount(Integer tagId, List<Integer> groupFilterIds) {
    DetachedCriteria mixedSpecimenCriteria = DetachedCriteria.forClass(MixedSpecimen.class);
    mixedSpecimenCriteria.createAlias("tags", "tag");
    mixedSpecimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    mixedSpecimenCriteria.createCriteria("group")
                         .add(Restrictions.in("groupId", groupFilterIds));
    mixedSpecimenCriteria.setProjection(Projections.id());

    Criteria seqSourceCriteria = seqSourceHome.createCriteria();
    seqSourceCriteria.createCriteria("mixedSpecimen")
                     .add(Subqueries.propertyIn("mixedSpecimenId", mixedSpecimenCriteria));
    seqSourceCriteria.setProjection(
        Projections.distinct(Projections.property("mixedSpecimen.mixedSpecimenId")));

    return seqSourceCriteria.list().size();
  }

  /**
   * Specimen counterpart of the mixed specimen count: one row per specimen on this tag in the
   * filtered groups.
   */
  private Integer getSpecimenCount(Integer tagId, List<Integer> groupFilterIds) {
    Criteria criteria = specimenHome.createCriteria();
    criteria.createAlias("tags", "tag");
    criteria.add(Restrictions.eq("tag.tagId", tagId));
    criteria.createCriteria("group")
            .add(Restrictions.in("groupId", groupFilterIds));
    criteria.setProjection(Projections.rowCount());

    Long count = (Long)criteria.uniqueResult();
    return count.intValue();
  }

  /**
   * Samples reach specimens through specimenReplicate.specimen, hence the join and alias before
   * the subquery test.
   */
  private Integer getSpecimenWithSampleCount(Integer tagId, List<Integer> groupFilterIds) {
    DetachedCriteria specimenCriteria = DetachedCriteria.forClass(Specimen.class);
    specimenCriteria.createAlias("tags", "tag");
    specimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    specimenCriteria.createCriteria("group")
                    .add(Restrictions.in("groupId", groupFilterIds));
    specimenCriteria.setProjection(Projections.id());

    Criteria sampleCriteria = sampleHome.createCriteria();
    sampleCriteria.createCriteria("specimenReplicate");
    sampleCriteria.createAlias("specimenReplicate.specimen", "specimen");
    sampleCriteria.add(Subqueries.propertyIn("specimen.specimenId", specimenCriteria));
    sampleCriteria.setProjection(
        Projections.distinct(Projections.property("specimen.specimenId")));

    return sampleCriteria.list().size();
  }

  /**
   * Nested like the mixed specimen PCR count, with the specimenReplicate path used both in the
   * sample subquery and in the aliases on the PCR reaction.
   */
  private Integer getSpecimenWithPcrCount(Integer tagId, List<Integer> groupFilterIds) {
    DetachedCriteria specimenCriteria = DetachedCriteria.forClass(Specimen.class);
    specimenCriteria.createAlias("tags", "tag");
    specimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    specimenCriteria.createCriteria("group")
                    .add(Restrictions.in("groupId", groupFilterIds));
    specimenCriteria.setProjection(Projections.id());

    DetachedCriteria sampleCritieria = DetachedCriteria.forClass(Sample.class);
    sampleCritieria.createCriteria("specimenReplicate");
    sampleCritieria.createAlias("specimenReplicate.specimen", "specimen");
    sampleCritieria.add(Subqueries.propertyIn("specimen.specimenId", specimenCriteria));
    sampleCritieria.setProjection(Projections.id());

    Criteria pcrReactionCriteria = pcrReactionHome.createCriteria();
    pcrReactionCriteria.createCriteria("sample")
                       .add(Subqueries.propertyIn("sampleId", sampleCritieria));
    pcrReactionCriteria.createAlias("sample.specimenReplicate", "specimenReplicate");
    pcrReactionCriteria.createAlias("sample.specimenReplicate.specimen", "specimen");
    pcrReactionCriteria.setProjection(
        Projections.distinct(Projections.property("specimen.specimenId")));

    return pcrReactionCriteria.list().size();
  }

  /**
   * Counts specimens that have at least one sequence source with a pcrReaction set.
   */
  private Integer getSpecimenWithPcrAndSequenceCount(Integer tagId, List<Integer> groupFilterIds) {
    DetachedCriteria specimenCriteria = DetachedCriteria.forClass(Specimen.class);
    specimenCriteria.createAlias("tags", "tag");
    specimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    specimenCriteria.createCriteria("group")
                    .add(Restrictions.in("groupId", groupFilterIds));
    specimenCriteria.setProjection(Projections.id());

    Criteria seqSourceCriteria = seqSourceHome.createCriteria();
    seqSourceCriteria.add(Restrictions.isNotNull("pcrReaction"));
    seqSourceCriteria.createCriteria("specimen")
                     .add(Subqueries.propertyIn("specimenId", specimenCriteria));
    seqSourceCriteria.setProjection(
        Projections.distinct(Projections.property("specimen.specimenId")));

    return seqSourceCriteria.list().size();
  }

  /**
   * Counts specimens with any sequence source, so it is never below the PCR-linked count.
   */
  private Integer getSpecimenWithSequenceCount(Integer tagId, List<Integer> groupFilterIds) {
    DetachedCriteria specimenCriteria = DetachedCriteria.forClass(Specimen.class);
    specimenCriteria.createAlias("tags", "tag");
    specimenCriteria.add(Restrictions.eq("tag.tagId", tagId));
    specimenCriteria.createCriteria("group")
                    .add(Restrictions.in("groupId", groupFilterIds));
    specimenCriteria.setProjection(Projections.id());

    Criteria seqSourceCriteria = seqSourceHome.createCriteria();
    seqSourceCriteria.createCriteria("specimen")
                     .add(Subqueries.propertyIn("specimenId", specimenCriteria));
    seqSourceCriteria.setProjection(
        Projections.distinct(Projections.property("specimen.specimenId")));

    return seqSourceCriteria.list().size();
  }

  @Override
  public int[] getLinkingProgress() {
    // Index 0 holds the sequence sources linked to a specimen or a mixed specimen, and index 1
    // holds all sequence sources. Neither is limited by tag or group.
    int[] results = new int[2];
    Criteria criteria = seqSourceHome.createCriteria();
    criteria.add(Restrictions.or(Restrictions.isNotNull("specimen"),
                                 Restrictions.isNotNull("mixedSpecimen")));

    criteria.setProjection(Projections.rowCount());

    results[0] = ((Long)criteria.uniqueResult()).intValue();

    // A fresh criteria is needed because the first one carries the OR restriction.
    criteria = seqSourceHome.createCriteria();

    criteria.setProjection(Projections.rowCount());

    results[1] = ((Long)criteria.uniqueResult()).intValue();

    return results;
  }


  //parent or child nodes related methods

  // Always returns 0.
  public static int getDepth() {

    return 0;
  }

  // Always returns 0.
  public static Integer getParentId() {

    return 0;
  }

}
