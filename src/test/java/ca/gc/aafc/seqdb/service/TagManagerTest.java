/*
 * Exercises the tag tree operations of TagManager: adding, updating, removing, looking up, walking
 * and listing tags. Each test saves groups and tags through addTag, then checks the tree string.
 * In that string every tag carries a pair of numbers, and a tag's pair encloses the pairs of all
 * its descendants, as root(1,8) encloses A(2,5) and C(3,4). Reads run inside inTransaction.
 */
package ca.gc.aafc.seqdb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ca.gc.aafc.seqdb.entities.ProjectTag;
import ca.gc.aafc.seqdb.entities.Specimen;
import ca.gc.aafc.seqdb.filters.FilterRow;
import ca.gc.aafc.seqdb.filters.FilterUnit;
import ca.gc.aafc.seqdb.presentation.PGroup;
import ca.gc.aafc.seqdb.presentation.PProjectTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/*
 * The tag tree jobs of TagManager, on a TagManager bound to the test session factory.
 *
 */

public class TagManagerTest extends DatabaseTestSupport {

  private final TagManager tagManager = new TagManager();

  private static List<String> names(List<PProjectTag> pTags) {
    return pTags.stream().map(PProjectTag::getName).sorted().collect(Collectors.toList());
  }

  @Test
  public void addTagCreatesRootAndTakesTheParentsLastChildSlot() throws Exception {
    PGroup group = saveGroup("lab");

    PProjectTag a = addTag(tagManager, "A", group, null);
    // The first tag also creates root, so root (1,4) encloses A (2,3).
    assertEquals("root(1,4) A(2,3)", tree());

    addTag(tagManager, "B", group, null);
    // After B, root is (1,6), A is (2,3) and B is (4,5). C goes into A's last slot at (3,4), which
    // widens A to (2,5) and pushes B to (6,7).
    addTag(tagManager, "C", group, a.getTagId());
    assertEquals("root(1,8) A(2,5) C(3,4) B(6,7)", tree());
  }

  @Test
  public void addTagRefusesAGroupWithoutIdAndWritesNothing() throws Exception {
    try {
      addTag(tagManager, "A", new PGroup(), null);
      fail();
    } catch (RuntimeException e) {
      assertEquals("Can not add tag. Associated Group doesn't have an id.", e.getMessage());
    }
    // An empty tree string means not even root was created before the group check failed.
    assertEquals("", tree());
  }

  @Test
  public void updateTagChangesFieldsAndMovesTheTagToItsNewParent() throws Exception {
    PGroup group = saveGroup("lab");
    PProjectTag a = addTag(tagManager, "A", group, null);
    PProjectTag c = addTag(tagManager, "C", group, a.getTagId());
    PProjectTag b = addTag(tagManager, "B", group, null);

    // The sixth argument carries B's id as the new parent. C2 leaves A, which shrinks to (2,3),
    // while B grows to (4,7) around C2 (5,6).
    inTransaction(() -> tagManager.updateTag(new PProjectTag(
        c.getTagId(), "C2", "moved", group, null, b.getTagId(), null, "title", "open", "fund",
        null, null)));

    assertEquals("root(1,8) A(2,3) B(4,7) C2(5,6)", tree());
    // Reading back with false gives the full view, so the parent's name is filled in.
    PProjectTag updated = inTransaction(() -> tagManager.getPTagById(c.getTagId(), false));
    assertEquals("moved", updated.getDescription());
    assertEquals("fund", updated.getFundingSource());
    assertEquals("B", updated.getParentName());
    // The new parent B has a higher id than C: the path still runs from root down.
    assertEquals(Arrays.asList("B", "C2"),
                 inTransaction(() -> tagManager.getTagSinglePath(c.getTagId())));
  }

  @Test
  public void removeTagLiftsItsChildrenAndClosesTheGap() throws Exception {
    PGroup group = saveGroup("lab");
    PProjectTag a = addTag(tagManager, "A", group, null);
    addTag(tagManager, "B", group, a.getTagId());
    addTag(tagManager, "C", group, a.getTagId());
    Specimen specimen = save(new Specimen());
    inTransaction(() -> factory.getCurrentSession().get(ProjectTag.class, a.getTagId())
                               .getSpecimens().add(specimen));
    // A holds B, C and a specimen link before removal.
    assertEquals("root(1,8) A(2,7) B(3,4) C(5,6)", tree());

    inTransaction(() -> {
      tagManager.removeTag(a.getTagId());
      return null;
    });

    // B and C now sit directly under root, and root closes from (1,8) to (1,6).
    assertEquals("root(1,6) B(2,3) C(4,5)", tree());
    // The specimen was tagged only by A, so no tag counts for it any more.
    assertEquals(0, (int)inTransaction(
        () -> tagManager.getPTagCountBySpecimen(specimen.getSpecimenId())));
  }

  @Test
  public void lookUpsFindTagsByIdAndNameWithTheirParents() throws Exception {
    PGroup group = saveGroup("lab");
    PProjectTag a = addTag(tagManager, "A", group, null);
    PProjectTag b = addTag(tagManager, "B", group, a.getTagId());

    inTransaction(() -> {
      assertEquals("A", tagManager.getTagById(a.getTagId()).getName());
      // A null or an unknown id gives null rather than an exception.
      assertNull(tagManager.getTagById(null));
      assertNull(tagManager.getTagById(999));
      assertNull(tagManager.getPTagById(999, false));

      PProjectTag deep = tagManager.getPTagById(b.getTagId(), false);
      assertEquals(a.getTagId(), deep.getParentId());
      assertEquals("A", deep.getParentName());
      assertEquals("lab", deep.getGroup().getGroupName());

      // With true, the parent id is set but not its name, and the group keeps its id without its
      // name.
      PProjectTag shallow = tagManager.getPTagById(a.getTagId(), true);
      assertEquals(tagManager.getTagByName("root").getTagId(), shallow.getParentId());
      assertNull(shallow.getParentName());
      assertEquals(group.getId(), shallow.getGroup().getId());
      assertNull(shallow.getGroup().getGroupName());

      assertEquals(b.getTagId(), tagManager.getTagByName("B").getTagId());
      assertNull(tagManager.getTagByName("none"));
      return null;
    });
  }

  @Test
  public void treeViewsFollowTheNesting() throws Exception {
    PGroup group = saveGroup("lab");
    PProjectTag a = addTag(tagManager, "A", group, null);
    addTag(tagManager, "B", group, null);
    PProjectTag a1 = addTag(tagManager, "A1", group, a.getTagId());
    PProjectTag a2 = addTag(tagManager, "A2", group, a.getTagId());
    PProjectTag a1a = addTag(tagManager, "A1a", group, a1.getTagId());

    inTransaction(() -> {
      // Root is left out, each level below it adds one "- " prefix, and children follow their
      // parent in tree order.
      assertEquals(Arrays.asList("A", "- A1", "- - A1a", "- A2", "B"),
                   tagManager.getTagHierarchyList().stream().map(PProjectTag::getIndentedName)
                             .collect(Collectors.toList()));
      // The path runs from the top-level tag down to the tag itself, without root.
      assertEquals(Arrays.asList("A", "A1", "A1a"), tagManager.getTagSinglePath(a1a.getTagId()));
      assertEquals(Arrays.asList("A1", "A2"), tagManager.getTagImmediateChildren(a.getTagId()));
      assertEquals(Collections.emptyList(), tagManager.getTagImmediateChildren(999));
      // Descendants at every depth are returned, not only the children: A1a, A1 and A2.
      assertEquals(Arrays.asList(a1a.getTagId(), a1.getTagId(), a2.getTagId()),
                   tagManager.getChildrenIds(a.getTagId()));
      return null;
    });
  }

  @Test
  public void listingsKeepTheirGroupsPageSortAndFilter() throws Exception {
    PGroup lab1 = saveGroup("lab1");
    PGroup lab2 = saveGroup("lab2");
    PProjectTag a = addTag(tagManager, "A", lab1, null);
    addTag(tagManager, "B", lab2, null);
    PProjectTag c = addTag(tagManager, "C", lab1, null);
    addTag(tagManager, "D", lab1, null);
    List<PGroup> groups = Collections.singletonList(lab1);
    List<FilterUnit> nameC = Collections.singletonList(new FilterRow("name", "C"));
    List<FilterUnit> none = Collections.emptyList();

    inTransaction(() -> {
      // Root is not listed; with lab2 alone, B is the only tag left.
      assertEquals(Arrays.asList("A", "B", "C", "D"), names(tagManager.getPTags()));
      assertEquals(Arrays.asList("B"), names(tagManager.getPTags(Arrays.asList(lab2))));

      // lab1 holds A, C and D. Name descending gives D, C, A, and the first argument 1 skips one
      // row, so a size of 2 leaves C, A.
      List<PProjectTag> page = tagManager.getPTags(1, 2, "name", -1, groups, none);
      assertEquals(Arrays.asList("C", "A"), page.stream().map(PProjectTag::getName)
                                                .collect(Collectors.toList()));
      assertEquals(Arrays.asList(c.getTagId(), a.getTagId()),
                   tagManager.getTagIds(1, 2, "name", -1, groups, none));
      // A sort direction of 1 is ascending: A, C, D from row 0, of which the first two are kept.
      assertEquals(Arrays.asList("A", "C"),
                   tagManager.getPTags(0, 2, "name", 1, groups, none).stream()
                             .map(PProjectTag::getName).collect(Collectors.toList()));

      assertEquals(Arrays.asList("C"), names(tagManager.getPTags(0, 10, "name", 1, groups, nameC)));
      // Counts take the same groups and filters: A, C and D give 3, and the name filter C leaves
      // 1.
      assertEquals(3, (int)tagManager.getTagCount(groups, none));
      assertEquals(1, (int)tagManager.getTagCount(groups, nameC));
      return null;
    });
  }
}
